/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a comment on a process or activity (table comments).
 */
package com.valdador.pwfl.workflow.process;

public class Comment
{
	private String userId;
	private String activityId;
	private String processId;
	private long timestamp;
	private String comment;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public void setActivityId(String activityId)
	{
		this.activityId = activityId;
	}

	public String getProcessId()
	{
		return processId;
	}

	public void setProcessId(String processId)
	{
		this.processId = processId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}
}
