/*
 * JPA entity recording one message already read from a mailbox, as a pair of the message UID and
 * the mailbox address. Each row is keyed by a number drawn from the pm_efakt_seenmails_id_seq
 * sequence.
 */
package com.talrarex.PlusEFaktura.util;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Wiadomosc juz odczytana ze skrzynki: identyfikator (UID) wiadomosci i adres skrzynki.
 */
@Entity
@Table(name = "pm_efakt_seenmails")
@SequenceGenerator(name = "pm_efakt_seenmails_id_seq", sequenceName = "pm_efakt_seenmails_id_seq", allocationSize = 1)
public class SeenMails
{
	/**
	 * The id is assigned from the sequence on persist. With allocationSize 1, each new row takes
	 * the next sequence value directly.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_efakt_seenmails_id_seq")
	private long id;

	@Column(name = "message_uid")
	private String messageUid;

	private String email;

	public SeenMails()
	{
	}

	public SeenMails(String messageUid, String email)
	{
		this.messageUid = messageUid;
		this.email = email;
	}

	public long getId()
	{
		return id;
	}

	public String getEmail()
	{
		return email;
	}
}
