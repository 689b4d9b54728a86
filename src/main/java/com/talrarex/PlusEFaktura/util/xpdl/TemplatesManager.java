package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Static queries on the suppliers' templates. Each call opens its own session and transaction and
 * closes both before returning. Addresses are compared case-insensitively; a blank receiving
 * address in a query matches only rows whose receiving address is blank (null or empty).
 */
public class TemplatesManager
{
	public static Logger log = Logger.getLogger(TemplatesManager.class);

	/** Columns of the ShowTemplates data chooser and the properties they sort by. */
	private static final Map<String, String> ORDER_PROPERTIES = new HashMap<String, String>();
	static
	{
		ORDER_PROPERTIES.put("template_id", "id");
		ORDER_PROPERTIES.put("email_from", "email");
		ORDER_PROPERTIES.put("email_to", "receivingEmail");
		ORDER_PROPERTIES.put("phrase", "phrase");
		ORDER_PROPERTIES.put("phrase_location", "phraseLocation");
		ORDER_PROPERTIES.put("priority", "priority");
		ORDER_PROPERTIES.put("download", "fileId");
	}

	/**
	 * True when the supplier has any template row (an address-only row counts) for this mailbox or
	 * for any mailbox (blank receiving address).
	 */
	public static boolean doesSupplierHaveTemplate(String supplierEmail, String mailbox) throws PlusEFakturaException, HibernateException
	{
		if (StringUtils.isBlank(supplierEmail))
		{
			throw new PlusEFakturaException("Brak adresu e-mail dostawcy");
		}
		return !getTemplatesForSupplier(supplierEmail, mailbox).isEmpty();
	}

	/**
	 * The sender's templates for this mailbox or for any mailbox, by priority (1 first).
	 */
	public static List<Templates> getTemplatesForSupplier(String supplierEmail, String mailbox) throws HibernateException
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(Templates.class)
				.add(Restrictions.eq("email", supplierEmail).ignoreCase())
				.add(StringUtils.isBlank(mailbox) ? blank("receivingEmail") : forMailbox(mailbox))
				.addOrder(Order.asc("priority")).addOrder(Order.asc("id"));
		return find(criteria);
	}

	/**
	 * The first template of this sender and receiving address, whatever its phrase or path; null
	 * when there is none.
	 */
	public static Templates getTemplateWithoutPath(String emailFrom, String emailTo) throws HibernateException
	{
		return first(pair(emailFrom, emailTo));
	}

	/**
	 * The template of this sender and receiving address with exactly this phrase and phrase
	 * location (blank matches blank); null when there is none.
	 */
	public static Templates getTemplate(String emailFrom, String emailTo, String phrase, String phraseLocation) throws HibernateException
	{
		return first(pair(emailFrom, emailTo)
				.add(equalOrBlank("phrase", phrase, false))
				.add(equalOrBlank("phraseLocation", phraseLocation, false)));
	}

	/**
	 * True when a template of this sender that serves the same mailboxes (this receiving address
	 * or any; any address when it is blank) already has this priority: the engine would not know
	 * which of the two to try first.
	 */
	public static boolean verifyTemplatesWithPriority(String emailFrom, String emailTo, int priority) throws HibernateException
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(Templates.class)
				.add(Restrictions.eq("email", emailFrom).ignoreCase())
				.add(Restrictions.eq("priority", priority));
		if (StringUtils.isNotBlank(emailTo))
			criteria.add(forMailbox(emailTo));
		return first(criteria) != null;
	}

	public static Templates getTemplateById(long id) throws HibernateException
	{
		return first(DetachedCriteria.forClass(Templates.class).add(Restrictions.idEq(id)));
	}

	/** Every template that has a file (address-only rows have none). */
	public static List<Templates> getAllTemplates() throws HibernateException
	{
		return find(DetachedCriteria.forClass(Templates.class).add(Restrictions.isNotNull("path"))
				.add(Restrictions.ne("path", "")).addOrder(Order.asc("id")));
	}

	/**
	 * Search of the ShowTemplates data chooser. Blank criteria do not filter; addresses and phrase
	 * match as a case-insensitive part, location and priority exactly. Sorted by the chooser's
	 * column (sender and priority when none or an unknown one is given) in the given direction.
	 */
	public static List<Templates> getAllTemplates(String emailFrom, String emailTo, String phrase, String phraseLocation,
			String priority, String orderProperty, String order) throws HibernateException, NumberFormatException
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(Templates.class);
		if (StringUtils.isNotBlank(emailFrom))
			criteria.add(Restrictions.ilike("email", emailFrom.trim(), MatchMode.ANYWHERE));
		if (StringUtils.isNotBlank(emailTo))
			criteria.add(Restrictions.ilike("receivingEmail", emailTo.trim(), MatchMode.ANYWHERE));
		if (StringUtils.isNotBlank(phrase))
			criteria.add(Restrictions.ilike("phrase", phrase.trim(), MatchMode.ANYWHERE));
		if (StringUtils.isNotBlank(phraseLocation))
			criteria.add(Restrictions.eq("phraseLocation", phraseLocation));
		if (StringUtils.isNotBlank(priority))
			criteria.add(Restrictions.eq("priority", Integer.valueOf(priority.trim())));

		String property = orderProperty == null ? null : ORDER_PROPERTIES.get(orderProperty);
		boolean descending = "desc".equalsIgnoreCase(StringUtils.trim(order));
		if (property == null)
		{
			criteria.addOrder(descending ? Order.desc("email") : Order.asc("email"));
			property = "priority";
		}
		criteria.addOrder(descending ? Order.desc(property) : Order.asc(property));
		criteria.addOrder(Order.asc("id"));
		return find(criteria);
	}

	private static DetachedCriteria pair(String emailFrom, String emailTo)
	{
		return DetachedCriteria.forClass(Templates.class)
				.add(Restrictions.eq("email", emailFrom).ignoreCase())
				.add(equalOrBlank("receivingEmail", emailTo, true))
				.addOrder(Order.asc("priority")).addOrder(Order.asc("id"));
	}

	private static Criterion forMailbox(String mailbox)
	{
		return Restrictions.or(blank("receivingEmail"), Restrictions.eq("receivingEmail", mailbox).ignoreCase());
	}

	private static Criterion equalOrBlank(String property, String value, boolean ignoreCase)
	{
		if (StringUtils.isBlank(value))
			return blank(property);
		return ignoreCase ? Restrictions.eq(property, value).ignoreCase() : Restrictions.eq(property, value);
	}

	private static Criterion blank(String property)
	{
		return Restrictions.or(Restrictions.isNull(property), Restrictions.eq(property, ""));
	}

	private static Templates first(DetachedCriteria criteria) throws HibernateException
	{
		List<Templates> templates = find(criteria);
		return templates.isEmpty() ? null : templates.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(DetachedCriteria criteria) throws HibernateException
	{
		Session session = null;
		Transaction transaction = null;
		try
		{
			session = PlusEFakturaHibernateUtil.getSession();
			if (session == null || !session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			transaction = session.beginTransaction();
			List<T> result = criteria.getExecutableCriteria(session).list();
			transaction.commit();
			return result;
		}
		catch (HibernateException e)
		{
			if (transaction != null && session.isOpen())
				transaction.rollback();
			throw e;
		}
		finally
		{
			PlusEFakturaHibernateUtil.closeSession();
		}
	}
}
