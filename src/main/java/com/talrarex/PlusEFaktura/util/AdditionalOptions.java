/*
 * Holds the optional settings for processing one mailbox as strings, plus per-run helper state
 * such as the mail Store, the Folder and the current message id. The constructor copies every
 * argument as given and only substitutes a fixed directory for a missing temp path. The setters
 * apply a per-field default when the input is blank (null, empty or whitespace only, as judged by
 * StringUtils.isNotBlank). Getters return the stored text unchanged, so yes/no options stay
 * strings that callers compare themselves; filterBySupplierEmail, for example, reads CheckSupplier
 * and tests it against "TRUE" ignoring case. The helper fields have plain setters with no
 * defaulting and are read and written while mail is being processed.
 */
package com.talrarex.PlusEFaktura.util;

import javax.mail.Folder;
import javax.mail.Store;

import org.apache.commons.lang3.StringUtils;

/**
 * Mixes configuration that is fixed after setup with per-run state. A single instance is passed
 * around, so a value written through any setter is seen by every later reader of that instance.
 */
public class AdditionalOptions {
	//Opcjonalne ustawienia
	private String DirPathForTempFile;
	/**
	 * Flag options like this one are kept as text, not booleans. Most flag setters turn blank
	 * input into "FALSE", and any other text is stored exactly as given.
	 */
	private String DeleteTemporaryFile;
	private String DeleteMessagesAfterRead;
	private String CheckOnlyUnseenMessage;
	/**
	 * Built as a ";"-joined list by setAcceptableExts, which always puts the three built-in
	 * entries first.
	 */
	private String AcceptableExts;
	private String IgnoredExts;
	private String AddFileAsNewVerForAttachment;
	private String AddFileAsNewVerForMail;
	private String DocClassName;
	private String DifferentDocClasses;
	private String EmailToIndexForAttachment;
	private String EmailToIndexForMail;
	private String DateToIndexForAttachment;
	private String DateToIndexForMail;
	private String SubjectToIndexForAttachment;
	private String SubjectToIndexForMail;
	private String ContentToIndexForAttachment;
	private String ContentToIndexForMail;
	/**
	 * Shared by two setter pairs. setAttachmentNameToIndexForAttachment turns blank input into "",
	 * while setAttachmentNameToIndex stores its argument unchanged.
	 */
	private String AttachmentNameToIndex;
	/**
	 * Shared by setFileNameToIndexForMail, which turns blank input into "", and
	 * setFileNameToIndex, which stores its argument unchanged.
	 */
	private String FileNameToIndex;
	private String ExtensionToIndexForAttachment;
	private String ExtensionToIndexForMail;
	private String MessageIdToIndexForAttachment;
	private String MessageIdToIndexForMail;
	private String DeleteUnprocessedMessages;
	private String ForwardUnprocessedMessagesTo;
	private String ForwardEmail;
	private String AdministrationUserLogin;
	private String CheckSupplier;
	private String ClassNameWithPackage;
	/**
	 * Defaults to "CONTINUE" through its setter when the configured value is blank.
	 */
	private String IndexesMappingException;
	private String CopyMessagesTo;
	private String CopyUnprocessedMessagesTo;
	private String CopyUnsupportedMessagesTo;
	private String UseSequenceAsMessageIdGenerator;
	//Zmienne pomocne
	private Store store;
	private Folder folder;
	/**
	 * Starts as false, the Java default, until setLastAttachmentInMail is called.
	 */
	private boolean lastAttachmentInMail;
	/**
	 * Starts as null until setCurrentMessageId is called.
	 */
	private String currentMessageId;
	private String nonInvoiceAttachmentProcessorClass;
	
