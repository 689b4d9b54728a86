/*
 * Stands in for the workflow platform's archive index definition (plain stand-in: the platform itself cannot be had).
 * One row of pm_docclassindexes, as DBManagement.getIndex reads it.
 */
package com.talrarex.database;

public class IndexTable
{
	private final Long docClassId;
	private final String indexName;
	private final String indexType;

	public IndexTable(Long docClassId, String indexName, String indexType)
	{
		this.docClassId = docClassId;
		this.indexName = indexName;
		this.indexType = indexType;
	}

	public Long getDocClassId()
	{
		return docClassId;
	}

	public String getIndexName()
	{
		return indexName;
	}

	/** string, integer, float or date */
	public String getIndexType()
	{
		return indexType;
	}
}
