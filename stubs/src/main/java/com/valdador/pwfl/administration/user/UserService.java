/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * reads users from the stand-in's users table.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;
import java.util.Map;

public class UserService
{
	/** The user with that login, or null. */
	public User getUser(String userName)
	{
		try
		{
			Map<String, Object> row = WorkflowStore.queryOne("SELECT * FROM users WHERE username = ?", userName);
			return row == null ? null : new User(row);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot read user " + userName, e);
		}
	}
}
