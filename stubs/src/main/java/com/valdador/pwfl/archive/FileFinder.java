/*
 * Stands in for the workflow platform's file finder (plain stand-in: the platform itself cannot be had).
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.util.List;

public class FileFinder
{
	/**
	 * Files attached to the activity (pm_docprocess), in the order they were attached. The stand-in always
	 * reads a file with its document's class id, so the names of the relations to fetch change nothing.
	 */
	public List<WfFile> getDocumentsFromActivity(String activityId, String... fetch)
	{
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			return FileService.findFiles(conn, FileService.FILE_SELECT
					+ "JOIN pm_docprocess p ON p.fileid = f.id WHERE p.activityid = ? ORDER BY p.id", activityId);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}
}
