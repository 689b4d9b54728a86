/*
 * Stands in for the workflow platform's document event (plain stand-in: the platform itself cannot be had).
 * Handed to a DocumentEventHandler run by an archive action.
 */
package com.talrarex.util.documents;

import com.valdador.pwfl.archive.WfDocument;

public class DocumentEvent
{
	private final WfDocument document;

	public DocumentEvent(WfDocument document)
	{
		this.document = document;
	}

	public WfDocument getDocument()
	{
		return document;
	}
}
