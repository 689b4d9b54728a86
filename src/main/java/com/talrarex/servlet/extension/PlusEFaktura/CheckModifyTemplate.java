/*
 * Checks a proposed change to an existing template and answers with a one-item AJAX XML document
 * containing "OK" or a localized error. The parameters are validated much as in the add check, but
 * the sender field is taken as a whole, and the template must then exist by id. The priority clash
 * check runs only when the given activity has no documents. The criteria clash check always runs
 * but ignores a match that is the template being modified. Exceptions map to the response text as
 * in the other check servlets.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.PlusEFaktura.util.xpdl.Validator;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class CheckModifyTemplate extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static Logger log= Logger.getLogger(CheckModifyTemplate.class);
    
	public void destroy()
    {
        super.destroy();
    }

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.trace("********** CheckModifyTemplate Servlet **********");
        PrintWriter printWriter = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
        I18NCustom i18nCustom = null;
        boolean bTemplateExists = false;
        String sResponse = "OK";
        Templates template = null;
               
		try
		{
			String sTemplateId = request.getParameter("templateId");
			String sEmailFrom = request.getParameter("emailFrom");
			String sEmailTo = request.getParameter("emailTo");
			String sPhrase = request.getParameter("phrase");
			String sPhraseLocation = request.getParameter("phraseLocation");
			String sPriority = request.getParameter("priority");
			String sProcessId = request.getParameter("processId");
			String sActivityId = request.getParameter("activityId");
			
			log.info("Id szablonu: " + sTemplateId);
			log.info("Email dostawcy: " + sEmailFrom);
			log.info("Email odbiorcy: " + sEmailTo);
			log.info("Fraza: " + sPhrase);
			log.info("Wystapienie frazy: " + sPhraseLocation);
			log.info("Priorytet: " + sPriority);
			log.info("ProcessId: " + sProcessId);
			log.info("ActivityId: " + sActivityId);

			i18nCustom = new I18NCustom(request);

			// Walidacja danych
			if(StringUtils.isBlank(sTemplateId))
				throw new PlusEFakturaException(i18nCustom.getString("Nalezy_wybrac_szablon_sposrod_listy_szablonow"));
			if(StringUtils.isBlank(sEmailFrom))
				throw new PlusEFakturaException(i18nCustom.getString("Brak_adresu_nadawcy"));				
			else
			{
				// Unlike the add check, the sender is not split on semicolons; the whole field
				// must pass both calls.
				Validator.validateEmailAsOne(sEmailFrom, i18nCustom);
				Validator.validateEmail(sEmailFrom, i18nCustom);
			}
			// The recipient is optional and is only validated when given.
			if(StringUtils.isNotBlank(sEmailTo))
				Validator.validateEmail(sEmailTo, i18nCustom);
			
			Validator.validatePriority(sPriority, i18nCustom);											
			Validator.validatePhrase(sPhrase, sPhraseLocation, i18nCustom);		
			// The returned value replaces the raw location, so the criteria lookup below uses it.
			if(StringUtils.isNotBlank(sPhraseLocation))
				sPhraseLocation = Validator.validatePhraseLocation(sPhraseLocation, i18nCustom);

			// Automatyczne ustawianie priorytetu na 1, jesli nie zostal on ustawiony
			if(StringUtils.isBlank(sPriority))
			{
				log.info("Nie ustawiono priorytetu, automatyczne ustawianie priorytetu na 1");
				// Applied after validatePriority, so a blank priority is accepted and then
				// compared as 1.
				sPriority = "1";
			}		
			
			// A non-numeric id throws NumberFormatException here, which ends in the generic catch.
			template = TemplatesManager.getTemplateById(Long.valueOf(sTemplateId));
			if(template == null)
				throw new PlusEFakturaException(i18nCustom.getString("Wybrany_szablon_nie_istnieje"));
			
			// The activityId goes straight to FileFinder; whether that activity has any documents
			// decides whether the priority check runs.
			List<WfFile> documents = getActivityDocuments(sActivityId);
			
			// Spring's isEmpty treats null and an empty list alike, so the priority clash check
			// runs in both cases and is skipped when at least one document is found.
			if (CollectionUtils.isEmpty(documents)) {
				bTemplateExists = TemplatesManager.verifyTemplatesWithPriority(sEmailFrom, sEmailTo, Integer.parseInt(sPriority));
				if(bTemplateExists)
					throw new PlusEFakturaException(i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". "  
						+ i18nCustom.getString("Szablon_o_podanym_priorytecie_juz_istnieje") + " " + i18nCustom.getString("Zmien_jego_priorytet_lub_zmien_plik_xml"));
			}
			// Walidacja kryteriow filtrowania
			template = TemplatesManager.getTemplate(sEmailFrom, sEmailTo, sPhrase, sPhraseLocation);
			// The criteria lookup can return the very template being edited, and only a different
			// id counts as a clash: editing template 5 without changing its criteria finds
			// template 5 and passes, while finding template 7 refuses the change.
			if( (template != null) && (template.getId()!= Long.valueOf(sTemplateId).longValue()))
			{
				throw new PlusEFakturaException(i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". "  
						+ i18nCustom.getString("Szablon_o_podanych_kryteriach_juz_istnieje") + " " + i18nCustom.getString("Zweryfikuj_wprowadzone_modyfikacje"));
			}
			
			// Reached only when every check passed, so the answer stays "OK".
			log.info("Wybrany szablon istnieje. Mozna modyfikowac szablon");		
		}
		catch(PlusEFakturaException e)
        {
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
		
		// Always writes the XML answer; a write failure is only logged.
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
		doPost(request, response);		
	}

	/**
	 * Fetches a FileFinder from FinderFactory on each call; the caller treats a null result like
	 * an empty list.
	 */
	private List<WfFile> getActivityDocuments(String activityId) {
		FileFinder fileFinder = FinderFactory.getFileFinder();
		return fileFinder.getDocumentsFromActivity(activityId, "documentClass");
	}
}
