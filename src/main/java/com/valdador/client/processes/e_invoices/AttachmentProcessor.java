/*
 * Supplies index values for non-invoice mail attachments. setIndexes returns one "indexId;mailId"
 * entry, where indexId is the id of the "Mail Id" index in the attachment document class and
 * mailId is the current message id. AttachmentHandler later reads that index to find the matching
 * process. shouldProcess accepts every attachment.
 */
package com.valdador.client.processes.e_invoices;

import com.talrarex.PlusEFaktura.util.NonInvoiceAttachmentInfo;
import com.talrarex.PlusEFaktura.util.form.NonInvoiceAttachmentProcessor;
import com.valdador.client.utils.IndexesUtil;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Message;

import org.apache.log4j.Logger;

public class AttachmentProcessor implements NonInvoiceAttachmentProcessor  {
	public static Logger log = Logger.getLogger(AttachmentProcessor.class);
	
	public Set<String> setIndexes(Message message, File file, NonInvoiceAttachmentInfo info){
		String mailId = info.getCurrentMessageId();
		
		log.debug("setIndexes");
		log.debug(info.getCurrentMessageId());
		Set<String> allIndexes = new HashSet<String>();
				
		DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(AttachmentHandler.mAttachementDocclass, new String[]{"indexes"});
		Long id_maila_idx = IndexesUtil.getDocClassIndexId("Mail Id", documentClass);
		// For example, index id 17 and message id "abc" give "17;abc". A null on either side is
		// written as the text "null" by string concatenation.
		allIndexes.add(id_maila_idx+";"+mailId);
		
																					
		log.debug("setIndexes:"+allIndexes.toString());
		return allIndexes;
	}
	
	
	/**
	 * Accepts every attachment, whatever the message, file or info.
	 */
	public boolean shouldProcess(Message message, File file, NonInvoiceAttachmentInfo info){
		return true;
	}
}
