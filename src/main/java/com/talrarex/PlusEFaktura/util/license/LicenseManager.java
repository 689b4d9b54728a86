/*
 * Stores, updates, deletes and looks up License rows through Hibernate, opening a fresh session
 * from PlusEFakturaHibernateUtil on every call and releasing it before returning. Each method runs
 * one transaction: it checks that the session is usable, begins, does its single operation and
 * commits. On a HibernateException it rolls back if a transaction was started and rethrows, and
 * the finally block always hands the session back. No state is kept between calls, so the methods
 * can be called in any order.
 */
package com.talrarex.PlusEFaktura.util.license;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class LicenseManager {

	/**
	 * Inserts lic as a new row and commits it at once, so the insert is permanent when this
	 * returns.
	 */
	public static void save(License lic) throws HibernateException
	{
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			// Fails before any transaction exists, so tx stays null and the catch block skips the
			// rollback.
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.save(lic);
			tx.commit();
		}
		catch (HibernateException e)
		{
			try
			{
				// tx is only non-null once the session check has passed, so session cannot be null
				// here; the original exception is rethrown after rollback.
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
				// closeSession runs first; the explicit close then handles a session that it left
				// open.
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
	 * Writes lic's state over its existing row; exceptions other than HibernateException reach the
	 * second catch without a rollback, but the finally block still releases the session.
	 */
	public static void update(License lic) throws HibernateException, Exception
	{
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.update(lic);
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
	 * Removes lic's row in its own transaction, with the same rollback and cleanup rules as
	 * update.
	 */
	public static void delete(License lic) throws HibernateException, Exception
	{
		Session session = null;
		Transaction tx = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.delete(lic);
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
	 * Loads every License row just to test whether there is at least one: one or more rows gives
	 * true, zero rows gives false.
	 */
	public static boolean doesLicenseExist() throws HibernateException
	{
		List<License> result = null;
		Session session = null;
		Transaction tx = null;
		boolean licenseFound = false;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			result = session.createCriteria(License.class).list();
			tx.commit();
			
			if(result!=null && result.size()>0)
				licenseFound = true;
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
		
		return licenseFound;
	}	

	
	/**
	 * Returns the first License the query yields, or null when the table is empty; no ordering is
	 * requested, so with several rows which one comes first depends on the database.
	 */
	public static License getLicense() throws HibernateException
	{
		List<License> result = null;
		Session session = null;
		Transaction tx = null;
		License oneLicense = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			result = session.createCriteria(License.class).list();
			tx.commit();
			
			if(result!=null && result.size()>0)
				oneLicense = result.get(0);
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
		
		return oneLicense;
	}
}
