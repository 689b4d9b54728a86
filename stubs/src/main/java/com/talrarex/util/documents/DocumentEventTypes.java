/*
 * Stands in for the workflow platform's document event types (plain stand-in: the platform itself cannot be had).
 */
package com.talrarex.util.documents;

public enum DocumentEventTypes
{
	NEW_DOCUMENT_IN_ARCHIVE,
	NEW_DOCUMENT_IN_PROCESS,
	CHANGE_PROCESS_DATA,
	DELETE_DOCUMENT_FROM_PROCESS,
	DELETE_DOCUMENT_FROM_ARCHIVE,
	DOCUMENT_EXPIRED,
	ADD_DOCUMENT_TO_PROCESS
}
