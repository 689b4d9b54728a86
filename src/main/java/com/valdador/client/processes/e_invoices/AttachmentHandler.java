/*
 * Attaches a newly stored document to e-invoice workflow processes by matching the document's mail
 * id. handleEvent takes the file id from the event and passes it to eInvoicesAddAttachment, which
 * loads the document, reads its "Mail Id" index and asks the process finder for "fakt_elektr"
 * processes whose mail_id value equals it. Each process found gets the document once per opened
 * activity, or once at process level when it has no opened activity. AttachmentProcessor writes
 * that mail id into the attachment's index, and this class reads it back.
 */
package com.valdador.client.processes.e_invoices;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttachmentHandler implements DocumentEventHandler {

	/**
	 * Document index name read in eInvoicesAddAttachment; AttachmentProcessor looks up its index
	 * id with the same literal.
	 */
	public static final String mIdIndexName = "Mail Id";
	/**
	 * Process index key matched against the mail id value when searching for processes.
	 */
	public static final String mIdIndexId = "mail_id";
	/**
	 * Document class name whose indexes AttachmentProcessor reads to find the "Mail Id" index id.
	 */
	public static final String mAttachementDocclass = "Zalaczniki faktur elektronicznych";
	
	public static Logger log = Logger.getLogger(AttachmentHandler.class);
	
	public AttachmentHandler() {
		log.info("AttachmentHandler");
	}
	
	public AttachmentHandler(String tmp) {
		log.info("AttachmentHandler:"+tmp);
	}
	
	
	/**
	 * documentId and docclassId are only logged and passed on; eInvoicesAddAttachment loads the
	 * document by fileId alone.
	 */
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent documentEvent) throws Exception {
		long fileId = documentEvent.getDocument().getLFileId();
		long docclassId = documentEvent.getDocument().getLDocClassId();
		long documentId = documentEvent.getDocument().getLDocumentId();
		log.info("handleEvent, fileId:"+fileId+",docclassId:"+docclassId+",documentId:"+documentId);
		eInvoicesAddAttachment(fileId, documentId, docclassId);
	}


	
	/**
	 * zalaczanie dokumentu do procesu przez Mail Id
	 */
	public void eInvoicesAddAttachment(long fileId, long documentId, long docClassId) throws Exception{
		WfDocument wfDocument = ServiceFactory.getDocumentService().getDocument(fileId);

		IndexInfo indexInfo = wfDocument.getIndexByName(mIdIndexName);
		Object messageValue = indexInfo.getValue();
		
		// A missing mail id ends the method with a warning, and nothing is attached.
		if(messageValue == null || messageValue.equals("")){
			log.warn("Brak Message id. Przerywamy dodawnie do procesu");
			return;
		}
		log.debug("Message id: "+messageValue);
		log.debug("Szukanie otwartego procesu za pomocą zmiennej messageId: "+messageValue);
		

		// Any exception from the finders or an attach call is logged here and not rethrown, so the
		// remaining processes in the list are skipped and handleEvent still returns normally.
		try{
			Map<String, Object> hmProcessIndecies = new HashMap<String, Object>();
			String sProcessDefId = "fakt_elektr";
				
			hmProcessIndecies.put(mIdIndexId, messageValue);
						
			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			// The search can return several processes with the same mail id; each one gets the
			// document.
			List<String> alResultDuplProcess = processFinder.findProcessIdsByIndexes(sProcessDefId, hmProcessIndecies);
			
			for(String sProcess : alResultDuplProcess){
											
				//jesli brak otwartych zadan, dokument dolaczany jest do samego procesu
				//w przeciwnym razie do kazdego otwartego zadania
				List<Activity> activities = FinderFactory.getActivityFinder().findOpenedActivities(sProcess);
				if (activities.size() == 0) {
					// A null activity id attaches at process level; the "admin" user name is
					// passed on every attach call.
					ServiceFactory.getDocumentService().attachDocumentToProcess(wfDocument, "admin", sProcess, null);
				}else {
					// One attach per opened activity, so a process with three opened activities
					// receives the same document three times.
					for (Activity activity : activities) {
						ServiceFactory.getDocumentService().attachDocumentToProcess(wfDocument, "admin", sProcess,activity.getActivityId());
					}
				}

				
			}	
		}catch (Exception e) {
			log.error("Wystapil blad przetwrzania zalacznikow:"+e.getMessage(), e);
		}
	}

}