	/**
	 * Stores each argument without the blank-to-default rules of the setters, so a null passed
	 * here stays null until the matching setter runs. The parameter order differs from the field
	 * order: CheckSupplier comes before AdministrationUserLogin, and callers must follow the
	 * parameter list.
	 */
	public AdditionalOptions(String a_DirPathForTempFile, String a_DeleteTemporaryFile, String a_DeleteMessagesAfterRead, String a_CheckOnlyUnseenMessage, 
							String a_AcceptableExts, String a_IgnoredExts, 
							String a_AddFileAsNewVerForAttachment, String a_AddFileAsNewVerForMail,
							String a_DocClassName, String a_DifferentDocClasses,
							String a_EmailToIndexForAttachment, String a_EmailToIndexForMail,
							String a_DateToIndexForAttachment, String a_DateToIndexForMail,
							String a_SubjectToIndexForAttachment, String a_SubjectToIndexForMail,
							String a_ContentToIndexForAttachment, String a_ContentToIndexForMail,
							String a_AttachmentNameToIndex, String a_FileNameToIndex,
							String a_ExtensionToIndexForAttachment, String a_ExtensionToIndexForMail,
							String a_MessageIdToIndexForAttachment, String a_MessageIdToIndexForMail,
							String a_DeleteUnprocessedMessages, String a_ForwardUnprocessedMessagesTo,
							String a_ForwardEmail, String a_CheckSupplier,
							String a_AdministrationUserLogin, String a_ClassNameWithPackage,
							String a_IndexesMappingException, String a_CopyMessagesTo,
							String a_CopyUnprocessedMessagesTo, String a_CopyUnsupportedMessagesTo,
							String a_UseSequenceAsMessageIdGenerator){
		// compareToIgnoreCase returns 0 for "null", "NULL" or "Null", so configuration text that
		// spells null is treated like a real null. The null check comes first, so the method call
		// never runs on a null reference.
		if (a_DirPathForTempFile == null || a_DirPathForTempFile.compareToIgnoreCase("null")==0){
			a_DirPathForTempFile = "/home/PlusMPM/tomcat6/temp";
		}
		// An empty or whitespace string is not caught above and is stored as is.
		DirPathForTempFile = a_DirPathForTempFile;
		DeleteTemporaryFile = a_DeleteTemporaryFile;
		DeleteMessagesAfterRead = a_DeleteMessagesAfterRead;
		CheckOnlyUnseenMessage = a_CheckOnlyUnseenMessage;
		AcceptableExts = a_AcceptableExts;
		IgnoredExts = a_IgnoredExts;
		AddFileAsNewVerForAttachment = a_AddFileAsNewVerForAttachment;
		AddFileAsNewVerForMail = a_AddFileAsNewVerForMail;
		DocClassName = a_DocClassName;
		DifferentDocClasses = a_DifferentDocClasses;
		EmailToIndexForAttachment = a_EmailToIndexForAttachment;
		EmailToIndexForMail = a_EmailToIndexForMail;
		DateToIndexForAttachment = a_DateToIndexForAttachment;
		DateToIndexForMail = a_DateToIndexForMail;
		SubjectToIndexForAttachment = a_SubjectToIndexForAttachment;
		SubjectToIndexForMail = a_SubjectToIndexForMail;
		ContentToIndexForAttachment = a_ContentToIndexForAttachment;
		ContentToIndexForMail = a_ContentToIndexForMail;
		AttachmentNameToIndex = a_AttachmentNameToIndex;
		FileNameToIndex = a_FileNameToIndex;
		ExtensionToIndexForAttachment = a_ExtensionToIndexForAttachment;
		ExtensionToIndexForMail = a_ExtensionToIndexForMail;
		MessageIdToIndexForAttachment = a_MessageIdToIndexForAttachment;
		MessageIdToIndexForMail = a_MessageIdToIndexForMail;
		DeleteUnprocessedMessages = a_DeleteUnprocessedMessages;
		ForwardUnprocessedMessagesTo = a_ForwardUnprocessedMessagesTo;
		ForwardEmail = a_ForwardEmail;
		CheckSupplier = a_CheckSupplier;
		AdministrationUserLogin = a_AdministrationUserLogin;
		ClassNameWithPackage = a_ClassNameWithPackage;
		IndexesMappingException = a_IndexesMappingException;
		CopyMessagesTo = a_CopyMessagesTo;
		CopyUnprocessedMessagesTo = a_CopyUnprocessedMessagesTo;
		CopyUnsupportedMessagesTo = a_CopyUnsupportedMessagesTo;
		UseSequenceAsMessageIdGenerator = a_UseSequenceAsMessageIdGenerator;
	}
	
	/**
	 * Unlike the other setters, blank input leaves the current value in place instead of applying
	 * a default. Combined with the constructor, this means the temp path field is never null.
	 */
	public void setDirPathForTempFile(String a_DirPathForTempFile){
		if (StringUtils.isNotBlank(a_DirPathForTempFile)){
			DirPathForTempFile = a_DirPathForTempFile;
		}
	}
	
	/**
	 * Example: null, "" or "  " all store "FALSE", and "yes" is stored as "yes" without any check.
	 */
	public void setDeleteTemporaryFile(String a_DeleteTemporaryFile){
		if (StringUtils.isNotBlank(a_DeleteTemporaryFile)){
			DeleteTemporaryFile = a_DeleteTemporaryFile;
		}else{
			DeleteTemporaryFile = "FALSE";
		}
	}
	
