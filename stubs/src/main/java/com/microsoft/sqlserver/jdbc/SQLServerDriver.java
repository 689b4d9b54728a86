/*
 * Stands in for the workflow platform's Movex server (plain stand-in; a real SQL Server can't be had):
 * this class REPLACES Microsoft's SQL Server JDBC driver, which needs a real SQL Server. It accepts
 * jdbc:sqlserver://host[:port][;databaseName=x][;user=u][;password=p] and hands the connection on to
 * PostgreSQL's driver as jdbc:postgresql://host:port/x with stringtype=unspecified (port 5432 when none
 * is given), where the Movex stand-in database lives. stringtype=unspecified lets string parameters
 * meet numeric columns, as SQL Server converts them; SQLServerLabels keeps column labels' case as
 * SQL Server does. Registered with DriverManager when the class is loaded.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver
{
	private static final String PREFIX = "jdbc:sqlserver://";
	private final Driver postgres = new org.postgresql.Driver();

	static
	{
		try
		{
			DriverManager.registerDriver(new SQLServerDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String[] parts = url.substring(PREFIX.length()).split(";");
		String hostPort = parts[0].contains("\\") ? parts[0].substring(0, parts[0].indexOf('\\')) : parts[0];
		if (!hostPort.contains(":"))
		{
			hostPort = hostPort + ":5432";
		}
		Properties props = new Properties();
		if (info != null)
		{
			props.putAll(info);
		}
		String database = null;
		for (int i = 1; i < parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			if (eq < 0)
			{
				continue;
			}
			String key = parts[i].substring(0, eq).trim();
			String value = parts[i].substring(eq + 1).trim();
			if (key.equalsIgnoreCase("databaseName") || key.equalsIgnoreCase("database"))
			{
				database = value;
			}
			else if (key.equalsIgnoreCase("user") || key.equalsIgnoreCase("userName"))
			{
				props.setProperty("user", value);
			}
			else if (key.equalsIgnoreCase("password"))
			{
				props.setProperty("password", value);
			}
		}
		if (database == null)
		{
			throw new SQLException("No databaseName in " + url);
		}
		if ("".equals(props.getProperty("password")))
		{
			props.remove("password");
		}
		props.setProperty("stringtype", "unspecified");
		Connection connection = postgres.connect("jdbc:postgresql://" + hostPort + "/" + database, props);
		return SQLServerLabels.keepLabelCase(connection);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
