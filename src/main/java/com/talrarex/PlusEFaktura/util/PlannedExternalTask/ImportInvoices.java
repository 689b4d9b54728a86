/*
 * Runs as a scheduled task that imports invoice attachments from one mailbox described in an INI
 * file. importInvoices validates the path, reads the Mailbox, Options and Forward sections into a
 * Properties, an AdditionalOptions and a ForwardConfig, fetches the license and its monthly limit,
 * and hands everything to importMessages; any Exception ends the run and is only logged.
 * importMessages opens the store and folder, keeps both on the options object for copy, skips
 * messages whose UID is already recorded as seen, and splits the rest by supplier. Supported
 * messages are archived, recorded as seen with a report row, then copied, forwarded or flagged for
 * deletion depending on whether anything was stored, while unsupported ones are forwarded, copied
 * and recorded as seen. The folder is closed with expunge and the store closed on every path out
 * of importMessages.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.AddAttachmentsToArchiveAction;
import com.talrarex.PlusEFaktura.util.AddResult;
import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.CheckSupplierAction;
import com.talrarex.PlusEFaktura.util.Constants;
import com.talrarex.PlusEFaktura.util.FilteredMessages;
import com.talrarex.PlusEFaktura.util.ForwardConfig;
import com.talrarex.PlusEFaktura.util.ForwardEmailAction;
import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.SeenMails;
import com.talrarex.PlusEFaktura.util.SeenMailsManager;
import com.talrarex.PlusEFaktura.util.Workaround;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.PlusEFaktura.util.report.Report;
import com.talrarex.PlusEFaktura.util.report.ReportManager;
import com.talrarex.ini.INIFile;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import com.sun.mail.pop3.POP3Folder;

/**
 * Zadanie zaplanowane importu faktur ze skrzynki e-mail opisanej w pliku INI modulu: sprawdza
 * licencje, a za nia (importMessages) odczytuje nowe wiadomosci, filtruje je po dostawcy,
 * archiwizuje zalaczniki wiadomosci obslugiwanych i przekazuje, kopiuje lub usuwa wiadomosci
 * zgodnie z opcjami.
 */
