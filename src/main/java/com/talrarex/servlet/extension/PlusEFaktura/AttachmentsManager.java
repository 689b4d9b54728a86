/*
 * Serves the attachment-handling editor as a JSON endpoint. The action parameter chooses between
 * returning UI labels, listing the stored rules per supplier email as a tree, and creating,
 * updating or removing a rule. Writes run Validator checks first, in a fixed order, and touch
 * AttachmentManager only afterwards, so a failed check leaves storage unchanged. Validation
 * failures and other exceptions become a status object rather than an HTTP error. The finally
 * block writes exactly one JSON value: the tree array for read, the status object otherwise.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Validator;
import com.talrarex.i18n.I18NCustom;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AttachmentsManager extends HttpServlet
{
    public static Logger log = Logger.getLogger(AttachmentsManager.class);
    private static final long serialVersionUID = 1L;

    public AttachmentsManager()
    {
        super();
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    @Override
    public void init() throws ServletException
    {
        super.init();

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException
    {
        // POST and GET are handled identically; the action comes from request parameters either
        // way.
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException
    {
        log.trace("************************* AttachmentsManager Servlet ****************************");

        PrintWriter printWriter = null;
        JsonObject jsonAnswer = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        // Declared outside the try so the catch blocks can localise the error message whenever
        // construction succeeded; action is read again in finally to choose the output.
        I18NCustom i18nCustom = null;
        String action = null;

        try
        {
            i18nCustom = new I18NCustom(request);

            action = request.getParameter("action");
            // action is not null-checked, so without the parameter this call throws and the
            // generic error branch answers. Matching ignores case. An unrecognised action runs no
            // branch but is still marked actionPerformed.
            if (action.equalsIgnoreCase("show"))
            {
                // Returns localised labels under fixed keys for the editor. Renaming a key changes
                // what the client receives.
                JsonObject jsonTranslations = new JsonObject();
                jsonTranslations.addProperty("no_supplier_emails", i18nCustom.getString("Podaj_adresy_email_dostawcow"));
                jsonTranslations.addProperty("attachments_manager", i18nCustom.getString("Obsluga_zalacznikow"));
                jsonTranslations.addProperty("ignore", i18nCustom.getString("Ignoruj"));
                jsonTranslations.addProperty("add_to_doc_class", i18nCustom.getString("Dodaj_do_klasy_dokumentow"));
                jsonTranslations.addProperty("supplier_email", i18nCustom.getString("Email_dostawcy"));
                jsonTranslations.addProperty("detection", i18nCustom.getString("Detekcja"));
                jsonTranslations.addProperty("template_mismatch", i18nCustom.getString("Niedopasowanie_szablonu"));
                jsonTranslations.addProperty("action_type", i18nCustom.getString("Rodzaj_akcji"));
                jsonTranslations.addProperty("create", i18nCustom.getString("Dodaj"));
                jsonTranslations.addProperty("update", i18nCustom.getString("Zmien"));
                jsonTranslations.addProperty("remove", i18nCustom.getString("Usun"));
                jsonTranslations.addProperty("error", i18nCustom.getString("Blad"));
                jsonTranslations.addProperty("warning", i18nCustom.getString("Uwaga"));
                jsonTranslations.addProperty("success", i18nCustom.getString("Sukces"));
                jsonTranslations.addProperty("services", i18nCustom.getString("Obslugi"));
                jsonTranslations.addProperty("available_services", i18nCustom.getString("Dostepne_obslugi"));
                jsonTranslations.addProperty("phrase_in_filename", i18nCustom.getString("Fraza_w_nazwie_pliku"));
                jsonTranslations.addProperty("phrase_in_content", i18nCustom.getString("Fraza_w_zawartosci"));
                jsonTranslations.addProperty("phrase", i18nCustom.getString("Fraza"));
                jsonTranslations.addProperty("doc_class", i18nCustom.getString("Klasa_dokumentow"));
                jsonAnswer.add("translations", jsonTranslations);
            }

            else if (action.equalsIgnoreCase("read"))
            {
                String fromEmails = request.getParameter("fromEmails");

                // fromEmails is split on ';' without a blank check, so a missing parameter throws.
                // Each piece becomes one top-level node; for example, "a@x;b@y" yields two nodes.
                for (String fromEmail : fromEmails.split(";"))
                {
                    JsonObject jsonFromEmail = new JsonObject();
                    jsonFromEmail.addProperty("fromEmail", fromEmail);
                    jsonFromEmail.addProperty("text", fromEmail);
                    jsonFromEmail.addProperty("icon", "style/img/fam/email.png");
                    jsonFromEmail.addProperty("isEmail", true);

                    List< Attachment > attachments = AttachmentManager.getAllForSupplier(fromEmail);
                    // A supplier with stored rules becomes an expanded branch with one leaf per
                    // rule, and one without rules becomes a collapsed leaf. isEmail and isService
                    // mark the node kind, and actionId carries the rule id under the same name
                    // that update and remove read.
                    if (attachments != null && attachments.size() > 0)
                    {
                        jsonFromEmail.addProperty("leaf", false);
                        jsonFromEmail.addProperty("expanded", true);

                        JsonArray jsonChildren = new JsonArray();
                        for (Attachment attachment : attachments)
                        {
                            JsonObject jsonChild = new JsonObject();
                            jsonChild.addProperty("fromEmail", fromEmail);
                            jsonChild.addProperty("detectionType", attachment.getDetectionType());
                            jsonChild.addProperty("detectionValue", attachment.getDetectionValue());
                            jsonChild.addProperty("actionType", attachment.getActionType());
                            jsonChild.addProperty("actionValue", attachment.getActionValue());
                            jsonChild.addProperty("actionId", attachment.getId());
                            jsonChild.addProperty("text", "Id: " + attachment.getId());
                            jsonChild.addProperty("icon", "style/img/fam/page_white.png");
                            jsonChild.addProperty("isService", true);
                            jsonChild.addProperty("leaf", true);

                            jsonChildren.add(jsonChild);
                        }

                        jsonFromEmail.add("children", jsonChildren);
                    }
                    else
                    {
                        jsonFromEmail.addProperty("leaf", true);
                        jsonFromEmail.addProperty("expanded", false);
                    }

                    jsonArray.add(jsonFromEmail);
                }
            }
            else if (action.equalsIgnoreCase("create"))
            {
                String fromEmail = request.getParameter("fromEmail");
                String detectionType = request.getParameter("detectionTypeValue");
                String detectionValue = request.getParameter("detectionValueValue");
                String actionType = request.getParameter("actionTypeValue");
                String actionValue = request.getParameter("actionValueValue");

                // Order matters: the format and field checks run before the duplicate lookup. The
                // lookup receives null, so any stored rule with the same sender and detection
                // blocks the create.
                Validator.validateEmail(fromEmail, i18nCustom);
                Validator.validateAttachmentDetection(detectionType, detectionValue, i18nCustom);
                Validator.validateAttachmentAction(actionType, actionValue, i18nCustom);
                Validator.validateAttachmentExistence(null, fromEmail, detectionType, detectionValue, i18nCustom);

                Attachment attachment = new Attachment();

                attachment.setFromEmail(fromEmail);
                attachment.setDetectionType(detectionType);
                attachment.setDetectionValue(detectionValue);
                attachment.setActionType(actionType);
                attachment.setActionValue(actionValue);

                AttachmentManager.save(attachment);

                jsonAnswer.addProperty("success", true);
                jsonAnswer.addProperty("message", i18nCustom.getString("Poprawnie_dodano_obsluge_zalacznika"));
            }
            else if (action.equalsIgnoreCase("update"))
            {
                String fromEmail = request.getParameter("fromEmail");
                String detectionType = request.getParameter("detectionTypeValue");
                String detectionValue = request.getParameter("detectionValueValue");
                String actionType = request.getParameter("actionTypeValue");
                String actionValue = request.getParameter("actionValueValue");
                String id = request.getParameter("actionId");

                // The id is checked and the record loaded first, because the duplicate check below
                // compares against that record's id. This is what lets a rule saved without
                // changes pass instead of being reported as its own duplicate.
                Validator.validateAttachmentChoice(id, i18nCustom);
                Attachment attachment = Validator.validateAttachmentExistenceById(id, i18nCustom);
                Validator.validateEmail(fromEmail, i18nCustom);
                Validator.validateAttachmentDetection(detectionType, detectionValue, i18nCustom);
                Validator.validateAttachmentAction(actionType, actionValue, i18nCustom);
                Validator.validateAttachmentExistence(attachment, fromEmail, detectionType, detectionValue, i18nCustom);

                // The loaded record is changed in place and passed to update, keeping its id.
                attachment.setFromEmail(fromEmail);
                attachment.setDetectionType(detectionType);
                attachment.setDetectionValue(detectionValue);
                attachment.setActionType(actionType);
                attachment.setActionValue(actionValue);

                AttachmentManager.update(attachment);

                jsonAnswer.addProperty("success", true);
                jsonAnswer.addProperty("message", i18nCustom.getString("Poprawnie_zmieniono_obsluge_zalacznika"));
            }
            else if (action.equalsIgnoreCase("remove"))
            {
                String id = request.getParameter("actionId");

                // Removal needs only an existing id; the loaded record, not the raw id, is handed
                // to delete.
                Validator.validateAttachmentChoice(id, i18nCustom);
                Attachment attachment = Validator.validateAttachmentExistenceById(id, i18nCustom);

                AttachmentManager.delete(attachment);

                jsonAnswer.addProperty("success", true);
                jsonAnswer.addProperty("message", i18nCustom.getString("Poprawnie_usunieto_obsluge_zalacznika"));
            }

            // Reached only when no exception was thrown, including for an unrecognised action.
            jsonAnswer.addProperty("actionPerformed", true);
        }
        catch (PlusEFakturaException e)
        {
            // A validation failure sets actionPerformed to false but success to true, which tells
            // a rejected request with a user-facing message apart from a server error. This catch
            // comes before the generic one so these messages are not replaced.
            jsonAnswer.addProperty("actionPerformed", false);
            jsonAnswer.addProperty("success", true);
            jsonAnswer.addProperty("message", e.getMessage());
        }
        catch (Exception e)
        {
            // Any other failure is logged and answered with success false and a generic message;
            // this includes lookup failures that Validator wraps in IllegalStateException. "ERROR"
            // is used when the failure happened before I18NCustom was built.
            log.error(e.getMessage(), e);
            jsonAnswer.addProperty("actionPerformed", false);
            jsonAnswer.addProperty("success", false);
            if (i18nCustom != null)
            {
                jsonAnswer.addProperty("message", i18nCustom.getString("Blad"));
            }
            else
            {
                jsonAnswer.addProperty("message", "ERROR");
            }
        }
        finally
        {

            try
            {
                // The content type with its charset is set before getWriter so that the writer
                // encodes in UTF-8.
                response.setContentType("application/json;charset=UTF-8");
                printWriter = response.getWriter();
                // The object written depends only on the action name, so read answers with the
                // array even after an exception, and every other action receives the status
                // object.
                if (action != null && action.equalsIgnoreCase("read"))
                {
                    printWriter.print(jsonArray);
                }
                else
                {
                    printWriter.print(jsonAnswer);
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            // Closed outside the inner try, so it is closed even when printing failed, as long as
            // getWriter succeeded.
            if (printWriter != null)
            {
                printWriter.close();
            }
        }
    }
}
