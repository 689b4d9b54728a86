/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * runs a callback in a new platform transaction; commits when it ends normally and is not marked
 * rollback-only, else rolls back; the transaction is released either way.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.support.SimpleTransactionStatus;

public class SharkTransactionTemplate
{
	/** Runs the callback; its exception comes back wrapped in an IllegalStateException after the rollback. */
	public void execute(SharkTransactionCallbackWithoutResult callback)
	{
		SharkTransaction transaction = null;
		try
		{
			transaction = Shark.getInstance().createTransaction();
			SimpleTransactionStatus status = new SimpleTransactionStatus(true);
			callback.doInSharkTransactionWithoutResult(transaction, status);
			if (status.isRollbackOnly())
			{
				transaction.rollback();
			}
			else
			{
				transaction.commit();
			}
		}
		catch (Exception e)
		{
			try
			{
				if (transaction != null)
				{
					transaction.rollback();
				}
			}
			catch (Exception rollbackError)
			{
				e.addSuppressed(rollbackError);
			}
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			if (transaction != null)
			{
				transaction.release();
			}
		}
	}
}
