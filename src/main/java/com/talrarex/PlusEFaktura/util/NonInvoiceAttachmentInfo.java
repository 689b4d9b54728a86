/*
 * Carries the current message id and whether this attachment is the last in its mail, passed as
 * the third argument to the non-invoice attachment hooks.
 */
package com.talrarex.PlusEFaktura.util;

public class NonInvoiceAttachmentInfo {
	private boolean lastAttachmentInMail;
	private String currentMessageId;

	/**
	 * The id starts as an empty string rather than null; the flag defaults to false.
	 */
	public NonInvoiceAttachmentInfo() {
		this.currentMessageId = "";
	}

	public boolean isLastAttachmentInMail() {
		return lastAttachmentInMail;
	}

	public void setLastAttachmentInMail(boolean lastAttachmentInMail) {
		this.lastAttachmentInMail = lastAttachmentInMail;
	}

	public String getCurrentMessageId() {
		return currentMessageId;
	}

	public void setCurrentMessageId(String currentMessageId) {
		this.currentMessageId = currentMessageId;
	}
}
