/*
 * Checked exception whose only constructor requires a message string.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}
}
