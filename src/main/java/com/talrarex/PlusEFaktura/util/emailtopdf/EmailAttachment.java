package com.talrarex.PlusEFaktura.util.emailtopdf;

/**
 * File name and size in bytes of one attachment (-1 when the size is unknown).
 */
public class EmailAttachment {

    private final String fileName;
    private final int size;

    public EmailAttachment(String fileName, int size) {
        this.fileName = fileName;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }
}
