/*
 * Saves a Domain through a Hibernate session and clears the session so the read goes to the
 * database. It then checks that the password read back decrypts to the plain text while the stored
 * column holds other text. clean removes the hct41.local row after the test.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.client.Rows;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A domain server entry keeps its password encrypted and gives it back decrypted. */
class DomainTest
{
	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_domainservers WHERE domainname = 'hct41.local'");
	}

	@Test
	void storesThePasswordEncrypted() throws Exception
	{
		Domain domain = new Domain("hct41.local", "ldap.hct41.local", 389L, "cn=admin", "Tajne-Haslo1", "dc=hct41");
		Session session = HibernateUtil.getSession();
		try
		{
			session.beginTransaction();
			session.save(domain);
			session.getTransaction().commit();
			// Clearing drops the cached entity, so get runs a select instead of handing back the
			// saved object.
			session.clear();

			Domain read = session.get(Domain.class, domain.getId());

			assertEquals("Tajne-Haslo1", read.getDecryptedPassword());
			assertEquals(389L, read.getDomainServerPort().longValue());
		}
		finally
		{
			session.close();
		}
		String stored = (String) Rows.value(Rows.PW, "SELECT domainuserpassword FROM pm_domainservers WHERE id = ?", domain.getId());
		assertFalse(stored.contains("Tajne"));
		// The saved entity's password field holds the same encrypted text as the column, not the
		// plain text given to the constructor.
		assertEquals(stored, domain.getDomainUserPassword());
	}
}
