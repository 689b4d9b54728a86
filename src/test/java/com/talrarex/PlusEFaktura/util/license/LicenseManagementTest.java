/*
 * Checks the monthly invoice counter kept inside a zipped licence file and the checksum stored for
 * it in pm_efakt_license. setUp zips a licence XML, saves a License row for the zip and records
 * its checksum, so each test starts with no counter and a matching checksum. The counter is read
 * and raised by the zip's path. A zip rewritten outside LicenseManagement no longer matches the
 * stored checksum, and both the counter and the limit calls reject it.
 */
package com.talrarex.PlusEFaktura.util.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.valdador.client.Rows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence rules the jobs rest on: this month's counter in the zip and the checksum. */
class LicenseManagementTest
{
	File dir;
	File zip;
	License license;

	@BeforeEach
	void setUp() throws Exception
	{
		dir = Files.createTempDirectory("hlicence").toFile();
		File xml = new File(dir, "licencja.xml");
		FileUtils.writeStringToFile(xml, "<license module=\"PlusEFaktura\" monthlyLimit=\"5\"/>", StandardCharsets.UTF_8);
		zip = new File(dir, "licencja.zip");
		LicenseManagement.zipLicense(xml, zip);
		license = new License();
		license.setPath(zip.getAbsolutePath());
		LicenseManager.save(license);
		// The checksum is taken only after save, for the saved row; each increment must refresh
		// it, or the next call would see a mismatch.
		LicenseManagement.updateChecksumForLicense(license);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_license WHERE path = ?", zip.getAbsolutePath());
		FileUtils.deleteQuietly(dir);
	}

	@Test
	void counterRisesPerInvoiceAndKeepsTheChecksumCurrent() throws Exception
	{
		// -1 means no counter yet; the first increment returns 1, and the second succeeds only
		// because the first refreshed the checksum, since a stale checksum makes increment throw.
		assertEquals(-1, LicenseManagement.getNoOfInvoices(zip.getAbsolutePath()));
		assertEquals(1, LicenseManagement.incrementNoOfInvoices(zip.getAbsolutePath()));
		assertEquals(2, LicenseManagement.incrementNoOfInvoices(zip.getAbsolutePath()));
		assertEquals(2, LicenseManagement.getNoOfInvoices(zip.getAbsolutePath()));
	}

	@Test
	void aChangedZipCountsAsOverTheLimitAndIsNotCounted() throws Exception
	{
		LicenseManagement.incrementNoOfInvoices(zip.getAbsolutePath());
		// the counter reset by hand: a new zip with the licence and no count
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("licencja.xml"));
		zos.write("<license module=\"PlusEFaktura\" monthlyLimit=\"5\"/>".getBytes(StandardCharsets.UTF_8));
		zos.close();

		// A value below -1 reports the checksum mismatch, distinct from -1 for a missing counter;
		// increment then throws rather than counting, and getMonthlyLimit names the checksum
		// failure in its message.
		assertTrue(LicenseManagement.getNoOfInvoices(zip.getAbsolutePath()) < -1);
		assertThrows(LicenseException.class, () -> LicenseManagement.incrementNoOfInvoices(zip.getAbsolutePath()));
		LicenseException e = assertThrows(LicenseException.class, () -> LicenseManagement.getMonthlyLimit(license));
		assertTrue(e.getMessage().contains("Suma kontrolna"), e.getMessage());
	}
}
