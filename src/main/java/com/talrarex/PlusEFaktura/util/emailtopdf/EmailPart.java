package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * One decomposed part of a message. Its bytes are read from the mail part on each
 * getInputStream call, with the transfer encoding already undone.
 */
public class EmailPart {

    private final Part part;

    public EmailPart(Part part) {
        this.part = part;
    }

    /** The Java name of the charset the part declares; UTF-8 when it declares none. */
    public String getCharset() throws IOException {
        try {
            String charset = new ContentType(part.getContentType()).getParameter("charset");
            return charset == null ? "UTF-8" : MimeUtility.javaCharset(charset);
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public InputStream getInputStream() throws IOException {
        try {
            return part.getInputStream();
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