	public void setDeleteMessagesAfterRead(String a_DeleteMessagesAfterRead){
		if (StringUtils.isNotBlank(a_DeleteMessagesAfterRead)){
			DeleteMessagesAfterRead = a_DeleteMessagesAfterRead;
		}else{
			DeleteMessagesAfterRead = "FALSE";
		}
	}
	
	public void setCheckOnlyUnseenMessage(String a_CheckOnlyUnseenMessage){
		if (StringUtils.isNotBlank(a_CheckOnlyUnseenMessage)){
			CheckOnlyUnseenMessage = a_CheckOnlyUnseenMessage;
		}else{
			CheckOnlyUnseenMessage = "FALSE";
		}
	}
	
	/**
	 * The built-in entries are always present. Example: "XML" gives "PDF;APPLICATION/PDF;SIG;XML",
	 * and blank input gives just the three built-ins. Duplicates are not removed, so "PDF" gives
	 * "PDF;APPLICATION/PDF;SIG;PDF".
	 */
	public void setAcceptableExts(String a_AcceptableExts){
		if (StringUtils.isNotBlank(a_AcceptableExts)){
			AcceptableExts = "PDF;APPLICATION/PDF;SIG" + ";" + a_AcceptableExts;
		}else{
			AcceptableExts = "PDF;APPLICATION/PDF;SIG";
		}
	}
	
	/**
	 * Blank input becomes an empty string, so after this setter the getter never returns null.
	 */
	public void setIgnoredExts(String a_IgnoredExts){
		if (StringUtils.isNotBlank(a_IgnoredExts)){
			IgnoredExts = a_IgnoredExts;
		}else{
			IgnoredExts = "";
		}
	}
	
	/**
	 * This flag and the one for mail default to "TRUE" on blank input, unlike the other flags,
	 * which default to "FALSE".
	 */
	public void setAddFileAsNewVerForAttachment(String a_AddFileAsNewVerForAttachment){
		if (StringUtils.isNotBlank(a_AddFileAsNewVerForAttachment)){
			AddFileAsNewVerForAttachment = a_AddFileAsNewVerForAttachment;
		}else{
			AddFileAsNewVerForAttachment = "TRUE";
		}
	}

	public void setAddFileAsNewVerForMail(String a_AddFileAsNewVerForMail){
		if (StringUtils.isNotBlank(a_AddFileAsNewVerForMail)){
			AddFileAsNewVerForMail = a_AddFileAsNewVerForMail;
		}else{
			AddFileAsNewVerForMail = "TRUE";
		}
	}
	
	/**
	 * Blank input becomes "". The index-name setters that follow use the same rule, so each of
	 * them yields either the configured text or "".
	 */
	public void setDocClassName(String a_DocClassName){
		if (StringUtils.isNotBlank(a_DocClassName)){
			DocClassName = a_DocClassName;
		}else{
			DocClassName = "";
		}
	}
	
	public void setDifferentDocClasses(String a_DifferentDocClasses){
		if (StringUtils.isNotBlank(a_DifferentDocClasses)){
			DifferentDocClasses = a_DifferentDocClasses;
		}else{
			DifferentDocClasses = "";
		}
	}
	
	public void setEmailToIndexForAttachment(String a_EmailToIndexForAttachment){
		if (StringUtils.isNotBlank(a_EmailToIndexForAttachment)){
			EmailToIndexForAttachment = a_EmailToIndexForAttachment;
		}else{
			EmailToIndexForAttachment = "";
		}
	}
	
	public void setEmailToIndexForMail(String a_EmailToIndexForMail){
		if (StringUtils.isNotBlank(a_EmailToIndexForMail)){
			EmailToIndexForMail = a_EmailToIndexForMail;
		}else{
			EmailToIndexForMail = "";
		}
	}

	public void setDateToIndexForAttachment(String a_DateToIndexForAttachment){
		if (StringUtils.isNotBlank(a_DateToIndexForAttachment)){
			DateToIndexForAttachment = a_DateToIndexForAttachment;
		}else{
			DateToIndexForAttachment = "";
		}
	}
		
	public void setDateToIndexForMail(String a_DateToIndexForMail){
		if (StringUtils.isNotBlank(a_DateToIndexForMail)){
			DateToIndexForMail = a_DateToIndexForMail;
		}else{
			DateToIndexForMail = "";
		}
	}
		
