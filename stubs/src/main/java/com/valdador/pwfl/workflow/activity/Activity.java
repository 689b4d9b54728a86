/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * one row of the activities table.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Map;

public class Activity
{
	private final String activityId;
	private final ActivityState state;

	public Activity(Map<String, Object> row)
	{
		activityId = (String) row.get("id");
		state = ActivityState.fromStateId(((Number) row.get("state")).longValue());
	}

	public String getActivityId()
	{
		return activityId;
	}

	public ActivityState getState()
	{
		return state;
	}
}
