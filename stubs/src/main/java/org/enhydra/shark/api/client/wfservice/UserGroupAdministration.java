/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * users are rows of the platform database's users table.
 */
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserGroupAdministration
{
	public boolean doesUserExist(String username)
	{
		Connection con = null;
		try
		{
			con = DBUtils.openConnection();
			try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM users WHERE username = ?"))
			{
				ps.setString(1, username);
				try (ResultSet rs = ps.executeQuery())
				{
					return rs.next();
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot check user " + username, e);
		}
		finally
		{
			DBUtils.closeConnection(con);
		}
	}
}
