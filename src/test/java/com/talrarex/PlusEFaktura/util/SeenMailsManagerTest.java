/*
 * Checks SeenMailsManager's record of read mail UIDs in pm_efakt_seenmails: wasRead answers -1 for
 * an unknown mailbox and UID pair and a positive value once saved, deleteAll clears one mailbox,
 * and delete clears a UID in every mailbox.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.client.Rows;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 7: remembering read mails per mailbox. */
class SeenMailsManagerTest
{
	/**
	 * A random mailbox and UID per test instance keep the rows apart; cleanUp deletes by either,
	 * which also catches the other- mailbox rows that share the UID.
	 */
	private final String box = "box-" + UUID.randomUUID() + "@hdata.test";
	private final String uid = UUID.randomUUID().toString();

	@AfterEach
	void cleanUp() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_efakt_seenmails WHERE email = ? OR message_uid = ?", box, uid);
	}

	@Test
	void readMailIsKnownInItsMailboxUntilTheMailboxIsCleared() throws Exception
	{
		assertEquals(-1, SeenMailsManager.wasRead(box, uid));
		SeenMailsManager.save(new SeenMails(uid, box));

		assertTrue(SeenMailsManager.wasRead(box, uid) > 0);
		assertEquals(-1, SeenMailsManager.wasRead("other-" + box, uid));
		assertTrue(SeenMailsManager.getReadUids().contains(uid));

		// The mailbox is passed upper-cased, so clearing must match the saved lower-case address
		// regardless of case.
		new SeenMailsManager().deleteAll(box.toUpperCase());
		assertEquals(-1, SeenMailsManager.wasRead(box, uid));
	}

	@Test
	void deletingByUidStoredForTwoMailboxesRemovesBoth() throws Exception
	{
		SeenMailsManager.save(new SeenMails(uid, box));
		SeenMailsManager.save(new SeenMails(uid, "other-" + box));

		SeenMailsManager.delete(uid);

		assertEquals(-1, SeenMailsManager.wasRead(box, uid));
		assertEquals(-1, SeenMailsManager.wasRead("other-" + box, uid));
	}
}
