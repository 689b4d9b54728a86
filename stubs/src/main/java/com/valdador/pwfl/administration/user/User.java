/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a row of the users table with the positions (table positions) the user holds.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class User
{
	private final String userName;
	private final String firstName;
	private final String lastName;

	public User(Map<String, Object> row)
	{
		userName = (String) row.get("username");
		firstName = (String) row.get("firstname");
		lastName = (String) row.get("lastname");
	}

	public String getUserName()
	{
		return userName;
	}

	/** First and last name joined with a space; the login when both are blank. */
	public String getFullName()
	{
		String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return fullName.isEmpty() ? userName : fullName;
	}

	public Set<Position> getPositions()
	{
		Set<Position> positions = new LinkedHashSet<Position>();
		try
		{
			for (Map<String, Object> row : WorkflowStore.query("SELECT * FROM positions WHERE username = ? ORDER BY id", userName))
			{
				positions.add(new Position(row));
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot read positions of " + userName, e);
		}
		return positions;
	}
}