	public void setSubjectToIndexForAttachment(String a_SubjectToIndexForAttachment){
		if (StringUtils.isNotBlank(a_SubjectToIndexForAttachment)){
			SubjectToIndexForAttachment = a_SubjectToIndexForAttachment;
		}else{
			SubjectToIndexForAttachment = "";
		}
	}
		
	public void setSubjectToIndexForMail(String a_SubjectToIndexForMail){
		if (StringUtils.isNotBlank(a_SubjectToIndexForMail)){
			SubjectToIndexForMail = a_SubjectToIndexForMail;
		}else{
			SubjectToIndexForMail = "";
		}
	}

	public void setContentToIndexForAttachment(String a_ContentToIndexForAttachment){
		if (StringUtils.isNotBlank(a_ContentToIndexForAttachment)){
			ContentToIndexForAttachment = a_ContentToIndexForAttachment;
		}else{
			ContentToIndexForAttachment = "";
		}
	}
		
	public void setContentToIndexForMail(String a_ContentToIndexForMail){
		if (StringUtils.isNotBlank(a_ContentToIndexForMail)){
			ContentToIndexForMail = a_ContentToIndexForMail;
		}else{
			ContentToIndexForMail = "";
		}
	}
   /**
    * Writes the same field as setAttachmentNameToIndex, but normalises blank input to "".
    */
   public void setAttachmentNameToIndexForAttachment(String a_AttachmentNameToIndex) {
      if (StringUtils.isNotBlank(a_AttachmentNameToIndex)) {
         this.AttachmentNameToIndex = a_AttachmentNameToIndex;
      } else {
         this.AttachmentNameToIndex = "";
      } 
   }
   /**
    * Despite the ForMail suffix, this writes FileNameToIndex, the same field that
    * setFileNameToIndex writes.
    */
   public void setFileNameToIndexForMail(String a_FileNameToIndexForMail) {
      if (StringUtils.isNotBlank(a_FileNameToIndexForMail)) {
         this.FileNameToIndex = a_FileNameToIndexForMail;
      } else {
         this.FileNameToIndex = "";
      } 
   }
   public void setExtensionToIndexForAttachment(String a_ExtensionToIndexForAttachment) {
      if (StringUtils.isNotBlank(a_ExtensionToIndexForAttachment)) {
         this.ExtensionToIndexForAttachment = a_ExtensionToIndexForAttachment;
      } else {
         this.ExtensionToIndexForAttachment = "";
      } 
   }

   public void setExtensionToIndexForMail(String a_ExtensionToIndexForMail){
		if (StringUtils.isNotBlank(a_ExtensionToIndexForMail)){
			ExtensionToIndexForMail = a_ExtensionToIndexForMail;
		}else{
			ExtensionToIndexForMail = "";
		}
	}
		
	public void setMessageIdToIndexForAttachment(String a_MessageIdToIndexForAttachment){
		if (StringUtils.isNotBlank(a_MessageIdToIndexForAttachment)){
			MessageIdToIndexForAttachment = a_MessageIdToIndexForAttachment;
		}else{
			MessageIdToIndexForAttachment = "";
		}
	}
		
	public void setMessageIdToIndexForMail(String a_MessageIdToIndexForMail){
		if (StringUtils.isNotBlank(a_MessageIdToIndexForMail)){
			MessageIdToIndexForMail = a_MessageIdToIndexForMail;
		}else{
			MessageIdToIndexForMail = "";
		}
	}
	
	/**
	 * Blank input becomes "FALSE".
	 */
	public void setDeleteUnprocessedMessages(String a_DeleteUnprocessedMessages){
		if (StringUtils.isNotBlank(a_DeleteUnprocessedMessages)){
			DeleteUnprocessedMessages = a_DeleteUnprocessedMessages;
		}else{
			DeleteUnprocessedMessages = "FALSE";
		}
	}
	
	/**
	 * Blank input becomes "" rather than "FALSE", while the separate ForwardEmail flag below
	 * defaults to "FALSE".
	 */
	public void setForwardUnprocessedMessagesTo(String a_ForwardUnprocessedMessagesTo){
		if (StringUtils.isNotBlank(a_ForwardUnprocessedMessagesTo)){
			ForwardUnprocessedMessagesTo = a_ForwardUnprocessedMessagesTo;
		}else{
			ForwardUnprocessedMessagesTo = "";
		}
	}
	
