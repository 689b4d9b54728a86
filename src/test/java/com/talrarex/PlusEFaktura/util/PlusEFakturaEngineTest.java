package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.valdador.client.Rows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 3's statuses and the attachment rules the engine applies (PLAN 6.2). */
class PlusEFakturaEngineTest
{
	/**
	 * A nanoTime stamp makes the addresses and the class name unique to this run, so rows from
	 * another run neither clash with these nor get deleted by this tearDown.
	 */
	static final String RUN = String.valueOf(System.nanoTime());
	static final String MAILBOX = "box-" + RUN + "@hmail.test";
	static final String CLASS = "HMail silnik " + RUN;
	/**
	 * Fixture map from index name to id; the entry under the empty key is used as the id of the
	 * class itself, both in tearDown's delete and in the pm_documents count.
	 */
	static Map<String, Long> docClass;
	static File dir;
	static File pdf;

	/**
	 * Runs once for the whole class: the temp directory holds the PDF and every template XML, and
	 * the class gets the two string indexes that run and the assertions look up by name.
	 */
	@BeforeAll
	static void setUp() throws Exception
	{
		dir = Files.createTempDirectory("hmail-engine").toFile();
		docClass = MailFixtures.docClass(CLASS, new String[] { "Numer faktury", "string" },
				new String[] { "Faktura elektroniczna", "string" });
		pdf = new File(dir, "faktura.pdf");
		FileUtils.writeByteArrayToFile(pdf, MailFixtures.invoicePdf());
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		// The -RUN suffix pattern catches whatever supplier name a test used; the class row is
		// then deleted by its id from the fixture map.
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email LIKE ?", "%-" + RUN + "@hmail.test");
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_attachments WHERE from_email LIKE ?", "%-" + RUN + "@hmail.test");
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE id = ?", docClass.get(""));
		FileUtils.deleteQuietly(dir);
	}

	/** A supplier with one template whose file holds the given XML (null: a row without a path). */
	static String supplier(String name, String templateXml) throws Exception
	{
		String sender = name + "-" + RUN + "@hmail.test";
		// path stays null when no XML is given, which inserts a row without a path; that is how
		// the NO_TEMPLATE_PATH_FOUND case is built.
		String path = null;
		if (templateXml != null)
		{
			File file = new File(dir, name + ".xml");
			FileUtils.writeStringToFile(file, templateXml, StandardCharsets.UTF_8);
			path = file.getAbsolutePath();
		}
		// Each supplier gets exactly one row, with an empty receiving_email and priority 1.
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_templates (email, receiving_email, priority, path) VALUES (?, '', 1, ?)", sender, path);
		return sender;
	}

	static Set<String> run(String sender, AddResult result, String mappingOption) throws Exception
	{
		// The mail is the same in every run; only the sender argument, the mapping option and the
		// AddResult vary between tests.
		Message mail = MailFixtures.multipartMail("x@hmail.test", MAILBOX, "Faktura");
		AdditionalOptions options = MailFixtures.options(CLASS, dir);
		// mappingOption decides what an index missing from the class does: with CONTINUE the run
		// returns, with STOP it throws IndexesMappingException, as the second test shows.
		options.setIndexesMappingException(mappingOption);
		String eInvoice = String.valueOf(docClass.get("Faktura elektroniczna"));
		// The starting set holds a single entry, the e-invoice index id and NIE joined by a
		// semicolon, the same id;value form the returned set uses; it is a mutable HashSet rather
		// than the immutable singleton.
		return PlusEFakturaEngine.RunEngine(mail, new HashSet<String>(Collections.singleton(eInvoice + ";NIE")), pdf, CLASS,
				eInvoice, sender, MAILBOX, "Faktura", "tresc", options, result);
	}

	/**
	 * Asserts that the run returned null, as each template failure case here does, and hands back
	 * the status the engine stored in the AddResult.
	 */
	static MsgStatus status(String sender) throws Exception
	{
		AddResult result = new AddResult();
		assertNull(run(sender, result, "CONTINUE"));
		return result.getMsgStatus();
	}

