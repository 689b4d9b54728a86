/*
 * Stands in for the workflow platform's document service (plain stand-in: the platform itself cannot be had).
 * A document is a row of pm_documents with its files (pm_files, content on disk under ArchiveDirectory) and one
 * row of index values in pm_idx000<docClassId> (column idx000<indexId> per index); see sql/archive.sql.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DocumentService
{
	private static Logger log = Logger.getLogger(DocumentService.class);

	/**
	 * Stores the file and the index values. With saveAsNewVersion, a file whose name the class already holds
	 * becomes the next version of that document (the given index values overwrite its own); otherwise a new
	 * document is made.
	 */
	public WfDocument addDocument(DocumentDefinition definition)
	{
		Connection conn = DBManagement.ConnectToDB();
		File stored = null;
		try
		{
			conn.setAutoCommit(false);
			DocumentClass documentClass = DocumentClassService.load(conn, "id", definition.getDocumentClassId());
			if (documentClass == null)
				throw new IllegalArgumentException("Brak klasy dokumentow o identyfikatorze " + definition.getDocumentClassId());
			String fileName = definition.getFileName();
			if (fileName == null || fileName.trim().isEmpty())
				throw new IllegalArgumentException("Brak nazwy pliku dokumentu");

			Long documentId = null;
			int version = 1;
			if (definition.isSaveAsNewVersion())
			{
				PreparedStatement ps = conn.prepareStatement("SELECT f.documentid, max(f.version) FROM pm_files f "
						+ "JOIN pm_documents d ON d.id = f.documentid WHERE d.docclassid = ? AND f.filename = ? "
						+ "GROUP BY f.documentid ORDER BY f.documentid DESC LIMIT 1");
				ps.setLong(1, documentClass.getId());
				ps.setString(2, fileName);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					documentId = rs.getLong(1);
					version = rs.getInt(2) + 1;
				}
				ps.close();
			}
			if (documentId == null)
			{
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO pm_documents (docclassid, description, username) VALUES (?, ?, ?) RETURNING id");
				ps.setLong(1, documentClass.getId());
				ps.setString(2, definition.getDescription());
				ps.setString(3, definition.getUserName());
				ResultSet rs = ps.executeQuery();
				rs.next();
				documentId = rs.getLong(1);
				ps.close();
			}

			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO pm_files (documentid, filename, version, username) VALUES (?, ?, ?, ?) RETURNING id");
			ps.setLong(1, documentId);
			ps.setString(2, fileName);
			ps.setInt(3, version);
			ps.setString(4, definition.getUserName());
			ResultSet rs = ps.executeQuery();
			rs.next();
			long fileId = rs.getLong(1);
			ps.close();

			String path = documentClass.getId() + "/" + fileId + "_" + new File(fileName).getName();
			stored = new File(FileService.getArchiveDirectory(), path);
			stored.getParentFile().mkdirs();
			InputStream in = definition.getInputStream();
			try
			{
				Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				in.close();
			}
			ps = conn.prepareStatement("UPDATE pm_files SET path = ?, filesize = ? WHERE id = ?");
			ps.setString(1, path);
			ps.setLong(2, stored.length());
			ps.setLong(3, fileId);
			ps.executeUpdate();
			ps.close();

			saveIndexes(conn, documentClass, documentId, definition.getIndexes());
			conn.commit();
			return getDocument(conn, fileId);
		}
		catch (Exception e)
		{
			try
			{
				conn.rollback();
			}
			catch (SQLException se)
			{
				log.error(se.getMessage(), se);
			}
			if (stored != null)
				stored.delete();
			throw new IllegalStateException("Nie udalo sie dodac dokumentu do archiwum: " + e.getMessage(), e);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	/** The document of that file, seen through that file; null when there is no such file. */
	public WfDocument getDocument(long fileId)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			return getDocument(conn, fileId);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	/** Records the document's file as attached to the process, or to one of its activities. */
	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO pm_docprocess (documentid, fileid, processid, activityid, username) VALUES (?, ?, ?, ?, ?)");
			ps.setLong(1, document.getId());
			ps.setLong(2, document.getFile().getId());
			ps.setString(3, processId);
			ps.setString(4, activityId);
			ps.setString(5, userName);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}

	private WfDocument getDocument(Connection conn, long fileId) throws SQLException
	{
		List<WfFile> files = FileService.findFiles(conn, FileService.FILE_SELECT + "WHERE f.id = ?", fileId);
		if (files.isEmpty())
			return null;
		WfFile file = files.get(0);
		DocumentClass documentClass = DocumentClassService.load(conn, "id", file.getDocClassId());
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM pm_idx000" + documentClass.getId() + " WHERE documentid = ?");
		ps.setLong(1, file.getDocumentId());
		ResultSet rs = ps.executeQuery();
		boolean found = rs.next();
		List<IndexInfo> indexes = new ArrayList<IndexInfo>();
		for (DocumentClassIndex index : documentClass.getIndexes())
			indexes.add(new IndexInfo(index, found ? rs.getObject("idx000" + index.getId()) : null));
		ps.close();
		return new WfDocument(file.getDocumentId(), documentClass.getId(), file, indexes);
	}

	private void saveIndexes(Connection conn, DocumentClass documentClass, long documentId, Map<Long, Object> values)
			throws SQLException
	{
		StringBuilder columns = new StringBuilder("documentid");
		StringBuilder parameters = new StringBuilder("?");
		StringBuilder updates = new StringBuilder();
		List<String> arguments = new ArrayList<String>();
		if (values != null)
		{
			for (Map.Entry<Long, Object> entry : values.entrySet())
			{
				DocumentClassIndex index = null;
				for (DocumentClassIndex classIndex : documentClass.getIndexes())
				{
					if (classIndex.getId().equals(entry.getKey()))
						index = classIndex;
				}
				if (index == null)
					throw new IllegalArgumentException("Indeks o identyfikatorze " + entry.getKey()
							+ " nie nalezy do klasy " + documentClass.getName());
				String column = "idx000" + index.getId();
				columns.append(", ").append(column);
				parameters.append(", CAST(? AS ").append(columnType(index.getType())).append(")");
				updates.append(updates.length() == 0 ? "" : ", ").append(column).append(" = EXCLUDED.").append(column);
				arguments.add(toText(entry.getValue(), index.getType()));
			}
		}
		PreparedStatement ps = conn.prepareStatement("INSERT INTO pm_idx000" + documentClass.getId() + " (" + columns
				+ ") VALUES (" + parameters + ") ON CONFLICT (documentid) DO "
				+ (updates.length() == 0 ? "NOTHING" : "UPDATE SET " + updates));
		ps.setLong(1, documentId);
		for (int i = 0; i < arguments.size(); i++)
			ps.setString(i + 2, arguments.get(i));
		ps.executeUpdate();
		ps.close();
	}

	/** the column type of an index type, as the function pm_idx_column_type of sql/archive.sql gives it */
	private static String columnType(String indexType)
	{
		if ("integer".equalsIgnoreCase(indexType))
			return "bigint";
		if ("float".equalsIgnoreCase(indexType))
			return "double precision";
		if ("date".equalsIgnoreCase(indexType))
			return "date";
		return "text";
	}

	/** A value as text for the column's cast; a blank value of a non-text index is null. */
	private static String toText(Object value, String indexType)
	{
		if (value == null)
			return null;
		String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
		if (text.trim().isEmpty() && !"text".equals(columnType(indexType)))
			return null;
		return text;
	}
}
