/*
 * Declares three detection constants: TEMPLATEMISMATCH, PHRASEINFILENAME and PHRASEINCONTENT.
 */
package com.talrarex.PlusEFaktura.util.attachment;

public enum DetectionTypes {
	TEMPLATEMISMATCH, PHRASEINFILENAME, PHRASEINCONTENT
}