	public void setForwardEmail(String a_ForwardEmail){
		if (StringUtils.isNotBlank(a_ForwardEmail)){
			ForwardEmail = a_ForwardEmail;
		}else{
			ForwardEmail = "FALSE";
		}
	}
	
	/**
	 * This value controls whether filterBySupplierEmail queries suppliers; only text equal to
	 * "TRUE", ignoring case, turns the check on.
	 */
	public void setCheckSupplier(String a_CheckSupplier){
		if (StringUtils.isNotBlank(a_CheckSupplier)){
			CheckSupplier = a_CheckSupplier;
		}else{
			CheckSupplier = "FALSE";
		}
	}
	
	/**
	 * Blank input falls back to the login "admin".
	 */
	public void setAdministrationUserLogin(String a_AdministrationUserLogin){
		if (StringUtils.isNotBlank(a_AdministrationUserLogin)){
			AdministrationUserLogin = a_AdministrationUserLogin;
		}else{
			AdministrationUserLogin = "admin";
		}
	}
	
	public void setClassNameWithPackage(String a_ClassNameWithPackage){
		if (StringUtils.isNotBlank(a_ClassNameWithPackage)){
			ClassNameWithPackage = a_ClassNameWithPackage;
		}else{
			ClassNameWithPackage = "";
		}
	}
	
	/**
	 * Blank input falls back to "CONTINUE".
	 */
	public void setIndexesMappingException(String a_IndexesMappingException){
		if (StringUtils.isNotBlank(a_IndexesMappingException)){
			IndexesMappingException = a_IndexesMappingException;
		}else{
			IndexesMappingException = "CONTINUE";
		}
	}
	
	public void setCopyMessagesTo(String a_CopyMessagesTo){
		if (StringUtils.isNotBlank(a_CopyMessagesTo)){
			CopyMessagesTo = a_CopyMessagesTo;
		}else{
			CopyMessagesTo = "";
		}
	}
	
	public void setCopyUnprocessedMessagesTo(String a_CopyUnprocessedMessagesTo){
		if (StringUtils.isNotBlank(a_CopyUnprocessedMessagesTo)){
			CopyUnprocessedMessagesTo = a_CopyUnprocessedMessagesTo;
		}else{
			CopyUnprocessedMessagesTo = "";
		}
	}
	
	public void setCopyUnsupportedMessagesTo(String a_CopyUnsupportedMessagesTo){
		if (StringUtils.isNotBlank(a_CopyUnsupportedMessagesTo)){
			CopyUnsupportedMessagesTo = a_CopyUnsupportedMessagesTo;
		}else{
			CopyUnsupportedMessagesTo = "";
		}
	}
	
	/**
	 * Blank input becomes "FALSE".
	 */
	public void setUseSequenceAsMessageIdGenerator(String a_UseSequenceAsMessageIdGenerator){
		if (StringUtils.isNotBlank(a_UseSequenceAsMessageIdGenerator)){
			UseSequenceAsMessageIdGenerator = a_UseSequenceAsMessageIdGenerator;
		}else{
			UseSequenceAsMessageIdGenerator = "FALSE";
		}
	}
	
	/**
	 * Never null: the constructor replaces a null path and the setter ignores blank input. It can
	 * still be empty or whitespace if the constructor received such text.
	 */
	public String getDirPathForTempFile(){
		return DirPathForTempFile;
	}
	
	public String getDeleteTemporaryFile(){
		return DeleteTemporaryFile;
	}
	
	public String getDeleteMessagesAfterRead(){
		return DeleteMessagesAfterRead;
	}
	
	public String getCheckOnlyUnseenMessage(){
		return CheckOnlyUnseenMessage;
	}
	
	/**
	 * Returns null only if the constructor received null and setAcceptableExts was never called;
	 * after the setter runs, the value always starts with the built-in entries.
	 */
	public String getAcceptableExts(){
		return AcceptableExts;
	}

	public String getIgnoredExts(){
		return IgnoredExts;
	}
	
	public String getAddFileAsNewVerForAttachment(){
		return AddFileAsNewVerForAttachment;
	}

	public String getAddFileAsNewVerForMail(){
		return AddFileAsNewVerForMail;
	}
	
	public String getDocClassName(){
		return DocClassName;
	}
	
	public String getDifferentDocClasses(){
		return DifferentDocClasses;
	}
	
	public String getEmailToIndexForAttachment(){
		return EmailToIndexForAttachment;
	}
	
	public String getEmailToIndexForMail(){
		return EmailToIndexForMail;
	}

	public String getDateToIndexForAttachment(){
		return DateToIndexForAttachment;
	}
		
