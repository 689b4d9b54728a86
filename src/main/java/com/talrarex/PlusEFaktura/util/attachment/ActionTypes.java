/*
 * Declares two action constants, ADDTODOCCLASS and IGNORE, with no attached behavior.
 */
package com.talrarex.PlusEFaktura.util.attachment;

public enum ActionTypes {
	ADDTODOCCLASS, IGNORE
}
