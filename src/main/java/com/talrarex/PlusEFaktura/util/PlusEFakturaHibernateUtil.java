/*
 * Builds one shared session factory lazily from the container data source and the five annotated
 * entity classes, and gives each thread its own session on top of it. Callers open with getSession
 * and pair it with closeSession in a finally block, as nextMessageId in the import task does, so
 * the thread does not keep its session open.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.report.Report;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * Sesje Hibernate modulu Plus E-faktura na bazie danych platformy (zrodlo danych JNDI
 * java:comp/env/PlusWorkflowResource). Jedna sesja na watek: getSession() zwraca otwarta sesje
 * watku albo otwiera nowa, closeSession() ja zamyka i odpina od watku.
 */
public class PlusEFakturaHibernateUtil
{
	public static Logger log = Logger.getLogger(PlusEFakturaHibernateUtil.class);

	public static final String DATASOURCE_JNDI_NAME = "java:comp/env/PlusWorkflowResource";

	/**
	 * Per-thread slot; a session left here closed is replaced on the next getSession.
	 */
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

	private static SessionFactory sessionFactory;

	public static Session getSession() throws HibernateException
	{
		Session session = threadSession.get();
		// A session already closed elsewhere is not reused; a new one is opened and stored for
		// this thread.
		if (session == null || !session.isOpen())
		{
			session = getSessionFactory().openSession();
			threadSession.set(session);
		}
		return session;
	}

	public static void closeSession() throws HibernateException
	{
		Session session = threadSession.get();
		// The slot is cleared before closing, so even if close throws the thread no longer holds
		// that session.
		threadSession.remove();
		if (session != null && session.isOpen())
		{
			session.close();
		}
	}

	/**
	 * Synchronized so concurrent first calls build only one factory; later calls just return the
	 * cached instance.
	 */
	private static synchronized SessionFactory getSessionFactory() throws HibernateException
	{
		if (sessionFactory == null)
		{
			DataSource dataSource;
			try
			{
				dataSource = (DataSource) new InitialContext().lookup(DATASOURCE_JNDI_NAME);
			}
			catch (NamingException e)
			{
				// A failed lookup is rethrown as HibernateException and leaves the factory null,
				// so the next call tries the lookup again.
				throw new HibernateException("Brak zrodla danych " + DATASOURCE_JNDI_NAME + ": " + e.getMessage(), e);
			}

			log.info("Tworzenie fabryki sesji Hibernate modulu Plus E-faktura");
			Configuration configuration = new Configuration();
			// dialekt Hibernate rozpoznaje sam z metadanych polaczenia
			configuration.getProperties().put(AvailableSettings.DATASOURCE, dataSource);
			configuration.addAnnotatedClass(Attachment.class);
			configuration.addAnnotatedClass(License.class);
			configuration.addAnnotatedClass(Report.class);
			configuration.addAnnotatedClass(SeenMails.class);
			configuration.addAnnotatedClass(Templates.class);
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}
}
