package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Wraps the part; its bytes are read when the EmailPart's stream is asked for.
 */
public class EmailPartBuilderImpl implements EmailPartBuilder {

    @Override
    public EmailPart build(Part part) throws MessagingException, IOException {
        return new EmailPart(part);
    }
}
