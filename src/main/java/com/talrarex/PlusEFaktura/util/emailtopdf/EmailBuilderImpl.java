/*
 * Converts a JavaMail Message into an Email object: header fields become display strings, and the
 * body is split once into parts with PlusEFakturaTools.decomposePart. That part list feeds the
 * plain text content, the attachment summaries built by EmailAttachmentBuilderImpl and the
 * per-part objects built by EmailPartBuilderImpl. A missing subject, address list, date or text
 * body becomes an empty string rather than null.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EmailBuilderImpl implements EmailBuilder {
    public  static Logger log = Logger.getLogger(EmailBuilderImpl.class);

    private static final String JOINER = "; ";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Email build(Message message) throws MessagingException, IOException {
        // The message is decomposed only once, and the three part-based builders below all read
        // this same list.
        List<Part> parts = PlusEFakturaTools.decomposePart (message);

        Email email = new Email();
        email.setSubject(buildSubject(message));
        email.setFrom(buildAddresses(message.getFrom()));
        email.setTo(buildAddresses(message.getRecipients(Message.RecipientType.TO)));
        email.setCc(buildAddresses(message.getRecipients(Message.RecipientType.CC)));
        email.setBcc(buildAddresses(message.getRecipients(Message.RecipientType.BCC)));
        // getAllRecipients combines the TO, CC and BCC headers, so this field repeats those
        // addresses as a single joined string.
        email.setRecipients(buildAddresses(message.getAllRecipients()));
        email.setSentDate(formatDate(message.getSentDate()));
        email.setReceivedDate(formatDate(message.getReceivedDate()));
        email.setSimpleContents(buildSimpleContent(parts));
        email.setAttachments(buildAttachments(parts));
        email.setParts(buildEmailParts(parts));

        return email;
    }

    private String buildSubject(Message message) throws MessagingException {
        String subject = message.getSubject();
        // A null subject and an empty subject both yield "".
        if(StringUtils.isNotEmpty(subject)){
            return subject;
        }else{
            return "";
        }
    }

    private String buildAddresses(Address[] addresses) {
        List<String> list = new ArrayList<String>();
        // JavaMail returns null for an absent recipient header; isNotEmpty covers null and zero
        // length, and both give "". Two addresses A and B give "A; B".
        if(ArrayUtils.isNotEmpty(addresses)){
            for(Address address : addresses){
                list.add(buildAddress(address));
            }
        }
        return StringUtils.join(list, JOINER);
    }

    private String buildAddress(Address address) {
        // Each address is passed through PlusEFakturaTools.decodeText before the addresses are
        // joined.
        return PlusEFakturaTools.decodeText(address.toString(), false);
    }

    private String formatDate(Date date) {
        if(date != null){
            // A new formatter is created on each call because SimpleDateFormat keeps mutable
            // state. It formats in the JVM default time zone with a 24-hour clock.
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(date);
        }
        return "";
    }

    private String buildSimpleContent(List<Part> parts) {
        // defaultString turns a null content result into "".
        return StringUtils.defaultString(PlusEFakturaTools.getMessageContent(parts));
    }

    private List<EmailAttachment> buildAttachments(List<Part> parts) throws IOException, MessagingException {
        List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
        if(CollectionUtils.isNotEmpty(parts)){
            for(Part part : parts){
                String disposition = part.getDisposition();
                String fileName = PlusEFakturaTools.getPartFileName(part);
                if(isAttachmentPart(disposition, fileName)){
                    // Part.getSize returns -1 when the size is unknown, and that value is passed
                    // on unchanged.
                    attachments.add(buildAttachment(fileName, part.getSize()));
                }
            }
        }
        return attachments;
    }

    private boolean isAttachmentPart(String disposition, String fileName) {
        // Disposition "attachment" matches in any letter case. A part with no disposition matches
        // only with a non-blank file name, so null plus "a.pdf" matches, while "inline" plus
        // "a.pdf" and null plus "  " do not.
        return StringUtils.equalsIgnoreCase(disposition, Part.ATTACHMENT) || (disposition == null && StringUtils.isNotBlank(fileName));
    }

    private EmailAttachment buildAttachment(String fileName, int size) {
        EmailAttachmentBuilder builder = new EmailAttachmentBuilderImpl();
        return builder.build(fileName, size);
    }

    private List<EmailPart> buildEmailParts(List<Part> parts) throws IOException, MessagingException {
        List<EmailPart> emailParts = new ArrayList<EmailPart>();
        if(CollectionUtils.isNotEmpty(parts)){
            for(Part part : parts){
                // Every decomposed part, attachments included, becomes one EmailPart, in
                // decomposition order.
                emailParts.add(buildEmailPart(part));
            }
        }
        return emailParts;
    }

    private EmailPart buildEmailPart(Part part) throws MessagingException, IOException {
        EmailPartBuilder builder = new EmailPartBuilderImpl();
        return builder.build(part);
    }

}
