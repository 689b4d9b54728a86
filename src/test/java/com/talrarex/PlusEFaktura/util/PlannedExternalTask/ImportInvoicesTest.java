/*
 * Drives ImportInvoices against a GreenMail server that has SMTP and IMAP on free ports. The setup
 * also creates a document class, a template row for one supplier and an INI file that points every
 * setting at them. It stores a licence zip with a monthly limit of two, saves its row and updates
 * its checksum. One test runs the full start and expects it to stop at the licence. The others
 * call importMessages directly with the licence path and a limit. Each test then reads document,
 * seen-mail, report and licence counts back from the database. The after-each deletes exactly the
 * rows and files this run made.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talrarex.PlusEFaktura.util.MailFixtures;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.ini.INIFile;
import com.valdador.client.Rows;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: the import start stops at the licence gate; behind it, the import method against a GreenMail mailbox. */
class ImportInvoicesTest
{
	/**
	 * Suffix shared by every address and the class name, so this run's rows can be deleted by
	 * exact value.
	 */
	static final String RUN = String.valueOf(System.nanoTime());
	static final String SUPPLIER = "dostawca-" + RUN + "@hlic.test";
	static final String MAILBOX = "faktury-" + RUN + "@hlic.test";
	static final String ACCOUNTING = "ksiegowosc-" + RUN + "@hlic.test";
	static final String CLASS = "HLic faktury " + RUN;

	GreenMail greenMail;
	int imapPort;
	File dir;
	File iniFile;
	Map<String, Long> docClass;
	License license;

