package com.talrarex.PlusEFaktura.util.emailtopdf;

/**
 * Builds the summary of one attachment.
 */
public interface EmailAttachmentBuilder {

    EmailAttachment build(String fileName, int size);
}
