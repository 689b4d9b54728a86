package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

/**
 * The file name is decoded (RFC 2047); a missing name stays null.
 */
public class EmailAttachmentBuilderImpl implements EmailAttachmentBuilder {

    @Override
    public EmailAttachment build(String fileName, int size) {
        return new EmailAttachment(PlusEFakturaTools.decodeText(fileName, false), size);
    }
}
