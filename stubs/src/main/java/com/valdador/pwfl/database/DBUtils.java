/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * plain JDBC connections to the platform database.
 */
package com.valdador.pwfl.database;

import com.talrarex.util.jndi.SettingsContextFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DBUtils
{
	private static Logger log = Logger.getLogger(DBUtils.class);

	/** A new connection to the platform database; throws when it cannot be opened. */
	public static Connection openConnection() throws SQLException
	{
		try
		{
			return SettingsContextFactory.getDataSource("PlusWorkflowResource").getConnection();
		}
		catch (NamingException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** A new connection to the platform database, or null (logged) when it cannot be opened. */
	public static Connection connectToDB()
	{
		try
		{
			return openConnection();
		}
		catch (SQLException e)
		{
			log.error("Cannot connect to the platform database: " + e.getMessage(), e);
			return null;
		}
	}

	public static void closeConnection(Connection con)
	{
		if (con == null)
		{
			return;
		}
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
