/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * what accepting an activity needs: the activity, the accepting user, the action and the variables to set.
 */
package com.valdador.pwfl.workflow.activity.util;

import java.util.Map;

public class AcceptationDefinition
{
	private final String processId;
	private final String activityId;
	private final String userName;
	private final String actionName;
	private final Map<String, Object> context;

	public AcceptationDefinition(String processId, String activityId, String userName, String actionName,
			Map<String, Object> context)
	{
		this.processId = processId;
		this.activityId = activityId;
		this.userName = userName;
		this.actionName = actionName;
		this.context = context;
	}

	public String getProcessId()
	{
		return processId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getActionName()
	{
		return actionName;
	}

	public Map<String, Object> getContext()
	{
		return context;
	}
}
