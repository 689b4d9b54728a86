/*
 * Maps one processing result to a row of pm_efakt_reports; the full constructor fills every column
 * but the id, which the sequence assigns when the row is saved.
 */
package com.talrarex.PlusEFaktura.util.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Raport z przetworzenia jednej wiadomosci przez import faktur: identyfikator wiadomosci,
 * skrzynka, nadawca, temat, status (MsgStatus lub pusty), identyfikatory dodanych dokumentow,
 * liczba zalacznikow niebedacych fakturami i czas przetworzenia.
 */
@Entity
@Table(name = "pm_efakt_reports")
@SequenceGenerator(name = "pm_efakt_reports_id_seq", sequenceName = "pm_efakt_reports_id_seq", allocationSize = 1)
public class Report
{
	/**
	 * Drawn from pm_efakt_reports_id_seq one value per fetch (allocationSize 1); it stays 0 until
	 * the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_efakt_reports_id_seq")
	private long id;

	@Column(name = "email_id")
	private String emailId;

	private String mailbox;

	private String sender;

	private String subject;

	private String status;

	@Column(name = "document_ids")
	private String documentIds;

	@Column(name = "non_invoices")
	private int nonInvoices;

	/**
	 * Stored as a full timestamp, date and time of day, not a date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "process_date")
	private Date processDate;

	/**
	 * JPA uses this no-argument constructor to load rows; used directly, it leaves processDate
	 * null.
	 */
	public Report()
	{
	}

	public Report(String emailId, String mailbox, String sender, String subject, String status, String documentIds, int nonInvoices)
	{
		this.emailId = emailId;
		this.mailbox = mailbox;
		this.sender = sender;
		this.subject = subject;
		this.status = status;
		this.documentIds = documentIds;
		this.nonInvoices = nonInvoices;
		// Set when the object is built, not when it is saved, so any delay before persisting is
		// not reflected.
		this.processDate = new Date();
	}

	public String getEmailId()
	{
		return emailId;
	}
}
