package com.talrarex.PlusEFaktura.util.license;

import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Licencja modulu Plus E-faktura: archiwum zip z plikiem licencyjnym XML i licznikiem faktur
 * biezacego miesiaca, ktorego suma kontrolna (SHA-256) jest zapisana w wierszu License.
 * 
 * Autentycznosc pliku licencyjnego da sie potwierdzic tylko kluczem producenta modulu, ktorego ten
 * projekt nie posiada. Dlatego checkFakeLicenseWhenAdding, renew i getMonthlyLimit zawsze odrzucaja
 * licencje wyjatkiem LicenseException, ktory to mowi.
 */
public class LicenseManagement
{
	public static Logger log = Logger.getLogger(LicenseManagement.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/** Licznik w archiwum nie ma jeszcze wartosci dla biezacego miesiaca. */
	public static final int NO_INVOICES_COUNTED = -1;
	/** Suma kontrolna archiwum nie zgadza sie z zapisana (lub archiwum nie da sie odczytac). */
	public static final int CHECKSUM_MISMATCH = -2;

	private static final String COUNTER_ENTRY = "invoices.properties";
	private static final String COUNTER_MONTH = "month";
	private static final String COUNTER_VALUE = "count";

	/**
	 * Zapisuje plik licencyjny XML jako jedyny wpis nowego archiwum zip (bez licznika faktur).
	 */
	public static void zipLicense(File xmlFile, File zipFile) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try
		{
			zos.putNextEntry(new ZipEntry(xmlFile.getName()));
			FileUtils.copyFile(xmlFile, zos);
			zos.closeEntry();
		}
		finally
		{
			zos.close();
		}
	}

	/**
	 * Zapisuje w wierszu licencji sume kontrolna jej archiwum zip. Zwraca false, gdy sie nie udalo.
	 */
	public static boolean updateChecksumForLicense(License license)
	{
		try
		{
			license.setChecksum(checksum(new File(license.getPath())));
			LicenseManager.update(license);
			return true;
		}
		catch (Exception e)
		{
			log.error("Blad aktualizacji sumy kontrolnej licencji: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Usuwa archiwum zip licencji i jej wiersz w bazie danych.
	 */
	public static void delete() throws Exception
	{
		License license = LicenseManager.getLicense();
		if (license == null)
			throw new LicenseException("Modul Plus E-faktura nie posiada licencji do usuniecia");
		File zipFile = new File(license.getPath());
		if (zipFile.exists() && !zipFile.delete())
			throw new IOException("Nie mozna usunac archiwum zip licencji " + license.getPath());
		LicenseManager.delete(license);
		log.info("Usunieto licencje modulu Plus E-faktura (" + license.getPath() + ")");
		clientLog.info("Usunieto licencje modulu Plus E-faktura");
	}

	/**
	 * Liczba faktur rozpoznanych w biezacym miesiacu wedlug licznika w archiwum licencji:
	 * NO_INVOICES_COUNTED (-1), gdy brak jeszcze licznika na ten miesiac, CHECKSUM_MISMATCH (-2),
	 * gdy suma kontrolna archiwum nie zgadza sie z zapisana lub archiwum nie da sie odczytac.
	 */
	public static int getNoOfInvoices(String licensePath)
	{
		try
		{
			if (!checksumMatches(licensePath))
			{
				log.warn("Suma kontrolna archiwum licencji " + licensePath + " nie zgadza sie z zapisana w bazie danych");
				clientLog.warn("Suma kontrolna archiwum licencji nie zgadza sie z zapisana w bazie danych");
				return CHECKSUM_MISMATCH;
			}
			return readCount(licensePath);
		}
		catch (IOException e)
		{
			log.error("Nie mozna odczytac licznika faktur z archiwum licencji " + licensePath + ": " + e.getMessage(), e);
			return CHECKSUM_MISMATCH;
		}
	}

	/**
	 * Zwieksza o jeden licznik faktur biezacego miesiaca w archiwum licencji i zapisuje nowa sume
	 * kontrolna. Archiwum z niezgodna suma kontrolna nie jest zmieniane (LicenseException).
	 */
	public static int incrementNoOfInvoices(String licensePath) throws LicenseException, Exception
	{
		License license = LicenseManager.getLicense();
		if (!checksumMatches(licensePath))
			throw new LicenseException("Suma kontrolna archiwum licencji " + licensePath + " nie zgadza sie z zapisana. Licznik faktur nie zostal zwiekszony");
		int count = Math.max(readCount(licensePath), 0) + 1;

		Properties counter = new Properties();
		counter.setProperty(COUNTER_MONTH, currentMonth());
		counter.setProperty(COUNTER_VALUE, String.valueOf(count));
		File zipFile = new File(licensePath);
		File tmpFile = new File(licensePath + ".tmp");
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpFile));
		try
		{
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				if (entry.getName().equals(COUNTER_ENTRY))
					continue;
				zos.putNextEntry(new ZipEntry(entry.getName()));
				IOUtils.copy(zis, zos);
				zos.closeEntry();
			}
			zos.putNextEntry(new ZipEntry(COUNTER_ENTRY));
			counter.store(zos, null);
			zos.closeEntry();
		}
		finally
		{
			zis.close();
			zos.close();
		}
		FileUtils.copyFile(tmpFile, zipFile);
		FileUtils.deleteQuietly(tmpFile);

		license.setChecksum(checksum(zipFile));
		LicenseManager.update(license);
		log.info("Licznik faktur modulu Plus E-faktura w miesiacu " + currentMonth() + ": " + count);
		return count;
	}

