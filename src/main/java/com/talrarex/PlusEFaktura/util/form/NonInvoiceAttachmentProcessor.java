/*
 * Contract with two methods, shouldProcess and setIndexes, both taking the same mail, file and
 * NonInvoiceAttachmentInfo triple. setIndexes returns a set of strings.
 */
package com.talrarex.PlusEFaktura.util.form;

import com.talrarex.PlusEFaktura.util.NonInvoiceAttachmentInfo;

import java.io.File;
import java.util.Set;

import javax.mail.Message;

public interface NonInvoiceAttachmentProcessor {
	
	boolean shouldProcess(Message mail, File f, NonInvoiceAttachmentInfo attachmentInfo);
	
	Set<String> setIndexes(Message mail, File f, NonInvoiceAttachmentInfo attachmentInfo);

}
