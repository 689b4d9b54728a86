/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * base of the scheduler's tasks.
 */
package com.talrarex.util.scheduledTasks;

public abstract class AbstractAdvancedTask
{
	/** The task's progress between 0 and 1; null for a task that does not report one. */
	public Double getProgress()
	{
		return null;
	}
}
