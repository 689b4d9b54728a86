/*
 * Copies contractor records from a source database into the pm_custom_kontrahenci table of a
 * second database. downloadContractors opens the source connection from UniversalTableManager and
 * runs a suppliers query and a customers query. It passes each non-null result, with a type tag,
 * to sendContractorsToPlusWorkflowDb. That method gets the target DataSource through JNDI, deletes
 * the rows of that type with auto-commit off, and hands the rows to addContractor, which builds
 * multi-row INSERT statements and commits. The two list helpers at the end filter query rows by
 * the trimmed string value under a key.
 */
package com.valdador.client.utils.plannedTasks;

import com.valdador.client.integration.UniversalTableManager;
import com.valdador.client.utils.ClientUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DownloadContractorsFromMovex{

	/**
	 * Shared by every method here: trace lines mark method entry, and debug lines carry row counts
	 * and the full INSERT text.
	 */
	public static Logger log = Logger.getLogger(DownloadContractorsFromMovex.class);

	/**
	 * Every exception from either sync step is caught and only logged, so a caller never sees a
	 * failure. Both sends sit in one try block, so an exception while writing suppliers skips the
	 * customers step entirely. The source connection is still closed in finally.
	 */
	public static void downloadContractors(){

		log.trace("******* DownloadContractorsFromMovex() *******");

		Connection m3Connection = null;

		// Each select aliases its columns to the keys addContractor reads and adds a literal TYP
		// column. Only the suppliers query supplies NR_KONTA and a fixed 'PLN' for WALUTA_KONTA.
		String selectMovexSuppliersQuery = "SELECT DISTINCT IDSUTY AS TYP_KONTRAHENTA, IDSUNO       AS NR_KONTRAHENTA, IDSUNM       AS NAZWA_KONTRAHENTA, IDCSCD       AS KOD_KRAJU, IDVRNO       AS NIP, IDPHNO       AS NR_TELEFONU, IDTFNO       AS NR_FAX, SAADR2       AS ULICA, SAADR3       AS MIASTO, SAADR4       AS KRAJ, IIPYME       AS METODA_PLATNOSCI, IITEPY       AS TERMIN_PLATNOSCI, BCBAF3       AS NR_KONTA, 'PLN'        AS WALUTA_KONTA, 'SUPPLIER'   AS TYP FROM      CIDMAS LEFT JOIN CIDADR ON        CIDMAS.IDSUNO = CIDADR.SASUNO LEFT JOIN CIDVEN ON        CIDMAS.IDSUNO = CIDVEN.IISUNO LEFT JOIN CBANAC ON        CIDMAS.IDSUNO = CBANAC.BCACHO WHERE     (        BCBKTP          = 3      OR BCBKTP IS NULL ) AND IDSTAT < 90 AND IDCONO = 1 ORDER BY  IDSUNO";
		// This query selects no NR_KONTA or WALUTA_KONTA, so addContractor writes empty strings
		// into those columns for customers.
		String selectMovexCustomersQuery = "SELECT DISTINCT OKCUTP AS TYP_KONTRAHENTA, OKCUNO       AS NR_KONTRAHENTA, OKCUNM       AS NAZWA_KONTRAHENTA, OKCSCD       AS KOD_KRAJU, OKVRNO       AS NIP, OKPHNO       AS NR_TELEFONU, OKPHN2       AS NR_FAX, OKCUA2       AS ULICA, OKCUA3       AS MIASTO, OKCUA4       AS KRAJ, OKPYCD       AS METODA_PLATNOSCI, OKTEPY       AS TERMIN_PLATNOSCI, 'CUSTOMER'   AS TYP FROM      OCUSMA WHERE     OKSTAT     < 90 AND OKCONO = '1' ORDER BY  OKCUNO";

		try {
			
			m3Connection = UniversalTableManager.getMovexConnection();

			//Pobranie danych z movex'a
			log.debug("Pobranie danych z movex'a");
			// Both queries finish before any write, so all source data is read while the source
			// connection is open.
			List<HashMap<String,Object>> suppliersResult = ClientUtil.executeQuery(m3Connection, selectMovexSuppliersQuery);
			List<HashMap<String,Object>> customersResult = ClientUtil.executeQuery(m3Connection, selectMovexCustomersQuery);

			// A null result skips that type and leaves its existing target rows as they are. An
			// empty list still goes through: the delete runs, no INSERT is built, and the commit
			// leaves the type with zero rows.
			if(suppliersResult != null){
				log.debug("Ilość DOSTAWCÓW pobranych z m3:" + suppliersResult.size());
				log.debug("Przesłane danych o dostawcach do bazy PlusWorkflow");
				// The tag passed here must equal the literal TYP of the query, because the next
				// run deletes rows by that value.
				sendContractorsToPlusWorkflowDb(suppliersResult, "SUPPLIER");
			}else{
				log.debug("Brak dostawców w movex'ie");
			}

			if(customersResult != null){
				log.debug("Ilość KLIENTÓW pobranych z movex'a:" + customersResult.size());
				log.debug("Przesłanie danych o klientach do bazy PlusWorkflow");
				sendContractorsToPlusWorkflowDb(customersResult, "CUSTOMER");

			}else {
				log.debug("Brak klientów w movex'ie");
			}

		} catch (Exception e) {

			log.error(e.getMessage(), e);

		} finally {
			if (m3Connection != null)
				try {
					m3Connection.close();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
		}

	}

	/**
	 * Replaces all target rows of one type on a single connection; the commit happens inside
	 * addContractor. Any exception is rethrown to downloadContractors, and the connection is
	 * closed in finally either way.
	 */
	private static void sendContractorsToPlusWorkflowDb(List<HashMap<String, Object>> contractors, String type) throws Exception {
		log.trace("******* sendContractorsToPlusWorkflowDb()*******");
		Connection connection = null;

		try {

			InitialContext initialContext = new InitialContext();

			// The name is resolved in the container's JNDI environment, so this lookup only
			// succeeds where that resource is bound.
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			connection = dataSource.getConnection();
			// With auto-commit off, the delete only becomes visible with the commit after the last
			// pack inside addContractor.
			connection.setAutoCommit(false);

			//usunięcie rekordów z tabeli bazy workflow dla danego typu
			log.debug("Usunięcie danych z tabeli pm_custom_kontrahenci, dla ktorych typ = "+type);
			// Only rows of the given type are removed, so a supplier sync leaves customer rows
			// alone and the other way round. The type is always one of the two constants passed by
			// downloadContractors.
			String query = "DELETE FROM pm_custom_kontrahenci where typ = '@typ@'";
			query = query.replace("@typ@", type);
			ClientUtil.executeUpdateQuery(connection, query);

			//dodanie rekordów do tabeli bazy workflow dla danego typu
			log.debug("DODANIE NOWYCH REKORDÓW");
			addContractor(connection, contractors);

		} catch (Exception e) {
			throw e;
		} finally {
			if (connection != null)
				connection.close();
		}

	}

	/**
	 * Inserts in packs of ten rows, one multi-row INSERT per pack. The delete and all packs are
	 * committed together after the last pack, so an exception in any pack commits none of them.
	 */
	private static void addContractor(Connection connection, List<HashMap<String, Object>> contractorToAdd) throws SQLException {
		log.trace("******* addContractor()*******");

		String query = "INSERT INTO pm_custom_kontrahenci(id, typ_kontrahenta, nr_kontrahenta, nazwa_kontrahenta, kod_kraju, nip, nr_telefonu,"	+ 
				"nr_fax, ulica, miasto, kraj, metoda_platnosci, termin_platnosci, nr_konta, waluta_konta, typ) VALUES ";
		// DEFAULT lets the database supply id. Every other slot is wrapped in single quotes, so
		// even the numeric TYP_KONTRAHENTA is sent as a string literal.
		String valueMask = "(DEFAULT, '@TYP_KONTRAHENTA@', '@NR_KONTRAHENTA@', '@NAZWA_KONTRAHENTA@', '@KOD_KRAJU@', '@NIP@', '@NR_TELEFONU@', '@NR_FAX@', '@ULICA@', '@MIASTO@', '@KRAJ@', "
				+ "'@METODA_PLATNOSCI@', '@TERMIN_PLATNOSCI@', '@NR_KONTA@', '@WALUTA_KONTA@', '@TYP@')";

		int recInPack = 10;

		int size = contractorToAdd.size();

		// Always one pack more than size/10. For example, 25 rows give 3 packs (10, 10, 5), 20
		// rows give 3 with the last empty, and 0 rows give one empty pack.
		int recPack = (size/recInPack) + 1;

		for (int i = 0; i<recPack; i++) {

			int fromIndex = i*recInPack;
			int toIndex = fromIndex+recInPack;

			// Clamps the last pack to the list size. fromIndex never passes size, because the last
			// i is size/10. For 20 rows, i=2 gives subList(20, 20), which is an empty view, not an
			// exception.
			if (contractorToAdd.size() < toIndex) {
				toIndex = contractorToAdd.size();
			}

			List<HashMap<String, Object>> packData = contractorToAdd.subList(fromIndex, toIndex);

			StringBuilder values = new StringBuilder();
			for (int j = 0; j<packData.size(); j++) {
				String value = valueMask.toString();

				// TYP_KONTRAHENTA must come back as a numeric column for this cast. Each other
				// field is cast to String, so a non-String value there throws ClassCastException
				// and ends the sync of this type.
				BigDecimal bdTypKontrahenta = (BigDecimal) packData.get(j).get("TYP_KONTRAHENTA");
				String sTypKontrahenta = "";
				if (bdTypKontrahenta!= null) {
					sTypKontrahenta = bdTypKontrahenta.toString();
				}

				// Each text field follows the same rule: null becomes an empty string, and every
				// single quote is doubled so the value fits inside its quoted slot in valueMask.
				// For example, A'B becomes A''B.
				String nrKontrahenta = (String) packData.get(j).get("NR_KONTRAHENTA");
				if (nrKontrahenta == null) nrKontrahenta = "";
				else nrKontrahenta = nrKontrahenta.replace("'", "''");

				String nazwaKontrahenta = (String) packData.get(j).get("NAZWA_KONTRAHENTA");
				if (nazwaKontrahenta == null) nazwaKontrahenta = "";
				else nazwaKontrahenta = nazwaKontrahenta.replace("'", "''");

				String kodKraju = (String) packData.get(j).get("KOD_KRAJU");
				if (kodKraju == null) kodKraju = "";
				else  kodKraju= kodKraju.replace("'", "''");

				String nip = (String) packData.get(j).get("NIP");
				if (nip == null) nip = "";
				else nip= nip.replace("'", "''");

				String nrTelefonu = (String) packData.get(j).get("NR_TELEFONU");
				if (nrTelefonu == null) nrTelefonu = "";
				else nrTelefonu= nrTelefonu.replace("'", "''");

				String nrFax = (String) packData.get(j).get("NR_FAX");
				if (nrFax == null) nrFax = "";
				else nrFax= nrFax.replace("'", "''");

				String ulica = (String) packData.get(j).get("ULICA");
				if (ulica == null) ulica = "";
				else ulica = ulica.replace("'", "''");

				String miasto = (String) packData.get(j).get("MIASTO");
				if (miasto == null) miasto = "";
				else miasto= miasto.replace("'", "''");

				String kraj = (String) packData.get(j).get("KRAJ");
				if (kraj == null) kraj = "";
				else  kraj = kraj.replace("'", "''");

				String metodaPlatnosci = (String) packData.get(j).get("METODA_PLATNOSCI");
				if (metodaPlatnosci == null) metodaPlatnosci = "";
				else metodaPlatnosci= metodaPlatnosci.replace("'", "''");

				String terminPlatnosci = (String) packData.get(j).get("TERMIN_PLATNOSCI");
				if (terminPlatnosci == null) terminPlatnosci = "";
				else terminPlatnosci= terminPlatnosci.replace("'", "''");

				String nrKonta = (String) packData.get(j).get("NR_KONTA");
				if (nrKonta == null) nrKonta = "";
				else nrKonta= nrKonta.replace("'", "''");

				String walutaKonta = (String) packData.get(j).get("WALUTA_KONTA");
				if (walutaKonta == null) walutaKonta = "";
				else walutaKonta = walutaKonta.replace("'", "''");

				String typ = (String) packData.get(j).get("TYP");
				if (typ == null) typ = "";
				else typ= typ.replace("'", "''");


				//podmienianie w value
				value = value.replace("@TYP_KONTRAHENTA@", sTypKontrahenta.trim());
				// Trimming happens after the quotes are doubled, so only surrounding whitespace is
				// removed, never an escaped quote.
				value = value.replace("@NR_KONTRAHENTA@", nrKontrahenta.trim());
				value = value.replace("@NAZWA_KONTRAHENTA@", nazwaKontrahenta.trim());
				value = value.replace("@KOD_KRAJU@", kodKraju.trim());
				value = value.replace("@NIP@", nip.trim());
				value = value.replace("@NR_TELEFONU@", nrTelefonu.trim());
				value = value.replace("@NR_FAX@", nrFax.trim());
				value = value.replace("@ULICA@", ulica.trim());
				value = value.replace("@MIASTO@", miasto.trim());
				value = value.replace("@KRAJ@", kraj.trim());
				value = value.replace("@METODA_PLATNOSCI@", metodaPlatnosci.trim());
				value = value.replace("@TERMIN_PLATNOSCI@", terminPlatnosci.trim());
				value = value.replace("@NR_KONTA@", nrKonta.trim());
				value = value.replace("@WALUTA_KONTA@", walutaKonta.trim());
				value = value.replace("@TYP@", typ.trim());

				// The rows of one pack are joined with commas into a single VALUES list, giving
				// one statement of up to ten tuples.
				if (values.length() == 0) values.append(value);
				else values.append(",").append(value);

			}

			// an empty pack (size divisible by the pack size) has no rows to insert
			if (values.length() > 0) {
				log.debug("Insert query:" + query + values.toString());
				ClientUtil.executeUpdateQuery(connection, query + values.toString());
			}

		}
		// This one commit covers the caller's delete and every pack, so it has to stay after the
		// loop.
		connection.commit();

	}

	private static void modifyContractor(Connection connection, List<HashMap<String, Object>> contractorToModify) {
		log.trace("******* modifyContractor()*******");
	}

	private static void removeContractor(Connection connection, List<Object> contractorToRemove) {
		log.trace("******* removeContractor()*******");
	}

	/**
	 * Returns, in their original order, the rows whose value under filterKey, as a trimmed string,
	 * equals an entry of filterValues. Rows with a null value are dropped. Matching uses equals,
	 * so a row holding BigDecimal 3 matches the entry "3" but not a BigDecimal entry.
	 */
	private static List<HashMap<String, Object>> getFilteredData(List<HashMap<String, Object>> dataToFilter, String filterKey, List<Object> filterValues) {

		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

		for (HashMap<String, Object> data : dataToFilter) {

			Object value = data.get(filterKey);
			if (value == null || filterValues.indexOf(value.toString().trim()) == -1) continue;

			result.add(data);
		}

		return result;
	}

	/**
	 * Collects the trimmed string form of each non-null value under key, keeping order and
	 * duplicates. Rows with no value are skipped, so the result can be shorter than queryResult.
	 */
	private static List<Object> getListValuesFromQueryResult(List<HashMap<String, Object>> queryResult, String key) {

		log.trace("******* getListValuesFromQueryResult()*******");
		List<Object> values = new ArrayList<Object>();

		for (Map<String, Object> result : queryResult) {

			Object sValue = result.get(key);
			if (sValue != null) values.add(sValue.toString().trim());

		}

		return values;
	}

}
