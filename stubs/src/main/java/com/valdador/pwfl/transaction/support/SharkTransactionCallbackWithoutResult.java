/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * work run by SharkTransactionTemplate inside one platform transaction.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

public abstract class SharkTransactionCallbackWithoutResult
{
	public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus transactionStatus)
			throws Exception;
}
