/*
 * Saves, deletes and lists Report rows, and deletes every report whose emailId starts with a given
 * prefix. Each static method opens its own session from PlusEFakturaHibernateUtil, runs one
 * transaction, rolls back and rethrows on a HibernateException, and releases the session in
 * finally. deleteAll builds on getAll and delete, so it issues one query and then one separate
 * transaction per matching report.
 */
package com.talrarex.PlusEFaktura.util.report;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ReportManager {

	/**
	 * Inserts report as a new row and commits it immediately; a non-Hibernate exception is
	 * rethrown without a rollback.
	 */
	public static void save(Report report) throws HibernateException, Exception
	{
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.save(report);
			tx.commit();
		}
		catch (HibernateException e)
		{
			try
			{
				if (tx != null && session.isOpen())
					tx.rollback();
				throw e;
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				PlusEFakturaHibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}			
	}
	
	
	/**
	 * Removes report's row in a single transaction of its own; deleteAll calls this once per
	 * match.
	 */
	public static void delete(Report report) throws HibernateException, Exception
	{
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.delete(report);
			tx.commit();
		}
		catch (HibernateException e)
		{
			try
			{
				if (tx != null && session.isOpen())
					tx.rollback();
				throw e;
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				PlusEFakturaHibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}			
	}
	
	/**
	 * Unlike the other methods this needs an instance. A prefix match means "ab" selects "ab" and
	 * "abc" but not "xab". Each delete commits separately, so a failure partway through leaves the
	 * earlier deletions in place.
	 */
	public void deleteAll(String emailId) throws Exception
	{
		List<Report> allReports = getAll();
		try
		{
			for(Report r : allReports)
			{
				String rMail = r.getEmailId();
				// Reports with a null emailId are skipped; a null argument makes startsWith throw
				// a NullPointerException at the first report that has a mail.
				if(rMail!=null && rMail.startsWith(emailId))
				{
					delete(r);
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Returns every Report row with no filter or ordering; a failed query surfaces as a rethrown
	 * HibernateException rather than as a return value.
	 */
	public static List<Report> getAll()
	{
		List<Report> result = null;
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			result = session.createCriteria(Report.class).list();
			tx.commit();
		}
		catch (HibernateException e)
		{
			try
			{
				if (tx != null && session.isOpen())
					tx.rollback();
				throw e;
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}
		finally
		{
			try
			{
				PlusEFakturaHibernateUtil.closeSession();
				if (session != null && session.isOpen())
					session.close();
			}
			catch (HibernateException ex)
			{
				throw ex;
			}
		}		
		
		return result;
	}	
}
