/*
 * Tests the e-invoice planned task that closes tasks waiting for preliminary posting once their
 * invoice shows up in fpledg. Also tests how EfakturaWalidateData derives a payment date from an
 * issue date and a number of days. clean runs before and after each test, removing hct29_
 * processes, the HCT29 fpledg rows and the test document class.
 */
package com.valdador.client.processes.e_invoices.plannedtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.MailFixtures;
import com.valdador.client.Rows;
import com.valdador.client.processes.e_invoices.EfakturaWalidateData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlannedTasksTest
{
	/**
	 * Activity name given to the seeded tasks, which CloseAccountedDocuments is expected to pick
	 * up.
	 */
	private static final String WAITING = "Oczekiwanie na zaksięgowanie preliminarne w M3";

	@BeforeEach
	@AfterEach
	void clean() throws Exception
	{
		Rows.removeTasks("hct29_");
		Rows.exec(Rows.MX, "DELETE FROM fpledg WHERE epsuno = 'HCT29'");
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE docclassname = 'hct29 Faktury'");
	}

	@Test
	void acceptsTaskWhoseInvoiceIsInFpledgAndLeavesTheOtherOpen() throws Exception
	{
		// The invoice number carries surrounding spaces and the date has dashes, yet the asserts
		// show it matches fpledg's 'FV/1/2024' and 20240110.
		Rows.task("hct29_1", "fakt_elektr", "oczekiwanie", WAITING, "hct_jan", 1000001, "nr_dostawcy", "HCT29",
				"nr_faktury", " FV/1/2024 ", "data_wystawienia", "2024-01-10");
		Rows.task("hct29_2", "fakt_elektr", "oczekiwanie", WAITING, "hct_jan", 1000001, "nr_dostawcy", "HCT29",
				"nr_faktury", "FV/2/2024", "data_wystawienia", "2024/01/11");
		// The second invoice is posted only in division PL2.
		Rows.exec(Rows.MX, "INSERT INTO fpledg (epcono, epdivi, epvono, epsuno, epsino, epivdt) VALUES "
				+ "(1, 'PL1', 1234, 'HCT29', 'FV/1/2024', 20240110), (1, 'PL2', 999, 'HCT29', 'FV/2/2024', 20240111)");

		new PlannedTasks().CloseAccountedDocuments();

		// Accepting sets state 1000005, performer admin and action zatwierdz.
		assertEquals(1000005L, Rows.activity("hct29_1_a").get("state"));
		assertEquals("admin", Rows.activity("hct29_1_a").get("performer"));
		assertEquals("zatwierdz", Rows.activity("hct29_1_a").get("action"));
		assertEquals("ok", Rows.variable("hct29_1", "akcja"));
		// Voucher 1234 comes back padded to eight digits.
		assertEquals("00001234", Rows.variable("hct29_1", "nr_movex"));
		// FV/2 is posted in another division only: the task stays open with its user
		assertEquals(1000001L, Rows.activity("hct29_2_a").get("state"));
		assertEquals("hct_jan", Rows.value(Rows.PW, "SELECT resourceid FROM assignmentstable WHERE activityid = 'hct29_2_a'"));
		assertEquals(null, Rows.variable("hct29_2", "akcja"));
	}

	@Test
	void paymentDaysAreAddedToAnIssueDateGivenYearFirst() throws Exception
	{
		Map<String, Long> ids = MailFixtures.docClass("hct29 Faktury", new String[] { "Data wystawienia", "date" },
				new String[] { "Data p\u0142atno\u015bci", "date" });
		// Index entries are "<index id>;<value>" strings.
		Set<String> indexes = new HashSet<String>(Arrays.asList(ids.get("Data wystawienia") + ";2024-03-01",
				ids.get("Data p\u0142atno\u015bci") + ";14"));

		Set<String> result = new EfakturaWalidateData().setMoreIndexesForFile(null, indexes, null);

		// 14 payment days added to 2024-03-01 give 2024-03-15.
		assertTrue(result.contains(ids.get("Data p\u0142atno\u015bci") + ";2024-03-15"), result.toString());
	}
}