	/**
	 * Sprawdzenie przy dodawaniu licencji, czy plik licencyjny nie jest podrobiony. Wymaga klucza
	 * producenta, ktorego modul nie posiada: zawsze odrzuca licencje.
	 */
	public static void checkFakeLicenseWhenAdding(String xmlFilePath) throws LicenseException
	{
		throw cannotVerify("plik " + xmlFilePath);
	}

	/**
	 * Weryfikacja i odnowienie zapisanej licencji. Wymaga klucza producenta: zawsze odrzuca.
	 */
	public static void renew() throws LicenseException
	{
		License license = LicenseManager.getLicense();
		if (license == null)
			throw new LicenseException("Modul Plus E-faktura nie posiada licencji do odnowienia");
		throw cannotVerify("odnowienie licencji " + license.getPath());
	}

	/**
	 * Miesieczny limit faktur z zapisanej licencji. Limit mozna wziac tylko z licencji, ktorej
	 * autentycznosc potwierdzono kluczem producenta; modul go nie posiada, wiec zawsze odrzuca.
	 */
	public static int getMonthlyLimit(License license) throws LicenseException
	{
		if (license == null || StringUtils.isBlank(license.getPath()) || !new File(license.getPath()).isFile())
			throw new LicenseException("Brak licencji modulu Plus E-faktura. Wgraj licencje zadaniem SetLicense");
		if (getNoOfInvoices(license.getPath()) == CHECKSUM_MISMATCH)
			throw new LicenseException("Suma kontrolna archiwum licencji " + license.getPath() + " nie zgadza sie z zapisana. Licencja odrzucona");
		throw cannotVerify("licencja " + license.getPath());
	}

	private static LicenseException cannotVerify(String what)
	{
		return new LicenseException("Nie mozna potwierdzic autentycznosci licencji modulu Plus E-faktura (" + what
				+ "): wymaga to klucza producenta modulu, ktorego ta instalacja nie posiada. Licencja odrzucona");
	}

	private static boolean checksumMatches(String licensePath) throws IOException
	{
		License license = LicenseManager.getLicense();
		File zipFile = new File(licensePath);
		return license != null && zipFile.isFile() && checksum(zipFile).equals(license.getChecksum());
	}

	private static int readCount(String licensePath) throws IOException
	{
		ZipFile zip = new ZipFile(licensePath);
		try
		{
			ZipEntry entry = zip.getEntry(COUNTER_ENTRY);
			if (entry == null)
				return NO_INVOICES_COUNTED;
			Properties counter = new Properties();
			InputStream is = zip.getInputStream(entry);
			counter.load(is);
			is.close();
			if (!currentMonth().equals(counter.getProperty(COUNTER_MONTH)))
				return NO_INVOICES_COUNTED;
			return Integer.parseInt(counter.getProperty(COUNTER_VALUE));
		}
		finally
		{
			zip.close();
		}
	}

	private static String checksum(File file) throws IOException
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(FileUtils.readFileToByteArray(file));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	private static String currentMonth()
	{
		return new SimpleDateFormat("yyyy-MM").format(new Date());
	}
}
