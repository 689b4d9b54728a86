/*
 * Calls the module's servlets through ServletCall with alternating parameter names and values, and
 * reads what they write. AttachmentsManager answers in JSON, the Check servlets write text holding
 * an OK marker or a Polish message, and DownloadTemplate writes file bytes and headers. The tests
 * seed the database with Rows.insertTemplate and check servlet effects with direct queries. Every
 * row uses a random domain, so cleanUp removes the templates, attachment rules and the test
 * document class by that suffix.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdador.client.Rows;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 9-14: the module's servlets, called as the browser calls them. */
class PlusEFakturaServletsTest
{
	/**
	 * Eight random characters give each test instance its own domain; the supplier and mailbox
	 * addresses share it, so cleanUp's patterns catch them.
	 */
	private final String domain = "@hdata-" + UUID.randomUUID().toString().substring(0, 8) + ".test";
	private final String supplier = "faktury" + domain;
	private final String mailbox = "efaktury" + domain;

	@AfterEach
	void cleanUp() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email LIKE ?", "%" + domain);
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_attachments WHERE from_email LIKE ?", "%" + domain);
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE docclassname = ?", "Szablony" + domain);
	}

	/**
	 * The written text must be a single JSON object; the read action returns an array and is
	 * parsed separately.
	 */
	private static JsonObject json(ServletCall call)
	{
		return JsonParser.parseString(call.text.toString()).getAsJsonObject();
	}

	@Test
	void attachmentRulesAreCreatedReadUpdatedAndRemoved() throws Exception
	{
		AttachmentsManager servlet = new AttachmentsManager();
		// Parameters alternate name and value; create answers with actionPerformed and a message.
		JsonObject created = json(ServletCall.get(servlet, "action", "create", "fromEmail", supplier,
				"detectionTypeValue", "PHRASEINFILENAME", "detectionValueValue", "umowa", "actionTypeValue", "IGNORE"));
		assertTrue(created.get("actionPerformed").getAsBoolean(), created.toString());
		assertEquals("Poprawnie dodano obsługę załącznika", created.get("message").getAsString());

		// read takes senders joined by ';' and returns one node per sender in the given order: the
		// supplier's node holds its rules under children, and the sender without rules is a leaf.
		JsonArray read = JsonParser.parseString(ServletCall.get(servlet, "action", "read", "fromEmails", supplier + ";nikt" + domain)
				.text.toString()).getAsJsonArray();
		assertEquals(2, read.size());
		JsonObject rule = read.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
		assertEquals("umowa", rule.get("detectionValue").getAsString());
		assertTrue(read.get(1).getAsJsonObject().get("leaf").getAsBoolean());
		// actionId is the row's database id, used again below for update, the direct query and
		// remove.
		String id = rule.get("actionId").getAsString();

		// update takes the full rule again plus actionValueValue, here the class name for
		// ADDTODOCCLASS.
		assertTrue(json(ServletCall.get(servlet, "action", "update", "actionId", id, "fromEmail", supplier,
				"detectionTypeValue", "PHRASEINFILENAME", "detectionValueValue", "umowa", "actionTypeValue", "ADDTODOCCLASS",
				"actionValueValue", "Umowy")).get("actionPerformed").getAsBoolean());
		assertEquals(1, Rows.queryLong("SELECT count(*) FROM pm_efakt_attachments WHERE id = ? AND action_type = 'ADDTODOCCLASS'"
				+ " AND action_value = 'Umowy'", Long.valueOf(id)));

		assertTrue(json(ServletCall.get(servlet, "action", "remove", "actionId", id)).get("actionPerformed").getAsBoolean());
		assertEquals(0, Rows.queryLong("SELECT count(*) FROM pm_efakt_attachments WHERE id = ?", Long.valueOf(id)));
	}

	@Test
	void attachmentRuleErrorsAreTranslated() throws Exception
	{
		AttachmentsManager servlet = new AttachmentsManager();
		// the form sends an empty phrase for TEMPLATEMISMATCH
		String[] rule = { "action", "create", "fromEmail", supplier, "detectionTypeValue", "TEMPLATEMISMATCH", "detectionValueValue", "",
				"actionTypeValue", "IGNORE" };
		// An empty phrase is accepted for TEMPLATEMISMATCH, but the identical second create is
		// refused as a duplicate; PHRASEINCONTENT without detectionValueValue asks for a phrase,
		// and removing id -5, which no row has, reports a missing rule.
		assertTrue(json(ServletCall.get(servlet, rule)).get("actionPerformed").getAsBoolean());

		JsonObject duplicate = json(ServletCall.get(servlet, rule));
		assertFalse(duplicate.get("actionPerformed").getAsBoolean());
		assertEquals("Obsługa załącznika o podanej definicji już istnieje", duplicate.get("message").getAsString());
		assertEquals("Dla wybranej detekcji załącznika określ frazę", json(ServletCall.get(servlet, "action", "create", "fromEmail",
				supplier, "detectionTypeValue", "PHRASEINCONTENT", "actionTypeValue", "IGNORE")).get("message").getAsString());
		assertEquals("Obsługa załącznika nie istnieje", json(ServletCall.get(servlet, "action", "remove", "actionId", "-5"))
				.get("message").getAsString());
	}

	@Test
	void checkAddOnlyMail() throws Exception
	{
		// Before any template exists the pair passes; once one is inserted, a ';' list of senders
		// is checked address by address and names the one already present, and no emailFrom gives
		// the missing-sender message.
		assertTrue(ServletCall.get(new CheckAddOnlyMail(), "emailFrom", supplier, "emailTo", mailbox).text.toString().contains(">OK<"));
		Rows.insertTemplate(supplier, mailbox, null, null, 1, null);
		assertTrue(ServletCall.get(new CheckAddOnlyMail(), "emailFrom", "inny" + domain + ";" + supplier, "emailTo", mailbox)
				.text.toString().contains("Adres e-mail: " + supplier + ". Dostawca jest już w bazie danych"));
		assertTrue(ServletCall.get(new CheckAddOnlyMail(), "emailTo", mailbox).text.toString().contains("Brak adresu nadawcy"));
	}

	@Test
	void checkAddTemplate() throws Exception
	{
		// Priority 2 with phrase Korekta is new, so OK; an empty priority is answered with the
		// existing-priority message, phrase Faktura with the label form of subject clashes with
		// the existing criteria, and a phrase without phraseLocation is refused.
		Rows.insertTemplate(supplier, mailbox, "Faktura", "subject", 1, null);
		assertTrue(ServletCall.get(new CheckAddTemplate(), "emailFrom", supplier, "emailTo", mailbox, "phrase", "Korekta",
				"phraseLocation", "subject", "priority", "2").text.toString().contains(">OK<"));
		assertTrue(ServletCall.get(new CheckAddTemplate(), "emailFrom", supplier, "emailTo", mailbox, "phrase", "Korekta",
				"phraseLocation", "subject", "priority", "").text.toString().contains("Szablon o podanym priorytecie już istnieje."));
		assertTrue(ServletCall.get(new CheckAddTemplate(), "emailFrom", supplier, "emailTo", mailbox, "phrase", "Faktura",
				"phraseLocation", "Temat - subject", "priority", "3").text.toString().contains("Szablon o podanych kryteriach już istnieje."));
		assertTrue(ServletCall.get(new CheckAddTemplate(), "emailFrom", supplier, "phrase", "Faktura").text.toString()
				.contains("Określając frazę, wskaż jej występowanie"));
	}

	@Test
	void checkModifyTemplate() throws Exception
	{
		long id = Rows.insertTemplate(supplier, mailbox, "Faktura", "subject", 1, null);
		Rows.insertTemplate(supplier, mailbox, "Korekta", "subject", 2, null);
		// form[11] holds the priority and form[1] the template id; both are changed in place for
		// the later calls.
		String[] form = { "templateId", String.valueOf(id), "emailFrom", supplier, "emailTo", mailbox, "phrase", "Faktura VAT",
				"phraseLocation", "subject", "priority", "3", "activityId", "brak-" + domain };
		// Priority 3 is free, so OK; priority 2 belongs to the other template, so the answer asks
		// to change the priority or the XML; id -7 matches no template.
		assertTrue(ServletCall.get(new CheckModifyTemplate(), form).text.toString().contains(">OK<"));
		form[11] = "2";
		assertTrue(ServletCall.get(new CheckModifyTemplate(), form).text.toString().contains("Zmień jego priorytet lub zmień plik XML."));
		form[1] = "-7";
		assertTrue(ServletCall.get(new CheckModifyTemplate(), form).text.toString().contains("Wybrany szablon nie istnieje"));
	}

	@Test
	void checkDeleteTemplate() throws Exception
	{
		long id = Rows.insertTemplate(supplier, mailbox, null, null, 1, null);
		// A missing templateId gets its own message, distinct from an id that matches no row.
		assertTrue(ServletCall.get(new CheckDeleteTemplate(), "templateId", String.valueOf(id)).text.toString().contains(">OK<"));
		assertTrue(ServletCall.get(new CheckDeleteTemplate(), "templateId", "-7").text.toString().contains("Wybrany szablon nie istnieje"));
		assertTrue(ServletCall.get(new CheckDeleteTemplate()).text.toString().contains("Należy wybrać szablon spośród listy szablonów"));
	}

	@Test
	void downloadTemplateSendsTheArchivedFile() throws Exception
	{
		byte[] xml = "<template version=\"2.0\"><index name=\"Numer faktury\" value=\"Faktura nr\"/></template>"
				.getBytes(StandardCharsets.UTF_8);
		DocumentDefinition definition = new DocumentDefinition();
		// The class row is inserted directly, and its name, Szablony plus the domain, is what
		// cleanUp deletes by.
		definition.setDocumentClassId(Rows.queryLong("INSERT INTO pm_docclasses (docclassname) VALUES (?) RETURNING id",
				"Szablony" + domain));
		definition.setFileName("szablon.xml");
		definition.setInputStream(new ByteArrayInputStream(xml));
		// addDocument stores the file; getLFileId is the id that both the template row and the
		// servlet's fileId parameter use.
		WfDocument document = new DocumentService().addDocument(definition);
		Rows.insertTemplate(supplier, mailbox, null, null, 1, document.getLFileId());
		try
		{
			ServletCall call = ServletCall.get(new DownloadTemplate(), "fileId", String.valueOf(document.getLFileId()));
			// The servlet writes the stored bytes unchanged with an attachment disposition naming
			// the stored file name; a fileId that is not a number gets an empty body.
			assertArrayEquals(xml, call.bytes.toByteArray());
			assertEquals("attachment; filename=\"szablon.xml\"", call.headers.get("Content-Disposition"));
			assertEquals(0, ServletCall.get(new DownloadTemplate(), "fileId", "x1").bytes.size());
		}
		finally
		{
			// Runs even when an assertion fails; deleting the parent directory only succeeds if it
			// is empty once the file is gone.
			File stored = new File(document.getFile().getFullPath());
			stored.delete();
			stored.getParentFile().delete();
		}
	}
}
