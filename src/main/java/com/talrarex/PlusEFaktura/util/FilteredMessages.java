/*
 * Carries the result of supplier filtering, holding accepted messages and rejected messages as two
 * lists that start out empty.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;

/**
 * Klasa obslugujaca wiadomosci poprawne oraz niepoprawne ze wzgledu na adres email nadawcy
 *
 */
public class FilteredMessages
{
	private List<Message> supported = new ArrayList<Message>();
	private List<Message> unsupported = new ArrayList<Message>();
	
	public List<Message> getSupported()
	{
		return supported;
	}
	
	public void setSupported(List<Message> supported)
	{
		// Stores the caller's list itself rather than a copy, so later changes by the caller show
		// up here, and null can be stored.
		this.supported = supported;
	}
	
	public List<Message> getUnsupported()
	{
		return unsupported;
	}
	
	public void setUnsupported(List<Message> unsupported)
	{
		this.unsupported = unsupported;
	}
}
