/*
 * Static save, update, delete and lookup operations for Attachment entities through Hibernate.
 * Every method follows the same steps: it gets a session from PlusEFakturaHibernateUtil and throws
 * HibernateException at once if that session is null or closed. It then runs one unit of work
 * inside a transaction and commits. On HibernateException it rolls back before rethrowing. The
 * finally block calls PlusEFakturaHibernateUtil.closeSession() and then closes the local session
 * if it is still open, so callers get entities whose loading session has been released.
 */
package com.talrarex.PlusEFaktura.util.attachment;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class AttachmentManager {
	
	/**
	 * Inserts the attachment in its own transaction. Only HibernateException leads to a rollback;
	 * any other exception is rethrown as is and only the finally cleanup runs.
	 */
	public static void save(Attachment attachment) throws HibernateException, Exception {
		Session session = null;
		Transaction transaction = null;
		
		try {		
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			transaction = session.beginTransaction();
			
			session.save(attachment);
			transaction.commit();
		} catch(HibernateException e) {
			try {
				// The transaction is still null when the session check fails, so there is then
				// nothing to roll back.
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				// The isOpen check turns the local close into a no-op when the session is already
				// closed, whether by closeSession() or otherwise.
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
	
	/**
	 * Writes the given attachment's state through Session.update in its own transaction, with the
	 * same rollback and cleanup as save.
	 */
	public static void update(Attachment attachment) throws HibernateException, Exception {
		Session session = null;
		Transaction transaction = null;
		
		try {		
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			transaction = session.beginTransaction();
			
			session.update(attachment);
			transaction.commit();
		} catch(HibernateException e) {
			try {
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
	
	/**
	 * Removes the given attachment through Session.delete in its own transaction, with the same
	 * rollback and cleanup as save.
	 */
	public static void delete(Attachment attachment) throws HibernateException, Exception {
		Session session = null;
		Transaction transaction = null;
		
		try {		
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			transaction = session.beginTransaction();
			
			session.delete(attachment);
			transaction.commit();
		} catch(HibernateException e) {
			try {
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
	
	/**
	 * Finds the single attachment that matches sender address, detection type and detection value.
	 * It returns null when no row matches. When several rows match, uniqueResult throws
	 * NonUniqueResultException, a HibernateException, so the rollback path runs.
	 */
	public static Attachment getByParams(String fromEmail, String detectionType, String detectionValue) throws HibernateException, Exception {		
		Session session = null;
		Transaction transaction = null;
		
		Attachment attachment = null;
		
		Criteria criteria = null;
		String dbName = null;
		
		try {
			// The vendor name decides below how an empty detection value is matched.
			dbName = HibernateUtil.getDatabaseVendor().name();
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			criteria = session.createCriteria(Attachment.class);
			criteria.add(Restrictions.eq("fromEmail", fromEmail));
			criteria.add(Restrictions.eq("detectionType", detectionType));
			// Oracle stores empty strings as NULL
			if(dbName.toLowerCase().contains("oracle") && StringUtils.isEmpty(detectionValue)) {
				// Example: on Oracle, a detectionValue of "" or null becomes an IS NULL
				// restriction, matching rows saved with an empty value. On other vendors the value
				// goes through equality.
				criteria.add(Restrictions.isNull("detectionValue"));
			} else {
				criteria.add(Restrictions.eq("detectionValue", detectionValue));
			}
			
			// The read runs in a transaction that is committed right after the query, even though
			// nothing is written.
			transaction = session.beginTransaction();
			
			attachment = (Attachment)criteria.uniqueResult();
			
			transaction.commit();
			
			return attachment;
		} catch(HibernateException e) {
			try {
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
	
	/**
	 * Loads the attachment whose id property equals the argument, or null when no row has it.
	 */
	public static Attachment getById(long id) throws HibernateException, Exception {		
		Session session = null;
		Transaction transaction = null;
		
		Attachment attachment = null;
		
		Criteria criteria = null;
		
		try {		
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			criteria = session.createCriteria(Attachment.class);
			criteria.add(Restrictions.eq("id", id));
							
			transaction = session.beginTransaction();
			
			attachment = (Attachment)criteria.uniqueResult();
						
			transaction.commit();
			
			return attachment;
		} catch(HibernateException e) {
			try {
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
	
	/**
	 * Returns every attachment whose fromEmail equals the argument. An unmatched address yields an
	 * empty list, not null.
	 */
	public static List<Attachment> getAllForSupplier(String fromEmail) throws HibernateException, Exception {		
		Session session = null;
		Transaction transaction = null;
		
		List<Attachment> attachments = null;
		
		Criteria criteria = null;
		
		try {		
			session = PlusEFakturaHibernateUtil.getSession();
			if(session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			criteria = session.createCriteria(Attachment.class);
			criteria.add(Restrictions.eq("fromEmail", fromEmail));
							
			transaction = session.beginTransaction();
			
			// Criteria.list() returns a raw List, so this assignment is an unchecked conversion to
			// List<Attachment>.
			attachments = criteria.list();
						
			transaction.commit();
			
			return attachments;
		} catch(HibernateException e) {
			try {
				if(transaction != null && session.isOpen()) {
					transaction.rollback();
				}
				throw e;
			} catch(HibernateException he) {
				throw he; 
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if(session != null && session.isOpen()) {
					session.close();
				}
			} catch(HibernateException he) {
				throw he;
			}
		}
	}
}
