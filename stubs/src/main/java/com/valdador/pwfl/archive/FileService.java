/*
 * Stands in for the workflow platform's file service (plain stand-in: the platform itself cannot be had).
 * Files of the archive: rows of pm_files, content under the setting ArchiveDirectory.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DBManagement;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.Shark;

public class FileService
{
	static final String FILE_SELECT = "SELECT f.id, f.documentid, d.docclassid, f.filename, f.path "
			+ "FROM pm_files f JOIN pm_documents d ON d.id = f.documentid ";

	/** null when there is no such file */
	public WfFile getFile(long fileId)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			List<WfFile> files = findFiles(conn, FILE_SELECT + "WHERE f.id = ?", fileId);
			return files.isEmpty() ? null : files.get(0);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	static File getArchiveDirectory()
	{
		String dir = Shark.getInstance().getProperties().getProperty("ArchiveDirectory");
		if (dir == null || dir.trim().isEmpty())
			throw new IllegalStateException("Brak ustawienia ArchiveDirectory");
		return new File(dir.trim());
	}

	/** query: FILE_SELECT with one parameter */
	static List<WfFile> findFiles(Connection conn, String query, Object parameter)
	{
		List<WfFile> files = new ArrayList<WfFile>();
		try
		{
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setObject(1, parameter);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				files.add(new WfFile(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getString(5)));
			ps.close();
			return files;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
