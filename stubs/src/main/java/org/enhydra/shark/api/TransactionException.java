/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had).
 */
package org.enhydra.shark.api;

public class TransactionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransactionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