	@BeforeEach
	void setUp() throws Exception
	{
		// Holds the template, the INI, the licence files and the tmp folder named in the INI.
		dir = Files.createTempDirectory("hlicence").toFile();
		int smtpPort = freePort();
		imapPort = freePort();
		// One server serves both protocols: mail is read over IMAP, and forwards sent over SMTP
		// show up in this same server's received messages.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		greenMail.setUser(MAILBOX, MAILBOX, "haslo");
		greenMail.start();
		// Index names match the option values in the INI (Email, Temat, Id wiadomosci) and the
		// index names of invoiceTemplate.
		docClass = MailFixtures.docClass(CLASS, new String[] { "Email", "string" }, new String[] { "Temat", "string" },
				new String[] { "Id wiadomosci", "string" }, new String[] { "Numer faktury", "string" },
				new String[] { "Data wystawienia", "date" }, new String[] { "Data p\u0142atno\u015bci", "date" },
				new String[] { "Pozycje", "string" }, new String[] { "Faktura elektroniczna", "string" });
		File template = new File(dir, "szablon.xml");
		FileUtils.writeStringToFile(template, MailFixtures.invoiceTemplate(), StandardCharsets.UTF_8);
		// The row ties the supplier to this mailbox, with phrase Faktura and location subject; the
		// stranger in the second test has no row.
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_templates (email, receiving_email, phrase, phrase_location, priority, path) "
				+ "VALUES (?, ?, 'Faktura', 'subject', 1, ?)", SUPPLIER, MAILBOX, template.getAbsolutePath());
		iniFile = new File(dir, "PlusEFaktura.ini");
		// CheckSupplier=TRUE sends the stranger's mail down the unsupported path.
		// CopyUnsupportedMessagesTo names the IMAP folder it is copied to. ForwardEmail and
		// ForwardUnprocessedMessagesTo send a copy to the accounting address through the Forward
		// section's SMTP port, with Auth=FALSE.
		FileUtils.writeStringToFile(iniFile, "[Mailbox]\nProtocol=imap\nHost=127.0.0.1\nPort=" + imapPort + "\nUser=" + MAILBOX
				+ "\nPassword=haslo\nFolder=INBOX\nEmail=" + MAILBOX + "\n[Options]\nDirPathForTempFile=" + new File(dir, "tmp")
				+ "\nDeleteTemporaryFile=TRUE\nDocClassName=" + CLASS + "\nEmailToIndexForAttachment=Email\n"
				+ "SubjectToIndexForAttachment=Temat\nMessageIdToIndexForAttachment=Id wiadomosci\nUseSequenceAsMessageIdGenerator=TRUE\n"
				+ "ClassNameWithPackage=com.valdador.client.processes.e_invoices.EfakturaWalidateData\nCheckSupplier=TRUE\nAddFileAsNewVerForAttachment=FALSE\nCopyUnsupportedMessagesTo=Nieobslugiwane\n"
				+ "ForwardEmail=TRUE\nForwardUnprocessedMessagesTo=" + ACCOUNTING + "\n[Forward]\nUsername=" + MAILBOX
				+ "\nHost=127.0.0.1\nOutgoingPort=" + smtpPort + "\nAuth=FALSE\n", StandardCharsets.UTF_8);
		// the licence as SetLicense would store it past its check (which always refuses)
		File xml = new File(dir, "licencja.xml");
		// Monthly limit of two, which the second test reaches exactly and the limit tests exceed.
		FileUtils.writeStringToFile(xml, "<license module=\"PlusEFaktura\" monthlyLimit=\"2\"/>", StandardCharsets.UTF_8);
		license = new License();
		license.setPath(new File(dir, "licencja.zip").getAbsolutePath());
		LicenseManagement.zipLicense(xml, new File(license.getPath()));
		// Row saved first and checksum updated after, the same order the licence administration
		// test follows.
		LicenseManager.save(license);
		LicenseManagement.updateChecksumForLicense(license);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		greenMail.stop();
		// Licence row found by its zip path, which is unique to this run's temp folder.
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_license WHERE path = ?", license.getPath());
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email = ?", SUPPLIER);
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_seenmails WHERE email = ?", MAILBOX);
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_reports WHERE mailbox = ?", MAILBOX);
		// The class id sits under the empty key of the map returned by docClass.
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE id = ?", docClass.get(""));
		FileUtils.deleteQuietly(dir);
	}

	@Test
	void startStopsAtTheLicenceGate() throws Exception
	{
		deliver(SUPPLIER, "Faktura FV/1/2024");

		// The full start reads the INI and stops at the licence, so nothing is archived and no
		// mail is marked seen, though a supported mail waits.
		ImportInvoices.importInvoices(iniFile.getAbsolutePath());

		assertEquals(0, documents());
		assertEquals(0, Rows.queryLong("SELECT count(*) FROM pm_efakt_seenmails WHERE email = ?", MAILBOX));
	}

	@Test
	void importArchivesSupportedMailsOnceAndHandlesTheUnsupportedOne() throws Exception
	{
		deliver(SUPPLIER, "Faktura FV/1/2024");
		deliver("obcy-" + RUN + "@hlic.test", "Oferta");
		deliver(SUPPLIER, "Faktura FV/2/2024");

		// Limit 2 meets the licence's monthly limit of two exactly.
		importMessages(2);

		assertEquals(2, documents());
		// All three mails are marked seen, the stranger's included. Only the two supplier mails
		// become documents, each with one report whose document_ids is a single number.
		assertEquals(3, Rows.queryLong("SELECT count(*) FROM pm_efakt_seenmails WHERE email = ?", MAILBOX));
		assertEquals(2, Rows.queryLong("SELECT count(*) FROM pm_efakt_reports WHERE mailbox = ? AND sender = ? "
				+ "AND document_ids ~ '^[0-9]+$'", MAILBOX, SUPPLIER));
		// The licence counter now stands at the monthly limit of two.
		assertEquals(2, LicenseManagement.getNoOfInvoices(license.getPath()));
		assertEquals(1, folderSize("Nieobslugiwane"));
		int forwarded = 0;
		// Counts forwards of the stranger's mail that carry the unsupported-sender suffix and go
		// to the accounting address.
		for (MimeMessage received : greenMail.getReceivedMessages())
			if (received.getSubject().equals("Fwd: Oferta [nieobslugiwany nadawca]")
					&& received.getRecipients(Message.RecipientType.TO)[0].toString().equals(ACCOUNTING))
				forwarded++;
		assertEquals(1, forwarded);

		// A second run over the same mailbox adds no document, since all three mails are already
		// recorded as seen.
		importMessages(2);
		assertEquals(2, documents());
	}

	@Test
	void aMailWhoseInvoicesWouldPassTheLimitIsNotArchived() throws Exception
	{
		// One mail with two invoice PDFs, imported with limit 1: the exception is expected before
		// any document is made, and the counter read back is -1.
		greenMail.getUserManager().getUser(MAILBOX).deliver(MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Faktury 1-2",
				new Object[] { "fv1.pdf", "application/pdf", MailFixtures.invoicePdf() },
				new Object[] { "fv2.pdf", "application/pdf", MailFixtures.invoicePdf() }));

		assertThrows(LicenseException.class, () -> importMessages(1));
		assertEquals(0, documents());
		assertEquals(-1, LicenseManagement.getNoOfInvoices(license.getPath()));
	}

	@Test
	void aTextMailStopsBeforeTheInvoiceThatWouldPassTheLimit() throws Exception
	{
		byte[] pdf = MailFixtures.invoicePdf();
		// A text mail carrying two uuencoded PDFs in its body. With limit 1 the first one is
		// archived and counted, then the exception comes before the second.
		greenMail.getUserManager().getUser(MAILBOX).deliver(MailFixtures.textMail(SUPPLIER, MAILBOX, "Faktura 51-52",
				"Faktury\r\n" + MailFixtures.uuencode("fv51.pdf", pdf) + MailFixtures.uuencode("fv52.pdf", pdf)));

		assertThrows(LicenseException.class, () -> importMessages(1));
		assertEquals(1, documents());
		assertEquals(1, LicenseManagement.getNoOfInvoices(license.getPath()));
	}

	/**
	 * Reads mailbox, options and forward config from the INI on every call and passes them to
	 * importMessages with the licence path and limit.
	 */
	void importMessages(int limit) throws Exception
	{
		INIFile ini = new INIFile(iniFile.getAbsolutePath());
		ImportInvoices.importMessages(ini, ImportInvoices.readMailbox(ini), ImportInvoices.readOptions(ini),
				ImportInvoices.readForwardConfig(ini), license.getPath(), limit);
	}

	void deliver(String from, String subject) throws Exception
	{
		// Delivers straight into the GreenMail mailbox, so no SMTP traffic is involved.
		greenMail.getUserManager().getUser(MAILBOX).deliver(MailFixtures.multipartMail(from, MAILBOX, subject,
				new Object[] { "faktura.pdf", "application/pdf", MailFixtures.invoicePdf() }));
	}

	long documents() throws Exception
	{
		// Counts documents of this run's class, found by the id under the empty key.
		return Rows.queryLong("SELECT count(*) FROM pm_documents WHERE docclassid = ?", docClass.get(""));
	}

	int folderSize(String name) throws Exception
	{
		Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
		store.connect("127.0.0.1", imapPort, MAILBOX, "haslo");
		try
		{
			Folder folder = store.getFolder(name);
			// Returns -1 for a missing folder, keeping it apart from an empty one.
			return folder.exists() ? folder.getMessageCount() : -1;
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * Asks the OS for a free port and releases it so GreenMail can bind it.
	 */
	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
