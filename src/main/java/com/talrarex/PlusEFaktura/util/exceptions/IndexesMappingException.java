/*
 * Checked exception with only the default constructor, so it has no message.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class IndexesMappingException extends Exception {

	private static final long serialVersionUID = 1L;

}
