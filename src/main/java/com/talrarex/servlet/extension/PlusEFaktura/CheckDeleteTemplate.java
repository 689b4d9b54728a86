/*
 * Checks that a template chosen for deletion exists, and answers with a one-item AJAX XML document
 * holding "OK" or an error text. A blank templateId and an id with no template each raise
 * PlusEFakturaException, whose localized message becomes the answer. Any other failure gives a
 * generic localized message, or "ERROR" if the localizer was not created. Nothing is deleted here.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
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

public class CheckDeleteTemplate extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static Logger log= Logger.getLogger(CheckDeleteTemplate.class);
    
	public void destroy()
    {
        super.destroy();
    }

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{		
		log.trace("********** CheckDeleteTemplate Servlet **********");
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = null;
        String sResponse = "OK";
        Templates template = null;
        I18NCustom i18nCustom = null;
        
		try
		{
			String sTemplateId = request.getParameter("templateId");
			
			log.info("Id szablonu: " + sTemplateId);	
			// Created before validation because the error texts below come from it.
			i18nCustom = new I18NCustom(request);    

			// Walidacja danych
			if(StringUtils.isBlank(sTemplateId))
				throw new PlusEFakturaException(i18nCustom.getString("Nalezy_wybrac_szablon_sposrod_listy_szablonow"));
				
			log.info("Id szablonu: " + sTemplateId);
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which is not a
			// PlusEFakturaException, so the client gets the generic verification error rather than
			// the "does not exist" text.
			template = TemplatesManager.getTemplateById(Long.valueOf(sTemplateId));
			if(template == null)
				throw new PlusEFakturaException(i18nCustom.getString("Wybrany_szablon_nie_istnieje"));
			else
				log.info("Wybrany szablon istnieje. Mozna usunac szablon");		
		}
		catch(PlusEFakturaException e)
        {
			// The localized message is returned as the item text.
			sResponse = e.getMessage();
			log.warn(sResponse);
        }
        catch(Exception e)
        {
        	if(i18nCustom != null)
        		sResponse = i18nCustom.getString("Blad_podczas_weryfikacji_poprawnosci_akcji");
        	else
        		sResponse = "ERROR";
            log.error(e.getMessage(), e);
        }
		
		// Always reached, so an XML answer is written for both outcomes; a failure while writing
		// is only logged.
		try
		{
			ajaxXmlBuilder = new AjaxXmlBuilder();
			response.setContentType("text/xml;charset=UTF-8");
			printWriter = response.getWriter();
			ajaxXmlBuilder.addItem(sResponse, sResponse);
			String sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		}
		catch(Exception e)
	    {
			log.error(e.getMessage(), e);
	    }
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET is treated the same as POST.
		doPost(request, response);		
	}
}
