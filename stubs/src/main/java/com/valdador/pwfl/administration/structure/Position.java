/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a row of the positions table: its name, the user holding it and its higher position.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;
import java.util.Map;

public class Position
{
	private final String name;
	private final String userName;
	private final Long higherPositionId;

	public Position(Map<String, Object> row)
	{
		name = (String) row.get("name");
		userName = (String) row.get("username");
		higherPositionId = row.get("higherpositionid") == null ? null : ((Number) row.get("higherpositionid")).longValue();
	}

	public String getName()
	{
		return name;
	}

	/** The user holding the position, or null when nobody does. */
	public User getUser()
	{
		return userName == null ? null : new UserService().getUser(userName);
	}

	public Position getHigherPosition()
	{
		if (higherPositionId == null)
		{
			return null;
		}
		try
		{
			Map<String, Object> row = WorkflowStore.queryOne("SELECT * FROM positions WHERE id = ?", higherPositionId);
			return row == null ? null : new Position(row);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot read position " + higherPositionId, e);
		}
	}
}
