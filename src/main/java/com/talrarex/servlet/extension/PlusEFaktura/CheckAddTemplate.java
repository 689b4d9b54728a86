/*
 * Checks, before a template is added, whether the posted sender addresses, recipient, phrase,
 * phrase location and priority are acceptable, and answers with a one-item AJAX XML document. The
 * parameters go through the Validator checks first. Then each semicolon-separated sender address
 * is looked up in TemplatesManager, both for a template with the same criteria and for one with
 * the same priority. A PlusEFakturaException thrown on the way becomes the response text, any
 * other exception becomes a generic localized message (or "ERROR" if the localizer was never
 * built), and "OK" means every check passed.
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

public class CheckAddTemplate extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static Logger log= Logger.getLogger(CheckAddTemplate.class);
    
	public void destroy()
    {
        super.destroy();
    }

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{		
		log.trace("********** CheckAddTemplate Servlet **********");
        PrintWriter printWriter = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
        // Stays "OK" only when every check passes; each catch block overwrites it, and the same
        // string is used as both name and value of the XML item.
        String sResponse = "OK";
        Templates template = null;
        boolean bTemplateExists = false;
        I18NCustom i18nCustom = null;
        
		try
		{
			String sEmailsFrom = request.getParameter("emailFrom");
			String sEmailTo = request.getParameter("emailTo");
			String sPhrase = request.getParameter("phrase");
			String sPhraseLocation = request.getParameter("phraseLocation");
			String sPriority = request.getParameter("priority");
			String[] sEmailFromTab = null;			
			
			log.info("Emaile dostawcy: " + sEmailsFrom);
			log.info("Email odbiorcy: " + sEmailTo);
			log.info("Fraza: " + sPhrase);
			log.info("Wystapienie frazy: " + sPhraseLocation);
			log.info("Priorytet: " + sPriority);
						
			// Built before the first validation because every error text is looked up through it;
			// the generic catch tests it for null in case this constructor itself throws.
			i18nCustom = new I18NCustom(request);    
			
			// Walidacja danych - emailow
			if(StringUtils.isBlank(sEmailsFrom))
				throw new PlusEFakturaException(i18nCustom.getString("Brak_adresu_nadawcy"));				
			else
				Validator.validateEmails(sEmailsFrom, i18nCustom);
			// The recipient is optional, so only a non-blank value is checked.
			if(StringUtils.isNotBlank(sEmailTo))
				Validator.validateEmail(sEmailTo, i18nCustom);	
			
			// validacja priorytetu
			Validator.validatePriority(sPriority, i18nCustom);						
					
			// Walidacja danych - frazy i wystapienia frazy
			Validator.validatePhrase(sPhrase, sPhraseLocation, i18nCustom);			
			// The parameter is replaced by what validatePhraseLocation returns, so the template
			// lookups below use that returned form, not the raw request value.
			if(StringUtils.isNotBlank(sPhraseLocation))
				sPhraseLocation = Validator.validatePhraseLocation(sPhraseLocation, i18nCustom);
			
			// Automatyczne ustawianie priorytetu na 1, jesli nie zostal on ustawiony
			if(StringUtils.isBlank(sPriority))
			{
				log.info("Nie ustawiono priorytetu, automatyczne ustawianie priorytetu na 1");
				// The default is applied after validatePriority, so a blank priority passes
				// validation and is then searched as priority 1.
				sPriority = "1";
			}					
				
			// For example "a;b" gives two addresses checked in order, and "a;" gives just one
			// because split drops trailing empty strings; the first address that fails ends the
			// loop and the later ones are not checked.
			sEmailFromTab = (sEmailsFrom).split(";");
			for(String sEmailFrom : sEmailFromTab)
			{
				// Walidacja danych emaila
				Validator.validateEmail(sEmailFrom, i18nCustom);

				// A non-null result means a template with exactly this sender, recipient, phrase
				// and location already exists.
				template = TemplatesManager.getTemplate(sEmailFrom, sEmailTo, sPhrase, sPhraseLocation);
				if(template != null)
				{
					throw new PlusEFakturaException(i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". "
													+ i18nCustom.getString("Szablon_o_podanych_kryteriach_juz_istnieje"));
				}
				else
				{
					// Even without a criteria match, a template for the same sender and recipient
					// at the same priority blocks the add; if the priority is not numeric,
					// parseInt throws and the generic catch answers.
					bTemplateExists = TemplatesManager.verifyTemplatesWithPriority(sEmailFrom, sEmailTo, Integer.parseInt(sPriority));
					if(bTemplateExists)
						throw new PlusEFakturaException(i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". "  
										+ i18nCustom.getString("Szablon_o_podanym_priorytecie_juz_istnieje") + " " + i18nCustom.getString("Zmien_jego_priorytet"));
					
					log.info("Szablon dla dostawcy o adresie e-mail " + sEmailFrom + " o podanych kryteriach nie istnieje. Mozna dodac szablon");
				}		
			}

		}
		catch(PlusEFakturaException e)
        {
			// The message was built from localized strings, so it is sent to the client unchanged.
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
		
		// Runs whatever happened above, so the client gets an XML answer in both the success and
		// the error case; a failure while writing it is only logged.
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
		// GET requests are handled exactly like POST.
		doPost(request, response);		
	}
}
