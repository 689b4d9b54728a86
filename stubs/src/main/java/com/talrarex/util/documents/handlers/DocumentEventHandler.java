/*
 * Stands in for the workflow platform's document event handler contract (plain stand-in: the platform itself cannot be had).
 * A "runScript" archive action creates the class named in its value and calls handleEvent.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;

public interface DocumentEventHandler
{
	void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent) throws Exception;
}
