/*
 * JPA entity for one supplier attachment rule stored in pm_efakt_attachments. fromEmail names the
 * sender, detectionType and detectionValue say how a non-invoice attachment is recognised, and
 * actionType and actionValue say what to do with it. PlusEFakturaTools.handleAttachmentService
 * compares actionType case-insensitively with ActionTypes.ADDTODOCCLASS and then looks up the
 * document class named by actionValue.
 */
package com.talrarex.PlusEFaktura.util.attachment;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Regula obslugi zalacznika dostawcy: jak rozpoznac zalacznik niebedacy faktura (DetectionTypes
 * z fraza) i co z nim zrobic (ActionTypes z klasa dokumentow).
 */
@Entity
@Table(name = "pm_efakt_attachments")
@SequenceGenerator(name = "pm_efakt_attachments_id_seq", sequenceName = "pm_efakt_attachments_id_seq", allocationSize = 1)
public class Attachment
{
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_efakt_attachments_id_seq")
	private long id;

	@Column(name = "from_email")
	private String fromEmail;

	@Column(name = "detection_type")
	private String detectionType;

	@Column(name = "detection_value")
	private String detectionValue;

	/**
	 * Held as a plain string rather than an enum, so case and unknown values are left to the
	 * caller. handleAttachmentService treats a null rule or any value other than ADDTODOCCLASS as
	 * "ignore the file".
	 */
	@Column(name = "action_type")
	private String actionType;

	@Column(name = "action_value")
	private String actionValue;

	public long getId()
	{
		return id;
	}

	public void setFromEmail(String fromEmail)
	{
		this.fromEmail = fromEmail;
	}

	public String getDetectionType()
	{
		return detectionType;
	}

	public void setDetectionType(String detectionType)
	{
		this.detectionType = detectionType;
	}

	public String getDetectionValue()
	{
		return detectionValue;
	}

	public void setDetectionValue(String detectionValue)
	{
		this.detectionValue = detectionValue;
	}

	public String getActionType()
	{
		return actionType;
	}

	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}

	public String getActionValue()
	{
		return actionValue;
	}

	public void setActionValue(String actionValue)
	{
		this.actionValue = actionValue;
	}
}
