/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * its settings, admin interface, transactions and connections as the project's tasks use them.
 */
package org.enhydra.shark;

import com.talrarex.database.hibernate.HibernateUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Settings are layered, with later sources winning: the two classpath resources in order, then the
 * file named by the shark.conf system property, then any system property whose key is already
 * among the loaded settings.
 */
public class Shark
{
	private static Logger log = Logger.getLogger(Shark.class);
	private static Shark instance;

	private final Properties properties = new Properties();

	private Shark()
	{
		load("shark.properties");
		load("client.properties");
		String conf = System.getProperty("shark.conf");
		if (conf != null && conf.trim().length() > 0)
		{
			try (InputStream in = new FileInputStream(conf))
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read settings file " + conf, e);
			}
		}
		for (String key : properties.stringPropertyNames())
		{
			String override = System.getProperty(key);
			if (override != null)
			{
				properties.setProperty(key, override);
			}
		}
	}

	private void load(String resource)
	{
		try (InputStream in = Shark.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
			{
				log.warn("Settings resource not on the classpath: " + resource);
				return;
			}
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read settings resource " + resource, e);
		}
	}

	public static synchronized Shark getInstance()
	{
		if (instance == null)
		{
			instance = new Shark();
		}
		return instance;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public AdminInterface getAdminInterface()
	{
		return new AdminInterface();
	}

	public SharkTransaction createTransaction() throws TransactionException
	{
		return new SharkTransaction();
	}

	public SharkConnection getSharkConnection()
	{
		return new SharkConnection();
	}

	/** Drops what the current thread's platform session has cached. */
	public void emptyCaches(SharkTransaction st)
	{
		HibernateUtil.clearThreadSession();
	}
}
