/*
 * Stands in for the workflow platform's document class index (plain stand-in: the platform itself cannot be had).
 * A row of pm_docclassindexes; its values live in column idx000<id> of table pm_idx000<docClassId>.
 */
package com.valdador.pwfl.archive;

public class DocumentClassIndex
{
	private final Long id;
	private final String name;
	private final String type;

	public DocumentClassIndex(Long id, String name, String type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** string, integer, float or date */
	public String getType()
	{
		return type;
	}
}
