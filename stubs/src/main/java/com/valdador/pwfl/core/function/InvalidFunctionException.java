/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a compile-only declaration of the platform API that the com.valdador.pwfl files name.
 */
package com.valdador.pwfl.core.function;

public class InvalidFunctionException extends Exception
{
	private static final long serialVersionUID = 1L;
}
