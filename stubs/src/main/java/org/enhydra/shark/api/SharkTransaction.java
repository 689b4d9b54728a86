/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a platform transaction is one JDBC connection to the platform database with auto-commit off.
 */
package org.enhydra.shark.api;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;

public class SharkTransaction
{
	private Connection connection;

	public SharkTransaction() throws TransactionException
	{
		try
		{
			connection = DBUtils.openConnection();
			connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			throw new TransactionException("Cannot open a transaction on the platform database", e);
		}
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void commit() throws TransactionException
	{
		try
		{
			connection.commit();
		}
		catch (SQLException e)
		{
			throw new TransactionException("Commit failed", e);
		}
	}

	public void rollback() throws TransactionException
	{
		try
		{
			connection.rollback();
		}
		catch (SQLException e)
		{
			throw new TransactionException("Rollback failed", e);
		}
	}

	/** Closes the connection; an open transaction is rolled back by the database. */
	public void release()
	{
		DBUtils.closeConnection(connection);
	}
}
