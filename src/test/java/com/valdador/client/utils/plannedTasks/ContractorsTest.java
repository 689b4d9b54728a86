/*
 * Runs the two scheduled contractor jobs on contractor rows inserted into the Movex database
 * (Rows.MX) and reads their results from the platform database (Rows.PW). setUp calls clean first
 * and then inserts three suppliers, an address, payment terms, bank accounts and one customer.
 * clean deletes every row with the HCT, hct36_ or hct prefix in both databases and makes sure the
 * two index tables exist. One test checks that downloadContractors rewrites pm_custom_kontrahenci
 * from Movex. The others check that ProceedContractors approves or sends back supplier check tasks
 * and starts verification of suppliers that are due.
 */
package com.valdador.client.utils.plannedTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.client.Rows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DownloadContractorsFromMovex and ProcessProvidersCardIndexes against the Movex stand-in. */
class ContractorsTest
{
	/**
	 * CHECK is passed to Rows.task for every check task. VERIFICATION is the processdefinitionname
	 * under which the verification definition is registered and the started processes are looked
	 * up.
	 */
	private static final String CHECK = "sprawdzenie_zalozenia_dostawcy_w_movex";
	private static final String VERIFICATION = "west_kontrahenci#proces_weryfikacji_kontrahentow";
	/** The index tables of the verification processes (made when their package is loaded; this test registers the definitions itself). */
	private static final String[] INDEX_TABLES = { "pm_idx_proces_weryfikacji_kontrahentow",
			"pm_idx_proces_kwalifikowania_zmiany_danych_kontrahentow" };

