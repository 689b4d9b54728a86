/*
 * Calls the static licence tasks of LicenseAdministration and checks the log text they produce. It
 * also checks the licence zip on disk and the pm_efakt_license rows whose path lies in the temp
 * folder. A WriterAppender with SimpleLayout is attached to the class logger before each test and
 * detached after, so messages read as level, dash, text. SetLicense is expected to refuse both a
 * real licence and bad parameters and to create no zip. RenewLicense only logs an error, and
 * DeleteLicense removes the row and the zip.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.valdador.client.Rows;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 16-18: the licence tasks as the scheduler runs them. */
class LicenseAdministrationTest
{
	File dir;
	File xml;
	File zip;
	/**
	 * Collects everything the class logs during one test.
	 */
	StringWriter logged = new StringWriter();
	WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);

	@BeforeEach
	void setUp() throws Exception
	{
		dir = Files.createTempDirectory("hlicence").toFile();
		xml = new File(dir, "licencja.xml");
		FileUtils.writeStringToFile(xml, "<license module=\"PlusEFaktura\" monthlyLimit=\"100\"/>", StandardCharsets.UTF_8);
		zip = new File(dir, "licencja.zip");
		// The logger is static and shared, so the after-each must remove this appender or later
		// tests would keep writing into an old buffer.
		LicenseAdministration.log.addAppender(appender);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		LicenseAdministration.log.removeAppender(appender);
		// Deletes by path prefix, so every row pointing into this temp folder goes.
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_license WHERE path LIKE ?", dir.getAbsolutePath() + "%");
		FileUtils.deleteQuietly(dir);
	}

	long rows() throws Exception
	{
		return Rows.queryLong("SELECT count(*) FROM pm_efakt_license WHERE path LIKE ?", dir.getAbsolutePath() + "%");
	}

	@Test
	void setLicenseRefusesTheLicenceAndBadParameters()
	{
		// Four calls, each expected to log its own warning: a real XML and zip, a blank source,
		// the placeholder text, and a target ending in .rar.
		LicenseAdministration.SetLicense(xml.getAbsolutePath(), zip.getAbsolutePath());
		LicenseAdministration.SetLicense(" ", zip.getAbsolutePath());
		LicenseAdministration.SetLicense("Ustaw parametr", zip.getAbsolutePath());
		LicenseAdministration.SetLicense(xml.getAbsolutePath(), new File(dir, "licencja.rar").getAbsolutePath());

		String log = logged.toString();
		assertTrue(log.contains("WARN - Nie mozna potwierdzic autentycznosci licencji modulu Plus E-faktura (plik " + xml.getAbsolutePath()
				+ "): wymaga to klucza producenta"), log);
		assertTrue(log.contains("WARN - Wartosci zadania zaplanowanego maja niepoprawne wartosci - sa puste"), log);
		assertTrue(log.contains("WARN - Ustaw parametry zadania zaplanowanego"), log);
		assertTrue(log.contains("WARN - Plik docelowy nie posiada wymaganego rozszerzenia .zip"), log);
		// None of the calls wrote the zip, and the source XML stayed in place.
		assertFalse(zip.exists());
		assertTrue(xml.exists());
	}

	@Test
	void renewLicenseRefusesAndDeleteLicenseRemovesRowAndZip() throws Exception
	{
		License license = new License();
		license.setPath(zip.getAbsolutePath());
		// Zip first, then the row, then the checksum, whose update must report success before the
		// tasks run.
		LicenseManagement.zipLicense(xml, zip);
		LicenseManager.save(license);
		assertTrue(LicenseManagement.updateChecksumForLicense(license));

		// Renewal logs an ERROR naming the zip and leaves its row in place.
		LicenseAdministration.RenewLicense();
		assertTrue(logged.toString().contains("ERROR - Nie mozna potwierdzic autentycznosci licencji modulu Plus E-faktura "
				+ "(odnowienie licencji " + zip.getAbsolutePath() + ")"), logged.toString());
		assertEquals(1, rows());

		// Deletion takes no path, yet removes this folder's row and the zip file.
		LicenseAdministration.DeleteLicense();
		assertEquals(0, rows());
		assertFalse(zip.exists());
	}
}
