/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * reads, opens and accepts activities in the stand-in's workflow tables.
 * Accepting stores the given variables on the process, closes the activity (state COMPLETED, the action kept in
 * activities.action) and removes its assignments; no further activity is routed.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.WorkflowStore;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActivityService
{
	private static Logger log = Logger.getLogger(ActivityService.class);

	public Activity getActivity(String processId, String activityId) throws SQLException
	{
		Map<String, Object> row = WorkflowStore.queryOne("SELECT * FROM activities WHERE processid = ? AND id = ?",
				processId, activityId);
		return row == null ? null : new Activity(row);
	}

	/** The names of variables to load are not needed: the stand-in's activity carries none. */
	public Activity getActivity(String processId, String activityId, String[] variableIds) throws SQLException
	{
		return getActivity(processId, activityId);
	}

	/** The process variables the activity sees, in a map the caller may change. */
	public Map<String, Object> getActivityContext(String processId, String activityId) throws SQLException
	{
		requireActivity(processId, activityId);
		return WorkflowStore.getVariables(processId);
	}

	public void openActivity(String userName, String password, String processId, String activityId)
			throws SQLException
	{
		WorkflowStore.authenticate(userName, password);
		Activity activity = requireActivity(processId, activityId);
		if (activity.getState() != ActivityState.NOT_STARTED)
		{
			throw new IllegalStateException("Activity " + activityId + " is " + activity.getState() + ", not NOT_STARTED");
		}
		WorkflowStore.update("UPDATE activities SET state = ?, performer = ?, laststatetime = ? WHERE id = ?",
				ActivityState.RUNNING.getStateId(), userName, System.currentTimeMillis(), activityId);
		log.debug("Activity opened: " + activityId + " by " + userName);
	}

	public void acceptActivity(AcceptationDefinition definition) throws SQLException
	{
		Activity activity = requireActivity(definition.getProcessId(), definition.getActivityId());
		if (activity.getState() != ActivityState.RUNNING)
		{
			throw new IllegalStateException("Activity " + activity.getActivityId() + " is " + activity.getState()
					+ ", only a RUNNING one can be accepted");
		}
		if (WorkflowStore.queryOne("SELECT 1 FROM users WHERE username = ?", definition.getUserName()) == null)
		{
			throw new SecurityException("Unknown user: " + definition.getUserName());
		}
		try (Connection con = WorkflowStore.connect())
		{
			con.setAutoCommit(false);
			try
			{
				if (definition.getContext() != null)
				{
					WorkflowStore.setVariables(con, definition.getProcessId(), definition.getContext());
				}
				WorkflowStore.update(con, "UPDATE activities SET state = ?, performer = ?, action = ?, laststatetime = ? "
						+ "WHERE id = ?", ActivityState.COMPLETED.getStateId(), definition.getUserName(),
						definition.getActionName(), System.currentTimeMillis(), activity.getActivityId());
				WorkflowStore.update(con, "DELETE FROM assignmentstable WHERE activityid = ?", activity.getActivityId());
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		log.debug("Activity accepted: " + activity.getActivityId() + " action " + definition.getActionName());
	}

	private Activity requireActivity(String processId, String activityId) throws SQLException
	{
		Activity activity = getActivity(processId, activityId);
		if (activity == null)
		{
			throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
		}
		return activity;
	}
}
