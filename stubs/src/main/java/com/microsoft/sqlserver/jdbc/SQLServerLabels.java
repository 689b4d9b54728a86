/*
 * Stands in for the workflow platform's Movex server (plain stand-in; a real SQL Server can't be had):
 * SQL Server keeps a column label's case as the query spells it (AS TYP_KONTRAHENTA -> "TYP_KONTRAHENTA"),
 * PostgreSQL folds unquoted labels to lower case. keepLabelCase wraps a PostgreSQL connection so that
 * ResultSetMetaData.getColumnLabel gives the spelling found in the query text (first whole-word,
 * case-insensitive match), else the driver's label.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerLabels
{
	public static Connection keepLabelCase(Connection connection)
	{
		return wrap(Connection.class, connection, null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T wrap(Class<T> type, final Object target, final String sqlText)
	{
		InvocationHandler handler = new InvocationHandler()
		{
			private String sql = sqlText;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				String name = method.getName();
				if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
						&& (name.startsWith("execute") || name.equals("addBatch")))
				{
					sql = (String) args[0];
				}
				if (target instanceof ResultSetMetaData && name.equals("getColumnLabel"))
				{
					return querySpelling(sql, (String) call(method, args));
				}
				Object result = call(method, args);
				if (result instanceof CallableStatement && target instanceof Connection)
				{
					return wrap(CallableStatement.class, result, (String) args[0]);
				}
				if (result instanceof PreparedStatement && target instanceof Connection)
				{
					return wrap(PreparedStatement.class, result, (String) args[0]);
				}
				if (result instanceof Statement && target instanceof Connection)
				{
					return wrap(Statement.class, result, null);
				}
				if (result instanceof ResultSet && !(target instanceof ResultSet))
				{
					return wrap(ResultSet.class, result, sql);
				}
				if (result instanceof ResultSetMetaData)
				{
					return wrap(ResultSetMetaData.class, result, sql);
				}
				return result;
			}

			private Object call(Method method, Object[] args) throws Throwable
			{
				try
				{
					return method.invoke(target, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
		};
		return (T) Proxy.newProxyInstance(SQLServerLabels.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static String querySpelling(String sql, String label)
	{
		if (sql == null || label == null)
		{
			return label;
		}
		Matcher m = Pattern.compile("\\b" + Pattern.quote(label) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql);
		return m.find() ? m.group() : label;
	}
}
