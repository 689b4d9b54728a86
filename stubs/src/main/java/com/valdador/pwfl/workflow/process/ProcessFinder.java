/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * finds processes by their indexed variables in pm_idx_<processDefId>.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessFinder
{
	/** Ids of the processes whose indexed variables equal all the given values (compared as text). */
	public List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes) throws SQLException
	{
		String table = WorkflowStore.indexTableName(processDefId);
		List<String> ids = new ArrayList<String>();
		try (Connection con = WorkflowStore.connect())
		{
			List<String> columns = WorkflowStore.indexColumns(con, table);
			if (columns.isEmpty())
			{
				return ids;
			}
			StringBuilder sql = new StringBuilder("SELECT processid FROM " + table + " WHERE true");
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : indexes.entrySet())
			{
				String column = e.getKey().toLowerCase();
				if (!columns.contains(column))
				{
					throw new IllegalArgumentException("Process " + processDefId + " has no indexed variable " + e.getKey());
				}
				if (e.getValue() == null)
				{
					sql.append(" AND ").append(column).append(" IS NULL");
				}
				else
				{
					sql.append(" AND ").append(column).append(" = ?");
					values.add(e.getValue().toString());
				}
			}
			sql.append(" ORDER BY processid");
			for (Map<String, Object> row : WorkflowStore.query(con, sql.toString(), values.toArray()))
			{
				ids.add((String) row.get("processid"));
			}
		}
		return ids;
	}
}
