/*
 * Checks, before supplier addresses are added, that a semicolon-separated sender list is usable
 * and that none of its senders already has a template for the given recipient. The Validator rules
 * run on the whole list first. Each sender is then checked for format and looked up through
 * TemplatesManager, and the first problem stops the loop. The result goes back as a single
 * AjaxXmlBuilder item whose name and value are both "OK" on success, or both the message
 * otherwise.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.PlusEFaktura.util.xpdl.Validator;
import com.talrarex.i18n.I18NCustom;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CheckAddOnlyMail extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(CheckAddOnlyMail.class);

    public CheckAddOnlyMail()
    {
        super();
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException
    {
        log.trace("********** CheckAddOnlyMail Servlet **********");

        PrintWriter printWriter = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
        String sResponse = "OK";
        I18NCustom i18nCustom = null;

        try
        {
            String sEmailsFrom = request.getParameter("emailFrom");
            String sEmailTo = request.getParameter("emailTo");

            log.info("Emaile dostawcy: " + sEmailsFrom);
            log.info("Email odbiorcy: " + sEmailTo);

            i18nCustom = new I18NCustom(request);

            // The sender list is required. The recipient is optional and is checked for format
            // only when given.
            if (StringUtils.isBlank(sEmailsFrom))
            {
                throw new PlusEFakturaException(i18nCustom.getString("Brak_adresu_nadawcy"));
            }

            // Duplicates are rejected across the whole list before any per-address lookup.
            Validator.validateEmails(sEmailsFrom, i18nCustom);
            if (StringUtils.isNotBlank(sEmailTo))
            {
                Validator.validateEmail(sEmailTo, i18nCustom);
            }

            for (String sEmailFrom : sEmailsFrom.split(";"))
            {
                Validator.validateEmail(sEmailFrom, i18nCustom);

                // A non-null template means this sender-recipient pair already exists. The check
                // stops at this sender, so senders after it are not examined.
                Templates template = TemplatesManager.getTemplateWithoutPath(sEmailFrom, sEmailTo);
                if (template != null)
                {
                    throw new PlusEFakturaException(i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". "
                            + i18nCustom.getString("Dostawca_jest_juz_w_bazie_danych"));
                }
                log.info("Dostawca o adresie e-mail " + sEmailFrom + " nie istnieje w bazie danych. Mozna dodac adres e-mail");
            }
        }
        catch (PlusEFakturaException e)
        {
            sResponse = e.getMessage();
            log.warn(sResponse);
        }
        catch (Exception e)
        {
            // Other failures are logged and answered with a generic localised text, or with
            // "ERROR" if I18NCustom could not be built.
            if (i18nCustom != null)
            {
                sResponse = i18nCustom.getString("Blad_podczas_weryfikacji_poprawnosci_akcji");
            }
            else
            {
                sResponse = "ERROR";
            }
            log.error(e.getMessage(), e);
        }
        // Runs after both catches, so the client always receives one XML item, even when
        // validation failed.
        try
        {
            ajaxXmlBuilder = new AjaxXmlBuilder();
            response.setContentType("text/xml;charset=UTF-8");
            printWriter = response.getWriter();

            ajaxXmlBuilder.addItem(sResponse, sResponse);
            String sAjaxResponse = ajaxXmlBuilder.toString();

            printWriter.print(sAjaxResponse);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException
    {
        // GET is handled the same way as POST.
        doPost(request, response);
    }
}
