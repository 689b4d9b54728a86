/*
 * Stands in for the workflow platform's document class (plain stand-in: the platform itself cannot be had).
 * A row of pm_docclasses; mapped for Hibernate because the DocumentClassAction refers to it. The indexes are
 * filled by DocumentClassService.
 */
package com.valdador.pwfl.archive;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pm_docclasses")
public class DocumentClass
{
	private Long id;
	private String name;
	private String description;
	private Set<DocumentClassIndex> indexes = new LinkedHashSet<DocumentClassIndex>();

	@Id
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	@Column(name = "docclassname")
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Column(name = "description")
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Transient
	public Set<DocumentClassIndex> getIndexes()
	{
		return indexes;
	}
}
