/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the platform transaction a document event handler runs in.
 */
package com.talrarex.enhydra.shark.transaction;

public class WfActivityTransaction
{
}
