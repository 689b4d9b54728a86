/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * stores comments in the stand-in's comments table.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;

public class CommentService
{
	public void createComment(Comment comment) throws SQLException
	{
		WorkflowStore.getProcess(comment.getProcessId());
		WorkflowStore.update("INSERT INTO comments (processid, activityid, userid, timestamp, comment) VALUES (?, ?, ?, ?, ?)",
				comment.getProcessId(), comment.getActivityId(), comment.getUserId(), comment.getTimestamp(),
				comment.getComment());
	}
}
