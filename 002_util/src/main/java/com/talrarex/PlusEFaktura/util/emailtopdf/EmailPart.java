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
    private final String contentType;

    public EmailPart(Part part, String contentType) {
        this.part = part;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() throws IOException {
        try {
            return part.getInputStream();
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
