/*
 * Contract for wrapping one decomposed javax.mail Part in an EmailPart; EmailPartBuilderImpl
 * defers all reading.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Wraps one decomposed message part.
 */
public interface EmailPartBuilder {

    EmailPart build(Part part) throws MessagingException, IOException;
}
