/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * engine helpers the project calls.
 */
package com.talrarex.util;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class SharkFunctions
{
	/** The activity of that process; an exception when there is none. */
	public static WfActivity getWfActivity(SharkTransaction st, String processId, String activityId) throws SQLException
	{
		if (WorkflowStore.query(st.getConnection(), "SELECT 1 FROM activities WHERE processid = ? AND id = ?", processId,
				activityId).isEmpty())
		{
			throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
		}
		return new WfActivity(activityId);
	}

	/** The id of the process's definition (as in its XPDL). */
	public static String getProcessDefId(String processId)
	{
		try
		{
			return (String) WorkflowStore.getProcess(processId).get("processdefinitionid");
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot read process " + processId, e);
		}
	}

	/** Releases the transaction's connection. */
	public static void ClearSharkTransaction(SharkTransaction st)
	{
		st.release();
	}
}
