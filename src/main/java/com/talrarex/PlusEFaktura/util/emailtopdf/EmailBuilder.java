package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Builds the flat Email summary of a message.
 */
public interface EmailBuilder {

    Email build(Message message) throws MessagingException, IOException;
}
