/*
 * Stands in for the workflow platform's definition of a new archive document (plain stand-in: the platform itself cannot be had).
 * Read by DocumentService.addDocument.
 */
package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DocumentDefinition
{
	private Long documentClassId;
	private String fileName;
	private String userName;
	private String description;
	private InputStream inputStream;
	private Map<Long, Object> indexes = new HashMap<Long, Object>();
	private boolean saveAsNewVersion;

	public Long getDocumentClassId()
	{
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId)
	{
		this.documentClassId = documentClassId;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	/** index id -> value */
	public Map<Long, Object> getIndexes()
	{
		return indexes;
	}

	public void setIndexes(Map<Long, Object> indexes)
	{
		this.indexes = indexes;
	}

	public boolean isSaveAsNewVersion()
	{
		return saveAsNewVersion;
	}

	public void setSaveAsNewVersion(boolean saveAsNewVersion)
	{
		this.saveAsNewVersion = saveAsNewVersion;
	}
}
