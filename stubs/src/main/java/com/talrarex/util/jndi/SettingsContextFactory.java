/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the container's naming service. jndi.properties names this factory; a lookup of
 * "java:comp/env/<Name>" gives a DataSource for the settings <Name>.url, <Name>.user and <Name>.password;
 * with <Name>.sqlServerLabels=true its connections keep column labels' case as SQL Server does (Movex).
 */
package com.talrarex.util.jndi;

import com.microsoft.sqlserver.jdbc.SQLServerLabels;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.postgresql.ds.PGSimpleDataSource;

public class SettingsContextFactory implements InitialContextFactory
{
	private static final String ENV_PREFIX = "java:comp/env/";
	private static final Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
	{
		return new SettingsContext(environment);
	}

	/** The data source named like a resource, e.g. "PlusWorkflowResource" or "java:comp/env/MovexResource". */
	public static synchronized DataSource getDataSource(String name) throws NamingException
	{
		String resource = name.startsWith(ENV_PREFIX) ? name.substring(ENV_PREFIX.length()) : name;
		DataSource dataSource = dataSources.get(resource);
		if (dataSource == null)
		{
			Properties settings = Shark.getInstance().getProperties();
			String url = settings.getProperty(resource + ".url");
			if (url == null)
			{
				throw new NameNotFoundException(name + " (no setting " + resource + ".url)");
			}
			PGSimpleDataSource pg = new PGSimpleDataSource();
			pg.setURL(url);
			pg.setUser(settings.getProperty(resource + ".user"));
			String password = settings.getProperty(resource + ".password");
			if (password != null && password.length() > 0)
			{
				pg.setPassword(password);
			}
			dataSource = "true".equals(settings.getProperty(resource + ".sqlServerLabels")) ? keepLabelCase(pg) : pg;
			dataSources.put(resource, dataSource);
		}
		return dataSource;
	}

	private static DataSource keepLabelCase(final DataSource target)
	{
		return (DataSource) Proxy.newProxyInstance(SettingsContextFactory.class.getClassLoader(), new Class<?>[] { DataSource.class },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						try
						{
							Object result = method.invoke(target, args);
							return result instanceof Connection ? SQLServerLabels.keepLabelCase((Connection) result) : result;
						}
						catch (InvocationTargetException e)
						{
							throw e.getCause();
						}
					}
				});
	}
}
