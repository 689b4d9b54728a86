/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a native SQL query with its typed result columns (scalars) and named parameters, run by SQLFinder.
 */
package com.valdador.pwfl.search.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.Type;

public class SQLBuilder
{
	private final String query;
	private final Map<String, Type> scalars = new LinkedHashMap<String, Type>();
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public SQLBuilder(String query)
	{
		this.query = query;
	}

	public void addScalar(String columnAlias, Type type)
	{
		scalars.put(columnAlias, type);
	}

	public void setParameter(String name, Object value)
	{
		parameters.put(name, value);
	}

	public String getQuery()
	{
		return query;
	}

	public Map<String, Type> getScalars()
	{
		return scalars;
	}

	public Map<String, Object> getParameters()
	{
		return parameters;
	}
}
