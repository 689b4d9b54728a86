/*
 * Contract for two methods working on a mail Message, a file and a string index set. Both may
 * throw MessagingException; one returns a set, the other a string.
 */
package com.talrarex.PlusEFaktura.util.form;

import java.io.File;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface PlusEFaktura {
	
	Set<String> setMoreIndexesForFile(Message mail, Set<String> indexesForFile, File f) throws MessagingException;
	
	String analyzeMailContent(Message mail, Set<String> indexesForFile, File f) throws MessagingException;

}