	@Test
	void eachTemplateProblemEndsWithItsStatusAndKeepsTheMailIndexes() throws Exception
	{
		// An empty sender and an unknown sender fail on the address and the lookup; the other four
		// differ only in the template file: no path, an unclosed root element, no version
		// attribute, and a version the engine does not accept.
		assertEquals(MsgStatus.NO_SUPPLIER_ADDRESS, status(""));
		assertEquals(MsgStatus.NO_TEMPLATE_FOUND, status("nieznany-" + RUN + "@hmail.test"));
		assertEquals(MsgStatus.NO_TEMPLATE_PATH_FOUND, status(supplier("bezsciezki", null)));
		assertEquals(MsgStatus.TEMPLATE_ERROR, status(supplier("zepsuty", "<template version=\"2.0\">")));
		assertEquals(MsgStatus.NO_TEMPLATE_VERSION, status(supplier("bezwersji", "<template/>")));
		assertEquals(MsgStatus.UNKNOWN_TEMPLATE_VERSION, status(supplier("wersja", "<template version=\"9.9\"/>")));
	}

	@Test
	void indexMissingFromTheClassIsReportedAndStopsUnlessContinue() throws Exception
	{
		// The template maps Numer faktury, which the class has, and Kwota, which it lacks.
		String sender = supplier("mapowanie", "<template version=\"1.0\"><index name=\"Numer faktury\" value=\"Faktura nr\"/>"
				+ "<index name=\"Kwota\" value=\"Razem\"/></template>");
		AddResult result = new AddResult();

		Set<String> indexes = run(sender, result, "CONTINUE");

		// With CONTINUE the missing Kwota only sets NO_MAPPING_FOUND; the set holds the invoice
		// number read as FV/1/2024 and the e-invoice entry changed from NIE to TAK, with no entry
		// for Kwota, hence size 2.
		assertEquals(MsgStatus.NO_MAPPING_FOUND, result.getMsgStatus());
		assertTrue(indexes.contains(docClass.get("Numer faktury") + ";FV/1/2024"));
		assertTrue(indexes.contains(docClass.get("Faktura elektroniczna") + ";TAK"));
		assertEquals(2, indexes.size());
		// The same template with STOP throws instead of returning.
		assertThrows(IndexesMappingException.class, () -> run(sender, new AddResult(), "STOP"));
	}

	@Test
	void attachmentRulesMarkNonInvoices() throws Exception
	{
		// invoiceTemplate is the fixture's valid template, so this sender gets past the template
		// checks; the test expects its PHRASEINCONTENT rule for Towar B to fire and the exception
		// to carry that rule.
		String content = supplier("tresc", MailFixtures.invoiceTemplate());
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_attachments (from_email, detection_type, detection_value, action_type) "
				+ "VALUES (?, 'PHRASEINCONTENT', 'Towar B', 'IGNORE')", content);
		AttachmentServiceException byContent = assertThrows(AttachmentServiceException.class,
				() -> run(content, new AddResult(), "CONTINUE"));
		assertEquals("PHRASEINCONTENT", byContent.getAttachmentService().getDetectionType());

		// This sender has no template row; the TEMPLATEMISMATCH rule with an empty phrase turns
		// that into an AttachmentServiceException rather than the NO_TEMPLATE_FOUND status of the
		// first test.
		String mismatch = "inny-" + RUN + "@hmail.test";
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_attachments (from_email, detection_type, detection_value, action_type) "
				+ "VALUES (?, 'TEMPLATEMISMATCH', '', 'IGNORE')", mismatch);
		AttachmentServiceException noTemplate = assertThrows(AttachmentServiceException.class,
				() -> run(mismatch, new AddResult(), "CONTINUE"));

		// IGNORE: the file is not archived (and the temp file goes, as the options say)
		File copy = new File(dir, "kopia.pdf");
		// A copy is handed over because the handler removes the file it is given, and pdf is
		// shared by every run in this class.
		FileUtils.copyFile(pdf, copy);
		noTemplate.setFile(copy);
		assertNull(PlusEFakturaTools.handleAttachmentService(noTemplate));
		assertTrue(!copy.exists());
		// The count uses the class id from the fixture map's empty key, so only documents of this
		// run's class are counted.
		assertEquals(0L, Rows.queryLong("SELECT count(*) FROM pm_documents WHERE docclassid = ?", docClass.get("")));
	}
}
