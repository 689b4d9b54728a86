/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * one row of assignmentstable, read and changed in the caller's platform transaction.
 */
package org.enhydra.shark.api.client.wfmodel;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;

public class WfAssignment
{
	private final long id;
	private String resourceKey;

	public WfAssignment(long id, String resourceKey)
	{
		this.id = id;
		this.resourceKey = resourceKey;
	}

	public WfResource assignee(SharkTransaction st)
	{
		return new WfResource(resourceKey);
	}

	public void set_assignee(SharkTransaction st, WfResource resource) throws SQLException
	{
		String key = resource.resource_key(st);
		WorkflowStore.update(st.getConnection(), "UPDATE assignmentstable SET resourceid = ? WHERE id = ?", key, id);
		resourceKey = key;
	}
}
