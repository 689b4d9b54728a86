/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * the database vendors the platform tells apart, by JDBC URL.
 */
package com.talrarex.database.hibernate;

public enum DatabaseVendor
{
	POSTGRESQL("jdbc:postgresql:"), ORACLE("jdbc:oracle:"), MSSQL("jdbc:sqlserver:");

	private final String urlPrefix;

	DatabaseVendor(String urlPrefix)
	{
		this.urlPrefix = urlPrefix;
	}

	public static DatabaseVendor fromUrl(String url)
	{
		for (DatabaseVendor vendor : values())
		{
			if (url != null && url.startsWith(vendor.urlPrefix))
			{
				return vendor;
			}
		}
		throw new IllegalStateException("Unknown database vendor for URL " + url);
	}
}
