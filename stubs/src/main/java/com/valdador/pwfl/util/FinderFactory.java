/*
 * Stand-in for the workflow platform's finder factory (the platform itself cannot be had).
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

public class FinderFactory
{
	public static ActivityFinder getActivityFinder()
	{
		return new ActivityFinder();
	}

	public static FileFinder getFileFinder()
	{
		return new FileFinder();
	}

	public static ProcessFinder getProcessFinder()
	{
		return new ProcessFinder();
	}

	public static SQLFinder getSQLFinder()
	{
		return new SQLFinder();
	}
}
