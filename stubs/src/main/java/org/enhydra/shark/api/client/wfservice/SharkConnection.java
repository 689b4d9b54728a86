/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a user's connection to the engine; connecting checks the login and password against the users table.
 */
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public class SharkConnection
{
	private String userName;

	/** The engine name and scope are not needed by the stand-in, which has one engine. */
	public void connect(SharkTransaction st, String userName, String password, String engineName, String scope)
			throws SQLException
	{
		WorkflowStore.authenticate(st.getConnection(), userName, password);
		this.userName = userName;
	}

	public WfResource getResourceObject(SharkTransaction st)
	{
		if (userName == null)
		{
			throw new IllegalStateException("Not connected");
		}
		return new WfResource(userName);
	}

	public void disconnect(SharkTransaction st)
	{
		userName = null;
	}
}
