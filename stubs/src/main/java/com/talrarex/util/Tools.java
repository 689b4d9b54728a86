/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the platform's small helpers the project calls.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;

public class Tools
{
	/** The full name of the user with that login; the login itself when there is no such user. */
	public static String GetRealUserName(String userName)
	{
		User user = new UserService().getUser(userName);
		return user == null ? userName : user.getFullName();
	}
}
