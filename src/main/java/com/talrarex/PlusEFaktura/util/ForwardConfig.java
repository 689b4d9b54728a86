/*
 * Immutable holder for the outgoing mail server settings, built once from the Forward section of
 * the INI file by the import task and passed to every forward of unprocessed or unsupported
 * messages; each value stays a raw string.
 */
package com.talrarex.PlusEFaktura.util;

/**
 * Ustawienia serwera poczty wychodzacej do przekazywania wiadomosci. Auth "FALSE" wylacza
 * uwierzytelnianie.
 */
public class ForwardConfig
{
	private String username;
	private String password;
	private String host;
	private String outgoingPort;
	private String auth;

	public ForwardConfig(String username, String password, String host, String outgoingPort, String auth)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.outgoingPort = outgoingPort;
		this.auth = auth;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public String getHost()
	{
		return host;
	}

	public String getOutgoingPort()
	{
		return outgoingPort;
	}

	public String getAuth()
	{
		return auth;
	}
}
