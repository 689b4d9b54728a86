/*
 * Extends the generic finder for document-class actions with two entry points that run actions for
 * a document event, one given process and activity ids, one archive-only.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.support.BaseFinder;

public interface DocumentClassActionService extends BaseFinder<DocumentClassAction, Long> {

    void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId);

    void executeArchiveActions(WfDocument document, DocumentEventTypes eventType);

}
