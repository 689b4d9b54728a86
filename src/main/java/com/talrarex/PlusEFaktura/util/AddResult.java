package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wynik analizy jednej wiadomosci: identyfikatory dodanych plikow ("-1" blad, "-2" plik pominiety),
 * ostatni status, liczba zalacznikow niebedacych fakturami i nazwy niezmapowanych indeksow.
 */
public class AddResult
{
	private List<String> docIds = new ArrayList<String>();
	private MsgStatus msgStatus;
	private int nonInvoices;
	private List<String> unmappedIndexes = new ArrayList<String>();

	public void addDocId(String docId)
	{
		docIds.add(docId);
	}

	public List<String> getDocIds()
	{
		return docIds;
	}

	/**
	 * Kazdy kolejny status zastepuje poprzedni.
	 */
	public void setMsgStatus(MsgStatus msgStatus)
	{
		this.msgStatus = msgStatus;
	}

	/**
	 * @return ostatni ustawiony status lub null, gdy nie odnotowano problemu
	 */
	public MsgStatus getMsgStatus()
	{
		return msgStatus;
	}

	public void clearMsgStatus()
	{
		this.msgStatus = null;
	}

	public void incrementNonIncoives()
	{
		nonInvoices++;
	}

	public int getNonInvoices()
	{
		return nonInvoices;
	}

	public void addUnmappedIndex(String indexName)
	{
		if (!unmappedIndexes.contains(indexName))
		{
			unmappedIndexes.add(indexName);
		}
	}
}
