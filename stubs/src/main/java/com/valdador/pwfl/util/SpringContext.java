/*
 * Stand-in for the workflow platform's Spring context (the platform itself cannot be had).
 * The stand-in's beans are plain classes with a public no-argument constructor.
 */
package com.valdador.pwfl.util;

public class SpringContext
{
	public static <T> T getBean(Class<T> beanClass)
	{
		try
		{
			return beanClass.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot create bean " + beanClass.getName(), e);
		}
	}
}
