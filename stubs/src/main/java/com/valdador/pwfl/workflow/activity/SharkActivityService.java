/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the engine-level activity service; opening goes through the same tables as ActivityService.
 */
package com.valdador.pwfl.workflow.activity;

import java.sql.SQLException;

public class SharkActivityService
{
	public void openActivity(String userName, String password, String processId, String activityId)
			throws SQLException
	{
		new ActivityService().openActivity(userName, password, processId, activityId);
	}
}
