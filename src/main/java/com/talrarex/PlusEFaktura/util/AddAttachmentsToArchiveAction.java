/*
 * Turns one mail message into archive documents. addAttachmentsToArchive picks the files out of
 * the message: the attachment parts of a multipart, or for a single-part message its body,
 * uuencoded blocks or raw PDF text. It filters them by the accepted and ignored extension lists,
 * gathers index values as id;value strings and saves each file to a temporary directory through
 * save and copyBitstreamToFile. preparationsForAdding runs the analysis interfaces and passes the
 * file to addToArchive, which converts each index to a typed value and stores the document. A
 * monthly invoice count is checked before archiving and raised after documents marked through the
 * static engineUsed flag.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.ini.INIFile;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class AddAttachmentsToArchiveAction {
	/**
	 * General diagnostic logger; most user-visible messages are written both here and to
	 * clientLog, so a change to one message text usually needs the same change in its twin.
	 */
	public static Logger log = Logger.getLogger(AddAttachmentsToArchiveAction.class);
	/**
	 * Named logger, separate from the class logger, that receives the messages meant for the
	 * module's client-facing log, including the list of index mappings after each successful
	 * archive.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	/**
	 * Static, so it is shared by every call. This class only ever sets it to false, before each
	 * file; it reads it after archiving to decide whether the new document counts toward the
	 * monthly invoice limit, so a file only counts if something sets it to true in between.
	 */
	public static boolean engineUsed;
	
	/**
	 * Special list entry that matches only an empty extension, such as a file name with no dot;
	 * see shouldProcessExtension.
	 */
	public static final String NO_EXTENSION = "NO_EXTENSION";
	/**
	 * Wildcard entry that matches any extension. In the ignored list it is skipped for extensions
	 * already accepted, so there it ignores only what the accepted list did not match.
	 */
	public static final String ALL_EXTENSIONS = "*";
	
	/**
	 * Funkcja realizuje analizowanie wiadomosci i jej zalacznikow poprzez przekazanie ich
	 * do kolejnych metod
	 * 
	 * @param configFile - Obiekt klasy INIFile pozwalajacy na dostep do informacji o naszym pliku konfiguracyjnym
	 * @param mailboxEmail - zmienna typu String z adresem email skrzynki, do ktorej przyszla nasza wiadomosc
	 * @param message - obiekt klasy Message, ktory reprezentuje nasza wiadomosc i wykorzystywany jest do jej analizy
	 * (pozyskiwanie informacji na jej temat, odnajdywanie zalacznikow)
	 * @param msgId - identyfikator wiadomosci
	 * @param additionalOptions - obiekt AdditionalOptions zawierajacy dodatkowe informacje odnosnie zachowania sie modulu
	 * @param licensePath - sciezka do pliku, w ktorym przechowywana jest informacja o ilosci wykorzystanych faktur
	 * @param limitSize - zmienna typu integer, ktora okresla miesieczny limit liczby faktur, ktore
	 * mozna dodac do archiwum. Wartosc 0 wylacza sprawdzanie limitu.
	 * @return Obiekt klasy AddResult zawierajacy identyfikatory dodanych faktur wraz
	 * z ewentualnym komunikatem o zaistnialych bledach
	 * @throws LicenseException 
	 * @throws IndexesMappingException
	 * @throws IOException
	 */
	public static AddResult addAttachmentsToArchive(INIFile configFile, String mailboxEmail,  Message message, String msgId, AdditionalOptions additionalOptions, String licensePath, int limitSize) throws LicenseException, IndexesMappingException, IOException{
		// Every normal exit returns the shared AddResult, also after swallowed errors. Only
		// LicenseException, IndexesMappingException and IOException leave as exceptions, while any
		// other exception is logged and ends processing with whatever was recorded so far.
		// Document ids are appended in file order: a real id, -1 for a save or archive failure, or
		// -2 for an unaccepted extension or an interrupted analysis.
		log.trace("******************** AddAttachmentsToArchive(INIFile, mailboxEmail="+ mailboxEmail +", Message, msgId="+ msgId +", AdditionalOptions, licensePath, limitSize="+ String.valueOf(limitSize) + ") ********************");
		AddResult addResult = new AddResult();
		// -1 means no count read yet; LicenseManagement overwrites it before any limit check uses
		// it.
		int noOfInvoices = -1;
		
		try{
			// Each name below is the index, in the document class, that should receive one mail
			// property; a blank name turns that index off, and a name missing from the class only
			// produces a warning.
			String differentDocClasses = additionalOptions.getDifferentDocClasses();
			String archiveClass = ""; //klasa dokumentow
			String emailIndex = additionalOptions.getEmailToIndexForAttachment();
			String dateIndex = additionalOptions.getDateToIndexForAttachment();
			String subjectIndex = additionalOptions.getSubjectToIndexForAttachment();
			String contentIndex = additionalOptions.getContentToIndexForAttachment();
			String attachmentNameIndex = additionalOptions.getAttachmentNameToIndexForAttachment();
			String extIndex = additionalOptions.getExtensionToIndexForAttachment();
			String msgIdIndex = additionalOptions.getMessageIdToIndexForAttachment();
			// Set to the id of the 'Faktura elektroniczna' index once it has been looked up; -1
			// follows the same not-found convention as the GetIndexIdForDocClass results below.
			String eInvoiceIndexId = "-1";
			
			// The options object also carries per-message state: the last-attachment flag is
			// cleared and the message id set here, before any file is handed to the engine or to
			// the analysis interfaces that receive these options.
			additionalOptions.setLastAttachmentInMail(false);
			additionalOptions.setCurrentMessageId(msgId);
			
			// Sender, decoded subject and body text are read once per message and reused as index
			// values for every file taken from it.
			String emailAddress = PlusEFakturaTools.getFrom(message);
			String emailSubject = PlusEFakturaTools.decodeText(message.getSubject());
			String emailContent = PlusEFakturaTools.getMessageContent(message);
			// Collects index entries as id;value strings, which addToArchive splits on semicolons,
			// taking the first field as the index id; being a set, an identical entry added twice
			// is kept once.
			Set<String> indexesMail = new HashSet<String>();
			
			// Both lists are semicolon-separated extension entries from the options; a null
			// accepted list stops each file with NO_ACCEPTED_ATTACHMENT_EXTENSIONS instead of
			// failing.
			String acceptableExts = additionalOptions.getAcceptableExts();
			String ignoredExts = additionalOptions.getIgnoredExts();
	
			try{
				File tempFile = null;
				// The content type of the object decides the path: a Multipart is handled entirely
				// inside the branch below, which returns or throws from its catch handler, while
				// any other content falls through to the single-part handling.
				Object content = message.getContent();
				
				/* Content jest z klasy Multipart */
				if (content instanceof Multipart){
					// attachmentParts keeps the parts that will be handled, and
					// attachmentsToInvestigate their number, which drives both the up-front limit
					// check and the last-attachment flag.
					ArrayList<Part> attachmentParts = new ArrayList<Part>();
					int attachmentsToInvestigate = 0;
					
					Multipart mp = (Multipart)message.getContent();
					int multipartCounter = 0;
					
					try{
						// Petla konczy sie wyjatkiem rzuconym przez getBodyPart po ostatniej czesci
						while(true){
							Part partFromMultipart = mp.getBodyPart(multipartCounter);
							
				    		// Dokonujemy "glebokiego" przeszukiwania partow (czyli partow w partach)
							ArrayList<Part> partDecomposition = PlusEFakturaTools.deepPartSearch(partFromMultipart);
							
							// Jesli tablica partow z "glebokiego" przeszukiwania nie zawiera partow, 
							// to nie ma co dalej rozpatrywac
							if(partDecomposition != null && partDecomposition.size() > 0){
					    		// A part is kept when its disposition is attachment, or when it is
					    		// inline or has no disposition but still carries a file name; an
					    		// inline part without a file name, such as body text, is skipped.
					    		for(Part part : partDecomposition){
					    			String disposition = part.getDisposition();
									if(disposition != null){
										if (disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
											attachmentParts.add(part);
											attachmentsToInvestigate++;
										}
										else if(disposition.equalsIgnoreCase(Part.INLINE) && part.getFileName() != null){
											attachmentParts.add(part);
											attachmentsToInvestigate++;
										}
									}
									else{
										if(part.getFileName() != null){
											attachmentParts.add(part);
											attachmentsToInvestigate++;
										}
									}
					    		}
							}
							
							multipartCounter++;
						}
						
					}
					catch(Throwable th){
						// At this point attachmentsToInvestigate is final, so the whole message is
						// checked against the monthly limit before any of its parts is archived.
						log.info("Ilosc zalacznikow do sprawdzenia: " + attachmentsToInvestigate);
						
						noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);
						// A limit of 0 turns the check off. Otherwise the remaining quota is
						// limitSize minus the current count, with -1 read as 0 and any count below
						// -1 refused outright. Example: limit 100, count 97 and 4 attachments give
						// 100 - 97 = 3 < 4, so the message is refused; with count -1 the quota is
						// the full 100.
						if( (limitSize != 0) && (noOfInvoices < -1 || (limitSize - Math.max(noOfInvoices, 0)) < attachmentsToInvestigate)){
							throw new LicenseException("UWAGA!!! Analiza tej wiadomosci spowoduje przekroczenie miesiecznego limitu " 
														+ limitSize + " faktur. Praca modulu Plus E-faktura zostanie przerwana. "
														+ "Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji.");
						}
						
						log.info("To jest Multipart Message. Szukanie zalacznikow o podanych rozszerzeniach");
						// Counts named attachments from 1; when it equals attachmentsToInvestigate
						// the current part is the last one, and the options report that to later
						// steps.
						int noOfAttachment = 1;
						// Default document class from the options; it can be replaced below, per
						// extension, when different classes are turned on.
						archiveClass = additionalOptions.getDocClassName();
						log.info("Analizowanie poszczegolnych partow wiadomosci");
			
						// Czesci w tej tablicy to zalaczniki lub czesci ze znana nazwa pliku
						for (Part part : attachmentParts) {
							try{
								// A part for which getPartFileName gives null is only logged and
								// produces no document id.
								String nameOfTheFile = PlusEFakturaTools.getPartFileName(part);
	   	
								if(nameOfTheFile != null){
									log.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
									clientLog.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
									if(noOfAttachment == attachmentsToInvestigate){	
										additionalOptions.setLastAttachmentInMail(true);
									}
									noOfAttachment++;
									
									// Cleared before each attachment so that only the engine run
									// for this attachment decides whether it counts toward the
									// license; the index set is started fresh for the same reason.
									engineUsed = false;
									indexesMail = new HashSet<String>();
									
									log.debug("Nazwa pliku w zalaczniku: " + nameOfTheFile);
									// The decoded name is the one used from here on for extension
									// matching and for the temporary file.
									nameOfTheFile = PlusEFakturaTools.decodeText(nameOfTheFile);
									log.debug("Oryginalna nazwa pliku po dekodowaniu: " + nameOfTheFile);
									
									if(acceptableExts == null){
										log.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym "
												+ " modulu Plus E-faktura");
										clientLog.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym "
												+ " modulu Plus E-faktura");
										addResult.setMsgStatus(MsgStatus.NO_ACCEPTED_ATTACHMENT_EXTENSIONS);
										continue;
									}
									
									boolean extAccepted = false;
									boolean extIgnored = false;
									String createdExt = "";
									String[] extsTable = acceptableExts.split(";");
									String[] ignoredExtsTable = ignoredExts.split(";");
								
									// The extension is the text after the last dot, and stays
									// empty when the name has no dot, which is what lets a
									// NO_EXTENSION entry match.
									int lastDot = nameOfTheFile.lastIndexOf(".");
									if(lastDot != -1){
										createdExt = nameOfTheFile.substring((lastDot + 1), nameOfTheFile.length());
									}
									// The first accepted entry that matches wins; its index
									// entries are built and the break below ends the loop, so
									// later entries are never tried for this attachment.
									for (int i = 0; i < extsTable.length; i++) {
										if (!shouldProcessExtension(createdExt, extsTable[i])) {
											continue;
										}
										
										extAccepted = true;
										
										// When the match came from the contains rule rather than
										// from equality, the extension and file name take the
										// accepted entry's spelling. Example: entry pdf and file
										// invoice.PDF1 give invoice.pdf with createdExt pdf, while
										// an exact match such as invoice.PDF keeps its name. A *
										// or NO_EXTENSION match never renames, since neither text
										// is contained in a real extension.
										if(!createdExt.equalsIgnoreCase(extsTable[i]) && createdExt.toLowerCase().contains(extsTable[i].toLowerCase())){	//Jesli rozszerzenie rozni sie od akceptowanego
											createdExt = extsTable[i].toLowerCase();
											nameOfTheFile = nameOfTheFile.substring(0, lastDot) + "." + createdExt;
										}
										
										// For files other than pdf, when the option holds TRUE in
										// any case, the class is read from the DifferentDocClasses
										// section under the upper-cased accepted entry, for
										// example key XML for entry xml; it replaces the current
										// class only if that class exists in the archive.
										if( StringUtils.isNotBlank(differentDocClasses) && differentDocClasses.equalsIgnoreCase("TRUE") && !createdExt.equalsIgnoreCase("pdf") ){
											String otherDocClass = configFile.getStringProperty("DifferentDocClasses", extsTable[i].toUpperCase());
											if(StringUtils.isNotBlank(otherDocClass)){
												DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
												DocumentClass otherDocClassEntity = documentClassService.getDocumentClass(otherDocClass);
												if(otherDocClassEntity != null){
													archiveClass = otherDocClass;
												}
												else{
													log.warn("Klasa dokumnetow " + otherDocClass + " nie istnieje w systemie PlusWorkflow. Uzycie klasy "
															+ "dokumentow dla plikow o rozszerzeniu pdf");
													clientLog.warn("Klasa dokumnetow " + otherDocClass + " nie istnieje w systemie PlusWorkflow. Uzycie klasy "
															+ "dokumentow dla plikow o rozszerzeniu pdf");
												}
											}
											else{
												log.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
														+ extsTable[i] + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
												clientLog.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
														+ extsTable[i] + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
											}
										}
										
										//Zapisanie do indeksow informacji z maila
										try{
											// Each mail property is added only when its index name
											// is set and the chosen class has that index, so the
											// ids come from the class the document will be stored
											// in; an error in this block is logged and the
											// attachment still goes on.
											if( StringUtils.isNotBlank(emailIndex) ){
												String emailIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, emailIndex);
												if(!emailIndexId.equalsIgnoreCase("-1")){
													String sender = emailAddress;
													// A blank sender is stored as N/A, so this index
													// still gets a value.
													if( StringUtils.isBlank(sender) )
														sender = "N/A";
													indexesMail.add(emailIndexId+";"+sender);
												}
												else{
													log.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
												}
											}
											if( StringUtils.isNotBlank(dateIndex) ){
												String dateIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, dateIndex);
												if(!dateIndexId.equalsIgnoreCase("-1")){
													// The sent date is written as yyyy-MM-dd; a message
													// without a sent date adds no date entry at all.
													Date newDate = message.getSentDate();
													SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
													if(newDate != null){
														indexesMail.add(dateIndexId+";"+dateFormat.format(newDate));
													}
												}
												else{
													log.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
												}
											}
											if( StringUtils.isNotBlank(subjectIndex) ){
												String subjectIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, subjectIndex);
												if(!subjectIndexId.equalsIgnoreCase("-1"))
													indexesMail.add(subjectIndexId+";"+emailSubject);
												else{
													log.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
												}
											}
											if( StringUtils.isNotBlank(contentIndex) ){
												String contentIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, contentIndex);
												if(!contentIndexId.equalsIgnoreCase("-1"))
													indexesMail.add(contentIndexId+";"+PlusEFakturaTools.verifyEmailContent(emailContent));
												else{
													log.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
												}
											}
											if( StringUtils.isNotBlank(extIndex) ){
												String extIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, extIndex);
												if(!extIndexId.equalsIgnoreCase("-1")){
													// The extension index receives the accepted entry
													// lower-cased, not the file's own extension, so a
													// match through entry * stores * as the value.
													indexesMail.add(extIndexId + ";" + extsTable[i].toLowerCase());
												}
												else{
													log.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												}
											}
											if( StringUtils.isNotBlank(msgIdIndex) ){
												String msgIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, msgIdIndex);
												if(!msgIdIndexId.equalsIgnoreCase("-1")){
													indexesMail.add(msgIdIndexId + ";" + msgId);
												}
												else{
													log.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												}
											}
										}
										catch(Exception e){
											log.error(e.getMessage(), e);
										}
										// Stops at the first accepted match; extAccepted stays
										// false only when no entry matched at all.
										break;
									}
									
									//Sprawdzenie czy rozszerzenie nie jest ignorowane przez modul Plus E-faktura
									if(ignoredExtsTable.length > 0){
										// Ignoring is checked after acceptance and overrides it: a
										// file both accepted and ignored is skipped without a
										// document id. Blank entries are passed over, and a *
										// entry counts only when the extension was not accepted.
										for (int i = 0; i < ignoredExtsTable.length; i++) {
											if (StringUtils.isBlank(ignoredExtsTable[i])){
												continue;
											}
											if (extAccepted && ignoredExtsTable[i].equalsIgnoreCase(ALL_EXTENSIONS)){
												continue;
											}
											if (shouldProcessExtension(createdExt, ignoredExtsTable[i])) {
												extIgnored = true;
												break;
											}
										}
									}
									
									if(extIgnored){
										log.info("Rozszerzenie " + createdExt + " jest ignorowane przez modul Plus E-faktura");
										clientLog.info("Rozszerzenie " + createdExt + " jest ignorowane przez modul Plus E-faktura");
										continue;
									}
									
									if(extAccepted){
										log.info("Jest to akceptowany zalacznik o rozszerzeniu " + createdExt.toLowerCase() + ". Przygotowanie do dodania do archiwum");
										clientLog.info("Jest to akceptowany zalacznik o rozszerzeniu " + createdExt.toLowerCase() + ". Przygotowanie do dodania do archiwum");
										String newlyAddedFileId = "";
							
										//metoda save zapisuje zalaczniki w formie obiektow typu File
										tempFile = save(nameOfTheFile, part.getInputStream(), additionalOptions);
										// The part stream has just been copied into a temporary
										// file; a null result or a missing file sends the
										// attachment to the TEMPORARY_FILE_SAVE_ERROR branch with
										// id -1.
										if(tempFile != null && tempFile.exists()){	// gdy udalo sie utworzyc i zapisac plik tymczasowy
											try{
												// The attachment-name index stores the temporary
												// file's name, which is the decoded name after save
												// has replaced the characters not allowed in file
												// names.
												if( StringUtils.isNotBlank(attachmentNameIndex) ){
													String attachmentNameIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, attachmentNameIndex);
													if(!attachmentNameIndexId.equalsIgnoreCase("-1"))
														indexesMail.add(attachmentNameIndexId+";"+tempFile.getName());
													else{
														log.warn("Indeks o nazwie " + attachmentNameIndex + " nie istnieje w klasie dokumentow " + archiveClass +
																". Brak mozliwosci przypisania wartosci");
														clientLog.warn("Indeks o nazwie " + attachmentNameIndex + " nie istnieje w klasie dokumentow " + archiveClass +
																". Brak mozliwosci przypisania wartosci");
													}
												}
				
												//dla plikow pdf i sig uruchamiany jest silnik Plus E-faktura, dla pozostalych indeks 'Faktura elektroniczna' otrzymuje wartosc NIE
												eInvoiceIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, "Faktura elektroniczna");
												// Only pdf and sig files go to PlusEFakturaEngine,
												// which receives the collected index set along with
												// the mail data; any other extension gets NIE in the
												// index looked up just above, when the class has
												// that index.
												if(createdExt.equalsIgnoreCase("pdf") || createdExt.equalsIgnoreCase("sig")){
													Set<String> EFakturaEngineResult = PlusEFakturaEngine.RunEngine(message, indexesMail, 
																												tempFile, archiveClass, eInvoiceIndexId, emailAddress, mailboxEmail,
																												emailSubject, emailContent, additionalOptions, addResult);
													// The engine result replaces the collected indexes
													// only when it has at least as many entries.
													// Example: with 5 collected entries a result of 7
													// replaces them, while a result of 3 is dropped and
													// the 5 are kept; a null result also keeps them.
													if(EFakturaEngineResult != null && (EFakturaEngineResult.size() >= indexesMail.size())){
														indexesMail.clear();
														indexesMail.addAll(EFakturaEngineResult);
													}
												}else{
													if(!eInvoiceIndexId.equalsIgnoreCase("-1")){
														if(!createdExt.equalsIgnoreCase("pdf") && !createdExt.equalsIgnoreCase("sig")){
															indexesMail.add(eInvoiceIndexId+";"+"NIE");
														}
													}
												}
											}
											catch(AttachmentServiceException ase){
												// AttachmentServiceException and
												// IndexesMappingException are passed up to the
												// per-attachment handlers; any other failure in the
												// index or engine step is logged and the file is
												// still archived with the indexes gathered so far.
												throw ase;
											}
											catch(IndexesMappingException e){
												throw e;
											}
											catch(Exception e){
												log.error(e.getMessage(), e);
											}
											// preparationsForAdding gives the new file id, -2 when
											// the analysis interfaces stop the add, or -1 on
											// failure, and it also removes the temporary file when
											// the options ask for that.
											newlyAddedFileId = preparationsForAdding(message, tempFile, indexesMail, archiveClass, additionalOptions, addResult);
										}
										else{	// blad przy tworzeniu pliku tymczasowego
											newlyAddedFileId = "-1";
											addResult.setMsgStatus(MsgStatus.TEMPORARY_FILE_SAVE_ERROR);
											log.warn("Nie udalo sie utworzyc pliku tymczasowego. Dodawanie zalacznika do archiwum wstrzymane");
											clientLog.warn("Nie udalo sie utworzyc pliku tymczasowego. Dodawanie zalacznika do archiwum wstrzymane");
										}
										// Each accepted or unaccepted attachment adds one id;
										// ignored attachments, parts without a name and
										// attachments stopped by an exception add none.
										addResult.addDocId(newlyAddedFileId);
	
										// Zliczanie faktur dla celow licencjonowania
										if(StringUtils.isNotBlank(newlyAddedFileId) && !newlyAddedFileId.equalsIgnoreCase("-1") 
											&& !newlyAddedFileId.equalsIgnoreCase("-2") && engineUsed
											&& (limitSize != 0)){
											LicenseManagement.incrementNoOfInvoices(licensePath);
										}
									}
									else{
										log.info("Rozszerzenie " + createdExt + " nie jest akceptowane przez modul Plus E-faktura");
										clientLog.info("Rozszerzenie " + createdExt + " nie jest akceptowane przez modul Plus E-faktura");
										// -2 marks an attachment whose extension matched no
										// accepted entry.
										addResult.addDocId("-2");
										addResult.setMsgStatus(MsgStatus.UNACCEPTED_ATTACHMENT_EXTENSION_FOUND);
									}
								}
								else{
									log.info("Part bez zalacznika");
								}
							}
							catch(LicenseException le){
								throw le;
							}
							catch(AttachmentServiceException ase){
								// An AttachmentServiceException marks the attachment as a
								// non-invoice: the status is cleared, the non-invoice count raised
								// and the exception passed to handleAttachmentService, and the
								// loop then goes on with the next part.
								log.info("Detekcja zalacznika zamiast faktury");
								clientLog.info("Detekcja zalacznika zamiast faktury");
								addResult.clearMsgStatus();
								addResult.incrementNonIncoives();
								
								PlusEFakturaTools.handleAttachmentService(ase);
							}
							catch(IndexesMappingException e){
								throw e;
							}
							catch(Exception exc){
								// Any other error on one part is logged and the next part is
								// processed.
								log.error(exc.getMessage(), exc);
							}
						}
						// Returns after the last part, so the single-part code below never runs
						// for a Multipart.
						return addResult;	// konczymy szukanie zalacznikow
					}
				}
				
				//Content nie jest typu Multipart - jest typu np. InputStream
				log.info("Wiadomosc nie jest typu Multipart. Analizowanie zawartosci");
				// Single-part path: the content type decides what is extracted, and at most one
				// accepted entry is acted on.
				engineUsed = false;
				String nameOfTheFile = "";
				archiveClass = additionalOptions.getDocClassName();
				// The full header value, with parameters such as name and charset, is kept so that
				// ContentType can parse both the base type and those parameters below.
				String sType = message.getContentType(); //pobiera typ zawartosci - np. image/jpeg; name= ...
				InputStream is;
				if(acceptableExts == null){
					log.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym modulu Plus E-faktura");
					clientLog.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym modulu Plus E-faktura");
					addResult.setMsgStatus(MsgStatus.NO_ACCEPTED_ATTACHMENT_EXTENSIONS);
					return addResult;
				}
				String[] extsTable = acceptableExts.split(";");
				String[] ignoredExtsTable = ignoredExts.split(";");
				
				if (StringUtils.isNotBlank(sType)){
					ContentType contentType = new ContentType(sType);
					String baseType = contentType.getBaseType();
					String sSubtype = contentType.getSubType();
					
					// getExtFromMIME maps the subtype to one or more candidate extensions
					// separated by semicolons; each candidate is tried against each list entry.
					String[] extsForSubtype = PlusEFakturaTools.getExtFromMIME(sSubtype).split(";");
					boolean finishExtsTableLoop = false;
					boolean bExtFound = false;
					boolean bExtIgnored = false;
					
					//Sprawdzenie czy rozszerzenie nie jest ignorowane przez modul Plus E-faktura
					if(ignoredExtsTable.length > 0){
						// Only sets bExtIgnored, which is read at the end to choose between the
						// ignored and the not-accepted outcome when no accepted extension matched.
						finishExtsTableLoop = false;
						for (int i = 0; i < ignoredExtsTable.length; i++) {
							for (int j = 0; j < extsForSubtype.length; j++) {
								if (StringUtils.isNotBlank(ignoredExtsTable[i]) && shouldProcessExtension(extsForSubtype[j], ignoredExtsTable[i])) {
									bExtIgnored = true;
									finishExtsTableLoop = true;
									break;
								}
							}
							
							if(finishExtsTableLoop){
								break;
							}
						}
					}
					
					for (int i = 0; i < extsTable.length; i++) {
						// A text/plain body is taken on the first pass whatever the lists hold,
						// because its files are searched inside the text. As that match happens
						// with i at 0, text/plain blocks are compared with the first accepted
						// entry only, and that entry also decides the pdf and sig routing further
						// down.
						for (int j = 0; j < extsForSubtype.length; j++) {
							if (shouldProcessExtension(extsForSubtype[j], extsTable[i])
									|| (baseType.equalsIgnoreCase("text/plain"))) {
								bExtFound = true;
								// Extracted names and streams go into two parallel lists, the same
								// position for the same file, and are processed together after
								// extraction.
								List<String> nameOfTheFileList = new ArrayList<String>();
								List<InputStream> isList = new ArrayList<InputStream>();

								if (baseType.equalsIgnoreCase("text/plain")) {
									String messageTextContent = (String) message.getContent(); // pobiera tresc maila jako String
								
									// A blank body moves on to the next candidate without
									// finishing the loops, so it yields no file; bExtFound is
									// already true, so no not-accepted result is reported either.
									if (StringUtils.isBlank(messageTextContent)) {
										continue;
									}

									String begin666 = "begin 666";
									// The end marker is the line "end" after the block's begin line
									String end = "\nend";
									String percentPDF = "%PDF";
									String percentsEOF = "%%EOF";

									String enter = System
											.getProperty("line.separator");
									String carriageReturn = "\r";

									// Two layouts are recognised, in this order: uuencoded blocks
									// from begin 666 to a line holding end, and raw PDF text from
									// %PDF to %%EOF. A uuencoded block anywhere in the text wins,
									// and PDF text is only looked for when there is none.
									int iIndexOfBegin666 = messageTextContent
											.indexOf(begin666, 0);
									int iIndexOfEnd = messageTextContent.indexOf(
											end, iIndexOfBegin666);						
									int iIndexOfPercentPDF = messageTextContent
											.indexOf(percentPDF, 0);
									int iIndexOfPercentsEOF = messageTextContent
											.indexOf(percentsEOF, 0);
									int noOfAttachment = 1;

									if ((iIndexOfBegin666 != -1)
											&& (iIndexOfEnd != -1)) {
										log.info("Wykryto wiadomosc zawierajaca zalacznik/zalaczniki zakodowane w UUENCODE. Analizowanie kolejnych zalacznikow");
										clientLog.info("Wykryto wiadomosc zawierajaca zalacznik/zalaczniki zakodowane w UUENCODE. Analizowanie kolejnych zalacznikow");

										// przeszukujemy w glab maila w poszukiwaniu zalacznikow
										while ((iIndexOfBegin666 != -1)
												&& (iIndexOfEnd != -1)) {
											log.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
											clientLog.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
											// A block runs from its begin line up to and including
											// the end marker, the form MimeUtility decodes as
											// uuencode; the name is the rest of the begin line.
											String oneAttachment = messageTextContent.substring(iIndexOfBegin666, iIndexOfEnd + end.length());
											nameOfTheFile = oneAttachment.substring(begin666.length(), oneAttachment.length());
											
											// The name ends at the platform line separator. With a
											// \n separator and mail lines ending in \r\n, the name
											// keeps a trailing \r, which the extension check
											// strips and trim removes later. Example: '
											// invoice.pdf\r' gives extension pdf and name
											// invoice.pdf.
											int iIndexOfEnter = nameOfTheFile
													.indexOf(enter);
											// Blocks without a name line, without a dot in the
											// name or with another extension are skipped by moving
											// both markers past the current end marker.
											if ((nameOfTheFile.compareTo("") == 0)
													|| (iIndexOfEnter == -1)) {
												iIndexOfBegin666 = messageTextContent
														.indexOf(
																begin666,
																iIndexOfEnd
																		+ end.length());
												iIndexOfEnd = messageTextContent
														.indexOf(
																end,
																iIndexOfBegin666);
												continue;
											}
											nameOfTheFile = nameOfTheFile.substring(0, iIndexOfEnter);
				
											int iIndexOfLastDot = nameOfTheFile.lastIndexOf(".");
											if (iIndexOfLastDot == -1) {
												iIndexOfBegin666 = messageTextContent
														.indexOf(
																begin666,
																iIndexOfEnd
																		+ end.length());
												iIndexOfEnd = messageTextContent
														.indexOf(
																end,
																iIndexOfBegin666);
												continue;
											}
											
											String foundFileExt = nameOfTheFile.substring(iIndexOfLastDot + 1, nameOfTheFile.length());
											if (foundFileExt.endsWith(carriageReturn)) {
												foundFileExt = foundFileExt.substring(0, foundFileExt.length() - carriageReturn.length());
											}
											
											// Unlike the multipart path, this is an exact
											// case-insensitive comparison, so the contains rule, *
											// and NO_EXTENSION do not select uuencoded blocks.
											if (!foundFileExt.equalsIgnoreCase(extsTable[i])) {
												iIndexOfBegin666 = messageTextContent
														.indexOf(
																begin666,
																iIndexOfEnd
																		+ end.length());
												iIndexOfEnd = messageTextContent
														.indexOf(
																end,
																iIndexOfBegin666);
												continue;
											}
				
											// usuwamy spacje i entery z
											// przodu i z tylu stringa
											nameOfTheFile = nameOfTheFile.trim();
				
											// Dekodowanie zalacznika zakodowanego w UUENCODE
											byte[] b = oneAttachment.getBytes();
											ByteArrayInputStream bais = new ByteArrayInputStream(
													b);
											is = MimeUtility.decode(bais,"uuencode");
											// decode returns a stream that reads the array as it
											// is consumed; closing a ByteArrayInputStream has no
											// effect, so the decoded stream stays readable.
											bais.close();
				
											// Dodajemy nowa nazwe i InputStream do list potrzbnych dalej
											nameOfTheFileList.add(nameOfTheFile);
											isList.add(is);
				
											// The next search starts after the end marker just
											// used, so each block is taken once; when no further
											// begin line exists the loop ends, because the begin
											// position is -1 even if an end is found.
											iIndexOfBegin666 = messageTextContent.indexOf(begin666, iIndexOfEnd + end.length());
											iIndexOfEnd = messageTextContent.indexOf(end, iIndexOfBegin666);
										}
				
									} else if ((iIndexOfPercentPDF != -1)
											&& (iIndexOfPercentsEOF != -1)) {
										log.info("Wykryto wiadomosc zawierajaca zalacznik/zalaczniki pdf. Analizowanie kolejnych zalacznikow");
										clientLog.info("Wykryto wiadomosc zawierajaca zalacznik/zalaczniki pdf. Analizowanie kolejnych zalacznikow");
										// przeszukujemy w glab maila w poszukiwaniu zalacznikow
										while ((iIndexOfPercentPDF != -1)
												&& (iIndexOfPercentsEOF != -1)) {
											log.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
											clientLog.info(" - Zalacznik numer " + String.valueOf(noOfAttachment));
											// A PDF block spans from %PDF through the first %%EOF
											// after the previous block. Example: %PDF at 10 and
											// %%EOF at 500 give a first block from 10 to 505, and
											// the next search for both markers starts at 505.
											String oneAttachment = messageTextContent
													.substring(
															iIndexOfPercentPDF,
															iIndexOfPercentsEOF
																	+ percentsEOF
																			.length());
				
											// Zamiana tresci zalacznika pdf na strumien, w kodowaniu,
											// w ktorym javax.mail odczytal tresc maila (domyslnie us-ascii)
											byte[] b = oneAttachment.getBytes(MimeUtility.javaCharset(StringUtils.defaultIfBlank(contentType.getParameter("charset"), "us-ascii")));
											ByteArrayInputStream bais = new ByteArrayInputStream(b);
			
											// Dodajemy nowa nazwe i InputStream do list potrzbnych dalej
											nameOfTheFileList.add("");
											isList.add(bais);
				
											iIndexOfPercentPDF = messageTextContent
													.indexOf(
															percentPDF,
															iIndexOfPercentsEOF
																	+ percentsEOF
																			.length());
											iIndexOfPercentsEOF = messageTextContent
													.indexOf(
															percentsEOF,
															iIndexOfPercentsEOF
																	+ percentsEOF
																			.length());
										}
									}
								} else {
									// Any other content type is taken as one file: the name comes
									// from the name parameter of the content type, looked up
									// without regard to case, and may be null, and the stream is
									// the raw message stream.
									nameOfTheFile = contentType.getParameter("Name");
									is = message.getInputStream(); //zwraca np. obrazek

									// Dodajemy nowa nazwe i InputStream do list potrzbnych dalej
									nameOfTheFileList.add(nameOfTheFile);
									isList.add(is);

								}
							
								//Analiza przygotowanych list
								for (int q = 0; q < nameOfTheFileList.size(); q++) {
									
									// The last entry of the list sets the last-attachment flag
									// before it is processed.
									if(q == nameOfTheFileList.size() - 1)
										additionalOptions.setLastAttachmentInMail(true);
									
									nameOfTheFile = nameOfTheFileList.get(q);
									is =  isList.get(q);
				
									// A blank name gets a random one with the matched entry's
									// extension. nextLong can return Long.MIN_VALUE, whose
									// absolute value overflows and stays negative, so that case
									// becomes 0. Example: -42 gives zalacznik42.pdf for entry pdf.
									if( StringUtils.isBlank(nameOfTheFile) ){
										SecureRandom random = new SecureRandom(); 
										long n = random.nextLong();
								    	if (n == Long.MIN_VALUE) {
								    		n = 0;
								        } else {
								        	n = Math.abs(n);
								        } 
										
								    	String randomNumber = String.valueOf(n);
								    	String addedExt = extsTable[i].toLowerCase();
								    	nameOfTheFile = "zalacznik" + randomNumber + "." + addedExt;
									}
									else if( (nameOfTheFile.split("[.]")).length == 1 ){
										// A name with no dot, so that splitting on dots gives one
										// piece, gets the entry's extension appended; for example
										// invoice becomes invoice.pdf.
										String addedExt = extsTable[i].toLowerCase();
										nameOfTheFile = nameOfTheFile + "." + addedExt;
									}
									
									log.debug("Nazwa pliku w zalaczniku: " + nameOfTheFile);
									nameOfTheFile = PlusEFakturaTools.decodeText(nameOfTheFile);
									log.debug("Oryginalna nazwa pliku po dekodowaniu: " + nameOfTheFile);
				
									int lastDot = nameOfTheFile.lastIndexOf(".");
									String createdExt = nameOfTheFile.substring((lastDot + 1),nameOfTheFile.length());
									
									// As on the multipart path, only an extension matched by the contains
									// rule takes the accepted entry's name.
									if(!createdExt.equalsIgnoreCase(extsTable[i]) && createdExt.toLowerCase().contains(extsTable[i].toLowerCase())){	//Jesli rozszerzenie rozni sie od akceptowanego
										String addedExt = extsTable[i].toLowerCase();
										nameOfTheFile = nameOfTheFile.substring(0, lastDot) + "." + addedExt;
									}
				
									// Same per-extension class choice as on the multipart path,
									// keyed by the upper-cased accepted entry.
									if ( StringUtils.isNotBlank(differentDocClasses) && 
											(differentDocClasses.equalsIgnoreCase("TRUE")) && 
											!(createdExt.equalsIgnoreCase("pdf"))) {
										String otherDocClass = configFile.getStringProperty("DifferentDocClasses", extsTable[i].toUpperCase());
										
										if (StringUtils.isNotBlank(otherDocClass)){
											DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
											DocumentClass otherDocClassEntity = documentClassService.getDocumentClass(otherDocClass);
											
											if (otherDocClassEntity != null) {
												archiveClass = otherDocClass;
											} 
											else {
												log.warn("Klasa dokumnetow " + otherDocClass + " nie istnieje w systemie PlusWorkflow."
														+ " Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
												clientLog.warn("Klasa dokumnetow " + otherDocClass + " nie istnieje w systemie PlusWorkflow."
														+ " Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
											}
										} 
										else {
											log.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
													+ extsTable[i].toLowerCase() + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
											clientLog.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
													+ extsTable[i].toLowerCase() + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
										}
									}
				
									//Zapisanie do indeksow informacji z maila
									try{
										// Same mail-property entries as on the multipart path,
										// looked up in the class chosen just above.
										if( StringUtils.isNotBlank(emailIndex) ){
											String emailIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, emailIndex);
											if(!emailIndexId.equalsIgnoreCase("-1")){
												String sender = emailAddress; 
												if( StringUtils.isBlank(sender) )
													sender = "N/A";
												indexesMail.add(emailIndexId+";"+sender);
											}
											else{
												log.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
										if( StringUtils.isNotBlank(dateIndex) ){
											String dateIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, dateIndex);
											if(!dateIndexId.equalsIgnoreCase("-1")){
												Date newDate = message.getSentDate();
												SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
												if(newDate != null){
													indexesMail.add(dateIndexId+";"+dateFormat.format(newDate));
												}
											}
											else{
												log.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
										if( StringUtils.isNotBlank(subjectIndex) ){
											String subjectIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, subjectIndex);
											if(!subjectIndexId.equalsIgnoreCase("-1"))
												indexesMail.add(subjectIndexId+";"+emailSubject);
											else{
												log.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
										if( StringUtils.isNotBlank(contentIndex) ){
											String contentIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, contentIndex);
											if(!contentIndexId.equalsIgnoreCase("-1"))
												indexesMail.add(contentIndexId+";"+PlusEFakturaTools.verifyEmailContent(emailContent));
											else{
												log.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
										if( StringUtils.isNotBlank(extIndex) ){
											String extIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, extIndex);
											if(!extIndexId.equalsIgnoreCase("-1")){
												indexesMail.add(extIndexId + ";" + extsTable[i].toLowerCase());
											}
											else{
												log.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
										if( StringUtils.isNotBlank(msgIdIndex) ){
											String msgIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, msgIdIndex);
											if(!msgIdIndexId.equalsIgnoreCase("-1")){
												indexesMail.add(msgIdIndexId + ";" + msgId);
											}
											else{
												log.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
												clientLog.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass +
														". Brak mozliwosci przypisania wartosci");
											}
										}
									}
									catch(Exception e){
										log.error(e.getMessage(), e);
									}
				
									// Zapisywanie zalacznika jako pliku tymczasowego
									tempFile = save(nameOfTheFile, is, additionalOptions);
				
									// A failed save adds -1 and TEMPORARY_FILE_SAVE_ERROR in the
									// else branch; on success the name index and the engine step
									// run before the limit check.
									if( tempFile!=null && tempFile.exists() ){
										try{
											if( StringUtils.isNotBlank(attachmentNameIndex) ){
												String attachmentNameIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, attachmentNameIndex);
												if(!attachmentNameIndexId.equalsIgnoreCase("-1")){
													indexesMail.add(attachmentNameIndexId+";"+tempFile.getName());
												}
												else{
													log.warn("Indeks o nazwie " + attachmentNameIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + attachmentNameIndex + " nie istnieje w klasie dokumentow " + archiveClass +
															". Brak mozliwosci przypisania wartosci");
												}
											}
				
											//dla plikow pdf i sig uruchamiany jest silnik Plus E-faktura, dla pozostalych indeks 'Faktura elektroniczna' otrzymuje wartosc NIE
											eInvoiceIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, "Faktura elektroniczna");
											// Here the pdf and sig decision uses the matched
											// accepted entry, not the file's own extension.
											if(!extsTable[i].equalsIgnoreCase("pdf") && !extsTable[i].equalsIgnoreCase("sig")){
												if(!eInvoiceIndexId.equalsIgnoreCase("-1")){
													if(!extsTable[i].equalsIgnoreCase("pdf") && !extsTable[i].equalsIgnoreCase("sig")){
														indexesMail.add(eInvoiceIndexId+";"+"NIE");
													}
												}
											}else{
												Set<String> EFakturaEngineResult = PlusEFakturaEngine.RunEngine(message, indexesMail, tempFile, archiveClass,
																										eInvoiceIndexId, emailAddress, mailboxEmail, emailSubject,
																										emailContent, additionalOptions, addResult);
												if(EFakturaEngineResult != null && (EFakturaEngineResult.size() >= indexesMail.size())){
													indexesMail.clear();
													indexesMail.addAll(EFakturaEngineResult);
												}
											}
										}
										catch(AttachmentServiceException ase){
											throw ase;
										}
										catch(IndexesMappingException e){
											throw e;
										}
										catch(Exception e){
											log.error(e.getMessage(), e);
										}
										
										// As on the multipart path, the limit is checked before
										// the document is added, so nothing past it is archived.
										if(engineUsed && (limitSize != 0)){
											// Counted per document: the stored count is read again
											// and the add is refused once it has reached the
											// limit. Example: limit 50 and count 50 throw, while
											// count 49 lets this document through, after which the
											// count is raised to 50.
											noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);
											if(noOfInvoices < -1 || limitSize <= noOfInvoices){
												throw new LicenseException("UWAGA!!! Przekroczono miesieczny limit " + limitSize 
																			+ " faktur. Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji.");
											}
										}
										// Same result handling as on the multipart path: one id
										// per file, and a license increment only for a real id
										// with engineUsed set.
										String newlyAddedFileId = preparationsForAdding(message, tempFile, indexesMail, archiveClass, additionalOptions, addResult);
										addResult.addDocId(newlyAddedFileId);
										
										// Zliczanie faktur dla celow licencjonowania
										if(StringUtils.isNotBlank(newlyAddedFileId) && !newlyAddedFileId.equalsIgnoreCase("-1") 
											&& !newlyAddedFileId.equalsIgnoreCase("-2") && engineUsed
											&& (limitSize != 0)){
											LicenseManagement.incrementNoOfInvoices(licensePath);
										}
									}
									else{
										log.warn("Nie udalo sie utworzyc pliku tymczasowego. Dodawanie zalacznika do archiwum wstrzymane");
										clientLog.warn("Nie udalo sie utworzyc pliku tymczasowego. Dodawanie zalacznika do archiwum wstrzymane");
										addResult.addDocId("-1");
										addResult.setMsgStatus(MsgStatus.TEMPORARY_FILE_SAVE_ERROR);
									}
								}
				
								// Once the lists for one match are processed both loops stop, so
								// at most one accepted entry is acted on per message.
								finishExtsTableLoop = true;
								break;
							}
						}
						if(finishExtsTableLoop)
							break; // koniec przelatywania po wymaganych rozszerzeniach
						
					}
					
					// No candidate matched any accepted entry: report ignored when the ignored
					// list caught one, otherwise record -2 and the not-accepted status.
					if(!bExtFound){
						if(bExtIgnored){
							log.info("Rozszerzenia dla typu zawartosci " + baseType + " jest ignorowane przez modul Plus E-faktura");
							clientLog.info("Rozszerzenia dla typu zawartosci " + baseType + " jest ignorowane przez modul Plus E-faktura");
						}
						else{
							log.info("Rozszerzenia dla typu zawartosci " + baseType + " nie sa akceptowane przez modul Plus E-faktura");
							clientLog.info("Rozszerzenia dla typu zawartosci " + baseType + " nie sa akceptowane przez modul Plus E-faktura");
							addResult.addDocId("-2");
							addResult.setMsgStatus(MsgStatus.UNACCEPTED_ATTACHMENT_EXTENSION_FOUND);
						}
					}
				
					return addResult;
				}
				else{
					// A missing content type leaves the message without documents and sets
					// UNKNOWN_MAIL_CONTENT.
					log.info("Nieznany typ ContentType. Dodawania zalacznika z maila wstrzymane");
					clientLog.info("Nieznany typ ContentType. Dodawania zalacznika z maila wstrzymane");
					addResult.setMsgStatus(MsgStatus.UNKNOWN_MAIL_CONTENT);
				}
			}
			catch(LicenseException le){
				throw le;
			}
			catch(AttachmentServiceException ase){
				// On this path an AttachmentServiceException ends the handling of the whole
				// message, since it is caught outside the extraction loops.
				log.info("Detekcja zalacznika zamiast faktury");
				clientLog.info("Detekcja zalacznika zamiast faktury");
				addResult.clearMsgStatus();
				addResult.incrementNonIncoives();
				PlusEFakturaTools.handleAttachmentService(ase);
			}
			catch(IndexesMappingException e){
				throw e;
			}
			catch(IOException e){
				throw e;
			}
			catch(Exception exc){
				log.error(exc.getMessage(), exc);
			}
		}
		catch(LicenseException le){
			// License, index-mapping and IO exceptions are rethrown unchanged at both try levels;
			// everything else is logged and the partial result returned.
			throw le;
		}
		catch(IndexesMappingException e){
			throw e;
		}
		catch(IOException e){
			throw e;
		}
		catch(Exception exc){
			log.error(exc.getMessage(), exc);
		}
		
		return addResult;
	}
	
	/**
	 * Metoda sprawdza, czy rozszerzenie pliku pasuje do podanego rozszerzenia
	 * (rownosc, zawieranie, symbol * lub brak rozszerzenia dla NO_EXTENSION).
	 * 
	 * @param extension rozszerzenie pliku
	 * @param processedExtension podawane rozszerzenie pliku do sprawdzenia
	 * @return TRUE jesli rozszerzenie powinno byc przetworzone, w przeciwnym przypadku FALSE
	 */
	private static boolean shouldProcessExtension(String extension, String processedExtension) {
		// Four ways to match, all case-insensitive: equal, the extension containing the entry, the
		// * wildcard, or an empty extension against NO_EXTENSION. The contains rule is broad:
		// entry pdf matches pdf1 and xpdf, and entry ml matches xml and html.
		if (extension.equalsIgnoreCase(processedExtension)
				|| extension.toLowerCase().contains(processedExtension.toLowerCase())
			    || processedExtension.equalsIgnoreCase(ALL_EXTENSIONS)
			    || (extension.isEmpty() && processedExtension.equalsIgnoreCase(NO_EXTENSION))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Funkcja wywoluje interfejsy analizy wiadomosci i ustawiania dodatkowych indeksow,
	 * a nastepnie, jesli analiza na to pozwala, dodaje plik do archiwum.
	 * Na koniec usuwa plik tymczasowy, jesli jest to wlaczone w opcjach.
	 * 
	 * @param message - aktualnie obslugiwana wiadomosc
	 * @param file - plik ktory ma byc dodany
	 * @param indexesMail - set zawierajacy indeksy
	 * @param archiveClass - klasa do ktorej dodajemy
	 * @param additionalOptions - opcje
	 * @param addResult - obiekt kontekstu
	 * @return - DocId, -1 przy bledzie lub -2 gdy analiza przerwala dodawanie
	 * @throws IndexesMappingException
	 */
	public static String preparationsForAdding(Message message, File file, Set<String> indexesMail, String archiveClass, AdditionalOptions additionalOptions, AddResult addResult) throws IndexesMappingException{
		log.trace("******************** PreparationsForAdding(Message, File, "
				+ "Set<String>, archiveClass="+archiveClass+", AdditionalOptions"
				+ ", AddResult) ********************");
		
		// Starts as -1, so any exception below, which is logged and swallowed, returns the failure
		// id.
		String newlyAddedFileId = "-1";
		// The user administration interface of the Shark engine is used in this method only to
		// check that the configured login exists.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration(); 
		
		try{
			InterfaceExecutor executor = new InterfaceExecutor();
	
			// Analysis runs first and the extra-index interface second, for every file, even when
			// the analysis says stop; the add goes on only when the answer is the text true in any
			// case, and a null answer stops it.
			String continueAdding = executor.executeAnalyzeMailContent(message, indexesMail, file, additionalOptions);
			// The set returned here, not indexesMail, is what gets stored, so this interface
			// decides the final index list.
			Set<String> allIndexes = executor.executeSetMoreIndexesForFile(message, indexesMail, file, additionalOptions);
			
			if(continueAdding != null && continueAdding.compareToIgnoreCase("true") == 0){
				String administrationLogin = additionalOptions.getAdministrationUserLogin();
				// A blank login, or one that the user administration does not know, falls back to
				// the login admin.
				if( StringUtils.isBlank(administrationLogin) || !uga.doesUserExist(administrationLogin) ){
					administrationLogin = "admin";
				}
				
				boolean addFileAsNewVer = true;	//domyslnie dodajemy jako nowa wersja
				// A file whose name ends in eml or EML counts as a mail and uses the mail option,
				// and any other file uses the attachment option, so a mixed-case ending such as
				// Eml takes the attachment option; only TRUE, in any case, keeps new-version
				// saving on.
				if(file.getName().endsWith("eml") || file.getName().endsWith("EML")){
					if(additionalOptions.getAddFileAsNewVerForMail().compareToIgnoreCase("TRUE") != 0)
						addFileAsNewVer = false;
				}
				else{	// nie jest to mail
					if(additionalOptions.getAddFileAsNewVerForAttachment().compareToIgnoreCase("TRUE") != 0)
						addFileAsNewVer = false;
				}
				
				DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
				// The class is looked up by name to get the numeric id that addToArchive expects.
				DocumentClass documentClass = documentClassService.getDocumentClass(archiveClass);
				String archiveClassId = documentClass.getId().toString();
				
				newlyAddedFileId = addToArchive(archiveClassId, file, allIndexes.toArray(), addFileAsNewVer, administrationLogin,
												additionalOptions, addResult);
			}
			else{
				newlyAddedFileId = "-2";
				addResult.setMsgStatus(MsgStatus.CUSTOM_ANALYZING_INTERRUPTION);
			}
			
			//Usuwanie pliku tymczasowego o ile wlaczone w opcjach
			controlTemporaryFileExistence(file, additionalOptions);
		}
		catch(IndexesMappingException e){
			throw e;
		}
		catch(Exception e){
			// An exception above also skips the temporary-file removal, so in that case the file
			// stays in the temporary directory.
			log.error(e.getMessage(), e);
		}
		return newlyAddedFileId;
	}
	
	/**
	 * Funkcja usuwa plik tymczasowy, jesli opcja usuwania plikow tymczasowych jest ustawiona na TRUE
	 * 
	 * @param file - zalacznik
	 * @param additionalOptions - opcje
	 */
	public static void controlTemporaryFileExistence(File file, AdditionalOptions additionalOptions){
		try{
			// Deletes only when the option is TRUE, ignoring case; a failed delete produces no
			// message.
			if(additionalOptions.getDeleteTemporaryFile() != null && additionalOptions.getDeleteTemporaryFile().compareToIgnoreCase("TRUE") == 0){
				boolean bDeleted = file.delete();
				if(bDeleted){
					log.debug("Plik tymczasowy usuniety");
				}
			}
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Funkcja do zapisu danego pliku w katalogu plikow tymczasowych.
	 * Zamienia w jego nazwie niedozwolone znaki, a nastepnie tworzy obiekt File, kopiuje do
	 * niego zawartosc przekazanego strumienia i zwraca ten obiekt
	 * 
	 * @param fileName - nazwa pliku
	 * @param inputstream - strumien pliku
	 * @param additionalOptions - opcje
	 * @return - obiekt typu File lub null w przypadku bledu
	 */
	protected static File save(String fileName, InputStream inputstream, AdditionalOptions additionalOptions){
		// Returns the written file, or null on a null argument or any failure, and callers treat
		// null as a save error.
		log.trace("******************** Save(fileName="+fileName+", InputStream, AdditionalOptions) ********************");
		String sFullDirPath = "";
		
		try {
			
			// A null name or stream returns null without touching the disk.
			if (fileName != null && inputstream != null) {
	
				// The name is decoded again and characters not allowed in Windows file names are
				// replaced: path separators, colon, *, ?, <, >, | and double quote become _, tab
				// and newline become a space, and carriage returns are removed. Example: faktura
				// 1/2:v?.pdf becomes faktura 1_2_v_.pdf.
				fileName=MimeUtility.decodeText(fileName);
				fileName=PlusEFakturaTools.convertBackslashesToSlashes(fileName);
				fileName=fileName.replaceAll("[/]", "_");
				fileName=fileName.replaceAll(":", "_");
				fileName=fileName.replaceAll("[*]", "_");
				fileName=fileName.replaceAll("[?]", "_");
				fileName=fileName.replaceAll("<", "_");
				fileName=fileName.replaceAll(">", "_");
				fileName=fileName.replaceAll("[|]", "_");
				fileName=fileName.replaceAll("\"", "_");
				fileName=fileName.replaceAll("\t", " ");
				fileName=fileName.replaceAll("\n", " ");
				fileName=fileName.replaceAll("\r", "");
				
				// The directory is read from the options for each file, and a trailing slash is
				// trimmed because copyBitstreamToFile adds its own separator.
				sFullDirPath = additionalOptions.getDirPathForTempFile();
				sFullDirPath = PlusEFakturaTools.convertBackslashesToSlashes(sFullDirPath);
				// Usuniecie koncowego ukosnika
				if(sFullDirPath.endsWith("/")){
					sFullDirPath = sFullDirPath.substring(0, sFullDirPath.length() - 1);
				}
				log.debug("Sciezka do pliku tymczasowego: " + sFullDirPath);
				
				String[] sExt;
				sExt = fileName.split("[.]");
				File uploadedDir = new File(sFullDirPath);
				
				// Both branches store the file the same way; a name without a dot only adds a
				// debug message.
				if(sExt.length > 1){
					File uploadedFile = copyBitstreamToFile(uploadedDir, fileName, inputstream);

					if(uploadedFile == null){
						return null;
					}
					else{
						return uploadedFile;
					}
				}
				else{
					log.debug("Zalacznik o nieznanym rozszerzeniu");
	
					File uploadedFile = copyBitstreamToFile(uploadedDir, fileName, inputstream);

					if(uploadedFile == null){
						return null;
					}
					else{
						return uploadedFile;
					}
				}
			}
			return null;
		} catch (Exception e){
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	
	/**
	 * Funkcja tworzy plik w podanym katalogu (istniejacy plik o tej nazwie zostaje usuniety)
	 * i kopiuje do niego bajty ze strumienia wejsciowego (zalacznika z maila)
	 * 
	 * @param uploadedDir - plik reprezentujacy katalog zalacznika
	 * @param FileName - nazwa pliku
	 * @param inputstream
	 * @return - obiekt typu File lub null w przypadku bledu
	 */
	public static File copyBitstreamToFile(File uploadedDir, String FileName, InputStream inputstream){
		log.trace("******************** CopyBitstreamToFile(File, FileName=" + FileName +", InputStream) ********************");
		File uploadedFile = null;
		
		 try{
			 // The path is the directory's string form, a slash and the name; an existing file of
			 // that name is deleted first, so a later attachment with the same name replaces an
			 // earlier one.
			 uploadedFile = new File(uploadedDir + "/" + FileName);
			 log.debug("Sciezka utworzonego pliku tymczasowego: " + uploadedFile.toString());
			 if (uploadedFile.exists()){
				 uploadedFile.delete();
			 }
			 
			 uploadedFile.createNewFile();
	
			 // The whole stream is read into memory before writing, so a file must fit in the
			 // heap; the input stream is not closed here.
			 byte []aFile = IOUtils.toByteArray(inputstream); 
			 FileOutputStream fos = new FileOutputStream(uploadedFile);
			 
			 //Kopiowanie strumienia na plik
			 byte[] buf = new byte[aFile.length];
			 for(int i = 0; i < aFile.length; i++){
				 buf[i] = aFile[i];
			 }

			 try{
				 fos.write(buf, 0, aFile.length);
			 }
			 finally{
				 // Closed in finally so the handle is released even when the write fails; the
				 // failure then becomes a null return through the outer catch.
				 fos.close();
			 }
			 log.debug("Zapis pliku tymczasowego zakonczony powodzeniem");
			 
			 return uploadedFile;
		 }
		 catch(Exception e){
			 log.error(e.getMessage(), e);
			 return null;
		 }
    }
	
	/**
	 * Funkcja dodaje plik z lokalnego katalogu do archiwum wraz z indeksami. Dodatkowy parametr pozwala
	 * na dodanie pliku jako nowej wersji. Zwraca Id nowo dodanego pliku lub -1, gdy cos poszlo nie tak.
	 * 
	 * @param docClassId - identyfikator klasy dokumentow
	 * @param file - plik do dodania
	 * @param asIndexes - tablica indeksow w postaci id;wartosc
	 * @param asNewVersionIfPossible - parametr pozwalajacy okreslic czy plik ma byc dodany 	
	 * jako nowa wersja
	 * @param administrationLogin - login uzytkownika dodajacego dokument
	 * @param additionalOptions - opcje
	 * @param addResult - obiekt kontekstu
	 * @return Id nowo dodanego pliku, -1 gdy zaszly bledy
	 * @throws IndexesMappingException 
	 */
	public static String addToArchive(String docClassId, File file, 
									  Object[] asIndexes, boolean asNewVersionIfPossible, String administrationLogin, 
			                          AdditionalOptions additionalOptions, AddResult addResult) throws IndexesMappingException{
		// Turns each id;value string into a value of the index's type, stores the file with those
		// values, runs the new-document archive actions and returns the stored file's id; apart
		// from IndexesMappingException, every failure ends in INDEXES_SAVE_ERROR and -1.
		log.trace("****************** SaveIndexesToAddedFile(docClassId="+ docClassId 
                          + ", File, Object[], asNewVersionIfPossible=" + String.valueOf(asNewVersionIfPossible) 
                          + ", administrationLogin, AdditionalOptions, AddResult) ******************");
	    // Readable name: value lines, logged only after the document has been stored.
	    List<String> indexMappingsWithNames = new ArrayList<String>();
	    
		try{
			// The vendor name decides below how date values are passed.
			String dbName = HibernateUtil.getDatabaseVendor().name();
			String[] asIndicies = new String[asIndexes.length];
			for(int i=0; i<asIndicies.length; i++){
				// Each element is expected to be an id;value string; toString is used because the
				// set arrives as an Object array.
				asIndicies[i] = asIndexes[i].toString();
				log.debug("Mapowanie indeksu ["+ i + "]:" + asIndicies[i]);
			}
			
			DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
			DocumentClass documentClass = documentClassService.get(Long.valueOf(docClassId));
	        Map<Long, Object> indexes = new HashMap<Long, Object>();
			
	        // Keys are index ids, so two entries with the same id leave only the one mapped last
	        // in array order.
	        for (int i = 0; i < asIndicies.length; i++) {
	        	String actualIndexName = "";
				try{
					String sIndex = asIndicies[i];
					// Split on every semicolon, so sSet[0] is the index id and the rest is the
					// value; a trailing empty value vanishes, so 12; splits to just 12, which the
					// typed branches read as no value and fill with 0, 0.0 or the epoch.
					String[] sSet = sIndex.split(";");
					
					// Index metadata is read by id; its type selects the conversion, and a type
					// other than integer, float or date keeps the value as text.
					IndexTable index = DBManagement.getIndex(sSet[0]);
					String indexName = index.getIndexName();
					actualIndexName = indexName;
					
					// Rozpatrywanie indeksow typu integer
					if(index.getIndexType().compareToIgnoreCase("integer") == 0){
						Long LValue = null;
						if(sSet.length == 1){	//brak wartosci - ustawiane jest 0
							LValue = new Long(0);
							indexMappingsWithNames.add(indexName+": "+String.valueOf(LValue));
						}
						else{
							// A non-numeric value throws here and is handled by the catch below as
							// a mapping error.
							LValue = new Long(sSet[1]);
							indexMappingsWithNames.add(indexName+": "+sSet[1]);
						}
						indexes.put(Long.valueOf(sSet[0]), LValue);
					}
					else if(index.getIndexType().compareToIgnoreCase("float") == 0){
						Double dValue = null;
						
						if(sSet.length == 1){	//brak wartosci - ustawiane jest 0.0
							dValue = new Double(0.0);
							indexMappingsWithNames.add(indexName+": "+String.valueOf(dValue));
						}
						else{		//Zamiana , na . i usuniecie wszystkich kropek poza ostatnia
							// Backslashes and spaces are removed and commas become dots. Example:
							// 1 234,56 becomes 1234.56; 1.234,56 becomes 1.234.56 and the loop
							// below drops dots until one is left, giving 1234.56.
							String sVariableValue = sSet[1].replaceAll("[\\\\]", "");
							sVariableValue = sVariableValue.replaceAll("[ ]", "");
							sVariableValue = sVariableValue.replaceAll("[,]", ".");
							
							int lastDotPos = sVariableValue.lastIndexOf(".");
							int dotPos = sVariableValue.indexOf(".", 0);
							// Each pass removes the first dot and recomputes both positions,
							// stopping once the first remaining dot is also the last.
							while(dotPos != -1 && dotPos != lastDotPos){ //dopoki znajdujemy kropki i sa rozne od lastDotPos
								sVariableValue = sVariableValue.replaceFirst("[.]", "");
								dotPos = sVariableValue.indexOf(".", dotPos);
								lastDotPos = sVariableValue.lastIndexOf(".");
							}
							
							dValue = new Double(sVariableValue);
							indexMappingsWithNames.add(indexName+": "+sSet[1]);
						}
						indexes.put(Long.valueOf(sSet[0]), dValue);
					}
					// Rozpatrywanie indeksow typu date
					else if(index.getIndexType().compareToIgnoreCase("date") == 0){
						Date DValue = null;
						
						if(sSet.length == 1){	//brak wartosci - ustawiana jest data 0
							// An empty date becomes the epoch, the Date of zero milliseconds.
							DValue = new Date(0);
							indexMappingsWithNames.add(indexName+": "+String.valueOf(DValue));
						}
						else{
							//Ujednolicanie separatorow w dacie do znaku /
	        				String sDate = sSet[1];
	        				// After these replacements day-first text with dots or dashes and
	        				// year-first text with dashes both reach the parser with slashes only.
	        				sDate = sDate.replaceAll("[\\\\]", "/"); 
	        				sDate = sDate.replaceAll("[-]", "/"); 
	        				sDate = sDate.replaceAll("[\u2013]", "/");	//polpauza
	        				sDate = sDate.replaceAll("[\u00ad]", "/"); 	//lacznik miekki (soft hyphen)
	        				sDate = sDate.replaceAll("[.]", "/");	//kropka
	        				
	        				// A day-first value in dd/MM/yyyy form parses with this pattern and
	        				// formats back to the same text, so it is rewritten year-first as
	        				// yyyy/MM/dd for Date.parse. A year-first value does not format back
	        				// identically and is passed on as it is. Text that cannot be parsed
	        				// throws and is reported as a mapping error.
	        				DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	        				Date tempDate = formatter.parse(sDate);
	        				
	        				if(sDate.compareTo(formatter.format(tempDate)) == 0){
	        					formatter = new SimpleDateFormat("yyyy/MM/dd");
	        					sDate = formatter.format(tempDate);
	        				}
	        				
							// Date.parse assumes the local time zone when none is given, so a
							// plain date becomes local midnight of that day.
							long time = Date.parse(sDate);	//deprecated
							DValue = new Date(time);
							
							indexMappingsWithNames.add(indexName+": "+sSet[1]);
						}
						// When the vendor name contains oracle the date goes into the map as a
						// yyyy-MM-dd string; other databases get the Date object.
						if(dbName.toLowerCase().contains("oracle")){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        					indexes.put(Long.valueOf(sSet[0]), sdf.format(DValue)); 
						}
						else{
							indexes.put(Long.valueOf(sSet[0]), DValue);
						}
					}
					else{
						// Text indexes hand all split pieces to joinIndexValue to form the stored
						// value.
						String sValue = PlusEFakturaTools.joinIndexValue(sSet);
						indexes.put(Long.valueOf(sSet[0]), sValue);
						indexMappingsWithNames.add(indexName+": "+sValue);
					}
				}
				catch(Exception e){
					// A failed index is left out of the map and recorded in the result.
					// handleException, given the options, may throw IndexesMappingException, which
					// is rethrown as a new one and ends the add; if it returns, mapping goes on
					// with the next index.
					log.error(e.getMessage(), e);
					log.info("Blad w mapowaniu indeksu o nazwie " + actualIndexName);
					addResult.setMsgStatus(MsgStatus.INDEX_MAPPING_EXCEPTION);
					addResult.addUnmappedIndex(actualIndexName);
					
					try{
						PlusEFakturaTools.handleException(additionalOptions);
					}
					catch(IndexesMappingException ime){
						throw new IndexesMappingException();
					}
				}
			}
	        
	        String docClassName = documentClass.getName();
	        
			log.info("Zapisywanie dokumentu w nowej wersji lub zapis indeksow");
			DocumentService documentService = ServiceFactory.getDocumentService();
			
			// The document is described by its class id, the temporary file's name and content,
			// the given user, the mapped indexes and the new-version flag; the file stream is
			// opened here from the temporary file.
			DocumentDefinition definition = new DocumentDefinition();
			
			definition.setDocumentClassId(documentClass.getId());
			definition.setFileName(file.getName());
			definition.setUserName(administrationLogin);
	        definition.setInputStream(new FileInputStream(file));
	        definition.setIndexes(indexes);
	        definition.setSaveAsNewVersion(asNewVersionIfPossible);
			
			WfDocument wfDocument = documentService.addDocument(definition);
			
			// A null document means nothing was stored: status INDEXES_SAVE_ERROR and id -1.
			if(wfDocument == null){
				addResult.setMsgStatus(MsgStatus.INDEXES_SAVE_ERROR);
				return "-1";
			}
			
			DocumentClassActionService documentClassActionService = CoreServiceFactory.getDocumentClassActionService();
			// Archive actions set up for new documents run right after storing, before the success
			// is logged.
			documentClassActionService.executeArchiveActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
			
	        log.info("Dokument wraz z indeksami zapisany w archiwum w klasie dokumentow " + docClassName);
	        log.info("INDEKSY:");
	        clientLog.info("Dokument wraz z indeksami zapisany w archiwum w klasie dokumentow " + docClassName);
	        clientLog.info("INDEKSY:");
	        for(String oneMapping : indexMappingsWithNames){
	        	log.info(oneMapping);
	        	clientLog.info(oneMapping);
	        }
	        // The returned id is that of the stored file of the document, which callers record as
	        // the new document id.
	        return String.valueOf(wfDocument.getFile().getId());
		}
		catch(IndexesMappingException e){
			throw e;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			//Zalacznik nie zostal pomyslnie dodany do archiwum
			addResult.setMsgStatus(MsgStatus.INDEXES_SAVE_ERROR);
			return "-1";
		}
	}
}