	@BeforeEach
	void setUp() throws Exception
	{
		// Clearing first removes what a failed earlier run left, so the inserts with fixed keys do
		// not collide.
		clean();
		// The doubled quote in 'Dost O''Brien' is SQL escaping, so the stored name has one
		// apostrophe. HCTS1 has two bank accounts, HCTS2 has one, and HCTS3 has none.
		Rows.exec(Rows.MX, "INSERT INTO cidmas VALUES (1, 'HCTS1', 'Dostawca Jeden', 1, 'PL', 'PL5260001122', '221', '222', 20), "
				+ "(1, 'HCTS2', 'Dost O''Brien', 2, 'PL', '5260003344', '', '', 20), (1, 'HCTS3', 'Zablokowany', 1, 'PL', '1', '', '', 90); "
				+ "INSERT INTO cidadr VALUES (1, 'HCTS1', 'ul. Prosta 1', '00-950 Warszawa', 'Polska'); "
				+ "INSERT INTO cidven VALUES (1, 'HCTS1', 'TRF', '30'); "
				+ "INSERT INTO cbanac VALUES (1, 3, 'HCTS1', '11112222'), (1, 3, 'HCTS1', '99990000'), (1, 3, 'HCTS2', '55556666'); "
				+ "INSERT INTO ocusma VALUES (1, 'HCTC1', 'Klient Łódź', 3, 'PL', 'PL777', '1', '2', 'ul. A', '00-001 Kraków', "
				+ "'Polska', 'TRF', '14', 20)");
	}

	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.MX, "DELETE FROM cidmas WHERE idsuno LIKE 'HCT%'; DELETE FROM cidadr WHERE sasuno LIKE 'HCT%'; "
				+ "DELETE FROM cidven WHERE iisuno LIKE 'HCT%'; DELETE FROM cbanac WHERE bcacho LIKE 'HCT%'; "
				+ "DELETE FROM ocusma WHERE okcuno LIKE 'HCT%'");
		// Removes the processes of the test's tasks and any process a job started, found through a
		// nr_kontrahenta_movex variable starting with HCT.
		Rows.exec(Rows.PW, "DELETE FROM processes WHERE id LIKE 'hct36_%' OR id IN (SELECT processid FROM processvariables "
				+ "WHERE name = 'nr_kontrahenta_movex' AND value LIKE 'HCT%')");
		// The verification definition is deleted only when no process still refers to it, so a
		// definition in use stays.
		Rows.exec(Rows.PW, "DELETE FROM processdefinitions d WHERE name = '" + VERIFICATION + "' AND NOT EXISTS "
				+ "(SELECT 1 FROM processes p WHERE p.processdefinitionname = d.name)");
		Rows.removeTasks("hct36_");
		Rows.exec(Rows.PW, "DELETE FROM pm_custom_kontrahenci WHERE nr_kontrahenta LIKE 'HCT%'; "
				+ "DELETE FROM pm_cust_contractor_verification_data WHERE nr_kontrahenta LIKE 'HCT%'");
		for (String table : INDEX_TABLES)
		{
			// CREATE TABLE IF NOT EXISTS lets the second test insert into the tables even where no
			// package ever made them. The columns are only those the test writes.
			Rows.exec(Rows.PW, "CREATE TABLE IF NOT EXISTS " + table + " (processid varchar(255) PRIMARY KEY, nr_kontrahenta_movex text, "
					+ "typ_zalacznika text, data_podlaczenia_zalacznika text, zalacznik_file_id text); DELETE FROM " + table
					+ " WHERE processid LIKE 'hct%' OR nr_kontrahenta_movex LIKE 'HCT%'");
		}
	}

	@Test
	void replacesContractorsPerTypeWithMovexData() throws Exception
	{
		// HCTOLD and HCTOLDC, one of each type, do not exist in Movex. Their absence afterwards
		// shows that the job replaces each type's rows rather than adding to them.
		Rows.exec(Rows.PW, "INSERT INTO pm_custom_kontrahenci (nr_kontrahenta, typ) VALUES ('HCTOLD', 'SUPPLIER'), ('HCTOLDC', 'CUSTOMER')");

		DownloadContractorsFromMovex.downloadContractors();

		List<Map<String, Object>> rows = Rows.rows(Rows.PW, "SELECT * FROM pm_custom_kontrahenci WHERE nr_kontrahenta LIKE 'HCT%' "
				+ "ORDER BY nr_kontrahenta, nr_konta");
		// Four rows in nr_kontrahenta order: HCTC1, HCTS1 twice (one per cbanac account) and
		// HCTS2. HCTS3 and both old rows are gone.
		assertEquals(4, rows.size());
		assertEquals("HCTC1", rows.get(0).get("nr_kontrahenta"));
		assertEquals("Klient Łódź", rows.get(0).get("nazwa_kontrahenta"));
		assertEquals("CUSTOMER", rows.get(0).get("typ"));
		// typ_kontrahenta comes back as the text "1" from HCTS1's fourth cidmas value, and miasto
		// comes from the second cidadr value.
		assertEquals("1", rows.get(1).get("typ_kontrahenta"));
		assertEquals("00-950 Warszawa", rows.get(1).get("miasto"));
		assertEquals("11112222", rows.get(1).get("nr_konta"));
		assertEquals("99990000", rows.get(2).get("nr_konta"));
		// The name keeps its single apostrophe after the copy.
		assertEquals("Dost O'Brien", rows.get(3).get("nazwa_kontrahenta"));
		assertEquals("SUPPLIER", rows.get(3).get("typ"));
	}

	@Test
	void closesCheckTasksAndStartsVerificationOfDueSuppliers() throws Exception
	{
		// HCTS2 has two attachment rows. The process started later is expected to carry the newer
		// one (KRS, file 77), not the 2023 Umowa.
		Rows.exec(Rows.PW, "INSERT INTO pm_idx_proces_kwalifikowania_zmiany_danych_kontrahentow (processid, nr_kontrahenta_movex, "
				+ "typ_zalacznika, data_podlaczenia_zalacznika, zalacznik_file_id) VALUES ('hct_old1', 'HCTS2', 'KRS', '2024-01-01', "
				+ "'77'), ('hct_old0', 'HCTS2', 'Umowa', '2023-01-01', '70')");
		// ON CONFLICT DO NOTHING lets the definition, its variables and its start activity already
		// be present from another run, since clean drops the definition only when it is unused.
		Rows.exec(Rows.PW, "INSERT INTO processdefinitions (name, packageid, processdefinitionid) VALUES (?, 'west_kontrahenci', "
				+ "'proces_weryfikacji_kontrahentow') ON CONFLICT DO NOTHING", VERIFICATION);
		Rows.exec(Rows.PW, "INSERT INTO processdefinitionvariables (processdefinitionname, variableid) SELECT ?, v FROM unnest("
				+ "array['nr_kontrahenta_movex', 'nazwa_firmy', 'nip', 'nr_konta', 'typ_zalacznika', 'zalacznik_file_id', 'DocIds']) v "
				+ "ON CONFLICT DO NOTHING", VERIFICATION);
		Rows.exec(Rows.PW, "INSERT INTO activitydefinitions (processdefinitionname, activitydefinitionid, name, performer, isstart) "
				+ "VALUES (?, 'weryfikacja', 'Weryfikacja', 'admin', true) ON CONFLICT DO NOTHING", VERIFICATION);
		// The verification data row is what makes HCTS2 a candidate for the verification process
		// checked at the end.
		Rows.exec(Rows.PW, "INSERT INTO pm_cust_contractor_verification_data (nr_kontrahenta, odpowiedzialny, "
				+ "data_ostatniej_weryfikacji, czestotliwosc_weryfikacji, jednorazowy, status) VALUES ('HCTS2', 'jan', '2024-01-01', "
				+ "12, 0, 'Aktywny')");
		// Task 1 has an empty Movex number, but its nip PL5260001122 matches HCTS1, and DOSTAWCA
		// JEDEN equals HCTS1's name except for case.
		Rows.task("hct36_1", "kartoteka", CHECK, "Sprawdzenie", "hct_jan", 1000001, "nr_kontrahenta_movex", "", "nip",
				"PL5260001122", "nazwa_firmy", "DOSTAWCA JEDEN", "nr_konta", "99990000;11112222", "wnioskujacy_login", "hct_jan",
				"czestotliwosc_weryfikacji_w_miesiacach", "6", "dostawca_jednorazowy", "Nie", "rodzaj_wniosku", "Nowy dostawca");
		// Task 2 names HCTS2, but "Inna nazwa" differs from the Movex name, which should send the
		// task back with both names in the comment.
		Rows.task("hct36_2", "kartoteka", CHECK, "Sprawdzenie", "hct_jan", 1000003, "nr_kontrahenta_movex", "HCTS2", "nip",
				"5260003344", "nazwa_firmy", "Inna nazwa", "nr_konta", "55556666", "rodzaj_wniosku", "Zmiana danych");
		// Task 3's nip HCT-0 matches no supplier, so the expected comment is "Brak kontrahenta w
		// Movex".
		Rows.task("hct36_3", "kartoteka", CHECK, "Sprawdzenie", "hct_jan", 1000001, "nr_kontrahenta_movex", "", "nip", "HCT-0");

		ProcessProvidersCardIndexes.ProceedContractors();

		assertEquals("zatwierdz", Rows.activity("hct36_1_a").get("action"));
		assertEquals("ok", Rows.variable("hct36_1", "akcja"));
		assertEquals("HCTS1", Rows.variable("hct36_1", "nr_kontrahenta_movex"));
		assertEquals("ZAKOŃCZONY", Rows.variable("hct36_1", "status_procesu"));
		// No verification row for HCTS1 was inserted, so the job must create one whose frequency
		// is the 6 from the task's czestotliwosc_weryfikacji_w_miesiacach.
		assertEquals(6, Rows.value(Rows.PW, "SELECT czestotliwosc_weryfikacji FROM pm_cust_contractor_verification_data WHERE "
				+ "nr_kontrahenta = 'HCTS1'"));
		assertEquals("cofnij", Rows.variable("hct36_2", "akcja"));
		assertTrue(((String) Rows.value(Rows.PW, "SELECT comment FROM comments WHERE activityid = 'hct36_2_a'"))
				.endsWith("Brak zgodności nazwy kontrahenta:Inna nazwa;Dost O'Brien"));
		assertEquals("cofnij", Rows.variable("hct36_3", "akcja"));
		assertTrue(((String) Rows.value(Rows.PW, "SELECT comment FROM comments WHERE activityid = 'hct36_3_a'"))
				.endsWith("Brak kontrahenta w Movex"));
		// HCTS2 was last verified more than 12 months ago: a new verification process carries its data
		List<Map<String, Object>> started = Rows.rows(Rows.PW, "SELECT p.id, p.state FROM processes p JOIN processvariables v ON "
				+ "v.processid = p.id WHERE p.processdefinitionname = ? AND v.name = 'nr_kontrahenta_movex' AND v.value LIKE 'HCT%'",
				VERIFICATION);
		assertEquals(1, started.size());
		String processId = (String) started.get(0).get("id");
		// The new process must have exactly one activity, in the same state 1000001 that the check
		// tasks are created with.
		assertEquals(1000000L, started.get(0).get("state"));
		assertEquals("HCTS2", Rows.variable(processId, "nr_kontrahenta_movex"));
		// nr_konta is HCTS2's Movex account 55556666, and DocIds is the zalacznik_file_id of the
		// newer attachment row.
		assertEquals("55556666", Rows.variable(processId, "nr_konta"));
		assertEquals("KRS", Rows.variable(processId, "typ_zalacznika"));
		assertEquals("77", Rows.variable(processId, "DocIds"));
		assertEquals(1L, Rows.queryLong("SELECT count(*) FROM activities WHERE processid = ? AND state = 1000001", processId));
	}

	@Test
	void findsTheContractorByNipWhenTheTaskHasNoNumberVariable() throws Exception
	{
		// Unlike hct36_1, this task has no nr_kontrahenta_movex variable at all. The nip has no PL
		// prefix, and the name matches HCTS2 exactly.
		Rows.task("hct36_4", "kartoteka", CHECK, "Sprawdzenie", "hct_jan", 1000001, "nip", "5260003344", "nazwa_firmy",
				"Dost O'Brien", "nr_konta", "55556666", "wnioskujacy_login", "hct_jan", "czestotliwosc_weryfikacji_w_miesiacach", "12",
				"rodzaj_wniosku", "Zmiana danych");

		ProcessProvidersCardIndexes.ProceedContractors();

		assertEquals("ok", Rows.variable("hct36_4", "akcja"));
		assertEquals("HCTS2", Rows.variable("hct36_4", "nr_kontrahenta_movex"));
	}
}
