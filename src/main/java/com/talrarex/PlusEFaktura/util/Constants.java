/*
 * Shared constants for separators, the message-id sequence name and a connection timeout value.
 */
package com.talrarex.PlusEFaktura.util;

public class Constants
{
	public final static String SPACE = " ";
	/**
	 * Read from the platform line separator once, when the class loads.
	 */
	public final static String ENTER = System.getProperty("line.separator");
	public final static String MESSAGE_ID_SEQUENCE_NAME = "pm_efakt_mailid_seq";
	public final static String INDEX_VALUE_EXTERNAL_SEPARATOR = ";";
	public final static String MERGED_LINES_SEPARATOR = "@PCTMERGEDLINESSEPARATOR@";
	public final static String DEFAULT_MERGED_LINES = "1";
	public final static Integer CONNECT_TIMEOUT = 300000;
}
