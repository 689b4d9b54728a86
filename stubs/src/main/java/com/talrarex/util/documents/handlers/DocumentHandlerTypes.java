/*
 * Stands in for the workflow platform's document action handler types (plain stand-in: the platform itself cannot be had).
 */
package com.talrarex.util.documents.handlers;

public enum DocumentHandlerTypes
{
	CREATE_NEW_PROCESS,
	ADD_DOC_TO_PROCESS,
	DELETE_DOCUMENT,
	REWRITE_IDX_FROM_PROCESS_TO_DOC,
	REWRITE_IDX_FROM_DOC_TO_PROCESS,
	RUN_SCRIPT
}
