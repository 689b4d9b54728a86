/*
 * Checked exception that carries the context of a failure: an Attachment, the mail Message, a File
 * and AdditionalOptions. The constructor calls super() with no message or cause, so getMessage()
 * returns null and catchers must read the context through the getters. Setters let that context be
 * replaced after construction.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;

import java.io.File;

import javax.mail.Message;

public class AttachmentServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Attachment attachmentService;
	private Message mail;
	private File file;
	private AdditionalOptions additionalOptions;


	/**
	 * Stores all four references as given without checking them, so any of them may be null.
	 */
	public AttachmentServiceException(Attachment attachmentService, Message mail, File file, AdditionalOptions additionalOptions) {
		super();
		this.attachmentService = attachmentService;
		this.mail = mail;
		this.file = file;
		this.additionalOptions = additionalOptions;
	}

	public Attachment getAttachmentService() {
		return attachmentService;
	}

	public void setAttachmentService(Attachment attachmentService) {
		this.attachmentService = attachmentService;
	}

	public Message getMail() {
		return mail;
	}

	public void setMail(Message mail) {
		this.mail = mail;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public AdditionalOptions getAdditionalOptions() {
		return additionalOptions;
	}

	public void setAdditionalOptions(AdditionalOptions additionalOptions) {
		this.additionalOptions = additionalOptions;
	}

}
