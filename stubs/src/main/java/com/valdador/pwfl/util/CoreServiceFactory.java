/*
 * Stand-in for the workflow platform's core service factory (the platform itself cannot be had).
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassActionServiceImpl;

public class CoreServiceFactory
{
	public static DocumentClassActionService getDocumentClassActionService()
	{
		return new DocumentClassActionServiceImpl();
	}
}
