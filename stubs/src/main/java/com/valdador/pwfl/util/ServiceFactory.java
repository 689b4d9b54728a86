/*
 * Stand-in for the workflow platform's service factory (the platform itself cannot be had).
 * Hands out the stand-in's plain services.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.SharkActivityService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

public class ServiceFactory
{
	public static ActivityService getActivityService()
	{
		return new ActivityService();
	}

	public static SharkActivityService getSharkActivityService()
	{
		return new SharkActivityService();
	}

	public static CommentService getCommentService()
	{
		return new CommentService();
	}

	public static ProcessService getProcessService()
	{
		return new ProcessService();
	}

	public static DocumentClassService getDocumentClassService()
	{
		return new DocumentClassService();
	}

	public static DocumentService getDocumentService()
	{
		return new DocumentService();
	}

	public static UserService getUserService()
	{
		return new UserService();
	}
}
