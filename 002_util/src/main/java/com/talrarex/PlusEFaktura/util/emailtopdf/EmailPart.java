package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * One decomposed part of a message. Its bytes are read from the mail part on each
 * getInputStream call, with the transfer encoding already undone.
 */
public class EmailPart {

    private final Part part;

    public EmailPart(Part part) {
        this.part = part;
    }

    public InputStream getInputStream() throws IOException {
        try {
            return part.getInputStream();
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
