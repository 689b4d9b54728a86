package com.talrarex.PlusEFaktura.util;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Test rows on the platform database through plain JDBC (tests make and remove their own rows).
 */
public class TestRows
{
	public static long insertTemplate(String email, String receivingEmail, String phrase, String location, int priority,
			Long fileId) throws SQLException
	{
		return queryLong("INSERT INTO pm_efakt_templates (email, receiving_email, phrase, phrase_location, priority, file_id)"
				+ " VALUES (?, ?, ?, ?, ?, ?) RETURNING id", email, receivingEmail, phrase, location, priority, fileId);
	}

	public static long queryLong(String sql, Object... params) throws SQLException
	{
		Connection con = DBManagement.ConnectToDB();
		try
		{
			PreparedStatement ps = prepare(con, sql, params);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
		finally
		{
			DBManagement.CloseConnection(con);
		}
	}

	public static int execute(String sql, Object... params) throws SQLException
	{
		Connection con = DBManagement.ConnectToDB();
		try
		{
			return prepare(con, sql, params).executeUpdate();
		}
		finally
		{
			DBManagement.CloseConnection(con);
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
}
