/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * JDBC helpers on the platform database; rows come back as column label -> text value.
 */
package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
		for (Map<String, Object> row : WorkflowStore.query(conn, query))
		{
			HashMap<String, String> text = new HashMap<String, String>();
			for (Map.Entry<String, Object> value : row.entrySet())
			{
				text.put(value.getKey(), value.getValue() == null ? null : value.getValue().toString());
			}
			rows.add(text);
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
