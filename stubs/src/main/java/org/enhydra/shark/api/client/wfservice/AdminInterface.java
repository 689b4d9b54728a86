/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had).
 */
package org.enhydra.shark.api.client.wfservice;

public class AdminInterface
{
	public UserGroupAdministration getUserGroupAdministration()
	{
		return new UserGroupAdministration();
	}
}
