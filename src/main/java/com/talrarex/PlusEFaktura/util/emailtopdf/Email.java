/*
 * Plain holder for a flattened view of a mail message, filled through setters and read through
 * getters. Header fields are kept as already formatted strings and the body text sits in
 * simpleContents. It also holds two lists: EmailAttachment name-and-size summaries, and EmailPart
 * wrappers whose bytes are read from the underlying mail part only when their stream is requested.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat summary of a message: header fields as strings, body text, attachments and parts.
 */
public class Email {

    private String subject;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String recipients;
    /**
     * Dates are stored as strings, so any formatting happens before the setter is called and
     * nothing here parses them.
     */
    private String sentDate;
    private String receivedDate;
    private String simpleContents;
    /**
     * Both lists start empty rather than null, so callers can add to them without a setter.
     * setAttachments and setParts replace the list with the one passed in, null included.
     */
    private List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
    private List<EmailPart> parts = new ArrayList<EmailPart>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getSimpleContents() {
        return simpleContents;
    }

    public void setSimpleContents(String simpleContents) {
        this.simpleContents = simpleContents;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<EmailAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<EmailPart> getParts() {
        return parts;
    }

    public void setParts(List<EmailPart> parts) {
        this.parts = parts;
    }
}
