/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the stand-in's workflow tables (stubs/src/main/resources/sql/workflow.sql) read and written by plain JDBC.
 * Process variables live in processvariables; those whose name is a column of pm_idx_<processDefId>
 * are mirrored there.
 */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WorkflowStore
{
	/** Process states (processes.state). */
	public static final long PROCESS_RUNNING = 1000000L;
	public static final long PROCESS_NOT_STARTED = 1000002L;

	private static final Pattern IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_]*");

	public static Connection connect() throws SQLException
	{
		return DBUtils.openConnection();
	}

	public static List<Map<String, Object>> query(Connection con, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next())
			{
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException
	{
		try (Connection con = connect())
		{
			return query(con, sql, params);
		}
	}

	public static Map<String, Object> queryOne(String sql, Object... params) throws SQLException
	{
		List<Map<String, Object>> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static int update(Connection con, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = prepare(con, sql, params))
		{
			return ps.executeUpdate();
		}
	}

	public static int update(String sql, Object... params) throws SQLException
	{
		try (Connection con = connect())
		{
			return update(con, sql, params);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
		{
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** Throws unless the user exists and the password matches the stored one (a null stored password matches a blank one). */
	public static void authenticate(String username, String password) throws SQLException
	{
		try (Connection con = connect())
		{
			authenticate(con, username, password);
		}
	}

	public static void authenticate(Connection con, String username, String password) throws SQLException
	{
		List<Map<String, Object>> rows = query(con, "SELECT password FROM users WHERE username = ?", username);
		if (rows.isEmpty())
		{
			throw new SecurityException("Unknown user: " + username);
		}
		String stored = (String) rows.get(0).get("password");
		String given = password == null ? "" : password;
		if (!(stored == null ? "" : stored).equals(given))
		{
			throw new SecurityException("Wrong password for user: " + username);
		}
	}

	/** The process row, or an exception when there is none. */
	public static Map<String, Object> getProcess(String processId) throws SQLException
	{
		try (Connection con = connect())
		{
			return getProcess(con, processId);
		}
	}

	public static Map<String, Object> getProcess(Connection con, String processId) throws SQLException
	{
		List<Map<String, Object>> rows = query(con, "SELECT * FROM processes WHERE id = ?", processId);
		if (rows.isEmpty())
		{
			throw new IllegalArgumentException("No process " + processId);
		}
		return rows.get(0);
	}

	public static Map<String, Object> getVariables(String processId) throws SQLException
	{
		getProcess(processId);
		Map<String, Object> variables = new HashMap<String, Object>();
		for (Map<String, Object> row : query("SELECT name, value FROM processvariables WHERE processid = ?", processId))
		{
			variables.put((String) row.get("name"), row.get("value"));
		}
		return variables;
	}

	/** Stores the variables (as text) and mirrors those with a column in pm_idx_<processDefId>, in one transaction. */
	public static void setVariables(String processId, Map<String, Object> variables) throws SQLException
	{
		try (Connection con = connect())
		{
			con.setAutoCommit(false);
			try
			{
				setVariables(con, processId, variables);
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
	}

	public static void setVariables(Connection con, String processId, Map<String, Object> variables) throws SQLException
	{
		Map<String, Object> process = getProcess(con, processId);
		for (Map.Entry<String, Object> e : variables.entrySet())
		{
			update(con, "INSERT INTO processvariables (processid, name, value) VALUES (?, ?, ?) "
					+ "ON CONFLICT (processid, name) DO UPDATE SET value = EXCLUDED.value",
					processId, e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		String table = indexTableName((String) process.get("processdefinitionid"));
		List<String> columns = indexColumns(con, table);
		if (!columns.isEmpty())
		{
			update(con, "INSERT INTO " + table + " (processid) SELECT ? WHERE NOT EXISTS "
					+ "(SELECT 1 FROM " + table + " WHERE processid = ?)", processId, processId);
		}
		for (Map.Entry<String, Object> e : variables.entrySet())
		{
			String column = e.getKey().toLowerCase();
			if (!"processid".equals(column) && columns.contains(column))
			{
				update(con, "UPDATE " + table + " SET " + column + " = ? WHERE processid = ?",
						e.getValue() == null ? null : e.getValue().toString(), processId);
			}
		}
	}

	/** Creates pm_idx_<processDefId> when missing, with processid and one text column per given variable. */
	public static void ensureIndexTable(Connection con, String processDefId, List<String> variableIds) throws SQLException
	{
		String table = indexTableName(processDefId);
		update(con, "CREATE TABLE IF NOT EXISTS " + table + " (processid varchar(255) PRIMARY KEY)");
		for (String variableId : variableIds)
		{
			String column = variableId.toLowerCase();
			if (IDENTIFIER.matcher(column).matches() && !"processid".equals(column))
			{
				update(con, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " text");
			}
		}
	}

	public static List<String> indexColumns(Connection con, String table) throws SQLException
	{
		List<String> columns = new ArrayList<String>();
		for (Map<String, Object> row : query(con, "SELECT column_name FROM information_schema.columns "
				+ "WHERE table_schema = current_schema() AND table_name = ?", table))
		{
			columns.add((String) row.get("column_name"));
		}
		return columns;
	}

	public static String indexTableName(String processDefId)
	{
		String table = "pm_idx_" + processDefId.toLowerCase();
		if (!IDENTIFIER.matcher(table).matches())
		{
			throw new IllegalArgumentException("Process definition id not usable as a table name: " + processDefId);
		}
		return table;
	}
}
