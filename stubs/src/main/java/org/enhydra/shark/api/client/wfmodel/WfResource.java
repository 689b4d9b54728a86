/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a workflow resource: a user of the users table, known by its login.
 */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

public class WfResource
{
	private final String key;

	public WfResource(String key)
	{
		this.key = key;
	}

	/** The user's login; null for an unassigned assignment's resource. */
	public String resource_key(SharkTransaction st)
	{
		return key;
	}
}
