/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * activity states with the ids kept in activities.state.
 */
package com.valdador.pwfl.workflow.activity;

public enum ActivityState
{
	NOT_STARTED(1000001L), RUNNING(1000003L), COMPLETED(1000005L);

	private final long stateId;

	ActivityState(long stateId)
	{
		this.stateId = stateId;
	}

	public long getStateId()
	{
		return stateId;
	}

	public static ActivityState fromStateId(long stateId)
	{
		for (ActivityState state : values())
		{
			if (state.stateId == stateId)
			{
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown activity state " + stateId);
	}
}
