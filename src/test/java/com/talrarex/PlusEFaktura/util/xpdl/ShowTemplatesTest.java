/*
 * Inserts four templates under a random domain and queries ShowTemplates as the data chooser does:
 * one page of rows for the criteria, sort column and direction, and the total count for the same
 * criteria. A second ShowTemplates searching for another sender must not change the first one's
 * count. cleanUp deletes the rows by the domain suffix.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.client.Rows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 15: the templates data chooser, filtered, sorted and paged. */
class ShowTemplatesTest
{
	private final String domain = "@hdata-" + UUID.randomUUID().toString().substring(0, 8) + ".test";

	@AfterEach
	void cleanUp() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email LIKE ?", "%" + domain);
	}

	@Test
	void listsTemplatesOfTheCriteriaByPage() throws Exception
	{
		Rows.insertTemplate("a" + domain, "box" + domain, "Faktura", "subject", 1, 501L);
		Rows.insertTemplate("a" + domain, null, "Korekta", "content", 2, null);
		Rows.insertTemplate("a" + domain, "box" + domain, null, null, 3, null);
		Rows.insertTemplate("b" + domain, "box" + domain, "Faktura", "subject", 1, null);
		ShowTemplates chooser = new ShowTemplates();
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("email_from", "a" + domain);
		criteria.put("system_url", "http://localhost:8080");

		// Page from row 0 with size 2, sorted by priority DESC, gives priorities 3 and 2 of sender
		// a's three rows; the stored location content is shown by its display label.
		List<Map<String, String>> page = chooser.getDataChooserResult(0, 2, "priority", "DESC", criteria, null);
		assertEquals(3, chooser.getDataChooserResultSize(criteria, null));
		assertEquals(2, page.size());
		assertEquals("3", page.get(0).get("priority"));
		assertEquals("Treść wiadomości - Content", page.get(1).get("phrase_location"));
		// The first argument is a row offset: starting at 2 returns the remaining row, priority 1.
		assertEquals("1", chooser.getDataChooserResult(2, 2, "priority", "DESC", criteria, null).get(0).get("priority"));
		// another user's search in between leaves this one's count as it was
		Map<String, String> other = new HashMap<String, String>();
		other.put("email_from", "b" + domain);
		assertEquals(1, new ShowTemplates().getDataChooserResult(0, 2, "priority", "DESC", other, null).size());
		assertEquals(3, chooser.getDataChooserResultSize(criteria, null));

		// With email_from empty, email_from_hidden_get lists senders joined by ';', and the
		// subject filter keeps one Faktura row each for a and b, sorted by sender.
		criteria.put("email_from", "");
		criteria.put("email_from_hidden_get", "a" + domain + ";b" + domain);
		criteria.put("phrase_location", "Temat - Subject");
		page = chooser.getDataChooserResult(0, 10, "email_from", "ASC", criteria, null);
		assertEquals(2, page.size());
		assertEquals("b" + domain, page.get(1).get("email_from"));
		// Row 0 is sender a's template stored with file id 501, so its download cell calls
		// PlusEFaktura_downloadTemplate with that id.
		assertEquals(true, page.get(0).get("download").contains("PlusEFaktura_downloadTemplate(501)"));
	}
}
