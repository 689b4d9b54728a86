package com.talrarex.PlusEFaktura.util.xpdl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Szablon dostawcy: adres nadawcy, skrzynka odbiorcza (pusta = kazda), fraza i jej miejsce
 * (subject, content, filename, attachment), priorytet (1 = najwyzszy) oraz plik XML szablonu w
 * archiwum (fileId) i na dysku (path). Wiersz bez pliku to sam adres dostawcy.
 */
@Entity
@Table(name = "pm_efakt_templates")
@SequenceGenerator(name = "pm_efakt_templates_id_seq", sequenceName = "pm_efakt_templates_id_seq", allocationSize = 1)
public class Templates
{
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_efakt_templates_id_seq")
	private long id;

	private String email;

	@Column(name = "receiving_email")
	private String receivingEmail;

	private String phrase;

	@Column(name = "phrase_location")
	private String phraseLocation;

	private int priority;

	@Column(name = "file_id")
	private Long fileId;

	private String path;

	public long getId()
	{
		return id;
	}

	public String getEmail()
	{
		return email;
	}

	public String getReceivingEmail()
	{
		return receivingEmail;
	}

	public String getPhrase()
	{
		return phrase;
	}

	public String getPhraseLocation()
	{
		return phraseLocation;
	}

	public int getPriority()
	{
		return priority;
	}

	/**
	 * -1 gdy szablon nie ma pliku (sam adres dostawcy).
	 */
	public long getFileId()
	{
		return fileId == null ? -1 : fileId.longValue();
	}

	public String getPath()
	{
		return path;
	}
}
