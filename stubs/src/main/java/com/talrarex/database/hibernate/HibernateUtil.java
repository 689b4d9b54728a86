/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * Hibernate on the platform database, one session per thread, with the platform's mapped classes.
 */
package com.talrarex.database.hibernate;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtil
{
	private static final String MOVEX_DATA_MAPPING = "com/valdador/client/integration/MovexDataTable.hbm.xml";
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();
	private static SessionFactory sessionFactory;

	private static synchronized SessionFactory getSessionFactory()
	{
		if (sessionFactory == null)
		{
			Properties settings = Shark.getInstance().getProperties();
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
			cfg.setProperty("hibernate.connection.url", settings.getProperty("PlusWorkflowResource.url"));
			cfg.setProperty("hibernate.connection.username", settings.getProperty("PlusWorkflowResource.user", ""));
			cfg.setProperty("hibernate.connection.password", settings.getProperty("PlusWorkflowResource.password", ""));
			cfg.setProperty("hibernate.connection.pool_size", "5");
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
			// The SQL files create sequences that step by 1; take their step instead of allocationSize.
			cfg.setProperty("hibernate.id.sequence.increment_size_mismatch_strategy", "FIX");
			cfg.addAnnotatedClass(Domain.class);
			cfg.addAnnotatedClass(DocumentClass.class);
			cfg.addAnnotatedClass(DocumentClassAction.class);
			cfg.addResource(MOVEX_DATA_MAPPING);
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	/** The current thread's session; a new one when there is none or the last was closed. */
	public static Session getSession()
	{
		Session session = threadSession.get();
		if (session == null || !session.isOpen())
		{
			session = getSessionFactory().openSession();
			threadSession.set(session);
		}
		return session;
	}

	/** Empties the first-level cache of the current thread's session, if it has an open one. */
	public static void clearThreadSession()
	{
		Session session = threadSession.get();
		if (session != null && session.isOpen())
		{
			session.clear();
		}
	}

	public static DatabaseVendor getDatabaseVendor()
	{
		return DatabaseVendor.fromUrl(Shark.getInstance().getProperties().getProperty("PlusWorkflowResource.url"));
	}
}
