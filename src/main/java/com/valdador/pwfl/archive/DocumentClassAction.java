/*
 * Maps one configured action of a document class to a pm_actions row: the triggering event
 * (source), the handler to run (type), two value columns and the owning DocumentClass. Source and
 * type are stored as strings. Enum overloads of the setters translate DocumentEventTypes and
 * DocumentHandlerTypes into those strings, and getHandlerType turns the stored type back into the
 * enum. Unknown enums or stored strings raise exceptions instead of being saved or returned.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.util.exception.ServiceException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pm_actions")
@SequenceGenerator(name = "pm_actions_id_seq", sequenceName = "pm_actions_id_seq")
public class DocumentClassAction {

    private Long id;
    private String name;
    private String source;
    private String type;
    private String value;
    private String value2;
    private DocumentClass documentClass;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_actions_id_seq")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "actionname")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "actionsource")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Transient
    public void setSource(DocumentEventTypes type) {
        // Stores the name from getSourceName, so a null or unsupported event throws and leaves
        // source unchanged.
        this.source = getSourceName(type);
    }

    @Column(name = "actiontype")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Each string written here is the one getHandlerType matches, so a round trip holds:
     * setType(RUN_SCRIPT) stores "runScript" and getHandlerType returns RUN_SCRIPT again. Adding a
     * handler type needs both chains extended in step.
     */
    @Transient
    public void setType(DocumentHandlerTypes type) {
        if (DocumentHandlerTypes.CREATE_NEW_PROCESS.equals(type)) {
            this.type = "createNewProcess";
        } else if (DocumentHandlerTypes.ADD_DOC_TO_PROCESS.equals(type)) {
            this.type = "addDocToProcess";
        } else if (DocumentHandlerTypes.DELETE_DOCUMENT.equals(type)) {
            this.type = "deleteDocument";
        } else if (DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC.equals(type)) {
            this.type = "rewriteIdxFromProcessToDoc";
        } else if (DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS.equals(type)) {
            this.type = "rewriteIdxFromDocToProcess";
        } else if (DocumentHandlerTypes.RUN_SCRIPT.equals(type)) {
            this.type = "runScript";
        } else {
            // A null or unlisted handler type reaches this branch and raises ServiceException with
            // the value in brackets, leaving type as it was.
            throw new ServiceException("Nieprawidłowa nazwa typu akcji: [" + type + "]");
        }
    }

    @Column(name = "actionvalue")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Column(name = "actionvalue2")
    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    @Transient
    public DocumentHandlerTypes getHandlerType() {
        // Compares via type.equals, so type must be set: a null type throws NullPointerException,
        // while an unmatched string falls through to ServiceException.
        if (type.equals("createNewProcess")) {
            return DocumentHandlerTypes.CREATE_NEW_PROCESS;
        } else if (type.equals("addDocToProcess")) {
            return DocumentHandlerTypes.ADD_DOC_TO_PROCESS;
        } else if (type.equals("deleteDocument")) {
            return DocumentHandlerTypes.DELETE_DOCUMENT;
        } else if (type.equals("rewriteIdxFromProcessToDoc")) {
            return DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC;
        } else if (type.equals("rewriteIdxFromDocToProcess")) {
            return DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS;
        } else if (type.equals("runScript")) {
            return DocumentHandlerTypes.RUN_SCRIPT;
        } else {
            throw new ServiceException("Nieprawidłowa nazwa typu akcji: [" + type + "]");
        }
    }

    /**
     * Names are not always derived from the constant: DELETE_DOCUMENT_FROM_PROCESS becomes
     * "dettachDocument", ADD_DOCUMENT_TO_PROCESS "attachDocument" and DOCUMENT_EXPIRED
     * "expireDocument". Stored source values must use these exact spellings.
     */
    @Transient
    public String getSourceName(DocumentEventTypes eventType) {
        // Constants not listed hit default and throw IllegalArgumentException; a null eventType
        // throws NullPointerException at the switch.
        switch (eventType) {
            case NEW_DOCUMENT_IN_ARCHIVE:
                return "newDocumentInArchive";
            case NEW_DOCUMENT_IN_PROCESS:
                return "newDocumentInProcess";
            case CHANGE_PROCESS_DATA:
                return "changeProcessData";
            case DELETE_DOCUMENT_FROM_PROCESS:
                return "dettachDocument";
            case DELETE_DOCUMENT_FROM_ARCHIVE:
                return "deleteDocumentFromArchive";
            case DOCUMENT_EXPIRED:
                return "expireDocument";
            case ADD_DOCUMENT_TO_PROCESS:
                return "attachDocument";
            default:
                throw new IllegalArgumentException("Nie obsługiwany typ zdarzenia");
        }
    }

    /**
     * Loaded lazily, so the class is fetched only when accessed; the docclassid column links each
     * action to its DocumentClass, which many actions may share.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    public DocumentClass getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(DocumentClass docClass) {
        this.documentClass = docClass;
    }

}
