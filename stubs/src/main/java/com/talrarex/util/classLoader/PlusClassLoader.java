/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * calls a method of a class named at run time; an instance is created (no-arg constructor)
 * when the method is not static.
 */
package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PlusClassLoader
{
	public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] argTypes) throws Exception
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> type = Class.forName(className, true, loader != null ? loader : PlusClassLoader.class.getClassLoader());
		Method method = type.getMethod(methodName, argTypes);
		Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof Exception)
			{
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}
