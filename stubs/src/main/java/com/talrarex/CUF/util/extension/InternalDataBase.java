/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * JDBC helpers on the platform database; rows come back as column label -> text value.
 */
package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class InternalDataBase
{
	public static Connection connect() throws SQLException
	{
		return DBUtils.openConnection();
	}

	public static void distconnect(Connection conn) throws SQLException
	{
		conn.close();
	}

	public static ArrayList<HashMap<String, String>> executeQuery(Connection conn, String query) throws SQLException
	{
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.put(md.getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first row of the query, or null when it has none. */
	public static HashMap<String, String> executeOneResultQuery(Connection conn, String query) throws SQLException
	{
		ArrayList<HashMap<String, String>> rows = executeQuery(conn, query);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs an update or DDL statement; returns the number of rows changed. */
	public static int executeNoResultQuery(Connection conn, String query) throws SQLException
	{
		try (Statement st = conn.createStatement())
		{
			return st.executeUpdate(query);
		}
	}
}
