/*
 * Stores and queries records of mail messages already seen, keyed by mailbox address and message
 * UID, through Hibernate. Each static operation gets its own session from
 * PlusEFakturaHibernateUtil and runs one transaction. On success it commits; on HibernateException
 * it rolls back. In finally it calls closeSession and then closes the session if it is still open.
 * No state is kept between calls, so every save or delete commits on its own, and deleteAll chains
 * getAll with one delete call per matching record.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class SeenMailsManager {


    /**
     * Persists one record in its own transaction. A null or closed session raises a
     * HibernateException inside the try, so it passes through the catch below with no transaction
     * to roll back and reaches the caller.
     */
    public static void save(SeenMails seenMail) throws HibernateException, Exception {
        Session sesja = null;
        Transaction transaction = null;
        try {
            sesja = PlusEFakturaHibernateUtil.getSession();
            if (sesja != null && sesja.isOpen()) {
                transaction = sesja.beginTransaction();
                sesja.save(seenMail);
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException he) {
            try {
                // transaction is assigned only after sesja was found open, so testing it first
                // keeps sesja.isOpen() from being called on null when getSession failed.
                if (transaction != null && sesja.isOpen()) {
                    transaction.rollback();
                }
                throw he;
            } catch (HibernateException e) {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Cleanup runs on success and failure alike; by Java rules a HibernateException thrown
            // here replaces any exception already leaving the try block.
            try {
                PlusEFakturaHibernateUtil.closeSession();
                if (sesja != null && sesja.isOpen()) {
                    sesja.close();
                }
            } catch (HibernateException e) {
                throw e;
            }
        }
    }

    /**
     * Removes the given record in its own transaction, with the same session checks, rollback and
     * cleanup as save.
     */
    public static void delete(SeenMails seenMail) throws HibernateException, Exception {
        Session sesja = null;
        Transaction transaction = null;
        try {
            sesja = PlusEFakturaHibernateUtil.getSession();
            if (sesja != null && sesja.isOpen()) {
                transaction = sesja.beginTransaction();
                sesja.delete(seenMail);
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException he) {
            try {
                if (transaction != null && sesja.isOpen()) {
                    transaction.rollback();
                }
                throw he;
            } catch (HibernateException e) {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                PlusEFakturaHibernateUtil.closeSession();
                if (sesja != null && sesja.isOpen()) {
                    sesja.close();
                }
            } catch (HibernateException e) {
                throw e;
            }
        }
    }
	
	public static long wasRead(String sEmail, String uidNr) throws Exception {

		long result = -1;
		SeenMails seenMail = null;
		
		Session sesja = null;
		Transaction transaction=null;
		
		try {
			sesja = PlusEFakturaHibernateUtil.getSession();
            if (sesja != null && sesja.isOpen()) {
                transaction = sesja.beginTransaction();
	            // uniqueResult throws a HibernateException when more than one row matches the
	            // pair, which leads to the rollback branch instead of a result.
	            seenMail = (SeenMails) sesja.createQuery(
	            		"from SeenMails where messageUid=:uidNr and email=:sEmail").
	                setParameter("uidNr", uidNr).setParameter("sEmail", sEmail).uniqueResult();
	            
	            transaction.commit();
	            // Only a found record replaces the -1 default.
	            if(seenMail != null)
	            	result = seenMail.getId();
			} else {
	            throw new HibernateException("Sesja jest null lub zamknieta!");
            }
		}catch (HibernateException he) {
			try {
				if(transaction!=null && sesja.isOpen()){
					transaction.rollback();
				}
				throw he;
			}catch (HibernateException e) {
				throw e;
			} 
		}catch (Exception e) {
			throw e;
		}
		finally{
			try{
				PlusEFakturaHibernateUtil.closeSession();
				if (sesja!=null && sesja.isOpen()) {
					sesja.close();
				}
			}catch (HibernateException e) {
				throw e;
			}
		}	
		return result;
	}
	
    /**
     * Deletes all records in database that belong to the given mailbox
     * @param email - email box name
     * @throws Exception
     */
	public void deleteAll(String email)throws Exception{
		// Loads the whole table first, then deletes matches one by one, each through
		// delete(SeenMails) in a separate session and transaction, so rows removed before a
		// failure stay deleted.
		List<SeenMails> AllSeenList = getAll();
		String thisMail;
		try{
			for(SeenMails seenMail : AllSeenList){
				thisMail = seenMail.getEmail();
				if(thisMail!= null && email.equalsIgnoreCase(thisMail))
					delete(seenMail);
			}
		
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Gets list of all records from table <code>SeenMails</code>
	 * @return List of <code>SeenMails</code>
	 * @throws HibernateException
	 */
	public static List<SeenMails> getAll() {
	    List<SeenMails> result = null;
		Session sesja = null;
		Transaction transaction = null;

		try {
			sesja = PlusEFakturaHibernateUtil.getSession();
			if (sesja != null && sesja.isOpen()) {
				transaction = sesja.beginTransaction();
				// A Criteria with no restrictions returns every SeenMails row; the raw list is
				// cast unchecked.
				result = (List<SeenMails>) sesja.createCriteria(SeenMails.class).list();
				transaction.commit();				
			}else{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			if (transaction != null && sesja.isOpen()) {
				transaction.rollback();
			}
			throw e;
		}finally{
			try{
				PlusEFakturaHibernateUtil.closeSession();
				if(sesja!=null && sesja.isOpen()){
					sesja.close();
				}
			}catch(HibernateException e){
				throw e;
			}
		}
		return result;
	}
	
    /**
	 * Deletes a record from table <code>SeenMails</code> which refers to the email with UID nr = uid
	 * @param uid
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static void delete(String uid) throws HibernateException,
			Exception {
		Session sesja = null;
		Transaction transaction = null;
		SeenMails seenMail = null;
		try {
			sesja = PlusEFakturaHibernateUtil.getSession();
			if (sesja != null && sesja.isOpen()) {
				transaction = sesja.beginTransaction();
				Criteria criteria = sesja.createCriteria(SeenMails.class);
				// Matches by UID alone, whatever mailbox the row belongs to.
				criteria.add(Restrictions.eq("messageUid", uid));
				
				// The same uid can be stored for several mailboxes; each such record is deleted.
				for(Object match : criteria.list()){
					seenMail = (SeenMails) match;
					sesja.delete(seenMail);
				}
				// All matching rows are deleted in this one transaction, so they commit together
				// or a HibernateException rolls them all back; with no match the commit changes
				// nothing.
				transaction.commit();

			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException he) {
			try {
				if (transaction != null && sesja.isOpen()) {
					transaction.rollback();
				}
				throw he;
			} catch (HibernateException e) {
				throw e;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (sesja != null && sesja.isOpen()) {
					sesja.close();
				}

			} catch (HibernateException e) {
				throw e;
			}
		}
	}
	

	public static Set<String> getReadUids()
			throws HibernateException, Exception {
		Session sesja = null;
		Transaction transaction = null;
		
		try {
			sesja = PlusEFakturaHibernateUtil.getSession();
			if (sesja != null && sesja.isOpen()) {
				transaction = sesja.beginTransaction();
				Criteria criteria = sesja.createCriteria(SeenMails.class);
				// The distinct projection selects only the messageUid column, giving one entry per
				// UID even when several mailboxes stored it.
				criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("messageUid"))));
		        
				List<String> readUids = criteria.list();
				
				transaction.commit();
				// Returning inside try still runs finally, so the session is closed before the
				// caller gets the set; LinkedHashSet keeps the order the query returned.
				return new LinkedHashSet<String>(readUids);
			} else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
		} catch (HibernateException he) {
			try {
				if (transaction != null && sesja.isOpen()) {
					transaction.rollback();
				}
				throw he;
			} catch (HibernateException e) {
				throw e;
			}
		}catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (sesja != null && sesja.isOpen()) {
					sesja.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}
	}
}
