/*
 * Stands in for the workflow platform's archive document (plain stand-in: the platform itself cannot be had).
 * A row of pm_documents seen through one of its files, with the index values of pm_idx000<docClassId>.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public class WfDocument
{
	private final Long id;
	private final Long docClassId;
	private final WfFile file;
	private final List<IndexInfo> indexes;

	public WfDocument(Long id, Long docClassId, WfFile file, List<IndexInfo> indexes)
	{
		this.id = id;
		this.docClassId = docClassId;
		this.file = file;
		this.indexes = indexes;
	}

	public Long getId()
	{
		return id;
	}

	public WfFile getFile()
	{
		return file;
	}

	public List<IndexInfo> getIndexes()
	{
		return indexes;
	}

	/** null when the document's class has no index of that name */
	public IndexInfo getIndexByName(String name)
	{
		for (IndexInfo indexInfo : indexes)
		{
			if (indexInfo.getIndex().getName().equals(name))
				return indexInfo;
		}
		return null;
	}

	public long getLFileId()
	{
		return file.getId();
	}

	public long getLDocClassId()
	{
		return docClassId;
	}

	public long getLDocumentId()
	{
		return id;
	}
}
