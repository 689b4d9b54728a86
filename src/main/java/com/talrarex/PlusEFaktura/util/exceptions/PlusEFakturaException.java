/*
 * Checked exception whose only constructor requires a message string.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class PlusEFakturaException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlusEFakturaException(String msg) {
		super(msg);
	}
}
