package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Keeps the part with its base content type (for example "text/html").
 */
public class EmailPartBuilderImpl implements EmailPartBuilder {

    @Override
    public EmailPart build(Part part) throws MessagingException, IOException {
        String contentType = part.getContentType();
        String baseType = contentType == null ? "" : new ContentType(contentType).getBaseType().toLowerCase();
        return new EmailPart(part, baseType);
    }
}