	public String getDateToIndexForMail(){
		return DateToIndexForMail;
	}
		
	public String getSubjectToIndexForAttachment(){
		return SubjectToIndexForAttachment;
	}
		
	public String getSubjectToIndexForMail(){
		return SubjectToIndexForMail;
	}

	public String getContentToIndexForAttachment(){
		return ContentToIndexForAttachment;
	}
		
	public String getContentToIndexForMail(){
		return ContentToIndexForMail;
	}
   public String getAttachmentNameToIndexForAttachment() {
      return this.AttachmentNameToIndex;
   }
   public String getFileNameToIndexForMail() {
      return this.FileNameToIndex;
   }
   public String getExtensionToIndexForAttachment() {
      return this.ExtensionToIndexForAttachment;
   }
	
	public String getExtensionToIndexForMail(){
		return ExtensionToIndexForMail;
	}
		
	public String getMessageIdToIndexForAttachment(){
		return MessageIdToIndexForAttachment;
	}
		
	public String getMessageIdToIndexForMail(){
		return MessageIdToIndexForMail;
	}
	
	public String getDeleteUnprocessedMessages(){
		return DeleteUnprocessedMessages;
	}
	
	public String getForwardUnprocessedMessagesTo(){
		return ForwardUnprocessedMessagesTo;
	}
	
	public String getForwardEmail(){
		return ForwardEmail;
	}
	
	public String getCheckSupplier(){
		return CheckSupplier;
	}
	
	public String getAdministrationUserLogin(){
		return AdministrationUserLogin;
	}
	
	public String getClassNameWithPackage(){
		return ClassNameWithPackage;
	}
	
	public String getIndexesMappingException(){
		return IndexesMappingException;
	}
	
	public String getCopyMessagesTo(){
		return CopyMessagesTo;
	}
	
	public String getCopyUnprocessedMessagesTo(){
		return CopyUnprocessedMessagesTo;
	}
	
	public String getCopyUnsupportedMessagesTo(){
		return CopyUnsupportedMessagesTo;
	}
	
	public String getUseSequenceAsMessageIdGenerator(){
		return UseSequenceAsMessageIdGenerator;
	}
	
	//Zmienne pomocne	
	public Store getStore() {
		return store;
	}

	/**
	 * Keeps the given reference; whoever supplied the Store remains responsible for its lifecycle.
	 */
	public void setStore(Store store) {
		this.store = store;
	}
	
	public Folder getFolder() {
		return folder;
	}
	
	public void setFolder(Folder folder) {
		this.folder = folder;
	}

   /**
    * Returns the same field as getAttachmentNameToIndexForAttachment.
    */
   public String getAttachmentNameToIndex() {
      return this.AttachmentNameToIndex;
   }

   /**
    * Stores the argument unchanged, null included, bypassing the blank-to-"" rule of
    * setAttachmentNameToIndexForAttachment.
    */
   public void setAttachmentNameToIndex(String attachmentNameToIndex) {
      this.AttachmentNameToIndex = attachmentNameToIndex;
   }

   public String getFileNameToIndex() {
      return this.FileNameToIndex;
   }

   /**
    * Stores the argument unchanged, null included, bypassing the rule of
    * setFileNameToIndexForMail.
    */
   public void setFileNameToIndex(String fileNameToIndex) {
      this.FileNameToIndex = fileNameToIndex;
   }

   public boolean isLastAttachmentInMail() {
      return this.lastAttachmentInMail;
   }

   /**
    * Plain per-run flag with no validation; its meaning is set by the code that writes and reads
    * it while handling attachments.
    */
   public void setLastAttachmentInMail(boolean lastAttachmentInMail) {
      this.lastAttachmentInMail = lastAttachmentInMail;
   }

   public String getCurrentMessageId() {
      return this.currentMessageId;
   }

   /**
    * Plain per-run value; it overwrites any previous id without any check.
    */
   public void setCurrentMessageId(String currentMessageId) {
      this.currentMessageId = currentMessageId;
   }

   public String getNonInvoiceAttachmentProcessorClass() {
      return this.nonInvoiceAttachmentProcessorClass;
   }

   /**
    * Stored as given, with no blank handling and no constructor parameter, so it stays null until
    * this setter is called.
    */
   public void setNonInvoiceAttachmentProcessorClass(String nonInvoiceAttachmentProcessorClass) {
      this.nonInvoiceAttachmentProcessorClass = nonInvoiceAttachmentProcessorClass;
   }
}