public class ImportInvoices extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(ImportInvoices.class);
	/**
	 * Named logger shared with PlusEFakturaEngine, which asks for the same name; the task writes
	 * short progress lines and warnings here beside the technical log.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	static final String MAILBOX = "Mailbox";
	static final String OPTIONS = "Options";
	static final String FORWARD = "Forward";
	/**
	 * Keys copied from the Mailbox section by readMailbox; a missing key becomes an empty string,
	 * which importMessages treats as the default for Port and Folder.
	 */
	static final String[] MAILBOX_KEYS = {"Protocol", "Host", "Port", "User", "Password", "Folder", "Email"};

	/**
	 * Scheduler entry point taking only the INI path; nothing is thrown back to the scheduler
	 * because every Exception is caught below and turned into log entries.
	 */
	@AdvancedTask(
		name="ImportInvoices", description="ImportInvoices_desc",
		cancelable=false,
		translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void importInvoices(@TaskParam(name="sIniFilePath",description="sIniFilePath_desc") String sIniFilePath)
	{
		log.info("************ ImportInvoices(sIniFilePath=" + sIniFilePath + ") ************");
		clientLog.info("Proces importu faktur rozpoczety");
		// Taken before the try so the duration is logged even when the import fails early.
		long startTime = new Date().getTime();
		try
		{
			// 1. parametr sprawdzany jak w SetLicense
			if (StringUtils.isBlank(sIniFilePath))
				throw new PlusEFakturaException("Wartosc zadania zaplanowanego ma niepoprawna wartosc - jest pusta");
			// Rejects the placeholder text left in the task parameter, compared without regard to
			// case.
			if (sIniFilePath.equalsIgnoreCase("ustaw parametr"))
				throw new PlusEFakturaException("Ustaw parametr zadania zaplanowanego");
			sIniFilePath = PlusEFakturaTools.convertBackslashesToSlashes(sIniFilePath);
			File iniFile = new File(sIniFilePath);
			// Both file checks run before any INI parsing: a path that is not a regular file, or a
			// name not ending in .ini in any case, stops the task with a warning.
			if (!iniFile.isFile())
				throw new PlusEFakturaException("Plik konfiguracyjny modulu Plus E-faktura nie istnieje w lokalizacji " + sIniFilePath);
			if (!iniFile.getName().toLowerCase().endsWith(".ini"))
				throw new PlusEFakturaException("Plik konfiguracyjny nie ma wymaganego rozszerzenia .ini");

			// 2. skrzynka, opcje i ustawienia przekazywania
			INIFile configFile = new INIFile(sIniFilePath);
			Properties mailbox = readMailbox(configFile);
			AdditionalOptions options = readOptions(configFile);
			ForwardConfig forwardConfig = readForwardConfig(configFile);

			// 3. licencja i miesieczny limit faktur
			License license = LicenseManager.getLicense();
			// The monthly limit is only passed through to the archiving action, which applies it
			// per message.
			int limitSize = LicenseManagement.getMonthlyLimit(license);

			importMessages(configFile, mailbox, options, forwardConfig, license.getPath(), limitSize);
		}
		catch (PlusEFakturaException e)
		{
			// Configuration and license problems are expected errors, so they go to both logs as
			// warnings without a stack trace.
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (LicenseException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (Exception e)
		{
			// Anything else is logged with its stack trace to the technical log only; the client
			// log sees just the closing line below.
			log.error(e.getMessage(), e);
		}
		String durationTime = PlusEFakturaTools.moduleDuration(new Date().getTime() - startTime);
		log.info("Czas trwania procesu importu faktur modulu Plus E-faktura: " + durationTime);
		clientLog.info("Proces importu faktur zakonczony. Czas trwania: " + durationTime);
	}

	/**
	 * Wszystko za bramka licencji: laczy sie ze skrzynka, pomija wiadomosci juz odczytane, filtruje
	 * po dostawcy, archiwizuje zalaczniki wiadomosci obslugiwanych, zapisuje je jako odczytane wraz
	 * z raportem i wykonuje przekazywanie, kopiowanie i usuwanie wedlug opcji. LicenseException
	 * (przekroczony limit) konczy import.
	 */
	public static void importMessages(INIFile configFile, Properties mailbox, AdditionalOptions options,
			ForwardConfig forwardConfig, String licensePath, int limitSize) throws LicenseException, Exception
	{
		String protocol = mailbox.getProperty("Protocol");
		String mailboxEmail = mailbox.getProperty("Email");
		Properties props = new Properties();
		// Connection and read timeouts share one constant and are keyed by protocol name, e.g.
		// mail.imap.timeout when Protocol is imap.
		props.put("mail." + protocol + ".connectiontimeout", Constants.CONNECT_TIMEOUT.toString());
		props.put("mail." + protocol + ".timeout", Constants.CONNECT_TIMEOUT.toString());
		Store store = Session.getInstance(props).getStore(protocol);
		String port = mailbox.getProperty("Port");
		// A blank Port passes -1, which JavaMail treats as the protocol's default port; a
		// non-numeric Port throws and ends the run through the generic catch.
		store.connect(mailbox.getProperty("Host"), StringUtils.isBlank(port) ? -1 : Integer.parseInt(port),
				mailbox.getProperty("User"), mailbox.getProperty("Password"));
		// A blank Folder falls back to INBOX; READ_WRITE is needed because messages are flagged
		// deleted and copied out of it.
		Folder folder = store.getFolder(StringUtils.defaultIfBlank(mailbox.getProperty("Folder"), "INBOX"));
		folder.open(Folder.READ_WRITE);
		// copy reads the store and source folder back from options, so both must be set before any
		// message is handled.
		options.setStore(store);
		options.setFolder(folder);
		// Creates the temporary directory, with parents, before the archiving step needs it; an
		// existing directory is left as is.
		new File(options.getDirPathForTempFile()).mkdirs();
		try
		{
			// Only the text TRUE, in any case, enables an option here and in the checks below; any
			// other value, null included, means false.
			boolean unseenOnly = "TRUE".equalsIgnoreCase(options.getCheckOnlyUnseenMessage());
			Message[] messages;
			try
			{
				messages = takeMessages(folder, unseenOnly);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Workaround.imapMessageNumberOutOfBounds(folder);
				messages = takeMessages(folder, unseenOnly);
			}
			List<Message> newMessages = new ArrayList<Message>();
			// A message is new when SeenMailsManager.wasRead returns -1 for its UID in this
			// mailbox; any other result means an earlier run already recorded it.
			for (Message message : messages)
				if (SeenMailsManager.wasRead(mailboxEmail, getUid(folder, message)) == -1)
					newMessages.add(message);
			log.info("Skrzynka " + mailboxEmail + ": wiadomosci " + messages.length + ", nowych " + newMessages.size());
			clientLog.info("Skrzynka " + mailboxEmail + ": nowych wiadomosci " + newMessages.size());
			// Only new messages are split by sender; the supported list is archived below, the
			// unsupported list only forwarded, copied and recorded.
			FilteredMessages filtered = CheckSupplierAction.filterBySupplierEmail(mailboxEmail, newMessages, options);

			for (Message message : filtered.getSupported())
			{
				// The message id comes either from the database sequence or from the message's
				// Message-ID header, and it is reused for logging and the report row.
				String msgId = "TRUE".equalsIgnoreCase(options.getUseSequenceAsMessageIdGenerator())
						? nextMessageId() : ((MimeMessage) message).getMessageID();
				AddResult addResult;
				try
				{
					addResult = AddAttachmentsToArchiveAction.addAttachmentsToArchive(configFile, mailboxEmail, message, msgId,
							options, licensePath, limitSize);
				}
				catch (IOException e)
				{
					log.error("Blad odczytu wiadomosci " + msgId + ": " + e.getMessage(), e);
					continue;
				}
				// Recorded as seen before the report and follow-up actions, so a later failure in
				// copy or forward does not lead to archiving it again on the next run.
				SeenMailsManager.save(new SeenMails(getUid(folder, message), mailboxEmail));
				// A null status means nothing was reported and is stored as an empty string.
				String status = addResult.getMsgStatus() == null ? "" : addResult.getMsgStatus().name();
				ReportManager.save(new Report(msgId, mailboxEmail, PlusEFakturaTools.getFrom(message),
						PlusEFakturaTools.decodeText(message.getSubject()), status,
						StringUtils.join(addResult.getDocIds(), ";"), addResult.getNonInvoices()));
				// Processed means at least one non-invoice attachment or at least one doc id that
				// is not blank, -1 or -2; for example ids [-2, 1234] give true, while [-1] with
				// zero non-invoices gives false.
				boolean processed = addResult.getNonInvoices() > 0;
				for (String docId : addResult.getDocIds())
					processed |= StringUtils.isNotBlank(docId) && !docId.equals("-1") && !docId.equals("-2");
				log.info("Wiadomosc " + msgId + " przetworzona: dokumenty " + addResult.getDocIds() + ", status " + status);
				if (processed)
				{
					// Processed messages are copied and optionally flagged for deletion but never
					// forwarded.
					copy(message, options.getCopyMessagesTo(), options);
					if ("TRUE".equalsIgnoreCase(options.getDeleteMessagesAfterRead()))
						message.setFlag(Flags.Flag.DELETED, true);
				}
				else
				{
					// The suffix is passed as the title postfix of the forwarded mail, marking why
					// it was sent.
					forward(message, options, forwardConfig, " [nieprzetworzona]");
					copy(message, options.getCopyUnprocessedMessagesTo(), options);
					if ("TRUE".equalsIgnoreCase(options.getDeleteUnprocessedMessages()))
						message.setFlag(Flags.Flag.DELETED, true);
				}
			}

			// Unsupported senders are not archived or deleted in this loop; they are recorded as
			// seen only after forward and copy, so a failure there leaves them for the next run.
			for (Message message : filtered.getUnsupported())
			{
				log.info("Wiadomosc od nieobslugiwanego nadawcy: " + PlusEFakturaTools.getFrom(message));
				forward(message, options, forwardConfig, " [nieobslugiwany nadawca]");
				copy(message, options.getCopyUnsupportedMessagesTo(), options);
				SeenMailsManager.save(new SeenMails(getUid(folder, message), mailboxEmail));
			}
		}
		finally
		{
			// close(true) expunges, so the DELETED flags set above take effect only here, and only
			// if the folder is still open.
			if (folder.isOpen())
				folder.close(true);
			store.close();
		}
	}

	/**
	 * Each key in MAILBOX_KEYS is copied from the Mailbox section; defaultString turns a missing
	 * value into an empty string because Properties does not accept null values.
	 */
	static Properties readMailbox(INIFile configFile)
	{
		Properties mailbox = new Properties();
		for (String key : MAILBOX_KEYS)
			mailbox.setProperty(key, StringUtils.defaultString(configFile.getStringProperty(MAILBOX, key)));
		return mailbox;
	}

	/**
	 * Starts from an AdditionalOptions with every constructor argument null, then sets each option
	 * from the Options section as the raw INI string; TRUE/FALSE interpretation happens where each
	 * option is used.
	 */
	static AdditionalOptions readOptions(INIFile ini)
	{
		AdditionalOptions o = new AdditionalOptions(null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null);
		o.setDirPathForTempFile(ini.getStringProperty(OPTIONS, "DirPathForTempFile"));
		o.setDeleteTemporaryFile(ini.getStringProperty(OPTIONS, "DeleteTemporaryFile"));
		o.setDeleteMessagesAfterRead(ini.getStringProperty(OPTIONS, "DeleteMessagesAfterRead"));
		o.setCheckOnlyUnseenMessage(ini.getStringProperty(OPTIONS, "CheckOnlyUnseenMessage"));
		o.setAcceptableExts(ini.getStringProperty(OPTIONS, "AcceptableExts"));
		o.setIgnoredExts(ini.getStringProperty(OPTIONS, "IgnoredExts"));
		o.setAddFileAsNewVerForAttachment(ini.getStringProperty(OPTIONS, "AddFileAsNewVerForAttachment"));
		o.setAddFileAsNewVerForMail(ini.getStringProperty(OPTIONS, "AddFileAsNewVerForMail"));
		o.setDocClassName(ini.getStringProperty(OPTIONS, "DocClassName"));
		o.setDifferentDocClasses(ini.getStringProperty(OPTIONS, "DifferentDocClasses"));
		o.setEmailToIndexForAttachment(ini.getStringProperty(OPTIONS, "EmailToIndexForAttachment"));
		o.setDateToIndexForAttachment(ini.getStringProperty(OPTIONS, "DateToIndexForAttachment"));
		o.setSubjectToIndexForAttachment(ini.getStringProperty(OPTIONS, "SubjectToIndexForAttachment"));
		o.setContentToIndexForAttachment(ini.getStringProperty(OPTIONS, "ContentToIndexForAttachment"));
		o.setAttachmentNameToIndexForAttachment(ini.getStringProperty(OPTIONS, "AttachmentNameToIndexForAttachment"));
		o.setExtensionToIndexForAttachment(ini.getStringProperty(OPTIONS, "ExtensionToIndexForAttachment"));
		o.setMessageIdToIndexForAttachment(ini.getStringProperty(OPTIONS, "MessageIdToIndexForAttachment"));
		o.setDeleteUnprocessedMessages(ini.getStringProperty(OPTIONS, "DeleteUnprocessedMessages"));
		o.setForwardUnprocessedMessagesTo(ini.getStringProperty(OPTIONS, "ForwardUnprocessedMessagesTo"));
		o.setForwardEmail(ini.getStringProperty(OPTIONS, "ForwardEmail"));
		o.setCheckSupplier(ini.getStringProperty(OPTIONS, "CheckSupplier"));
		o.setAdministrationUserLogin(ini.getStringProperty(OPTIONS, "AdministrationUserLogin"));
		o.setClassNameWithPackage(ini.getStringProperty(OPTIONS, "ClassNameWithPackage"));
		o.setNonInvoiceAttachmentProcessorClass(ini.getStringProperty(OPTIONS, "NonInvoiceAttachmentProcessorClass"));
		o.setIndexesMappingException(ini.getStringProperty(OPTIONS, "IndexesMappingException"));
		o.setCopyMessagesTo(ini.getStringProperty(OPTIONS, "CopyMessagesTo"));
		o.setCopyUnprocessedMessagesTo(ini.getStringProperty(OPTIONS, "CopyUnprocessedMessagesTo"));
		o.setCopyUnsupportedMessagesTo(ini.getStringProperty(OPTIONS, "CopyUnsupportedMessagesTo"));
		o.setUseSequenceAsMessageIdGenerator(ini.getStringProperty(OPTIONS, "UseSequenceAsMessageIdGenerator"));
		return o;
	}

	/**
	 * Auth defaults to FALSE when blank; the other fields are passed on as read.
	 */
	static ForwardConfig readForwardConfig(INIFile ini)
	{
		return new ForwardConfig(ini.getStringProperty(FORWARD, "Username"), ini.getStringProperty(FORWARD, "Password"),
				ini.getStringProperty(FORWARD, "Host"), ini.getStringProperty(FORWARD, "OutgoingPort"),
				StringUtils.defaultIfBlank(ini.getStringProperty(FORWARD, "Auth"), "FALSE"));
	}

	/**
	 * With unseenOnly, searches for messages without the SEEN flag; otherwise returns every
	 * message in the folder.
	 */
	private static Message[] takeMessages(Folder folder, boolean unseenOnly) throws MessagingException
	{
		return unseenOnly ? folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)) : folder.getMessages();
	}

	/**
	 * Key for the seen-mail record: the numeric UID for UIDFolder folders, the POP3 server's UID
	 * string for POP3 folders, and the Message-ID header for any other folder type.
	 */
	private static String getUid(Folder folder, Message message) throws MessagingException
	{
		if (folder instanceof UIDFolder)
			return String.valueOf(((UIDFolder) folder).getUID(message));
		if (folder instanceof POP3Folder)
			return ((POP3Folder) folder).getUID(message);
		return ((MimeMessage) message).getMessageID();
	}

	/**
	 * Reads the next value of the sequence named by Constants.MESSAGE_ID_SEQUENCE_NAME through a
	 * native query; the thread's session is closed afterwards even on failure, so each call opens
	 * a fresh one.
	 */
	private static String nextMessageId()
	{
		try
		{
			return PlusEFakturaHibernateUtil.getSession().createNativeQuery("SELECT nextval(:seq)")
					.setParameter("seq", Constants.MESSAGE_ID_SEQUENCE_NAME).getSingleResult().toString();
		}
		finally
		{
			PlusEFakturaHibernateUtil.closeSession();
		}
	}

	/**
	 * Sends only when ForwardEmail is TRUE and a target address is set; otherwise the message is
	 * silently not forwarded.
	 */
	private static void forward(Message message, AdditionalOptions options, ForwardConfig forwardConfig, String titlePostfix)
	{
		if ("TRUE".equalsIgnoreCase(options.getForwardEmail()) && StringUtils.isNotBlank(options.getForwardUnprocessedMessagesTo()))
			ForwardEmailAction.sendMail(options.getForwardUnprocessedMessagesTo(), message, forwardConfig, titlePostfix);
	}

	/**
	 * Copies one message out of the open source folder kept in options; a blank folder name skips
	 * the copy, and a missing target is first created as a folder that holds messages.
	 */
	private static void copy(Message message, String folderName, AdditionalOptions options) throws MessagingException
	{
		if (StringUtils.isBlank(folderName))
			return;
		Folder target = options.getStore().getFolder(folderName);
		if (!target.exists())
			target.create(Folder.HOLDS_MESSAGES);
		options.getFolder().copyMessages(new Message[] {message}, target);
		log.info("Wiadomosc skopiowana do folderu " + folderName);
	}
}
