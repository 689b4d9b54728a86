/*
 * Saves two reports through ReportManager, finds them through getAll and a direct query, then
 * removes both with deleteAll and the shared mail id prefix.
 */
package com.talrarex.PlusEFaktura.util.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.client.Rows;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 8: keeping processing reports; deleteAll removes the reports whose mail id starts with the given one. */
class ReportManagerTest
{
	/**
	 * The reports' ids are this prefix plus -1 and -2, so both the LIKE in cleanUp and the prefix
	 * given to deleteAll cover them.
	 */
	private final String mailId = "hdata-" + UUID.randomUUID();

	@AfterEach
	void cleanUp() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_reports WHERE email_id LIKE ?", mailId + "%");
	}

	@Test
	void reportsAreKeptAndRemovedByMailId() throws Exception
	{
		ReportManager.save(new Report(mailId + "-1", "box@hdata.test", "s@hdata.test", "Faktura 1", null, "101;102", 0));
		ReportManager.save(new Report(mailId + "-2", "box@hdata.test", "s@hdata.test", "Faktura 2", "NO_TEMPLATE_FOUND", "103", 1));

		assertEquals(2, ReportManager.getAll().stream().filter(r -> r.getEmailId().startsWith(mailId)).count());
		// The direct query checks that save stores the status, the document ids and the
		// non-invoice count, and fills process_date, which the Report constructor is not given.
		assertEquals(1, Rows.queryLong("SELECT count(*) FROM pm_efakt_reports WHERE email_id = ? AND status = ?"
				+ " AND document_ids = '103' AND non_invoices = 1 AND process_date IS NOT NULL", mailId + "-2", "NO_TEMPLATE_FOUND"));

		new ReportManager().deleteAll(mailId);
		assertEquals(0, Rows.queryLong("SELECT count(*) FROM pm_efakt_reports WHERE email_id LIKE ?", mailId + "%"));
	}
}
