/*
 * Runs three scheduler tasks. EmlChecker reads an .eml file written from a fixture.
 * TemplateVersionSetter works over template rows and their files. ProcessGenerator loads an XPDL
 * package. Log output is caught by attaching a WriterAppender to the task's logger and detaching
 * it in a finally block. Each test also removes the rows, tables and files it created in a finally
 * block, even when an assertion fails.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.MailFixtures;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.client.Rows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Jobs 19-21: loading the module's process package, stamping template versions, inspecting an .eml file. */
class MailTasksTest
{
	@Test
	void checkEmlLogsTheAttachmentCountAndNames() throws Exception
	{
		File eml = File.createTempFile("hmail", ".eml");
		FileOutputStream out = new FileOutputStream(eml);
		// Two attachments, one with a non-ASCII file name, so the log must show the decoded name
		// rather than its encoded header form.
		MailFixtures.multipartMail("a@hmail.test", "b@hmail.test", "Faktura", new Object[] { "fv.pdf", "application/pdf", new byte[10] },
				new Object[] { "za\u017c\u00f3\u0142\u0107.xml", "text/xml", "<a/>".getBytes() }).writeTo(out);
		out.close();
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(EmlChecker.class).addAppender(appender);
		try
		{
			// The task takes only a path and opens the file itself.
			EmlChecker.checkEml(eml.getAbsolutePath());
		}
		finally
		{
			Logger.getLogger(EmlChecker.class).removeAppender(appender);
			eml.delete();
		}
		assertTrue(log.toString().contains("Ilosc zalacznikow: 2"), log.toString());
		assertTrue(log.toString().contains("Nazwa zalacznika: fv.pdf"), log.toString());
		assertTrue(log.toString().contains("Nazwa zalacznika: za\u017c\u00f3\u0142\u0107.xml"), log.toString());
	}

	@Test
	void templateVersionIsStampedOnEveryTemplateFileOnlyForAKnownVersion() throws Exception
	{
		File dir = Files.createTempDirectory("hmail-versions").toFile();
		// Unique sender, so cleanup can remove all three rows by this one value.
		String email = "wersje-" + System.nanoTime() + "@hmail.test";
		File first = new File(dir, "a.xml");
		File second = new File(dir, "b.xml");
		// The first file has no version attribute and the second has version 1.0, so both the add
		// and the replace cases are covered.
		FileUtils.writeStringToFile(first, "<template><index name=\"A\" value=\"a\"/></template>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(second, "<template version=\"1.0\"/>", StandardCharsets.UTF_8);
		// Two rows with files, at priorities 1 and 2, both with an empty receiving mailbox.
		Rows.exec(Rows.PW, "INSERT INTO pm_efakt_templates (email, receiving_email, priority, path) VALUES (?, '', 1, ?), (?, '', 2, ?)",
				email, first.getAbsolutePath(), email, second.getAbsolutePath());
		// A third row with no path, which the existing comment below checks is never logged.
		long addressOnly = Rows.insertTemplate(email, "", null, null, 3, null);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(TemplateVersionSetter.class).addAppender(appender);
		try
		{
			// Version 9.9 is expected to leave both files unchanged.
			TemplateVersionSetter.setTemplateVersionToAllTemplates("9.9");
			assertTrue(!FileUtils.readFileToString(first, StandardCharsets.UTF_8).contains("version"));
			assertTrue(FileUtils.readFileToString(second, StandardCharsets.UTF_8).contains("version=\"1.0\""));

			// Version 2.0 is written on both root elements, and the first file keeps its index
			// element.
			TemplateVersionSetter.setTemplateVersionToAllTemplates("2.0");
			assertTrue(FileUtils.readFileToString(first, StandardCharsets.UTF_8).contains("<template version=\"2.0\">"));
			assertTrue(FileUtils.readFileToString(first, StandardCharsets.UTF_8).contains("name=\"A\""));
			assertTrue(FileUtils.readFileToString(second, StandardCharsets.UTF_8).contains("<template version=\"2.0\""));
			// an address-only row has no file to stamp
			assertTrue(!log.toString().contains("o id " + addressOnly), log.toString());
		}
		finally
		{
			Logger.getLogger(TemplateVersionSetter.class).removeAppender(appender);
			// Removes all three rows by the unique sender.
			Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email = ?", email);
			FileUtils.deleteQuietly(dir);
		}
	}

	@Test
	void addToProcessesLoadsThePackageAndThenRefreshesIt() throws Exception
	{
		// the task overwrites the package's repository file: run only where no plusefaktura package is loaded yet
		Assumptions.assumeTrue(XpdlPackageManager.getInstance().getFileNameByPackageId("plusefaktura") == null);
		// A minimal package with one process, one data field mail_id and one activity.
		File xpdl = File.createTempFile("hmail-plusefaktura", ".xpdl");
		FileUtils.writeStringToFile(xpdl, "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"plusefaktura\" Name=\"Plus E-faktura\">"
				+ "<WorkflowProcesses><WorkflowProcess Id=\"fakt_elektr_hmail\" Name=\"Faktura\"><DataFields><DataField Id=\"mail_id\""
				+ " Name=\"Mail Id\"/></DataFields><Activities><Activity Id=\"weryfikacja\" Name=\"Weryfikacja\"/></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>", StandardCharsets.UTF_8);
		try
		{
			// The first load copies the file into the repository unchanged. It registers mail_id
			// as a variable of plusefaktura#fakt_elektr_hmail and adds a mail_id column to
			// pm_idx_fakt_elektr_hmail.
			ProcessGenerator.AddToProcesses(xpdl.getAbsolutePath());
			String fileName = XpdlPackageManager.getInstance().getFileNameByPackageId("plusefaktura");
			File inRepository = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, fileName);
			assertEquals(FileUtils.readFileToString(xpdl, StandardCharsets.UTF_8), FileUtils.readFileToString(inRepository, StandardCharsets.UTF_8));
			// Version read after the first load, to compare once the package is loaded again.
			long version = Rows.queryLong("SELECT version FROM xpdlpackages WHERE packageid = 'plusefaktura'");
			assertEquals(1L, Rows.queryLong("SELECT count(*) FROM processdefinitionvariables WHERE processdefinitionname = "
					+ "'plusefaktura#fakt_elektr_hmail' AND variableid = 'mail_id'"));
			assertEquals(1L, Rows.queryLong("SELECT count(*) FROM information_schema.columns WHERE "
					+ "table_name = 'pm_idx_fakt_elektr_hmail' AND column_name = 'mail_id'"));

			// Loading the same file again raises the stored version from 1 to 2.
			ProcessGenerator.AddToProcesses(xpdl.getAbsolutePath());
			assertEquals(1L, version);
			assertEquals(2L, Rows.queryLong("SELECT version FROM xpdlpackages WHERE packageid = 'plusefaktura'"));
			inRepository.delete();
		}
		finally
		{
			// Process definitions are deleted before their package row, and the index table made
			// by the load is dropped.
			Rows.exec(Rows.PW, "DELETE FROM processdefinitions WHERE packageid = 'plusefaktura'");
			Rows.exec(Rows.PW, "DELETE FROM xpdlpackages WHERE packageid = 'plusefaktura'");
			Rows.exec(Rows.PW, "DROP TABLE IF EXISTS pm_idx_fakt_elektr_hmail");
			xpdl.delete();
		}
	}
}
