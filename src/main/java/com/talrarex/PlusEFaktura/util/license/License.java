/*
 * JPA entity for the stored module licence in pm_efakt_license: the path of the licence zip
 * archive, when it was added, and the SHA-256 checksum of that archive. LicenseManagement compares
 * this checksum with a fresh hash of the file at path before reading or incrementing the invoice
 * counter, and rewrites it after changing the archive.
 */
package com.talrarex.PlusEFaktura.util.license;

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
 * Zapisana licencja modulu: sciezka archiwum zip z plikiem licencyjnym, data dodania i suma
 * kontrolna archiwum.
 */
@Entity
@Table(name = "pm_efakt_license")
@SequenceGenerator(name = "pm_efakt_license_id_seq", sequenceName = "pm_efakt_license_id_seq", allocationSize = 1)
public class License
{
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_efakt_license_id_seq")
	private long id;

	private String path;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_of_addition")
	private Date dateOfAddition;

	/**
	 * Lowercase hex of the SHA-256 digest: two characters per byte, 64 in all.
	 */
	private String checksum;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setDateOfAddition(Date dateOfAddition)
	{
		this.dateOfAddition = dateOfAddition;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
}
