/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * finds activities in the stand-in's activities table.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityFinder
{
	/** The process's activities that are not started or running, oldest first. */
	public List<Activity> findOpenedActivities(String processId) throws SQLException
	{
		List<Activity> activities = new ArrayList<Activity>();
		for (Map<String, Object> row : WorkflowStore.query("SELECT * FROM activities WHERE processid = ? AND state IN (?, ?) "
				+ "ORDER BY activated, id", processId, ActivityState.NOT_STARTED.getStateId(),
				ActivityState.RUNNING.getStateId()))
		{
			activities.add(new Activity(row));
		}
		return activities;
	}
}
