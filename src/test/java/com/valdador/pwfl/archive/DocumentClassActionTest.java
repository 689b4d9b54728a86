package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.client.Rows;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Actions of a document class stored through the entity and carried out after a document is added. */
class DocumentClassActionTest
{
	public static class Recorder implements DocumentEventHandler
	{
		static final List<Long> files = new ArrayList<Long>();

		public void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent)
		{
			files.add(documentEvent.getDocument().getLFileId());
		}
	}

	private Long classId;

	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM pm_docclasses WHERE docclassname = 'hct40 Akcje'");
		if (classId != null)
		{
			FileUtils.deleteDirectory(new File(Shark.getInstance().getProperties().getProperty("ArchiveDirectory"), "" + classId));
		}
	}

	private long save(String name, DocumentEventTypes source, String type, String value)
	{
		Session session = HibernateUtil.getSession();
		try
		{
			session.beginTransaction();
			DocumentClassAction action = new DocumentClassAction();
			action.setName(name);
			action.setSource(source);
			action.setType(type);
			action.setValue(value);
			action.setDocumentClass(session.get(DocumentClass.class, classId));
			session.save(action);
			session.getTransaction().commit();
			return action.getId();
		}
		finally
		{
			session.close();
		}
	}

	@Test
	void runsTheClassScriptActionAfterADocumentIsAdded() throws Exception
	{
		classId = ((Number) Rows.value(Rows.PW, "INSERT INTO pm_docclasses (docclassname) VALUES ('hct40 Akcje') RETURNING id"))
				.longValue();
		DocumentClassAction probe = new DocumentClassAction();
		probe.setType(DocumentHandlerTypes.RUN_SCRIPT);
		long id = save("zapisz", DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, probe.getType(), Recorder.class.getName());
		save("inne", DocumentEventTypes.DOCUMENT_EXPIRED, probe.getType(), Recorder.class.getName());
		assertEquals("newDocumentInArchive", Rows.value(Rows.PW, "SELECT actionsource FROM pm_actions WHERE id = ?", id));
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(classId);
		definition.setFileName("a.txt");
		definition.setUserName("admin");
		definition.setInputStream(new ByteArrayInputStream("abc".getBytes()));
		definition.setIndexes(new HashMap<Long, Object>());
		WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
		Recorder.files.clear();

		CoreServiceFactory.getDocumentClassActionService().executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);

		assertEquals(1, Recorder.files.size());
		assertEquals(document.getLFileId(), Recorder.files.get(0).longValue());
	}
}
