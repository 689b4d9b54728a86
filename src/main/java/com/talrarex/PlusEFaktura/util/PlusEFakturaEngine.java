/*
 * Reads index values from a supplier's PDF invoice attachment using a template chosen for that
 * supplier and mailbox. RunEngine loads the PDF bytes, applies the supplier's attachment rules,
 * picks the first template whose phrase matches, parses its XML into one tag per index, and reads
 * each value either from the plain extracted text or through a table resolver. Values are mapped
 * to index ids of the archive class and merged over the mail-derived indexes, replacing entries
 * with the same id. Problems are reported by setting a status on the shared AddResult and
 * returning null, except rule matches, which are thrown, and mapping failures, which may be thrown
 * depending on the options.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.attachment.DetectionTypes;
import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.tableindex.TableIndexResolverPDFTextStripper;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Silnik Plus E-faktura: rozpoznaje fakture PDF dostawcy wg jego szablonu XML i odczytuje z niej
 * wartosci indeksow.
 */
public class PlusEFakturaEngine
{
	public static Logger log = Logger.getLogger(PlusEFakturaEngine.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/**
	 * Value written to the e-invoice index whenever a template was applied.
	 */
	private static final String E_INVOICE_YES = "TAK";
	/**
	 * Markers loadPdf uses to cut the PDF bytes out of a larger file.
	 */
	private static final String PDF_START = "%PDF";
	private static final String PDF_END = "%%EOF";

	/**
	 * @return indeksy do zapisu w archiwum (wpisy id;wartosc) lub null, gdy zostaja indeksy maila
	 * @throws AttachmentServiceException - zalacznik nie jest faktura (regula zalacznikow dostawcy)
	 * @throws IndexesMappingException - blad mapowania indeksu przy opcji innej niz CONTINUE
	 */
	public static Set<String> RunEngine(Message message, Set<String> indexesMail, File file, String archiveClass,
			String eInvoiceIndexId, String emailAddress, String mailboxEmail, String emailSubject, String emailContent,
			AdditionalOptions additionalOptions, AddResult addResult) throws AttachmentServiceException, IndexesMappingException
	{
		log.trace("******************** RunEngine(Message, Set<String>, file=" + file.getName() + ", archiveClass=" + archiveClass
				+ ", eInvoiceIndexId=" + eInvoiceIndexId + ", emailAddress=" + emailAddress + ", mailboxEmail=" + mailboxEmail
				+ ", ...) ********************");
		// Without a sender address neither rules nor templates can be looked up, so the engine
		// stops with NO_SUPPLIER_ADDRESS before the file is even read.
		if (StringUtils.isBlank(emailAddress))
		{
			log.warn("Brak adresu nadawcy wiadomosci. Silnik Plus E-faktura nie zostanie uruchomiony");
			clientLog.warn("Brak adresu nadawcy wiadomosci. Silnik Plus E-faktura nie zostanie uruchomiony");
			addResult.setMsgStatus(MsgStatus.NO_SUPPLIER_ADDRESS);
			return null;
		}

		PDDocument pdDocument = null;
		try
		{
			// A file that is not a readable PDF continues with empty text, so filename rules and
			// subject, content or filename template phrases can still match.
			pdDocument = loadPdf(file);
			String pdfText = "";
			if (pdDocument != null)
			{
				pdfText = new PDFTextStripper().getText(pdDocument);
			}

			List<Attachment> rules = getRules(emailAddress);
			// Rules run before the template search, so a matching phrase rule throws even when a
			// template would also match.
			checkRules(rules, file, pdfText, message, additionalOptions);

			Templates template = findTemplate(emailAddress, mailboxEmail, emailSubject, emailContent, file.getName(), pdfText);
			// With no template, a TEMPLATEMISMATCH rule of the supplier marks the attachment as a
			// non-invoice by throwing; only without such a rule is NO_TEMPLATE_FOUND set.
			if (template == null)
			{
				for (Attachment rule : rules)
				{
					if (DetectionTypes.TEMPLATEMISMATCH.name().equalsIgnoreCase(rule.getDetectionType()))
					{
						log.info("Brak pasujacego szablonu - regula TEMPLATEMISMATCH dostawcy " + emailAddress);
						throw new AttachmentServiceException(rule, message, file, additionalOptions);
					}
				}
				log.warn("Nie znaleziono szablonu dla dostawcy " + emailAddress + " i skrzynki " + mailboxEmail);
				clientLog.warn("Nie znaleziono szablonu dla dostawcy " + emailAddress + " i skrzynki " + mailboxEmail);
				addResult.setMsgStatus(MsgStatus.NO_TEMPLATE_FOUND);
				return null;
			}
			log.info("Wybrano szablon o id " + template.getId() + " (priorytet " + template.getPriority() + ")");
			clientLog.info("Wybrano szablon o id " + template.getId() + " (priorytet " + template.getPriority() + ")");

			// readTemplate has already set the matching status whenever it returns null.
			IndexElement indexElement = readTemplate(template, addResult);
			if (indexElement == null)
			{
				return null;
			}

			Set<String> templateIndexes = new HashSet<String>();
			for (Map.Entry<String, TagElement> entry : indexElement.getAll().entrySet())
			{
				String indexName = entry.getKey();
				TagElement tag = entry.getValue();
				// Table indexes need the loaded PDFBox document, plain ones only the extracted
				// text.
				String value = tag.isTable() ? readTableValue(tag, pdDocument) : readPlainValue(tag, pdfText);
				// A missing value is only logged: that index is left out, the others are still
				// read and the status is untouched.
				if (value == null)
				{
					log.warn("Nie odnaleziono wartosci indeksu " + indexName + " w pliku " + file.getName());
					clientLog.warn("Nie odnaleziono wartosci indeksu " + indexName + " w pliku " + file.getName());
					continue;
				}
				String indexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, indexName);
				// -1 from the id lookup means the class has no index of this name; the status and
				// unmapped name are recorded first, then handleException decides from the options
				// whether to throw or carry on.
				if ("-1".equals(indexId))
				{
					log.warn("Indeks o nazwie " + indexName + " nie istnieje w klasie dokumentow " + archiveClass);
					clientLog.warn("Indeks o nazwie " + indexName + " nie istnieje w klasie dokumentow " + archiveClass);
					addResult.setMsgStatus(MsgStatus.NO_MAPPING_FOUND);
					addResult.addUnmappedIndex(indexName);
					PlusEFakturaTools.handleException(additionalOptions);
					continue;
				}
				// Entries use the id;value form, e.g. 12;FV 1 for index id 12 and text FV 1.
				templateIndexes.add(indexId + ";" + value);
			}

			// Static flag set whenever a template was applied, even when no index value could be
			// read.
			AddAttachmentsToArchiveAction.engineUsed = true;
			// Template values win: mail entries whose id also appears among template entries are
			// removed before the template entries are added; for example mail {5;a, 7;b} with
			// template {7;x} gives {5;a, 7;x}.
			Set<String> result = new HashSet<String>(indexesMail);
			removeIds(result, templateIndexes);
			result.addAll(templateIndexes);
			// When an e-invoice index id is configured, meaning not blank and not -1, any existing
			// entry for it is replaced with the value TAK.
			if (StringUtils.isNotBlank(eInvoiceIndexId) && !"-1".equals(eInvoiceIndexId))
			{
				removeIds(result, Collections.singleton(eInvoiceIndexId + ";"));
				result.add(eInvoiceIndexId + ";" + E_INVOICE_YES);
			}
			log.info("Faktura rozpoznana szablonem o id " + template.getId() + ", odczytano indeksow: " + templateIndexes.size());
			clientLog.info("Faktura rozpoznana szablonem o id " + template.getId() + ", odczytano indeksow: " + templateIndexes.size());
			return result;
		}
		catch (AttachmentServiceException e)
		{
			throw e;
		}
		catch (IndexesMappingException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, such as a template lookup or table read error, is logged and
			// reported as TEMPLATE_ERROR with a null result.
			log.error(e.getMessage(), e);
			addResult.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
			return null;
		}
		finally
		{
			// The PDF document is closed on every path, the rethrows included.
			closeQuietly(pdDocument);
		}
	}

