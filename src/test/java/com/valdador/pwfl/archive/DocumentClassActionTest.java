/*
 * Inserts a document class row with SQL and saves a DocumentClassAction tied to it through
 * Hibernate. It then clears the session and reads the action back, checking that name, source,
 * handler type, value and class survive the mapping. clean deletes the class row by name after
 * each test.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.client.Rows;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 40: an action of a document class stored through the entity and read back with its values. */
class DocumentClassActionTest
{
	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE docclassname = 'hct40 Akcje'");
	}

	@Test
	void actionIsReadBackWithItsValues() throws Exception
	{
		// RETURNING id gives the generated key so the session can load the same class.
		long classId = Rows.queryLong("INSERT INTO pm_docclasses (docclassname) VALUES ('hct40 Akcje') RETURNING id");
		Session session = HibernateUtil.getSession();
		try
		{
			session.beginTransaction();
			DocumentClassAction action = new DocumentClassAction();
			action.setName("zapisz");
			action.setSource(DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
			action.setType(DocumentHandlerTypes.RUN_SCRIPT);
			action.setValue("com.example.Handler");
			// The class is loaded in the same session, so the action refers to a managed entity
			// with the SQL-made id.
			action.setDocumentClass(session.get(DocumentClass.class, classId));
			session.save(action);
			session.getTransaction().commit();
			// Clearing forces the next get to read the action from the database rather than the
			// cache.
			session.clear();

			DocumentClassAction read = session.get(DocumentClassAction.class, action.getId());
			assertEquals("zapisz", read.getName());
			// setSource takes the NEW_DOCUMENT_IN_ARCHIVE constant, but getSource returns the
			// string "newDocumentInArchive", which is the form the source is read back in.
			assertEquals("newDocumentInArchive", read.getSource());
			// The handler type is set through setType and read through getHandlerType, and both
			// must give RUN_SCRIPT.
			assertEquals(DocumentHandlerTypes.RUN_SCRIPT, read.getHandlerType());
			assertEquals("com.example.Handler", read.getValue());
			assertEquals(classId, read.getDocumentClass().getId().longValue());
		}
		finally
		{
			session.close();
		}
	}
}
