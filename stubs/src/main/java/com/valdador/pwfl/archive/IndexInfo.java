/*
 * Stands in for the workflow platform's index value of a document (plain stand-in: the platform itself cannot be had).
 */
package com.valdador.pwfl.archive;

public class IndexInfo
{
	private final DocumentClassIndex index;
	private final Object value;

	public IndexInfo(DocumentClassIndex index, Object value)
	{
		this.index = index;
		this.value = value;
	}

	public DocumentClassIndex getIndex()
	{
		return index;
	}

	/** String, Long, Double or java.sql.Date as the index's column holds it; null when unset */
	public Object getValue()
	{
		return value;
	}
}
