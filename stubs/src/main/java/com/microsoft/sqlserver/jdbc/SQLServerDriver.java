/*
 * Stands in for the workflow platform's Movex server (plain stand-in; a real SQL Server can't be had):
 * this class REPLACES Microsoft's SQL Server JDBC driver, which needs a real SQL Server. It accepts
 * jdbc:sqlserver://host:port;databaseName=x and hands the connection on to PostgreSQL's driver as
 * jdbc:postgresql://host:port/x with stringtype=unspecified, where the Movex stand-in database lives.
 * stringtype=unspecified lets string parameters meet numeric columns, as SQL Server converts them;
 * SQLServerLabels keeps column labels' case as SQL Server does. Registered with DriverManager when
 * the class is loaded.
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
		String[] parts = url.substring(PREFIX.length()).split(";databaseName=");
		if (parts.length != 2)
		{
			throw new SQLException("Expected jdbc:sqlserver://host:port;databaseName=x, got " + url);
		}
		Properties props = new Properties();
		if (info != null)
		{
			props.putAll(info);
		}
		if ("".equals(props.getProperty("password")))
		{
			props.remove("password");
		}
		props.setProperty("stringtype", "unspecified");
		Connection connection = postgres.connect("jdbc:postgresql://" + parts[0] + "/" + parts[1], props);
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
