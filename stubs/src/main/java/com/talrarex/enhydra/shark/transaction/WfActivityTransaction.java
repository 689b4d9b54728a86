/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the platform transaction a document event handler runs in.
 */
package com.talrarex.enhydra.shark.transaction;

import org.enhydra.shark.api.SharkTransaction;

public class WfActivityTransaction
{
	private final SharkTransaction sharkTransaction;

	public WfActivityTransaction(SharkTransaction sharkTransaction)
	{
		this.sharkTransaction = sharkTransaction;
	}

	public SharkTransaction getSharkTransaction()
	{
		return sharkTransaction;
	}
}
