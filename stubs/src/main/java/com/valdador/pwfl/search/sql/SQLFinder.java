/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * runs an SQLBuilder's query as Hibernate native SQL on the platform database, one map per row
 * keyed by column alias.
 */
package com.valdador.pwfl.search.sql;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.Type;

public class SQLFinder
{
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Map<String, Object>> find(SQLBuilder builder)
	{
		Session session = HibernateUtil.getSession();
		Transaction tx = session.getTransaction();
		boolean ownTransaction = !tx.isActive();
		if (ownTransaction)
		{
			tx.begin();
		}
		try
		{
			NativeQuery<?> query = session.createNativeQuery(builder.getQuery());
			for (Map.Entry<String, Type> scalar : builder.getScalars().entrySet())
			{
				query.addScalar(scalar.getKey(), scalar.getValue());
			}
			for (Map.Entry<String, Object> parameter : builder.getParameters().entrySet())
			{
				query.setParameter(parameter.getKey(), parameter.getValue());
			}
			query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
			List<Map<String, Object>> rows = (List<Map<String, Object>>) query.list();
			if (ownTransaction)
			{
				tx.commit();
			}
			return rows;
		}
		catch (RuntimeException e)
		{
			if (ownTransaction && tx.isActive())
			{
				tx.rollback();
			}
			throw e;
		}
	}
}
