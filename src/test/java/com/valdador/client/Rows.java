/*
 * JDBC helpers that let tests write and read rows directly in two databases, each named by a
 * resource key. Every call opens its own connection from the Shark properties for that key, runs
 * one prepared statement with positional parameters, then closes statement and connection. Nothing
 * is held between calls. Higher helpers build on exec, rows and value to seed workflow processes,
 * activities, assignments, e-invoice templates and process data, and to remove them again.
 */
package com.valdador.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;

/**
 * Test rows in the platform database (plusworkflow) and in the Movex stand-in (movex), by plain JDBC (tests make and
 * remove their own rows).
 */
public class Rows
{
	/**
	 * Property key prefixes: connect reads "<prefix>.url", "<prefix>.user" and
	 * "<prefix>.password".
	 */
	public static final String PW = "PlusWorkflowResource";
	public static final String MX = "MovexResource";

	public static Connection connect(String resource) throws SQLException
	{
		Properties p = Shark.getInstance().getProperties();
		return DriverManager.getConnection(p.getProperty(resource + ".url"), p.getProperty(resource + ".user"),
				p.getProperty(resource + ".password"));
	}

	public static void exec(String resource, String sql, Object... params) throws SQLException
	{
		// Try-with-resources closes the statement before the connection, including when execute
		// throws.
		try (Connection con = connect(resource); PreparedStatement ps = prepare(con, sql, params))
		{
			ps.execute();
		}
	}

	public static List<Map<String, Object>> rows(String resource, String sql, Object... params) throws SQLException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = connect(resource); PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				// LinkedHashMap keeps the select-list order, which value relies on to take the
				// first column; two columns with the same label leave only the later value.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public static Object value(String resource, String sql, Object... params) throws SQLException
	{
		List<Map<String, Object>> rows = rows(resource, sql, params);
		// Returns the first column of the first row, so null means either no row or an SQL NULL in
		// that cell.
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** The first value of a platform database query as a long; -1 when there is no row. */
	public static long queryLong(String sql, Object... params) throws SQLException
	{
		Object value = value(PW, sql, params);
		// The value must be a Number or a ClassCastException follows; both a missing row and a
		// NULL value give -1.
		return value == null ? -1 : ((Number) value).longValue();
	}

	public static long insertTemplate(String email, String receivingEmail, String phrase, String location, int priority,
			Long fileId) throws SQLException
	{
		// RETURNING id turns the insert into a query, so queryLong hands back the new row's id.
		return queryLong("INSERT INTO pm_efakt_templates (email, receiving_email, phrase, phrase_location, priority, file_id)"
				+ " VALUES (?, ?, ?, ?, ?, ?) RETURNING id", email, receivingEmail, phrase, location, priority, fileId);
	}

	/** A process of definition hct#processDefId with variables (name, value, ...) and one activity (id processId_a) waiting for user. */
	public static void task(String processId, String processDefId, String activityDefId, String activityName, String user,
			long state, String... variables) throws SQLException
	{
		// ON CONFLICT DO NOTHING lets several tasks share one user and one definition without
		// failing on the second insert.
		exec(PW, "INSERT INTO users (username, password, firstname, lastname) VALUES (?, 'x', 'Jan', 'Testowy') "
				+ "ON CONFLICT DO NOTHING", user);
		exec(PW, "INSERT INTO processdefinitions (name, packageid, processdefinitionid) VALUES (?, 'hct', ?) "
				+ "ON CONFLICT DO NOTHING", "hct#" + processDefId, processDefId);
		exec(PW, "INSERT INTO processes (id, name, processdefinitionname, packageid, processdefinitionid, state, created, "
				+ "started, creator) VALUES (?, ?, ?, 'hct', ?, 1000000, 0, 0, 'admin')", processId, processId,
				"hct#" + processDefId, processDefId);
		// Variables are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < variables.length; i += 2)
		{
			exec(PW, "INSERT INTO processvariables (processid, name, value) VALUES (?, ?, ?)", processId, variables[i],
					variables[i + 1]);
		}
		// The activity id is the process id plus "_a", which activity() and the tests use to find
		// it again.
		exec(PW, "INSERT INTO activities (id, processid, activitydefinitionid, name, state, activated) VALUES (?, ?, ?, ?, ?, ?)",
				processId + "_a", processId, activityDefId, activityName, state, System.currentTimeMillis());
		exec(PW, "INSERT INTO assignmentstable (activityid, activityprocessid, activityprocessdefname, resourceid) "
				+ "VALUES (?, ?, ?, ?)", processId + "_a", processId, "hct#" + processDefId, user);
	}

	public static Map<String, Object> activity(String activityId) throws SQLException
	{
		// get(0) throws IndexOutOfBoundsException when no activity has that id.
		return rows(PW, "SELECT state, performer, action FROM activities WHERE id = ?", activityId).get(0);
	}

	public static Object variable(String processId, String name) throws SQLException
	{
		return value(PW, "SELECT value FROM processvariables WHERE processid = ? AND name = ?", processId, name);
	}

	public static void removeTasks(String processIdPrefix) throws SQLException
	{
		// The prefix goes into LIKE, where "_" matches any one character, so "hct29_" also matches
		// an id such as "hct29x1".
		exec(PW, "DELETE FROM processes WHERE id LIKE ?", processIdPrefix + "%");
		// Two statements in one string: definitions of package hct left with no process are
		// removed, and so is the test user hct_jan.
		exec(PW, "DELETE FROM processdefinitions d WHERE packageid = 'hct' AND NOT EXISTS "
				+ "(SELECT 1 FROM processes p WHERE p.processdefinitionname = d.name); DELETE FROM users WHERE username = 'hct_jan'");
	}

	public static String processData(String process, String key) throws SQLException
	{
		return (String) value(PW, "SELECT datavalue FROM pm_processdata WHERE packageid = 'obieg_faktur' AND processid = ? "
				+ "AND datakey = ?", process, key);
	}

	/** Sets (null: removes) a process data value of package obieg_faktur. */
	public static void processData(String process, String key, String value) throws SQLException
	{
		// Deleting first makes the insert a replace, and a null value leaves the key absent, which
		// is how teardown restores a value that was missing.
		exec(PW, "DELETE FROM pm_processdata WHERE packageid = 'obieg_faktur' AND processid = ? AND datakey = ?", process, key);
		if (value != null)
		{
			exec(PW, "INSERT INTO pm_processdata (packageid, processid, datakey, datavalue) VALUES ('obieg_faktur', ?, ?, ?)",
					process, key, value);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		// JDBC parameters are 1-based, so params[0] binds the first "?".
		for (int i = 0; i < params.length; i++)
		{
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
