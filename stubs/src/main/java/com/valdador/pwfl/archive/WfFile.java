/*
 * Stands in for the workflow platform's archive file (plain stand-in: the platform itself cannot be had).
 * A row of pm_files; the content is kept on disk under the setting ArchiveDirectory.
 */
package com.valdador.pwfl.archive;

import java.io.File;

public class WfFile
{
	private final Long id;
	private final Long documentId;
	private final Long docClassId;
	private final String fileName;
	private final String path;

	public WfFile(Long id, Long documentId, Long docClassId, String fileName, String path)
	{
		this.id = id;
		this.documentId = documentId;
		this.docClassId = docClassId;
		this.fileName = fileName;
		this.path = path;
	}

	public Long getId()
	{
		return id;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public Long getDocClassId()
	{
		return docClassId;
	}

	public String getFileName()
	{
		return fileName;
	}

	/** path relative to ArchiveDirectory */
	public String getPath()
	{
		return path;
	}

	public String getFullPath()
	{
		return new File(FileService.getArchiveDirectory(), path).getAbsolutePath();
	}
}
