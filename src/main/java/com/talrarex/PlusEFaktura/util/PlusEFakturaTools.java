package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.attachment.ActionTypes;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Statyczne narzedzia modulu Plus E-faktura: dekodowanie adresow i tekstow, tresc wiadomosci,
 * czesci wiadomosci, mapowanie indeksow oraz obsluga zalacznikow niebedacych fakturami.
 */
public class PlusEFakturaTools
{
	public static Logger log = Logger.getLogger(PlusEFakturaTools.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	private static final String CONTINUE = "CONTINUE";
	private static final String NEW_LINE_MARK = "@PCTNEWLINE@";
	private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z!/][^>]*>");
	private static final Map<String, String> EXTS_FOR_SUBTYPE = new HashMap<String, String>();

	static
	{
		EXTS_FOR_SUBTYPE.put("plain", "txt");
		EXTS_FOR_SUBTYPE.put("html", "html;htm");
		EXTS_FOR_SUBTYPE.put("jpeg", "jpg;jpeg");
		EXTS_FOR_SUBTYPE.put("pjpeg", "jpg;jpeg");
		EXTS_FOR_SUBTYPE.put("tiff", "tif;tiff");
		EXTS_FOR_SUBTYPE.put("msword", "doc");
		EXTS_FOR_SUBTYPE.put("vnd.ms-excel", "xls");
		EXTS_FOR_SUBTYPE.put("vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		EXTS_FOR_SUBTYPE.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		EXTS_FOR_SUBTYPE.put("x-zip-compressed", "zip");
		EXTS_FOR_SUBTYPE.put("pkcs7-signature", "sig;p7s");
		EXTS_FOR_SUBTYPE.put("x-pkcs7-signature", "sig;p7s");
		EXTS_FOR_SUBTYPE.put("pkcs7-mime", "p7m");
		EXTS_FOR_SUBTYPE.put("x-pkcs7-mime", "p7m");
		EXTS_FOR_SUBTYPE.put("rfc822", "eml");
	}

	/**
	 * Dekoduje tekst zakodowany wg RFC 2047 (np. =?UTF-8?Q?...?=). Null daje pusty napis.
	 */
	public static String decodeText(String text)
	{
		return decodeText(text, true);
	}

	/**
	 * Dekoduje tekst zakodowany wg RFC 2047. Tekst, ktorego nie da sie zdekodowac, zwracany jest
	 * bez zmian.
	 * @param nullAsEmpty - czy null ma zostac zamieniony na pusty napis
	 */
	public static String decodeText(String text, boolean nullAsEmpty)
	{
		if (text == null)
		{
			return nullAsEmpty ? "" : null;
		}
		try
		{
			return MimeUtility.decodeText(text);
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("Nie udalo sie zdekodowac tekstu: " + text);
			return text;
		}
	}

	/**
	 * Wyciaga sam adres e-mail z napisu postaci "Nazwa <adres@domena>".
	 * @return adres lub null, gdy napis nie zawiera adresu
	 */
	public static String getAddressFromString(String text)
	{
		if (StringUtils.isBlank(text))
		{
			return null;
		}
		try
		{
			String address = new InternetAddress(text.trim(), false).getAddress();
			if (StringUtils.contains(address, "@"))
			{
				return address.trim();
			}
		}
		catch (AddressException e)
		{
			log.debug("Niepoprawny adres e-mail: " + text);
		}
		int start = text.lastIndexOf('<');
		int stop = text.lastIndexOf('>');
		if (start != -1 && stop > start && text.substring(start, stop).contains("@"))
		{
			return text.substring(start + 1, stop).trim();
		}
		return null;
	}

	/**
	 * @return adres nadawcy wiadomosci (pierwszy adres z pola From) lub pusty napis
	 */
	public static String getFrom(Message message)
	{
		try
		{
			Address[] addresses = message.getFrom();
			if (addresses != null)
			{
				for (Address address : addresses)
				{
					if (address != null)
					{
						String from = getAddressFromString(decodeText(address.toString()));
						if (from != null)
						{
							return from;
						}
					}
				}
			}
		}
		catch (MessagingException e)
		{
			log.error(e.getMessage(), e);
		}
		return "";
	}

	/**
	 * @return tresc wiadomosci jako tekst (czesci text/plain, a gdy ich brak - text/html
	 * zamieniony na tekst) lub pusty napis
	 */
	public static String getMessageContent(Message message)
	{
		try
		{
			return getMessageContent(decomposePart(message));
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Tresc z czesci wiadomosci, ktore nie sa zalacznikami: teksty czesci text/plain laczone
	 * znakiem nowej linii; gdy ich brak, czesci text/html zamienione na tekst.
	 */
	public static String getMessageContent(List<Part> parts)
	{
		List<String> plainTexts = new ArrayList<String>();
		List<String> htmlTexts = new ArrayList<String>();
		if (parts != null)
		{
			for (Part part : parts)
			{
				try
				{
					if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || getPartFileName(part) != null)
					{
						continue;
					}
					if (part.isMimeType("text/plain"))
					{
						plainTexts.add(String.valueOf(getPartContent(part)));
					}
					else if (part.isMimeType("text/html"))
					{
						htmlTexts.add(GetMessageFromHtml(String.valueOf(getPartContent(part))));
					}
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
		if (!plainTexts.isEmpty())
		{
			return StringUtils.join(plainTexts, Constants.ENTER);
		}
		return StringUtils.join(htmlTexts, Constants.ENTER);
	}

	/**
	 * Zamienia HTML na tekst (jsoup), zachowujac podzial na linie. Tekst bez znacznikow HTML
	 * zwracany jest bez zmian.
	 */
	public static String GetMessageFromHtml(String html)
	{
		if (StringUtils.isBlank(html) || !HTML_TAG.matcher(html).find())
		{
			return StringUtils.defaultString(html);
		}
		Document document = Jsoup.parse(html);
		Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
		document.outputSettings(settings);
		document.select("br").after(NEW_LINE_MARK);
		document.select("p, div, tr, li, h1, h2, h3, h4, h5, h6").before(NEW_LINE_MARK);
		document.select("td, th").before(" ");
		String text = Jsoup.clean(document.body().html(), "", Safelist.none(), settings);
		text = Parser.unescapeEntities(text, false);
		text = text.replace(NEW_LINE_MARK, "\n").replaceAll("[ \\t\\x0B\\f\\r]*\\n[ \\t\\x0B\\f\\r]*", "\n");
		return text.replaceAll("\\n{3,}", "\n\n").trim();
	}

	/**
	 * Tresc maila do zapisu w indeksie: pusta tresc daje "N/A", pozostala - przycieta z bialych znakow.
	 */
	public static String verifyEmailContent(String emailContent)
	{
		if (StringUtils.isBlank(emailContent))
		{
			return "N/A";
		}
		return emailContent.trim();
	}

	/**
	 * @return identyfikator indeksu o podanej nazwie w klasie dokumentow lub "-1", gdy klasa
	 * lub indeks nie istnieje
	 */
	public static String GetIndexIdForDocClass(String className, String indexName)
	{
		try
		{
			if (StringUtils.isBlank(className) || StringUtils.isBlank(indexName))
			{
				return "-1";
			}
			DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
			DocumentClass documentClass = documentClassService.getDocumentClass(className, "indexes");
			if (documentClass != null && documentClass.getIndexes() != null)
			{
				for (DocumentClassIndex index : documentClass.getIndexes())
				{
					if (indexName.trim().equals(index.getName()))
					{
						return String.valueOf(index.getId());
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return "-1";
	}

	/**
	 * @param subtype - podtyp MIME, np. "pdf" dla application/pdf
	 * @return rozszerzenia plikow dla podtypu oddzielone srednikiem (nieznany podtyp - sam podtyp)
	 */
	public static String getExtFromMIME(String subtype)
	{
		if (subtype == null)
		{
			return "";
		}
		String lower = subtype.toLowerCase();
		String exts = EXTS_FOR_SUBTYPE.get(lower);
		return exts != null ? exts : lower;
	}

	/**
	 * Laczy pola wartosci wpisu "id;wartosc" (wszystko po identyfikatorze) separatorem
	 * Constants.INDEX_VALUE_EXTERNAL_SEPARATOR, np. ["5","a","b"] daje "a;b".
	 */
	public static String joinIndexValue(String[] indexEntry)
	{
		if (indexEntry == null || indexEntry.length < 2)
		{
			return "";
		}
		StringBuilder value = new StringBuilder(indexEntry[1]);
		for (int i = 2; i < indexEntry.length; i++)
		{
			value.append(Constants.INDEX_VALUE_EXTERNAL_SEPARATOR).append(indexEntry[i]);
		}
		return value.toString();
	}

	/**
	 * Rzuca IndexesMappingException, chyba ze opcja IndexesMappingException ma wartosc CONTINUE.
	 */
	public static void handleException(AdditionalOptions additionalOptions) throws IndexesMappingException
	{
		if (additionalOptions == null || !CONTINUE.equalsIgnoreCase(additionalOptions.getIndexesMappingException()))
		{
			log.warn("Blad mapowania indeksow przerywa przetwarzanie wiadomosci");
			clientLog.warn("Blad mapowania indeksow przerywa przetwarzanie wiadomosci");
			throw new IndexesMappingException();
		}
		log.info("Blad mapowania indeksow - kontynuacja przetwarzania");
	}

	/**
	 * Obsluga zalacznika, ktory nie jest faktura, wg reguly z wyjatku: IGNORE pomija plik,
	 * ADDTODOCCLASS dodaje go do klasy dokumentow z wartosci akcji (o ile zgodzi sie na to klasa
	 * NonInvoiceAttachmentProcessor) z indeksami ustawionymi przez te klase.
	 * @return identyfikator dodanego pliku lub null, gdy plik nie zostal dodany
	 */
	public static String handleAttachmentService(AttachmentServiceException ase) throws IndexesMappingException
	{
		Attachment rule = ase.getAttachmentService();
		File file = ase.getFile();
		AdditionalOptions additionalOptions = ase.getAdditionalOptions();
		String fileId = null;
		try
		{
			if (rule != null && ActionTypes.ADDTODOCCLASS.name().equalsIgnoreCase(rule.getActionType()))
			{
				InterfaceExecutor executor = new InterfaceExecutor();
				if (executor.executeShouldProcessNonInvoiceAttachment(ase.getMail(), file, additionalOptions))
				{
					DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
					DocumentClass documentClass = documentClassService.getDocumentClass(rule.getActionValue());
					if (documentClass == null)
					{
						log.warn("Klasa dokumentow " + rule.getActionValue() + " dla zalacznika nie istnieje. Zalacznik nie zostanie dodany");
						clientLog.warn("Klasa dokumentow " + rule.getActionValue() + " dla zalacznika nie istnieje. Zalacznik nie zostanie dodany");
					}
					else
					{
						Set<String> indexes = executor.executeSetIndexesForNonInvoiceAttachment(ase.getMail(), file, additionalOptions);
						String login = additionalOptions.getAdministrationUserLogin();
						if (StringUtils.isBlank(login) || !Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(login))
						{
							login = "admin";
						}
						boolean asNewVersion = "TRUE".equalsIgnoreCase(additionalOptions.getAddFileAsNewVerForAttachment());
						fileId = AddAttachmentsToArchiveAction.addToArchive(String.valueOf(documentClass.getId()), file, indexes.toArray(),
								asNewVersion, login, additionalOptions, new AddResult());
						log.info("Zalacznik " + file.getName() + " dodany do klasy dokumentow " + rule.getActionValue() + ", id pliku: " + fileId);
						clientLog.info("Zalacznik " + file.getName() + " dodany do klasy dokumentow " + rule.getActionValue() + ", id pliku: " + fileId);
					}
				}
				else
				{
					log.info("Klasa obslugi zalacznikow odrzucila zalacznik " + file.getName());
				}
			}
			else
			{
				log.info("Zalacznik " + (file != null ? file.getName() : "") + " jest ignorowany");
				clientLog.info("Zalacznik " + (file != null ? file.getName() : "") + " jest ignorowany");
			}
		}
		catch (IndexesMappingException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			if (file != null && additionalOptions != null)
			{
				AddAttachmentsToArchiveAction.controlTemporaryFileExistence(file, additionalOptions);
			}
		}
		return fileId;
	}

	/**
	 * @param duration - czas w milisekundach
	 * @return czas w postaci GG:MM:SS.mmm
	 */
	public static String moduleDuration(long duration)
	{
		long hours = duration / 3600000L;
		long minutes = (duration / 60000L) % 60;
		long seconds = (duration / 1000L) % 60;
		long millis = duration % 1000L;
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}

	/**
	 * Zamienia ukosniki wsteczne na zwykle, np. "C:\tmp" na "C:/tmp". Null zostaje null.
	 */
	public static String convertBackslashesToSlashes(String path)
	{
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * Rozklada part (np. wiadomosc) na czesci koncowe, schodzac w glab wszystkich multipartow.
	 */
	public static List<Part> decomposePart(Part part) throws MessagingException, IOException
	{
		List<Part> parts = new ArrayList<Part>();
		Object content = getPartContent(part);
		if (content instanceof Multipart)
		{
			Multipart multipart = (Multipart) content;
			for (int i = 0; i < multipart.getCount(); i++)
			{
				parts.addAll(decomposePart(multipart.getBodyPart(i)));
			}
		}
		else
		{
			parts.add(part);
		}
		return parts;
	}

	/**
	 * Zawartosc parta. Gdy deklarowany zestaw znakow jest nieznany, tresc czytana jest jako UTF-8.
	 */
	public static Object getPartContent(Part part) throws MessagingException, IOException
	{
		try
		{
			return part.getContent();
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("Nieznane kodowanie czesci wiadomosci: " + e.getMessage() + ". Odczyt jako UTF-8");
			return new String(IOUtils.toByteArray(part.getInputStream()), "UTF-8");
		}
	}

	/**
	 * Metoda poszukuje "glebokich" partow wiadomosci, czyli partow "wewnatrz" partow - czesto zalaczniki
	 * znajduja sie w zagniezdzonych czesciach wiadomosci
	 * @param part
	 * @return Lista bezposrednich podpartow podanego parta lub sam part, jesli nie jest on typu Multipart
	 */
	public static ArrayList<Part> deepPartSearch(Part part) {
		ArrayList<Part> listOfParts = null;
		
		try{
			if(part != null){
				// The list is created before getContent, so a part whose content cannot be read
				// yields an empty list rather than null. Null is returned only for a null part.
				listOfParts = new ArrayList<Part>();
				Multipart multipart = null;
				
				Object content = part.getContent();
				// Only one level is unfolded. A multipart nested deeper is returned as a single
				// part.
				if (content instanceof Multipart){
					multipart = (Multipart)content;
					int multipartCounter = 0;
					
					try{
						// Petla konczy sie wyjatkiem rzuconym przez getBodyPart po ostatniej czesci
						while(true){
							Part internalPart = multipart.getBodyPart(multipartCounter);
							listOfParts.add(internalPart);
							multipartCounter++;
						}
					}
					catch(Throwable e){
						
					}
				}
				else{
					// Jesli to nie multipart, to pojedynczy part
					listOfParts.add(part);
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return listOfParts;
	}
	
	/**
	 * Metoda do odczytywania nazwy pliku part. Jesli parametr file name jest null, to szuka go
	 * w parametrach content type
	 * @param part
	 * @return nazwa pliku lub null
	 */
	public static String getPartFileName(Part part){
		String fileName = null;
		
		try{
			String disposition = part.getDisposition();
			fileName = part.getFileName();
			
			// The content-type fallback is used only for attachment parts without a file name.
			// Other parts collected above already have one.
			if(disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT) && fileName == null){
				String sContentType = part.getContentType();
				if (StringUtils.isNotBlank(sContentType)){
					ContentType contentType = new ContentType(sContentType);
					ParameterList paramList = contentType.getParameterList();
					if(paramList != null){
						Enumeration<String> enumParamList = paramList.getNames();
						if(enumParamList != null){
							while(enumParamList.hasMoreElements()){
								String sParamName = enumParamList.nextElement();
								if(StringUtils.isNotBlank(sParamName)){
									// Takes the first parameter whose name contains "name", such
									// as "name" or "filename".
									if(sParamName.toLowerCase().contains("name")){
										fileName = contentType.getParameter(sParamName);
										break;
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return fileName;
	}
}
