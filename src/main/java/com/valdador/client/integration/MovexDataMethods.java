/*
 * Reads ledger rows for one voucher number from an SQL Server database over plain JDBC, and stores
 * or looks up MovexDataTable records through Hibernate. Connection settings come from the Shark
 * engine's properties on each call. The JDBC reader joins every row's value of each selected
 * column into one ";"-separated string per column and returns them in a map. addMovexData first
 * calls getMovexDataByExample to refuse a record that already has a match, then saves it. Each
 * Hibernate method opens and closes its own session and transaction.
 */
package com.valdador.client.integration;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

public class MovexDataMethods {

	private static Logger log = Logger.getLogger(MovexDataMethods.class);

	/**
	 * Returns a map with the same eleven keys as the selected columns, each value holding that
	 * column's values across all rows in row order, e.g. two rows with EGACAM 100 and 50 give
	 * "100;50". With no rows every value is "". If the new connection reports itself closed, the
	 * map comes back empty. Any exception is logged and rethrown.
	 */
	public static Map<String, Object> getAccountigForInvoices(String movexNr) throws Exception {
		Connection con = null;
		String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

		Map<String, Object> movexVariableMap = null;
		try {
			movexVariableMap = new HashMap<String, Object>();
			Class.forName(DRIVER_NAME);

			String M3URL_WITH_PORT = Shark.getInstance().getProperties().getProperty("M3URL_WITH_PORT");
			String M3LOGIN = Shark.getInstance().getProperties().getProperty("M3LOGIN");
			String M3PASSWORD = Shark.getInstance().getProperties().getProperty("M3PASSWORD");

			log.debug("Read query:");

			StringBuilder query = new StringBuilder();

			// Company, division, accounting-date lower bound and the two EGAIT2 prefixes "24" and
			// "25" are fixed in the text. Only the voucher number varies, and it is bound to the
			// single "?".
			query.append("SELECT EGAIT1, EGAIT2, EGAIT3, EGAIT4, EGAIT5, EGAIT6, EGAIT7, EGVTXT, EGVTCD, EGACAM, EGDBCR FROM  FGLEDG WHERE     EGCONO    ='1' AND EGDIVI='PL1' AND EGACDT>20080101 AND (substring(EGAIT2,1,2)   ='24' OR substring(EGAIT2,1,2)='25'  )AND EGVONO=?");

			log.debug("query:" + query);
			log.debug("Proba polaczenia do bazy DB2 na AS400");
			con = DriverManager.getConnection("jdbc:sqlserver://" + M3URL_WITH_PORT, M3LOGIN, M3PASSWORD);
			log.debug("Nawiazano polaczenie do bazy DB2 na AS400");

			if (!con.isClosed()) {
				PreparedStatement st = null;
				st = con.prepareStatement(query.toString());
				st.setString(1, movexNr);
				ResultSet rs = null;
				log.debug("Querry: " + query);
				rs = st.executeQuery();

				String EGAIT1 = "";
				String EGAIT2 = "";
				String EGAIT3 = "";
				String EGAIT4 = "";
				String EGAIT5 = "";
				String EGAIT6 = "";
				String EGAIT7 = "";
				String EGVTXT = "";
				String EGVTCD = "";
				String EGACAM = "";
				String EGDBCR = "";
				while (rs.next()) {

					// A separator is added only once the running value is non-empty, so the first
					// row's value has no leading ";".
					if (StringUtils.isNotEmpty(EGAIT1)) {
						EGAIT1 += ";";
					}
					EGAIT1 += rs.getString("EGAIT1");

					if (StringUtils.isNotEmpty(EGAIT2)) {
						EGAIT2 += ";";
					}
					EGAIT2 += rs.getString("EGAIT2");

					if (StringUtils.isNotEmpty(EGAIT3)) {
						EGAIT3 += ";";
					}
					EGAIT3 += rs.getString("EGAIT3");

					if (StringUtils.isNotEmpty(EGAIT4)) {
						EGAIT4 += ";";
					}
					EGAIT4 += rs.getString("EGAIT4");

					if (StringUtils.isNotEmpty(EGAIT5)) {
						EGAIT5 += ";";
					}
					EGAIT5 += rs.getString("EGAIT5");

					if (StringUtils.isNotEmpty(EGAIT6)) {
						EGAIT6 += ";";
					}
					EGAIT6 += rs.getString("EGAIT6");

					if (StringUtils.isNotEmpty(EGAIT7)) {
						EGAIT7 += ";";
					}
					EGAIT7 += rs.getString("EGAIT7");

					if (StringUtils.isNotEmpty(EGVTXT)) {
						EGVTXT += ";";
					}
					EGVTXT += rs.getString("EGVTXT");

					if (StringUtils.isNotEmpty(EGVTCD)) {
						EGVTCD += ";";
					}
					EGVTCD += rs.getString("EGVTCD");

					if (StringUtils.isNotEmpty(EGACAM)) {
						EGACAM += ";";
					}
					EGACAM += rs.getString("EGACAM");

					if (StringUtils.isNotEmpty(EGDBCR)) {
						EGDBCR += ";";
					}
					EGDBCR += rs.getString("EGDBCR");

				}

				log.debug("EGAIT1:" + EGAIT1);
				log.debug("EGAIT2:" + EGAIT2);
				log.debug("EGAIT3:" + EGAIT3);
				log.debug("EGAIT4:" + EGAIT4);

				log.debug("EGAIT5:" + EGAIT5);
				log.debug("EGAIT6:" + EGAIT6);
				log.debug("EGAIT7:" + EGAIT7);
				log.debug("EGVTXT:" + EGVTXT);


				log.debug("EGVTCD:" + EGVTCD);
				log.debug("EGACAM:" + EGACAM);
				log.debug("EGDBCR:" + EGDBCR);

				// Keys match the column names exactly, so callers read values by the same names as
				// the query.
				movexVariableMap.put("EGAIT1", EGAIT1);
				movexVariableMap.put("EGAIT2", EGAIT2);
				movexVariableMap.put("EGAIT3", EGAIT3);

				movexVariableMap.put("EGAIT4", EGAIT4);
				movexVariableMap.put("EGAIT5", EGAIT5);
				movexVariableMap.put("EGAIT6", EGAIT6);
				movexVariableMap.put("EGAIT7", EGAIT7);
				movexVariableMap.put("EGVTXT", EGVTXT);
				movexVariableMap.put("EGVTCD", EGVTCD);
				movexVariableMap.put("EGACAM", EGACAM);
				movexVariableMap.put("EGDBCR", EGDBCR);

				log.debug("End Querry");
				if (rs != null) {
					rs.close();
				}

				if (st != null) {
					st.close();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			try {
				// The connection is closed here whether the query succeeded or threw. A close
				// failure is only logged, so it cannot replace the exception rethrown above.
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		return movexVariableMap;

	}

	/**
	 * Returns the id Hibernate assigns on save. If getMovexDataByExample finds any stored row
	 * matching the given object, a HibernateException is thrown and nothing is saved.
	 */
	public static long addMovexData(MovexDataTable movexDataTable) throws HibernateException {
		log.debug("************************* MovexDataMethods.addMovexData ********************");
		Session session = null;
		Transaction transaction = null;
		try {
			// Query-by-example compares only the non-null properties, so the duplicate check
			// covers just the fields the caller has set.
			List<MovexDataTable> movexDocumentList = getMovexDataByExample(movexDataTable);
			if (movexDocumentList != null && movexDocumentList.size() > 0) {
				throw new HibernateException(" Wpis o podanych danych juz istnieje ");
			}
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja_jest_null_lub_zamknieta");
			}

			transaction = session.beginTransaction();

			session.save(movexDataTable);

			transaction.commit();
			return movexDataTable.getId();
		} catch (HibernateException he) {
			// Rollback is tried only once a transaction was begun. The original exception is
			// rethrown even when the rollback itself fails; that failure is only logged.
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}

	/**
	 * Example.create matches stored rows by equality on the probe's non-null properties; Hibernate
	 * leaves the identifier out by default. The list is empty when nothing matches. The read runs
	 * inside a transaction that is committed before the session closes in finally.
	 */
	public static List<MovexDataTable> getMovexDataByExample(MovexDataTable movexDataTable) throws HibernateException {
		log.debug("************************* MovexDataMethods.getMovexDataByExample ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja_jest_null_lub_zamknieta");
			}

			transaction = session.beginTransaction();

			Example example = Example.create(movexDataTable);
			Criteria criteria = session.createCriteria(MovexDataTable.class).add(example);
			List<MovexDataTable> result = criteria.list();
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}
}