	/**
	 * Wczytuje PDF; dla pliku podpisanego (np. sig) wczytywany jest dokument PDF zawarty w nim
	 * miedzy %PDF a ostatnim %%EOF. Plik bez PDF daje null.
	 */
	private static PDDocument loadPdf(File file)
	{
		try
		{
			byte[] bytes = FileUtils.readFileToByteArray(file);
			// ISO-8859-1 maps each byte to exactly one char, so string indexes found below equal
			// byte offsets into the array.
			String latin = new String(bytes, "ISO-8859-1");
			int start = latin.indexOf(PDF_START);
			// lastIndexOf makes the slice end at the final end marker; for example start 120 and
			// stop 9000 give a length of 9000 + 5 - 120 = 8885 bytes.
			int stop = latin.lastIndexOf(PDF_END);
			if (start == -1 || stop < start)
			{
				log.warn("Plik " + file.getName() + " nie zawiera dokumentu PDF");
				return null;
			}
			return PDDocument.load(new ByteArrayInputStream(bytes, start, stop + PDF_END.length() - start));
		}
		catch (Exception e)
		{
			// Any read or parse error is logged and treated like a file without a PDF.
			log.warn("Nie udalo sie odczytac pliku PDF " + file.getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the supplier's rules, or an empty list when the lookup returns null or throws, so a
	 * rule lookup error does not stop the engine.
	 */
	private static List<Attachment> getRules(String emailAddress)
	{
		try
		{
			List<Attachment> rules = AttachmentManager.getAllForSupplier(emailAddress);
			if (rules != null)
			{
				return rules;
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return new ArrayList<Attachment>();
	}

	/**
	 * Regula PHRASEINFILENAME (fraza w nazwie pliku) lub PHRASEINCONTENT (fraza w tekscie PDF)
	 * oznacza zalacznik niebedacy faktura.
	 */
	private static void checkRules(List<Attachment> rules, File file, String pdfText, Message message,
			AdditionalOptions additionalOptions) throws AttachmentServiceException
	{
		for (Attachment rule : rules)
		{
			String phrase = rule.getDetectionValue();
			// Rules with an empty phrase never match; rules of other detection types, such as
			// TEMPLATEMISMATCH, fall through the condition and are used only by RunEngine.
			if (StringUtils.isEmpty(phrase))
			{
				continue;
			}
			if ((DetectionTypes.PHRASEINFILENAME.name().equalsIgnoreCase(rule.getDetectionType())
					&& StringUtils.containsIgnoreCase(file.getName(), phrase))
					|| (DetectionTypes.PHRASEINCONTENT.name().equalsIgnoreCase(rule.getDetectionType())
							&& StringUtils.containsIgnoreCase(pdfText, phrase)))
			{
				log.info("Plik " + file.getName() + " spelnia regule " + rule.getDetectionType() + " (" + phrase + ")");
				clientLog.info("Plik " + file.getName() + " spelnia regule " + rule.getDetectionType() + " (" + phrase + ")");
				throw new AttachmentServiceException(rule, message, file, additionalOptions);
			}
		}
	}

	/**
	 * Pierwszy wg priorytetu szablon dostawcy dla skrzynki, ktorego fraza (jesli jest) wystepuje
	 * w swoim miejscu: subject, content, filename lub attachment (bez miejsca - w dowolnym).
	 */
	private static Templates findTemplate(String emailAddress, String mailboxEmail, String subject, String content,
			String fileName, String pdfText) throws Exception
	{
		// The order of the returned list decides the winner; this loop does no sorting of its own
		// and returns the first match.
		List<Templates> templates = TemplatesManager.getTemplatesForSupplier(emailAddress, mailboxEmail);
		if (templates == null)
		{
			return null;
		}
		for (Templates template : templates)
		{
			String phrase = template.getPhrase();
			// A template without a phrase matches unconditionally, so no template after it in the
			// list is ever tried.
			if (StringUtils.isEmpty(phrase))
			{
				return template;
			}
			String location = StringUtils.defaultString(template.getPhraseLocation()).toLowerCase();
			// Any location other than these four, blank included, means the phrase is searched in
			// all four places; for example Filename becomes filename and only the file name is
			// checked.
			boolean anyLocation = !location.matches("subject|content|filename|attachment");
			if (((anyLocation || location.equals("subject")) && StringUtils.containsIgnoreCase(subject, phrase))
					|| ((anyLocation || location.equals("content")) && StringUtils.containsIgnoreCase(content, phrase))
					|| ((anyLocation || location.equals("filename")) && StringUtils.containsIgnoreCase(fileName, phrase))
					|| ((anyLocation || location.equals("attachment")) && StringUtils.containsIgnoreCase(pdfText, phrase)))
			{
				return template;
			}
		}
		return null;
	}

	/**
	 * Czyta plik szablonu. Blad ustawia status (NO_TEMPLATE_PATH_FOUND, TEMPLATE_ERROR,
	 * NO_TEMPLATE_VERSION, UNKNOWN_TEMPLATE_VERSION) i daje null.
	 */
	private static IndexElement readTemplate(Templates template, AddResult addResult)
	{
		String path = template.getPath();
		// Checks run in this order and the first failure decides the status: missing file,
		// unreadable XML, missing version, unknown version.
		if (StringUtils.isBlank(path) || !new File(path).isFile())
		{
			log.warn("Brak pliku szablonu o id " + template.getId() + ": " + path);
			clientLog.warn("Brak pliku szablonu o id " + template.getId() + ": " + path);
			addResult.setMsgStatus(MsgStatus.NO_TEMPLATE_PATH_FOUND);
			return null;
		}
		Document document = XMLAnalyzer.getXMLFile(path);
		if (document == null)
		{
			log.warn("Nie udalo sie odczytac pliku szablonu " + path);
			clientLog.warn("Nie udalo sie odczytac pliku szablonu " + path);
			addResult.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
			return null;
		}
		Element root = document.getDocumentElement();
		String version = root.getAttribute("version");
		if (StringUtils.isBlank(version))
		{
			log.warn("Szablon " + path + " nie ma wersji");
			clientLog.warn("Szablon " + path + " nie ma wersji");
			addResult.setMsgStatus(MsgStatus.NO_TEMPLATE_VERSION);
			return null;
		}
		if (TemplateVersion.getTemplateVersionByName(version) == TemplateVersion.UNKNOWN)
		{
			log.warn("Nieznana wersja szablonu " + path + ": " + version);
			clientLog.warn("Nieznana wersja szablonu " + path + ": " + version);
			addResult.setMsgStatus(MsgStatus.UNKNOWN_TEMPLATE_VERSION);
			return null;
		}
		try
		{
			IndexElement indexElement = new IndexElement();
			// getElementsByTagName finds index elements at any depth under the root; elements
			// without a name are skipped.
			NodeList nodes = root.getElementsByTagName("index");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element index = (Element) nodes.item(i);
				String name = index.getAttribute("name");
				if (StringUtils.isBlank(name))
				{
					continue;
				}
				// mergedlines falls back to Constants.DEFAULT_MERGED_LINES when blank; the start
				// position defaults to 0 and the stop position to Float.MAX_VALUE, larger than any
				// coordinate.
				String mergedLines = StringUtils.defaultIfBlank(index.getAttribute("mergedlines"), Constants.DEFAULT_MERGED_LINES);
				TagElement tag = new TagElement(index.getAttribute("value"), index.getAttribute("lastvalue"),
						"true".equalsIgnoreCase(index.getAttribute("table")),
						Float.parseFloat(StringUtils.defaultIfBlank(index.getAttribute("xstartpos"), "0")),
						Float.parseFloat(StringUtils.defaultIfBlank(index.getAttribute("xstoppos"), String.valueOf(Float.MAX_VALUE))),
						Integer.parseInt(mergedLines.trim()), "true".equalsIgnoreCase(index.getAttribute("eliminateduplication")));
				// Names are trimmed before they become keys, so they must match archive index
				// names without surrounding spaces.
				indexElement.setOneTag(name.trim(), tag);
			}
			return indexElement;
		}
		catch (NumberFormatException e)
		{
			// One malformed number in any index rejects the whole template with TEMPLATE_ERROR
			// instead of skipping just that index.
			log.warn("Niepoprawna wartosc liczbowa w szablonie " + path + ": " + e.getMessage());
			clientLog.warn("Niepoprawna wartosc liczbowa w szablonie " + path + ": " + e.getMessage());
			addResult.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
			return null;
		}
	}

	/**
	 * Tekst miedzy fraza poczatkowa a koncowa (pusta fraza koncowa lub jej brak - do konca linii).
	 * @return wartosc lub null, gdy nie ma frazy poczatkowej
	 */
	private static String readPlainValue(TagElement tag, String pdfText)
	{
		if (StringUtils.isEmpty(tag.getValue()))
		{
			return null;
		}
		// Only the first occurrence of the start phrase is used, matched case-sensitively.
		int start = pdfText.indexOf(tag.getValue());
		if (start == -1)
		{
			return null;
		}
		start += tag.getValue().length();
		int lineEnd = pdfText.length();
		for (int i = start; i < pdfText.length(); i++)
		{
			if (pdfText.charAt(i) == '\n' || pdfText.charAt(i) == '\r')
			{
				lineEnd = i;
				break;
			}
		}
		// The end phrase is searched from the value start; without it the value runs to the end of
		// the line, but a found end phrase wins even past a line break, so values can span lines.
		int stop = StringUtils.isEmpty(tag.getLastvalue()) ? -1 : pdfText.indexOf(tag.getLastvalue(), start);
		String value = pdfText.substring(start, stop == -1 ? lineEnd : stop);
		// Runs of whitespace, line breaks included, collapse to one space before trimming; for
		// example start phrase Nr: in text Nr:  FV 1 followed by a newline yields FV 1.
		return value.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Wartosci indeksu tabelarycznego polaczone separatorem Constants.INDEX_VALUE_EXTERNAL_SEPARATOR.
	 */
	private static String readTableValue(TagElement tag, PDDocument pdDocument) throws Exception
	{
		// A file that could not be loaded as a PDF yields no table values.
		if (pdDocument == null)
		{
			return null;
		}
		List<String> values = new TableIndexResolverPDFTextStripper(tag).getTableIndexValues(pdDocument);
		if (values == null || values.isEmpty())
		{
			return null;
		}
		return StringUtils.join(values, Constants.INDEX_VALUE_EXTERNAL_SEPARATOR);
	}

	/**
	 * Usuwa z indexes wpisy o identyfikatorach wystepujacych w others, aby wartosci z szablonu
	 * zastapily wartosci z maila.
	 */
	private static void removeIds(Set<String> indexes, Set<String> others)
	{
		// An id is the part before the first semicolon; an entry without a semicolon counts
		// entirely as its id.
		Set<String> ids = new HashSet<String>();
		for (String other : others)
		{
			ids.add(StringUtils.substringBefore(other, ";"));
		}
		for (Iterator<String> it = indexes.iterator(); it.hasNext();)
		{
			if (ids.contains(StringUtils.substringBefore(it.next(), ";")))
			{
				it.remove();
			}
		}
	}

	/**
	 * Close errors are logged only at debug level so they cannot replace the result or exception
	 * of RunEngine.
	 */
	private static void closeQuietly(PDDocument pdDocument)
	{
		try
		{
			if (pdDocument != null)
			{
				pdDocument.close();
			}
		}
		catch (Exception e)
		{
			log.debug(e.getMessage());
		}
	}
}
