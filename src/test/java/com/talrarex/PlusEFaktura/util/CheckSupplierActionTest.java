/*
 * Tests CheckSupplierAction.filterBySupplierEmail against rows it puts in pm_efakt_templates. Each
 * test builds reparsed multipart mails through MailFixtures, switches the supplier check on in
 * fresh options and compares the supported and unsupported lists that come back. The lists keep
 * input order. Every sender address ends in the run suffix, so one LIKE pattern in the after-each
 * removes this run's rows. The first test also switches the check off and expects every mail to
 * pass.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.client.Rows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 5: mails split by whether their sender has a template (or an address-only row) for the mailbox. */
class CheckSupplierActionTest
{
	/**
	 * Nanosecond stamp built into every address, so rows from another run neither match these
	 * senders nor fall under this run's cleanup pattern.
	 */
	static final String RUN = String.valueOf(System.nanoTime());
	static final String MAILBOX = "box-" + RUN + "@hmail.test";

	@AfterEach
	void cleanUp() throws Exception
	{
		// The pattern ends in a dash, the run suffix and the domain, which covers the three sender
		// rows inserted by the first test.
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_templates WHERE email LIKE ?", "%-" + RUN + "@hmail.test");
	}

	@Test
	void mailsFromKnownSuppliersAreSupported() throws Exception
	{
		String known = "znany-" + RUN + "@hmail.test";
		String anyBox = "kazda-" + RUN + "@hmail.test";
		String otherBox = "inna-" + RUN + "@hmail.test";
		// Three rows: one tied to this mailbox, one with an empty receiving mailbox and one tied
		// to another mailbox; only the first two are expected to count as supported.
		Rows.insertTemplate(known, MAILBOX, null, null, 1, null);
		Rows.insertTemplate(anyBox, "", null, null, 1, null);
		Rows.insertTemplate(otherBox, "gdzie-indziej@hmail.test", null, null, 1, null);
		// The known sender carries a display name, yet the test expects a match, so the filter
		// compares the address inside the From header.
		Message fromKnown = MailFixtures.multipartMail("Dostawca <" + known + ">", MAILBOX, "Faktura");
		Message fromAnyBox = MailFixtures.multipartMail(anyBox, MAILBOX, "Faktura");
		Message fromOtherBox = MailFixtures.multipartMail(otherBox, MAILBOX, "Faktura");
		Message fromStranger = MailFixtures.multipartMail("obcy-" + RUN + "@hmail.test", MAILBOX, "Faktura");
		AdditionalOptions options = MailFixtures.options("x", new java.io.File("/tmp"));
		options.setCheckSupplier("TRUE");

		FilteredMessages result = CheckSupplierAction.filterBySupplierEmail(MAILBOX,
				Arrays.asList(fromKnown, fromAnyBox, fromOtherBox, fromStranger), options);

		// Each list keeps input order: the sender with no row and the sender tied to another
		// mailbox both fall to unsupported.
		assertEquals(Arrays.asList(fromKnown, fromAnyBox), result.getSupported());
		assertEquals(Arrays.asList(fromOtherBox, fromStranger), result.getUnsupported());

		// With the check off, even the sender with no row comes back supported.
		options.setCheckSupplier("FALSE");
		List<Message> all = Collections.singletonList(fromStranger);
		assertEquals(all, CheckSupplierAction.filterBySupplierEmail(MAILBOX, all, options).getSupported());
	}

	@Test
	void mailWithAnUnreadableSenderIsUnsupportedOnce() throws Exception
	{
		Message unreadable = MailFixtures.multipartMail("x-" + RUN + "@hmail.test", MAILBOX, "Faktura");
		// The new From text holds no address that can be read; the test expects that mail in the
		// unsupported list exactly once.
		unreadable.setHeader("From", "Dostawca, biuro");
		AdditionalOptions options = MailFixtures.options("x", new java.io.File("/tmp"));
		options.setCheckSupplier("TRUE");

		FilteredMessages result = CheckSupplierAction.filterBySupplierEmail(MAILBOX, Collections.singletonList(unreadable), options);

		assertEquals(Collections.singletonList(unreadable), result.getUnsupported());
	}
}
