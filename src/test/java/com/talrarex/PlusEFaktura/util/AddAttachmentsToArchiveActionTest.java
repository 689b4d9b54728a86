/*
 * Integration tests that build mails, pass them to
 * AddAttachmentsToArchiveAction.addAttachmentsToArchive against the live workflow database, and
 * then read back the indexes and links stored for each archived file. setUp creates a document
 * class for this run, reuses or creates the attachment class, and adds a supplier template and an
 * attachment rule keyed on this run's supplier address; every test relies on those rows and on the
 * shared static options and temp directory. tearDown removes what setUp and startInvoiceProcess
 * added.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.client.Rows;
import com.valdador.client.processes.e_invoices.AttachmentHandler;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import javax.mail.Message;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2, 3, 4, 26-28: one mail's attachments archived as the import start calls it, with the engine, the
 * customer's classes by name and the archive actions.
 */
class AddAttachmentsToArchiveActionTest
{
	/**
	 * Taken from System.nanoTime so that the supplier, the mailbox, the class name and the package
	 * id differ on each run, and rows left by an earlier run match no query here.
	 */
	static final String RUN = String.valueOf(System.nanoTime());
	static final String SUPPLIER = "dostawca-" + RUN + "@hmail.test";
	static final String MAILBOX = "faktury-" + RUN + "@hmail.test";
	static final String PDF = "application/pdf";
	/**
	 * Filled by MailFixtures.docClass. The empty key holds the document class id, which is the key
	 * setUp, tearDown and the queries use to find the class.
	 */
	static Map<String, Long> invoices;
	static Map<String, Long> attachments;
	/**
	 * True only when the attachment class did not exist before this run. It decides whether setUp
	 * adds the runScript action and whether tearDown deletes the class and its archive folder.
	 */
	static boolean attachmentClassMine;
	static File dir;
	static AdditionalOptions options;

