/*
 * Lists template definitions that match search criteria, for a paged data chooser. The sender
 * field may hold several addresses separated by semicolons; TemplatesManager is queried once per
 * address and the results are concatenated. The total count is kept in the size field, and only
 * the requested slice is turned into rows of display strings, including an HTML download icon.
 * getDataChooserResultSize reports that field, so it reflects this instance's latest
 * getDataChooserResult call.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data chooser zwracajacy liste zdefiniowanych templates
 */
public class ShowTemplates implements DataChooser {

	public static Logger log = Logger.getLogger(ShowTemplates.class);
	/**
	 * The count of this instance's latest getDataChooserResult call, which getDataChooserResultSize
	 * reports.
	 */
	public int size = 0;
	
	/**
	 * nStartItem is a zero-based offset into the combined matches, and nLimit is the page length.
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit,
			String sOrderProperty,
			String sOrder,
			Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {

		log.trace("************************* ShowTemplates Data Chooser ********************");

		List<Map<String, String>> results = null;
		List<Templates> templates = null;
		try {
			log.info("Wyszukiwanie definicji szablonow dostawcow");
			size = 0;
			results = new ArrayList<Map<String, String>>();
			templates = new ArrayList<Templates>();

			String sEmailsFrom = getEmailsFrom(mCriteria);
			
			String sEmailTo = mCriteria.get("email_to");
			String sPhrase = mCriteria.get("phrase");
			String sPhraseLocation = mCriteria.get("phrase_location");
			String sPriority = mCriteria.get("priority");

			/* Pobieram z mapy dodatkowy parametr - adres do instancji */
			String sSystemUrl = mCriteria.get("system_url");

			log.info("sEmailFrom: " + sEmailsFrom);
			log.info("sEmailTo: " + sEmailTo);
			log.info("sPhrase: " + sPhrase);
			log.info("sPhraseLocation: " + sPhraseLocation);
			log.info("sPriority: " + sPriority);
			log.info("sSystemUrl: " + sSystemUrl);
			
			if (sPhraseLocation == null)
				sPhraseLocation = "";
			// Only a non-blank location is passed to Validator, and the result replaces the raw
			// value.
			if (StringUtils.isNotBlank(sPhraseLocation))
				sPhraseLocation = Validator.validatePhraseLocation(sPhraseLocation);

			/* jesli nie podano adresu nadawcy */
			if (sEmailsFrom == null)
				sEmailsFrom = "";
			// An empty sender splits into one empty element, so a single query still runs;
			// templates found under several addresses are not merged here.
			String[] sEmailsFromTab = sEmailsFrom.split(";");
			for (String sEmailFrom : sEmailsFromTab) {
				List<Templates> tempTemplates = TemplatesManager
						.getAllTemplates(sEmailFrom, sEmailTo, sPhrase,
								sPhraseLocation, sPriority, sOrderProperty,
								sOrder);
				if (tempTemplates != null && tempTemplates.size() > 0) {
					templates.addAll(tempTemplates);
				}
			}
			// wylicz ilość na podstawie rozmiaru templates
			if (templates.size() > 0) {
				// Counts every match, not just the returned page.
				size = templates.size();

				// pobierz zakres
				for (int i = nStartItem; i < (nStartItem + nLimit) && i < size; ++i) {
					Templates template = templates.get(i);

					// Null entries yield no row but are still counted in size.
					if (template != null) {
						Map<String, String> oneRow = new HashMap<String, String>();
						oneRow.put("template_id",
								String.valueOf(template.getId()));

						String sEmail = template.getEmail();
						if (sEmail == null) {
							sEmail = "";
						}
						oneRow.put("email_from", sEmail);

						String sReceivingEmail = template.getReceivingEmail();
						if (sReceivingEmail == null) {
							sReceivingEmail = "";
						}
						oneRow.put("email_to", sReceivingEmail);

						String sResultPhrase = template.getPhrase();
						if (sResultPhrase == null) {
							sResultPhrase = "";
						}
						oneRow.put("phrase", sResultPhrase);

						String sResultPhraseLocation = template.getPhraseLocation();
						if (sResultPhraseLocation == null) {
							sResultPhraseLocation = "";
						}

						// Known location codes become labels in Polish and English, compared
						// case-insensitively; any other value is shown as stored.
						if (sResultPhraseLocation.equalsIgnoreCase("subject")) {
							sResultPhraseLocation = "Temat wiadomości - Subject";
						} else if(sResultPhraseLocation.equalsIgnoreCase("content")) {
							sResultPhraseLocation = "Treść wiadomości - Content";
						} else if(sResultPhraseLocation.equalsIgnoreCase("filename")) {
							sResultPhraseLocation = "Nazwa załącznika - Filename";
						} else if(sResultPhraseLocation.equalsIgnoreCase("attachment")) {
							sResultPhraseLocation = "Zawartość załącznika - Attachment";
						}
						
						oneRow.put("phrase_location", sResultPhraseLocation);

						int iResultPriority = template.getPriority();
						oneRow.put("priority", String.valueOf(iResultPriority));

						long lFileId = template.getFileId();
						// Builds an image whose click calls the download function with the
						// template's file id; the system URL is escaped because it sits inside a
						// single-quoted attribute.
						oneRow.put(
								"download",
								"<center><img onclick='new Function("
										+ "PlusEFaktura_downloadTemplate("
										+ String.valueOf(lFileId)
										+ "))' src='"
										+ escapeAttribute(sSystemUrl)
										+ "/style/img/fam/page_white_go.png'></center>");

						results.add(oneRow);
					}
				}
			}

			log.info("Ilosc znalezionych definicji szablonow: " + size);

			return results;

		} catch (Exception e) {
			// On any failure the error is logged and an empty list is returned, while size keeps
			// whatever it held when the failure occurred.
			log.error(e.getMessage(), e);
			return new ArrayList<Map<String, String>>();
		}

	}

	private static String escapeAttribute(String value) {
		// HTML4 escaping leaves single quotes, so they are encoded separately to stay inside the
		// single-quoted src.
		return StringEscapeUtils.escapeHtml4(String.valueOf(value)).replace(
				"'", "&#39;");
	}

	private String getEmailsFrom(Map<String, String> mCriteria) {
		String emailFrom = mCriteria.get("email_from");
		// The visible sender field wins; the hidden key is read only when the visible one is
		// blank.
		if(StringUtils.isNotBlank(emailFrom) ) {
			return emailFrom;
		} else {
			return mCriteria.get("email_from_hidden_get");
		}
	}

	/**
	 * Both maps are ignored; the count comes from the last result call.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResultSize ********************");

		return size;
	}
}
