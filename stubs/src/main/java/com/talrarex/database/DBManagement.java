/*
 * Stands in for the workflow platform's database helper (plain stand-in: the platform itself cannot be had).
 * Connections to the platform database (through DBUtils), archive index definitions
 * (pm_docclassindexes) and process-level key/value data (pm_processdata).
 */
package com.talrarex.database;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBManagement
{
	public static Connection ConnectToDB()
	{
		try
		{
			return DBUtils.openConnection();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Nie udalo sie polaczyc z baza danych platformy: " + e.getMessage(), e);
		}
	}

	public static void CloseConnection(Connection conn)
	{
		DBUtils.closeConnection(conn);
	}

	/**
	 * Definicja indeksu archiwum o podanym identyfikatorze; brak indeksu - IllegalArgumentException.
	 */
	public static IndexTable getIndex(String indexId)
	{
		Connection conn = ConnectToDB();
		try
		{
			PreparedStatement ps = conn.prepareStatement(
					"SELECT docclassid, indexname, indextype FROM pm_docclassindexes WHERE id = ?");
			ps.setLong(1, Long.parseLong(indexId.trim()));
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new IllegalArgumentException("Brak indeksu o identyfikatorze " + indexId);
			return new IndexTable(rs.getLong(1), rs.getString(2), rs.getString(3));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			CloseConnection(conn);
		}
	}

	/**
	 * Wartosc zapisana dla pakietu, procesu i klucza; null, gdy jej nie ma.
	 */
	public String GetProcessData(String packageId, String processId, String key)
	{
		Connection conn = ConnectToDB();
		try
		{
			PreparedStatement ps = conn.prepareStatement(
					"SELECT datavalue FROM pm_processdata WHERE packageid = ? AND processid = ? AND datakey = ?");
			ps.setString(1, packageId);
			ps.setString(2, processId);
			ps.setString(3, key);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			CloseConnection(conn);
		}
	}

	public void saveProcessData(String packageId, String processId, String key, String value)
	{
		Connection conn = ConnectToDB();
		try
		{
			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO pm_processdata (packageid, processid, datakey, datavalue) VALUES (?, ?, ?, ?) "
					+ "ON CONFLICT (packageid, processid, datakey) DO UPDATE SET datavalue = EXCLUDED.datavalue");
			ps.setString(1, packageId);
			ps.setString(2, processId);
			ps.setString(3, key);
			ps.setString(4, value);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			CloseConnection(conn);
		}
	}
}
