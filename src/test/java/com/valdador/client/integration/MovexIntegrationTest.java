/*
 * Integration tests for MovexDataMethods and UniversalTableManager, run against the live databases
 * with rows seeded through Rows. clean runs before and after each test, deleting the fixed voucher
 * number, supplier prefix and invoice number the tests use. A run after a failed one therefore
 * starts from empty tables. The tests cover per-column accounting strings for an invoice, storing
 * a Movex row and finding it by example, binding of @name@ placeholders, and reading a value that
 * JDBC cannot return as an object.
 */
package com.valdador.client.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.client.Rows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MovexDataMethods and UniversalTableManager against the Movex stand-in. */
class MovexIntegrationTest
{
	@BeforeEach
	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.MX, "DELETE FROM fgledg WHERE egvono = 993701; DELETE FROM cidmas WHERE idsuno LIKE 'HCT38%'");
		Rows.exec(Rows.PW, "DELETE FROM pm_cust_movex_data WHERE nrfaktury = 'HCT/37'");
	}

	@Test
	void readsTheAccountingOfAnInvoice() throws Exception
	{
		// Four rows share voucher 993701: two debit lines, a credit line and one dated 2007; the
		// expected strings join only the first two, in insertion order, with ";".
		Rows.exec(Rows.MX, "INSERT INTO fgledg (egcono, egdivi, egvono, egacdt, egait1, egait2, egait3, egvtxt, egvtcd, egacam, egdbcr) "
				+ "VALUES (1, 'PL1', 993701, 20240111, '4010', '2410', 'K1', 'Towar', 23, 1000, 'D'), "
				+ "(1, 'PL1', 993701, 20240111, '4010', '2510', '', 'VAT', 23, 230, 'D'), "
				+ "(1, 'PL1', 993701, 20240111, '2010', '3000', '', 'Zobowiazanie', 0, -1230, 'C'), "
				+ "(1, 'PL1', 993701, 20070111, '4010', '2410', '', 'Stare', 0, 5, 'D')");

		// The voucher is passed with leading zeros, "00993701", and still matches the rows stored
		// as 993701.
		Map<String, Object> accounting = MovexDataMethods.getAccountigForInvoices("00993701");

		assertEquals("2410;2510", accounting.get("EGAIT2"));
		// The VAT row's empty EGAIT3 still takes its slot, giving "K1;" rather than "K1".
		assertEquals("K1;", accounting.get("EGAIT3"));
		// Amounts 1000 and 230 come back with two decimals each.
		assertEquals("1000.00;230.00", accounting.get("EGACAM"));
		assertEquals("Towar;VAT", accounting.get("EGVTXT"));
		assertEquals("", accounting.get("EGAIT7"));
		// A voucher with no rows gives "" for a column rather than null.
		assertEquals("", MovexDataMethods.getAccountigForInvoices("1").get("EGAIT1"));
	}

	@Test
	void storesMovexRowOnceAndFindsItByExample()
	{
		MovexDataTable row = new MovexDataTable("00993701", "HCT37", "AKOW", "HCT/37", "Dostawca", "PL1", "1111", "JKOW", "PO1",
				"30", "1000.00", "20240110", "PLN");

		long id = MovexDataMethods.addMovexData(row);

		MovexDataTable example = new MovexDataTable();
		example.setNrfaktury("HCT/37");
		List<MovexDataTable> found = MovexDataMethods.getMovexDataByExample(example);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId().longValue());
		assertEquals("Dostawca", found.get(0).getNazwadostawcy());
		// A second row with the same journal and invoice number is refused with
		// HibernateException, and the count after it shows the failed add left no row.
		assertThrows(HibernateException.class, () -> MovexDataMethods.addMovexData(new MovexDataTable("00993701", "HCT37",
				null, "HCT/37", null, null, null, null, null, null, null, null, null)));
		assertEquals(1L, (long) MovexDataMethods.getMovexDataByExample(example).size());
	}

	@Test
	void bindsNamedValuesAsParameters() throws Exception
	{
		Rows.exec(Rows.MX, "INSERT INTO cidmas (idsuno, idsunm, idsuty) VALUES ('HCT38A', 'Dost O''Brien', 1), "
				+ "('HCT38B', 'Inny', 2)");
		// The placeholder appears both inside quotes and bare; both forms must match the name
		// containing an apostrophe.
		String query = "SELECT IDSUNO, IDSUNM, IDSUTY FROM CIDMAS WHERE IDSUNO LIKE '@prefix@' AND (IDSUNM = '@nazwa@' OR IDSUNM = @nazwa@) "
				+ "ORDER BY IDSUNO";
		Vector<String> columns = new Vector<String>(Arrays.asList("IDSUNO", "IDSUNM", "IDSUTY"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("prefix", "HCT38%");
		values.put("nazwa", "Dost O'Brien");

		List<Map<String, Object>> rows = UniversalTableManager.getDataFromMovexTabale(query, columns, values);

		assertEquals(1, rows.size());
		assertEquals("HCT38A", rows.get(0).get("IDSUNO"));
		assertEquals("Dost O'Brien", rows.get(0).get("IDSUNM"));
		assertEquals(1, ((Number) rows.get(0).get("IDSUTY")).intValue());
		values.put("nazwa", "x' OR '1'='1");
		// A value shaped like quoted SQL with OR matches no row, showing the placeholder value is
		// compared as one string and not joined into the query text.
		assertTrue(UniversalTableManager.getDataFromMovexTabale(query, columns, values).isEmpty());
	}

	@Test
	void readsAnOddNumberOfBytesThroughTheAsciiStream() throws Exception
	{
		// getObject fails on a refcursor naming no cursor, so the value is read as 255 bytes, two to a character
		// (1 and 'A' give 321, "Ł"), the last byte alone
		String query = "SELECT (repeat(chr(1) || 'A', 127) || chr(1))::refcursor AS X";

		List<Map<String, Object>> rows = UniversalTableManager.getDataFromMovexTabale(query,
				new Vector<String>(Arrays.asList("X")), new HashMap<String, String>());

		// 127 two-byte pairs give 127 characters; the lone 255th byte adds none to the expected
		// string.
		assertEquals(StringUtils.repeat("Ł", 127), rows.get(0).get("X"));
	}
}
