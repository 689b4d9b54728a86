/*
 * Tests PlannedTasks for the invoice process: closing tasks that wait for posting in M3, and
 * copying newly entered fpledg invoices into pm_cust_movex_data. save keeps the lastDate and
 * lastTime marks and cleans. restore cleans and puts the marks back, where a saved null removes
 * the key. clean removes hct30_ processes and every HCT31 row in both databases.
 */
package com.valdador.client.processes.invoices.plannedtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.client.Rows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlannedTasksTest
{
	private String lastDate;
	private String lastTime;

	@BeforeEach
	void save() throws Exception
	{
		lastDate = Rows.processData("pobDanychZMovex", "lastDate");
		lastTime = Rows.processData("pobDanychZMovex", "lastTime");
		clean();
	}

	@AfterEach
	void restore() throws Exception
	{
		clean();
		Rows.processData("pobDanychZMovex", "lastDate", lastDate);
		Rows.processData("pobDanychZMovex", "lastTime", lastTime);
	}

	private void clean() throws Exception
	{
		Rows.removeTasks("hct30_");
		Rows.exec(Rows.MX, "DELETE FROM fpledg WHERE epsuno LIKE 'HCT31%'; DELETE FROM cidmas WHERE idsuno LIKE 'HCT31%'");
		Rows.exec(Rows.PW, "DELETE FROM pm_cust_movex_data WHERE nrdostawcy LIKE 'HCT31%'");
	}

	@Test
	void closesEveryTaskWaitingForPostingOnce() throws Exception
	{
		String waiting = "Oczekiwanie na zaksięgowanie w M3";
		Rows.task("hct30_1", "proc_fakt", "oczekiwanie", waiting, "hct_jan", 1000001, "nr_faktury", "FV/3");
		// A second assignment to admin gives hct30_1 two assignments; the asserts expect it to be
		// closed once.
		Rows.exec(Rows.PW, "INSERT INTO assignmentstable (activityid, activityprocessid, activityprocessdefname, resourceid) "
				+ "VALUES ('hct30_1_a', 'hct30_1', 'hct#proc_fakt', 'admin')");
		// State 1000003 differs from the other tasks, yet this one is closed too.
		Rows.task("hct30_2", "proc_fakt", "oczekiwanie", waiting, "hct_jan", 1000003, "nr_faktury", "FV/4");
		// The different activity name keeps this task out of the run, so it stays at 1000001.
		Rows.task("hct30_3", "proc_fakt", "opis", "Opis faktury", "hct_jan", 1000001);

		new PlannedTasks().CloseAccountedDocuments();

		assertEquals(1000005L, Rows.activity("hct30_1_a").get("state"));
		assertEquals("zatwierdz", Rows.activity("hct30_1_a").get("action"));
		assertEquals("admin", Rows.activity("hct30_2_a").get("performer"));
		assertEquals(1000005L, Rows.activity("hct30_2_a").get("state"));
		// Closing leaves process variables as they were.
		assertEquals("FV/4", Rows.variable("hct30_2", "nr_faktury"));
		assertEquals(1000001L, Rows.activity("hct30_3_a").get("state"));
	}

	@Test
	void goesOnAfterATaskThatCannotBeAccepted() throws Exception
	{
		String waiting = "Oczekiwanie na zaksięgowanie w M3";
		// completed by its user after the list was read: accepting it throws
		Rows.task("hct30_4", "proc_fakt", "oczekiwanie", waiting, "hct_jan", 1000005);
		Rows.task("hct30_5", "proc_fakt", "oczekiwanie", waiting, "hct_jan", 1000001);

		new PlannedTasks().CloseAccountedDocuments();

		// The later task is still closed, so the failure on hct30_4 does not stop the loop.
		assertEquals(1000005L, Rows.activity("hct30_5_a").get("state"));
		assertEquals("zatwierdz", Rows.activity("hct30_5_a").get("action"));
	}

	@Test
	void copiesInvoicesEnteredSinceTheLastRunAndMovesTheMark() throws Exception
	{
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String today = day.format(new Date());
		// The mark is set to yesterday at 000000, so the row registered today is copied and the
		// 2020 row is not.
		Rows.processData("pobDanychZMovex", "lastDate", day.format(new Date(System.currentTimeMillis() - 86400000L)));
		Rows.processData("pobDanychZMovex", "lastTime", "000000");
		Rows.exec(Rows.MX, "INSERT INTO cidmas (idsuno, idsunm, idvrno) VALUES ('HCT31A', 'Dostawca A', 'PL111')");
		// Amount 1230 with VAT 230 should give a net amount of 1000.00, as asserted below.
		Rows.exec(Rows.MX, "INSERT INTO fpledg (epcono, epdivi, epvono, epsuno, epsino, epivdt, epcucd, epcuam, epvtam, eptepy, "
				+ "epresp, eprgdt, eprgtm) VALUES (1, 'PL1', 993101, 'HCT31A', 'FV/31', 20240110, 'PLN', 1230, 230, '30', 'AKOW', "
				+ today + ", 1), (1, 'PL1', 993102, 'HCT31B', 'FV/old', 20240110, 'PLN', 1, 0, '', '', 20200101, 1)");

		PlannedTasks.UpdateTemporaryM3Table();

		List<Map<String, Object>> rows = Rows.rows(Rows.PW, "SELECT nrdziennika, nrfaktury, nazwadostawcy, nip, kwotanetto, "
				+ "datafaktury, waluta FROM pm_cust_movex_data WHERE nrdostawcy LIKE 'HCT31%'");
		assertEquals(1, rows.size());
		// Voucher 993101 comes back padded to eight digits; the supplier name comes from the
		// cidmas row.
		assertEquals("00993101", rows.get(0).get("nrdziennika"));
		assertEquals("Dostawca A", rows.get(0).get("nazwadostawcy"));
		assertEquals("1000.00", rows.get(0).get("kwotanetto"));
		assertEquals("20240110", rows.get(0).get("datafaktury"));
		// After the run the date mark has moved to today.
		assertEquals(today, Rows.processData("pobDanychZMovex", "lastDate"));
	}
}
