/*
 * Tests the PZ import from Movex into a document class and the status updates of imported
 * documents. setUp saves the two process-data flags, cleans, and builds a fresh class with its
 * indexes. tearDown cleans, deletes the class's archive directory and restores the flags, where a
 * saved null removes the key. Index values are read from table pm_idx000<class id>, whose columns
 * are idx000<index id>. lastFullTime marks the newest receipt imported, and
 * przetwarzanieAutomatycznePzMSSQL is the import's busy flag.
 */
package com.valdador.client.processes.invoices.plannedtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.client.Rows;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutomaticMSSQLPzImportingTest
{
	private static final String CLASS = "hct Dokumenty PZ";
	/**
	 * Each entry is name or name:type, with string as the default type.
	 */
	private static final String[] INDEXES = { "Nr Pz", "Nr Wz", "Ilość:float", "Status", "Data wydruku", "Nr pozycji zamówienia" };
	private String lastFullTime;
	private String busy;
	private long classId;

	@BeforeEach
	void setUp() throws Exception
	{
		lastFullTime = Rows.processData("pobPZZMovex", "lastFullTime");
		busy = Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL");
		// Cleaning first removes a class of the same name left by a failed run before the new one
		// is inserted.
		clean();
		classId = ((Number) Rows.value(Rows.PW, "INSERT INTO pm_docclasses (docclassname, description) VALUES (?, 'PZ') "
				+ "RETURNING id", CLASS)).longValue();
		for (String index : INDEXES)
		{
			// Appending ":string" supplies the default: "Nr Pz" splits to "Nr Pz", "string", and
			// "Ilość:float" to "Ilość", "float", "string", of which only the first two are used.
			String[] nameType = (index + ":string").split(":");
			Rows.exec(Rows.PW, "INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) VALUES (?, ?, ?)", classId,
					nameType[0], nameType[1]);
		}
	}

	@AfterEach
	void tearDown() throws Exception
	{
		clean();
		// The class's files are archived under a directory named after its id.
		FileUtils.deleteDirectory(new File(Shark.getInstance().getProperties().getProperty("ArchiveDirectory"), "" + classId));
		Rows.processData("pobPZZMovex", "lastFullTime", lastFullTime);
		Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL", busy);
	}

	private void clean() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE docclassname = ?", CLASS);
		// Every receipt number the tests use starts with 993, so this LIKE covers all of them.
		Rows.exec(Rows.PW, "DELETE FROM users WHERE username = 'HCTJK'; DELETE FROM pm_cust_temp_pz WHERE nr_pz LIKE '993%'");
		Rows.exec(Rows.MX, "DELETE FROM mplind WHERE icpuno = 'HCTPO'; DELETE FROM mpline WHERE ibpuno = 'HCTPO'; "
				+ "DELETE FROM mitmas WHERE mmitno = 'HCTIT'; DELETE FROM cidmas WHERE idsuno = 'HCTS'");
	}

	private String column(String index) throws Exception
	{
		// Builds the index column name from the index id, e.g. id 57 gives "idx00057".
		return "idx000" + Rows.value(Rows.PW, "SELECT id FROM pm_docclassindexes WHERE docclassid = ? AND indexname = ?",
				classId, index);
	}

	private Object index(String nrPz, String index) throws Exception
	{
		return Rows.value(Rows.PW, "SELECT " + column(index) + " FROM pm_idx000" + classId + " WHERE " + column("Nr Pz")
				+ " = ?", nrPz);
	}

	/** A PZ document of the class with number, print date and status (the archive's rows, as an import leaves them). */
	private void document(String nrPz, String printed, String status) throws Exception
	{
		Object id = Rows.value(Rows.PW, "INSERT INTO pm_documents (docclassid) VALUES (?) RETURNING id", classId);
		Rows.exec(Rows.PW, "INSERT INTO pm_idx000" + classId + " (documentid, " + column("Nr Pz") + ", " + column("Data wydruku")
				+ ", " + column("Status") + ") VALUES (?, ?, ?, ?)", id, nrPz, printed, status);
	}

	private static String daysAgo(int days, String pattern)
	{
		// days * 86400000L is computed in long, so large day counts do not overflow int; the date
		// is formatted in the default time zone.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	@Test
	void generatesOnePdfDocumentPerReceiptAndImportsNothingTwice() throws Exception
	{
		// Only receipts printed after this mark are expected to be imported: 993200, printed
		// exactly at 20981231 235959, yields no document, leaving two.
		Rows.processData("pobPZZMovex", "lastFullTime", "20981231235959");
		Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL", "0");
		Rows.exec(Rows.PW, "INSERT INTO users (username, password, firstname, lastname) VALUES ('HCTJK', 'x', 'Jan', 'Kowalski')");
		Rows.exec(Rows.MX, "INSERT INTO cidmas (idsuno, idsunm) VALUES ('HCTS', 'Dostawca PZ'); "
				+ "INSERT INTO mpline VALUES (1, 'HCTPO', 10, 'HCTIT', 'SZT', 12.5); "
				+ "INSERT INTO mitmas VALUES (1, 'HCTIT', 'Deska sosnowa', 'FSC 100%'); "
				+ "INSERT INTO mplind VALUES (1, 993201, 'HCTPO', 10, 'HCTS', 'HCTIT', 'WZ;12', 4, 10.5, 'HCTJK', 20990101, 20990101, 93015), "
				+ "(1, 993202, 'HCTPO', 10, 'HCTS', 'HCTIT', '', 2, 5, 'HCTJK', 20990102, 20990102, 101500), "
				+ "(1, 993200, 'HCTPO', 10, 'HCTS', 'HCTIT', '', 2, 5, 'HCTJK', 20981231, 20981231, 235959)");
		AutomaticMSSQLPzImporting task = new AutomaticMSSQLPzImporting();

		task.automaticProcess(CLASS);

		assertEquals(2L, Rows.queryLong("SELECT count(*) FROM pm_documents WHERE docclassid = ?", classId));
		// The Movex WZ number "WZ;12" is stored with its ";" turned into ",".
		assertEquals("WZ,12", index("993201", "Nr Wz"));
		assertEquals(4.0, index("993201", "Ilość"));
		assertEquals("Niepodłączona", index("993201", "Status"));
		// Print time 93015 becomes "9:30:15", with no leading zero on the hour.
		assertEquals("2099-01-01 9:30:15", index("993201", "Data wydruku"));
		assertEquals("10", index("993202", "Nr pozycji zamówienia"));
		assertEquals(2L, Rows.queryLong("SELECT count(*) FROM pm_files f JOIN pm_documents d ON d.id = f.documentid WHERE "
				+ "d.docclassid = ? AND f.filename = 'dokument_pz.pdf' AND f.filesize > 500", classId));
		// The mark moves to the newest imported receipt, 20990102 at 101500.
		assertEquals("20990102101500", Rows.processData("pobPZZMovex", "lastFullTime"));
		assertEquals("0", Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL"));

		// A second run finds nothing newer than the mark, so the count stays at two.
		task.automaticProcess(CLASS);

		assertEquals(2L, Rows.queryLong("SELECT count(*) FROM pm_documents WHERE docclassid = ?", classId));
	}

	@Test
	void importsAReceiptWithANullColumnAndMovesPastIt() throws Exception
	{
		Properties settings = Shark.getInstance().getProperties();
		String query = settings.getProperty("P0009.ZapytaniePz");
		// the item name as Movex holds it: NULL for an item without its master row
		settings.setProperty("P0009.ZapytaniePz", query.replace("COALESCE(MMITDS, '')", "MMITDS"));
		Rows.processData("pobPZZMovex", "lastFullTime", "20981231235959");
		Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL", "0");
		Rows.exec(Rows.MX, "INSERT INTO mitmas VALUES (1, 'HCTIT', 'Deska sosnowa', ''); "
				+ "INSERT INTO mplind VALUES (1, 993501, 'HCTPO', 10, 'HCTS', 'HCTIT', 'WZ1', 1, 1, 'HCTJK', 20990101, 20990101, 80000), "
				+ "(1, 993502, 'HCTPO', 20, 'HCTS', 'HCTIX', 'WZ2', 1, 1, 'HCTJK', 20990101, 20990101, 90000)");
		try
		{
			new AutomaticMSSQLPzImporting().automaticProcess(CLASS);
		}
		finally
		{
			settings.setProperty("P0009.ZapytaniePz", query);
		}

		assertEquals("WZ2", index("993502", "Nr Wz"));
		// The mark moves past the receipt with the NULL column, to 20990101 090000.
		assertEquals("20990101090000", Rows.processData("pobPZZMovex", "lastFullTime"));
	}

	@Test
	void marksPzGoneFromMovexDeletedAndOldOnesOutdated() throws Exception
	{
		String busyDeleted = Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ");
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", "0");
		// 993301 is still in Movex, registered ten days ago.
		Rows.exec(Rows.MX, "INSERT INTO mplind (icrepn, icpuno, icpnli, icrgdt) VALUES (993301, 'HCTPO', 10, "
				+ daysAgo(10, "yyyyMMdd") + ")");
		document("993301", daysAgo(10, "yyyy-MM-dd") + " 9:30:15", "Niepodłączona");
		document("993302", daysAgo(5, "yyyy-MM-dd") + " 10:15:00", "Niepodłączona");
		document("993303", "2020-01-01 8:00:00", "Niepodłączona");
		document("993304", "2020-01-01 8:00:00", "Podłączona");

		new AutomaticMSSQLPzImporting().changeStateForDeletedPZ(CLASS, "Niepodłączona", "Usunięta", "Nieaktualna", "3", "12");

		assertEquals("Niepodłączona", index("993301", "Status"));
		// 993302 is missing from Movex and stays unattached, so it becomes Usunięta; 993303,
		// printed in 2020, becomes Nieaktualna, and the attached 993304 keeps its status.
		assertEquals("Usunięta", index("993302", "Status"));
		assertEquals("Nieaktualna", index("993303", "Status"));
		assertEquals("Podłączona", index("993304", "Status"));
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", busyDeleted);
	}

	@Test
	void marksNoPzDeletedWhenMovexCannotBeReached() throws Exception
	{
		String busyDeleted = Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ");
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", "0");
		document("993601", daysAgo(5, "yyyy-MM-dd") + " 10:15:00", "Niepodłączona");
		// The naming lookup then fails, so the run must change no status.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "hct.NoNamingService"); // no MovexResource to look up
		try
		{
			new AutomaticMSSQLPzImporting().changeStateForDeletedPZ(CLASS, "Niepodłączona", "Usunięta", "Nieaktualna", "3", "12");
		}
		finally
		{
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}

		assertEquals("Niepodłączona", index("993601", "Status"));
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", busyDeleted);
	}

	@Test
	void runsThatFindTheirTaskBusyLeaveItsFlagToTheRunningOne() throws Exception
	{
		String busyDeleted = Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ");
		Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL", "1");
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", "1");
		AutomaticMSSQLPzImporting task = new AutomaticMSSQLPzImporting();

		Thread.currentThread().interrupt(); // ends the busy import's ten-minute wait at once
		task.automaticProcess(CLASS);
		// Clears the interrupt flag so the next call and later tests do not see it.
		Thread.interrupted();
		task.changeStateForDeletedPZ(CLASS, "Niepodłączona", "Usunięta", "Nieaktualna", "3", "12");

		// Both flags stay "1": a run that finds its task busy does not reset the flag.
		assertEquals("1", Rows.processData("pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL"));
		assertEquals("1", Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ"));
		Rows.processData("aktualizacjaPZMovex", "changeStateForDeletedPZ", busyDeleted);
	}

	@Test
	void expiresOldUnattachedPzDocuments() throws Exception
	{
		document("993401", daysAgo(40, "yyyy-MM-dd") + " 8:00:00", "Niepodłączona");
		document("993402", daysAgo(10, "yyyy-MM-dd") + " 8:00:00", "Niepodłączona");
		document("993403", daysAgo(40, "yyyy-MM-dd") + " 8:00:00", "Podłączona");

		// substring(6) strips "idx000", leaving the bare index ids; -30 sets the limit at thirty
		// days back.
		AutomaticMSSQLPzImporting.checkPzDate("" + classId, column("Status").substring(6), column("Data wydruku").substring(6), -30);

		// Only the unattached document printed forty days ago expires; the ten-day-old one and the
		// attached one keep their status.
		assertEquals("Przeterminowana", index("993401", "Status"));
		assertEquals("Niepodłączona", index("993402", "Status"));
		assertEquals("Podłączona", index("993403", "Status"));
	}
}