	@BeforeAll
	static void setUp() throws Exception
	{
		dir = Files.createTempDirectory("hmail").toFile();
		invoices = MailFixtures.docClass("HMail faktury " + RUN, new String[] { "Email", "string" },
				new String[] { "Data", "date" }, new String[] { "Temat", "string" }, new String[] { "Nazwa pliku", "string" },
				new String[] { "Id wiadomosci", "string" }, new String[] { "Numer faktury", "string" },
				new String[] { "Data wystawienia", "date" }, new String[] { "Data p\u0142atno\u015bci", "date" },
				new String[] { "Pozycje", "string" }, new String[] { "Faktura elektroniczna", "string" });
		// The class name is fixed by AttachmentHandler rather than by RUN, so the class can
		// already exist. The code treats a result of -1 as no row found.
		long existing = Rows.queryLong("SELECT id FROM pm_docclasses WHERE docclassname = ?", AttachmentHandler.mAttachementDocclass);
		attachmentClassMine = existing == -1;
		// A reused class is known only by its id under the empty key. Its index ids are not in the
		// map, which is why the third test looks up the Mail Id index with a query.
		attachments = attachmentClassMine
				? MailFixtures.docClass(AttachmentHandler.mAttachementDocclass, new String[] { "Mail Id", "string" })
				: Collections.singletonMap("", existing);
		if (attachmentClassMine)
		{
			// Adds the 'dolacz' action, which runs AttachmentHandler when a new document enters
			// the class. It is added only to a class this run created, and a reused class keeps
			// the actions it already has.
			Rows.exec(Rows.PW, "INSERT INTO pm_actions (actionname, actionsource, actiontype, actionvalue, docclassid) "
					+ "VALUES ('dolacz', 'newDocumentInArchive', 'runScript', ?, ?)", AttachmentHandler.class.getName(),
					attachments.get(""));
		}
		// The template is written to disk and its path is stored in the row below. That row
		// matches mail from SUPPLIER to MAILBOX whose subject contains 'Faktura'. The second
		// test's subject, "Zamowienie 7", does not contain it.
		File template = new File(dir, "szablon.xml");
		FileUtils.writeStringToFile(template, MailFixtures.invoiceTemplate(), StandardCharsets.UTF_8);
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_templates (email, receiving_email, phrase, phrase_location, priority, path) "
				+ "VALUES (?, ?, 'Faktura', 'subject', 1, ?)", SUPPLIER, MAILBOX, template.getAbsolutePath());
		// Files from SUPPLIER whose names contain 'umowa' go to the attachment class. The third
		// test's "umowa_ramowa.pdf" is meant to hit this rule.
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_attachments (from_email, detection_type, detection_value, action_type, action_value) "
				+ "VALUES (?, 'PHRASEINFILENAME', 'umowa', 'ADDTODOCCLASS', ?)", SUPPLIER, AttachmentHandler.mAttachementDocclass);
		// The options point at the tmp subdirectory, which is created on the next line, before any
		// test runs.
		options = MailFixtures.options("HMail faktury " + RUN, new File(dir, "tmp"));
		new File(dir, "tmp").mkdirs();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email = ?", SUPPLIER);
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_attachments WHERE from_email = ?", SUPPLIER);
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE id = ?", invoices.get(""));
		// Files archived for a class sit under ArchiveDirectory in a folder named after the class
		// id, so that folder is removed along with the class row.
		String archive = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("ArchiveDirectory");
		FileUtils.deleteQuietly(new File(archive, String.valueOf(invoices.get(""))));
		if (attachmentClassMine)
		{
			Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE id = ?", attachments.get(""));
			FileUtils.deleteQuietly(new File(archive, String.valueOf(attachments.get(""))));
		}
		// Both deletes rely on startInvoiceProcess giving every definition and process it creates
		// the package id "hmail" + RUN.
		Rows.exec(Rows.PW, "DELETE FROM processes WHERE packageid = ?", "hmail" + RUN);
		Rows.exec(Rows.PW, "DELETE FROM processdefinitions WHERE packageid = ?", "hmail" + RUN);
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Every test except the wildcard one archives through this helper, so all of them use the same
	 * receiving mailbox, options and licence path.
	 */
	static AddResult archive(Message mail, String msgId) throws Exception
	{
		return AddAttachmentsToArchiveAction.addAttachmentsToArchive(null, MAILBOX, mail, msgId, options,
				new File(dir, "licencja.zip").getAbsolutePath(), 0);
	}

	@Test
	void invoiceFromKnownSupplierIsArchivedWithTheValuesReadFromThePdf() throws Exception
	{
		Message mail = MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Faktura FV/1/2024",
				new Object[] { "fv_1_2024.xml", "text/xml", "<Faktura/>".getBytes() },
				new Object[] { "fv_1_2024.pdf", PDF, MailFixtures.invoicePdf() });

		AddResult result = archive(mail, "M1-" + RUN);

		// One document id is returned per attachment, in attachment order. The XML comes first and
		// is marked "NIE", and the PDF comes second and gets the values read from it.
		assertEquals(2, result.getDocIds().size());
		assertEquals("NIE", MailFixtures.indexValue(invoices, result.getDocIds().get(0), "Faktura elektroniczna"));
		String fileId = result.getDocIds().get(1);
		assertTrue(AddAttachmentsToArchiveAction.engineUsed);
		assertNull(result.getMsgStatus());
		assertEquals("FV/1/2024", MailFixtures.indexValue(invoices, fileId, "Numer faktury"));
		assertEquals("Towar A;Towar B", MailFixtures.indexValue(invoices, fileId, "Pozycje"));
		assertEquals("TAK", MailFixtures.indexValue(invoices, fileId, "Faktura elektroniczna"));
		assertEquals(SUPPLIER, MailFixtures.indexValue(invoices, fileId, "Email"));
		assertEquals("M1-" + RUN, MailFixtures.indexValue(invoices, fileId, "Id wiadomosci"));
		// job 28: EfakturaWalidateData turns the payment term of 14 days into the date 14 days after the issue date
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The fixture PDF has an issue date of 2024-03-01 and a payment term of 14 days, so the
		// payment date is 1 March + 14 days = 2024-03-15.
		assertEquals("2024-03-15", day.format(MailFixtures.indexValue(invoices, fileId, "Data p\u0142atno\u015bci")));
		assertEquals("2024-03-01", day.format(MailFixtures.indexValue(invoices, fileId, "Data wystawienia")));
	}

	@Test
	void pdfWithoutMatchingTemplateKeepsTheMailIndexes() throws Exception
	{
		Message mail = MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Zamowienie 7",
				new Object[] { "dokument.pdf", PDF, MailFixtures.invoicePdf() });
		// With the Date header removed, the mail gives no value for the Data index, which the
		// assertion on Data checks below.
		mail.removeHeader("Date");

		AddResult result = archive(mail, "M2-" + RUN);

		String fileId = result.getDocIds().get(0);
		assertEquals(MsgStatus.NO_TEMPLATE_FOUND, result.getMsgStatus());
		assertEquals("Zamowienie 7", MailFixtures.indexValue(invoices, fileId, "Temat"));
		assertEquals("dokument.pdf", MailFixtures.indexValue(invoices, fileId, "Nazwa pliku"));
		assertNull(MailFixtures.indexValue(invoices, fileId, "Data"));
		assertNull(MailFixtures.indexValue(invoices, fileId, "Numer faktury"));
		assertNull(MailFixtures.indexValue(invoices, fileId, "Faktura elektroniczna"));
	}

	@Test
	void attachmentMatchedByRuleGoesToTheRuleClassAndToTheProcessWithItsMailId() throws Exception
	{
		String msgId = "M3-" + RUN;
		String processId = startInvoiceProcess(msgId);
		Message mail = MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Faktura i umowa",
				new Object[] { "umowa_ramowa.pdf", PDF, MailFixtures.pdf(new Object[] { 40, 700, "Umowa ramowa" }) });

		AddResult result = archive(mail, msgId);

		// A file matched by the attachment rule is counted as a non-invoice and adds no document
		// id. Its file row has to be found with a query instead.
		assertEquals(1, result.getNonInvoices());
		assertTrue(result.getDocIds().isEmpty());
		// ORDER BY id DESC takes the newest matching file, because a reused attachment class can
		// still hold files with the same name from earlier runs.
		long fileId = Rows.queryLong("SELECT f.id FROM pm_files f JOIN pm_documents d ON d.id = f.documentid "
				+ "WHERE d.docclassid = ? AND f.filename = 'umowa_ramowa.pdf' ORDER BY f.id DESC", attachments.get(""));
		assertNotEquals(-1L, fileId);
		long mailIdIndex = Rows.queryLong("SELECT id FROM pm_docclassindexes WHERE docclassid = ? AND indexname = 'Mail Id'",
				attachments.get(""));
		// The index table and column names are built from ids: table pm_idx000 followed by the
		// class id, and column idx000 followed by the index id. The query checks that the Mail Id
		// index holds msgId.
		assertEquals(1L, Rows.queryLong("SELECT count(*) FROM pm_idx000" + attachments.get("") + " i JOIN pm_files f "
				+ "ON f.documentid = i.documentid WHERE f.id = ? AND i.idx000" + mailIdIndex + " = ?", fileId, msgId));
		// The file must be linked to the process that startInvoiceProcess started for the same
		// mail id, through pm_docprocess and an activity of that process.
		assertEquals(1L, Rows.queryLong("SELECT count(*) FROM pm_docprocess p JOIN activities a ON a.id = p.activityid "
				+ "WHERE p.fileid = ? AND p.processid = ? AND a.processid = ?", fileId, processId, processId));
	}

	@Test
	void unacceptedExtensionGivesMinusTwo() throws Exception
	{
		Message mail = MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Faktura",
				new Object[] { "program.exe", "application/octet-stream", new byte[] { 1, 2, 3 } });

		AddResult result = archive(mail, "M4-" + RUN);

		// The single id "-2" stands for the rejected extension in both the multipart mail and the
		// single-part mail.
		assertEquals(Collections.singletonList("-2"), result.getDocIds());
		assertEquals(MsgStatus.UNACCEPTED_ATTACHMENT_EXTENSION_FOUND, result.getMsgStatus());

		// The second mail has no multipart at all: its whole body is a zip with a file name. It is
		// reparsed so that it is read as it would be on receipt.
		javax.mail.internet.MimeMessage single = MailFixtures.textMail(SUPPLIER, MAILBOX, "Faktura", "");
		single.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(new byte[] { 1, 2 }, "application/zip")));
		single.setFileName("dane.zip");
		AddResult singleResult = archive(MailFixtures.reparse(single), "M7-" + RUN);
		assertEquals(Collections.singletonList("-2"), singleResult.getDocIds());
	}

	@Test
	void wildcardAndNoExtensionEntriesKeepTheFileName() throws Exception
	{
		AdditionalOptions wide = MailFixtures.options("HMail faktury " + RUN, new File(dir, "tmp"));
		// NO_EXTENSION lets "skan" through and * lets any extension through. The assertions check
		// that each file name is stored unchanged.
		wide.setAcceptableExts("NO_EXTENSION;*");
		Message mail = MailFixtures.multipartMail(SUPPLIER, MAILBOX, "Dokumenty",
				new Object[] { "umowa.docx", "application/octet-stream", new byte[] { 1, 2, 3 } },
				new Object[] { "skan", "application/octet-stream", new byte[] { 4, 5 } });
		javax.mail.internet.MimeMessage single = MailFixtures.textMail(SUPPLIER, MAILBOX, "Dokument", "");
		single.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(new byte[] { 6 }, "application/msword")));
		single.setFileName("aneks.doc");
		String licence = new File(dir, "licencja.zip").getAbsolutePath();

		AddResult result = AddAttachmentsToArchiveAction.addAttachmentsToArchive(null, MAILBOX, mail, "M8-" + RUN, wide, licence, 0);
		AddResult singleResult = AddAttachmentsToArchiveAction.addAttachmentsToArchive(null, MAILBOX, MailFixtures.reparse(single),
				"M9-" + RUN, wide, licence, 0);

		assertEquals(2, result.getDocIds().size());
		assertEquals("umowa.docx", MailFixtures.indexValue(invoices, result.getDocIds().get(0), "Nazwa pliku"));
		assertEquals("skan", MailFixtures.indexValue(invoices, result.getDocIds().get(1), "Nazwa pliku"));
		assertEquals("aneks.doc", MailFixtures.indexValue(invoices, singleResult.getDocIds().get(0), "Nazwa pliku"));
	}

	@Test
	void textMailsWithUuencodedOrInlinePdfAreArchived() throws Exception
	{
		byte[] pdf = MailFixtures.invoicePdf();
		// "end" in the text before the block and in the file name is not the block's end line
		String uuBody = "Zgodnie z kalendarzem przesylamy fakture\r\n" + MailFixtures.uuencode("dividend.pdf", pdf);
		AddResult uuResult = archive(MailFixtures.textMail(SUPPLIER, MAILBOX, "Faktura UU", uuBody), "M5-" + RUN);
		assertEquals(1, uuResult.getDocIds().size());
		assertEquals("dividend.pdf", MailFixtures.indexValue(invoices, uuResult.getDocIds().get(0), "Nazwa pliku"));
		assertEquals("FV/1/2024", MailFixtures.indexValue(invoices, uuResult.getDocIds().get(0), "Numer faktury"));

		// ISO-8859-1 maps each byte 0-255 to one char, so the PDF bytes enter the body unchanged.
		// Reading the archived file back with the same charset lets the binary comment bytes be
		// compared as text.
		String inlineBody = "Faktura ponizej\r\n" + new String(pdf, StandardCharsets.ISO_8859_1);
		AddResult inlineResult = archive(MailFixtures.textMail(SUPPLIER, MAILBOX, "Faktura inline", inlineBody), "M6-" + RUN);
		assertEquals(1, inlineResult.getDocIds().size());
		assertEquals("FV/1/2024", MailFixtures.indexValue(invoices, inlineResult.getDocIds().get(0), "Numer faktury"));
		// the PDF's binary comment line (after "%PDF-1.4") is archived byte for byte
		String stored = (String) Rows.value(Rows.PW, "SELECT path FROM pm_files WHERE id = ?", Long.parseLong(inlineResult.getDocIds().get(0)));
		String archive = org.enhydra.shark.Shark.getInstance().getProperties().getProperty("ArchiveDirectory");
		assertTrue(new String(Files.readAllBytes(new File(archive, stored).toPath()), StandardCharsets.ISO_8859_1).contains("%\u00f6\u00e4\u00fc\u00df"));
	}

	/** An e-invoice process (definition fakt_elektr with the variable mail_id) with one open activity. */
	static String startInvoiceProcess(String mailId) throws Exception
	{
		// Every process and definition created here gets this package id, which tearDown uses to
		// delete them.
		String packageId = "hmail" + RUN;
		String definition = packageId + "#fakt_elektr";
		// The definition, its mail_id variable and its start activity are inserted only once per
		// run, so further calls reuse them.
		if (Rows.queryLong("SELECT count(*) FROM processdefinitions WHERE name = ?", definition) == 0)
		{
			Rows.exec(Rows.PW, "INSERT INTO processdefinitions (name, packageid, processdefinitionid, processdefinitionname) "
					+ "VALUES (?, ?, 'fakt_elektr', 'Faktura elektroniczna')", definition, packageId);
			Rows.exec(Rows.PW, "INSERT INTO processdefinitionvariables (processdefinitionname, variableid, variablename) "
					+ "VALUES (?, 'mail_id', 'Mail Id')", definition);
			Rows.exec(Rows.PW, "INSERT INTO activitydefinitions (processdefinitionname, activitydefinitionid, name, performer, isstart) "
					+ "VALUES (?, 'weryfikacja', 'Weryfikacja', 'admin', true)", definition);
		}
		ProcessBuilderDefinition builder = new ProcessBuilderDefinition();
		builder.setCreator("admin");
		builder.setCreatorPassword("admin");
		builder.setPackageId(packageId);
		builder.setProcessDefId("fakt_elektr");
		// Auto-start opens the start activity 'weryfikacja', which gives the activities row that
		// the third test joins through pm_docprocess.
		builder.setAutoStart(true);
		ProcessService processService = new ProcessService();
		String processId = processService.createProcess(builder);
		// Stores the mail id in the process variable mail_id. The third test then checks that the
		// archived file is linked to this process.
		processService.setProcessContext(processId, Collections.<String, Object> singletonMap("mail_id", mailId));
		return processId;
	}
}
