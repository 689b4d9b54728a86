/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the scheduler's part of running a task, from the command line.
 *   <fully.qualified.Class> <method> [param ...]
 *       finds the public method by name and parameter count, creates the class when the method is
 *       not static, converts each string to the parameter's type (String or int), calls it and prints
 *       the result and the task's progress when it reports one.
 *   --chooser <fully.qualified.Class> [--start=N] [--limit=N] [--sort=column] [--dir=ASC|DESC] [key=value ...]
 *       calls a DataChooser with the key=value criteria and prints the total and the rows.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Scheduler
{
	public static void main(String[] args) throws Exception
	{
		if (args.length >= 2 && "--chooser".equals(args[0]))
		{
			runChooser(args[1], Arrays.copyOfRange(args, 2, args.length));
		}
		else if (args.length >= 2)
		{
			runTask(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
		}
		else
		{
			System.err.println("Usage: <Class> <method> [param ...] | --chooser <Class> [--start=N] [--limit=N] [--sort=col] [--dir=ASC|DESC] [key=value ...]");
			System.exit(2);
		}
	}

	public static void runTask(String className, String methodName, String[] params) throws Exception
	{
		Class<?> type = Class.forName(className);
		List<Method> candidates = new ArrayList<Method>();
		for (Method m : type.getMethods())
		{
			if (m.getName().equals(methodName) && m.getParameterTypes().length == params.length)
			{
				candidates.add(m);
			}
		}
		if (candidates.size() != 1)
		{
			throw new IllegalArgumentException(candidates.isEmpty()
					? "No public method " + methodName + " with " + params.length + " parameter(s) in " + className
					: "Several methods " + methodName + " with " + params.length + " parameter(s) in " + className);
		}
		Method method = candidates.get(0);
		Class<?>[] types = method.getParameterTypes();
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++)
		{
			values[i] = convert(params[i], types[i]);
		}
		Object task = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
		AdvancedTask info = method.getAnnotation(AdvancedTask.class);
		System.out.println("Task " + className + "." + methodName + (info != null ? " (" + info.name() + ")" : "") + " started");
		Object result;
		try
		{
			result = method.invoke(task, values);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		if (method.getReturnType() != void.class)
		{
			System.out.println("Result: " + result);
		}
		if (task instanceof AbstractAdvancedTask && ((AbstractAdvancedTask) task).getProgress() != null)
		{
			System.out.println("Progress: " + ((AbstractAdvancedTask) task).getProgress());
		}
		System.out.println("Task " + className + "." + methodName + " finished");
	}

	static Object convert(String value, Class<?> type)
	{
		if (type == String.class)
		{
			return value;
		}
		if (type == int.class || type == Integer.class)
		{
			return Integer.valueOf(value.trim());
		}
		throw new IllegalArgumentException("Cannot pass a string as " + type.getName());
	}

	public static void runChooser(String className, String[] args) throws Exception
	{
		int start = 0;
		int limit = -1;
		String sort = null;
		String dir = null;
		Map<String, String> criteria = new HashMap<String, String>();
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq < 0)
			{
				throw new IllegalArgumentException("Expected key=value, got: " + arg);
			}
			String key = arg.substring(0, eq);
			String value = arg.substring(eq + 1);
			if ("--start".equals(key))
			{
				start = Integer.parseInt(value);
			}
			else if ("--limit".equals(key))
			{
				limit = Integer.parseInt(value);
			}
			else if ("--sort".equals(key))
			{
				sort = value;
			}
			else if ("--dir".equals(key))
			{
				dir = value;
			}
			else
			{
				criteria.put(key, value);
			}
		}
		if (limit < 0)
		{
			// all rows; kept so that start + limit does not overflow
			limit = Integer.MAX_VALUE - start;
		}
		DataChooser chooser = (DataChooser) Class.forName(className).getDeclaredConstructor().newInstance();
		Map<String, String> customKeys = new HashMap<String, String>();
		List<Map<String, String>> rows = chooser.getDataChooserResult(start, limit, sort, dir, criteria, customKeys);
		System.out.println("Total: " + chooser.getDataChooserResultSize(criteria, customKeys));
		for (Map<String, String> row : rows)
		{
			System.out.println(new TreeMap<String, String>(row));
		}
	}
}
