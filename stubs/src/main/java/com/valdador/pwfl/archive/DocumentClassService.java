/*
 * Stands in for the workflow platform's document class service (plain stand-in: the platform itself cannot be had).
 * Classes are rows of pm_docclasses with their indexes in pm_docclassindexes (see sql/archive.sql).
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DocumentClassService
{
	/** null when there is no such class */
	public DocumentClass get(Long id)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			return load(conn, "id", id);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	/**
	 * The class of that name, with its indexes; null when there is none. The stand-in always reads the indexes,
	 * so the names of the relations to fetch change nothing.
	 */
	public DocumentClass getDocumentClass(String name, String... fetch)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			return load(conn, "docclassname", name);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	/** column: id or docclassname */
	static DocumentClass load(Connection conn, String column, Object value)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement(
					"SELECT id, docclassname, description FROM pm_docclasses WHERE " + column + " = ?");
			ps.setObject(1, value);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			DocumentClass documentClass = new DocumentClass();
			documentClass.setId(rs.getLong(1));
			documentClass.setName(rs.getString(2));
			documentClass.setDescription(rs.getString(3));
			ps.close();

			ps = conn.prepareStatement("SELECT id, indexname, indextype FROM pm_docclassindexes WHERE docclassid = ? ORDER BY id");
			ps.setLong(1, documentClass.getId());
			rs = ps.executeQuery();
			while (rs.next())
				documentClass.getIndexes().add(new DocumentClassIndex(rs.getLong(1), rs.getString(2), rs.getString(3)));
			ps.close();
			return documentClass;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
