/*
 * Calls optional hook methods on externally named classes, loaded and invoked by reflection
 * through PlusClassLoader. analyzeMailContent and setMoreIndexesForFile use the class from
 * getClassNameWithPackage with arguments (Message, Set, File). shouldProcess and setIndexes use
 * the non-invoice attachment processor class with (Message, File, NonInvoiceAttachmentInfo). Each
 * public method first checks that a class is configured. On any reflection or hook failure it logs
 * a warning and returns a default, so mail processing goes on.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.util.classLoader.PlusClassLoader;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InterfaceExecutor {

	public static Logger log = Logger.getLogger(InterfaceExecutor.class);
	/**
	 * These are the method names looked up on the external class, which must declare them with the
	 * parameter types built at the end of this class.
	 */
	private static String ANALYZE_MAIL_CONTENT_METHOD_NAME = "analyzeMailContent";
	private static String SET_MORE_INDEXES_FOR_FILE_METHOD_NAME = "setMoreIndexesForFile";
	private static String SHOULD_PROCESS_METHOD_NAME = "shouldProcess";
	private static String SET_INDEXES_METHOD_NAME = "setIndexes";
	
	/**
	 * Returns the hook's result as a string, or "true" when no class is configured or the call
	 * fails. A hook returning null also leaves "true", because toString throws before the
	 * assignment.
	 */
	public String executeAnalyzeMailContent(Message message, Set<String> indexes,
			File file, AdditionalOptions additionalOptions) {
		
		String continueAdding = "true";

		String className = additionalOptions.getClassNameWithPackage();

		if (shouldExecuteInterface(className)) {
			try {
				log.info(new StringBuilder("Wywolanie funkcji ")
						.append(ANALYZE_MAIL_CONTENT_METHOD_NAME).append(
								" z klasy ").append(className).toString());
				Object[] oMethodArgs = buildPlusEFakturaInterfaceMethodArgumentValues(
						message, indexes, file);
				Class[] cMethodArgs = buildPlusEFakturaInterfaceMethodArgumentTypes();
				PlusClassLoader plusClassLoader = new PlusClassLoader();
				continueAdding = plusClassLoader.executeClassMethod(className,
						ANALYZE_MAIL_CONTENT_METHOD_NAME, oMethodArgs,
						cMethodArgs).toString();

			} catch (Exception e) {
				log
						.warn(new StringBuilder(
								"Blad w definicji klasy, metody lub brak definicji dla metody akceptacji ")
								.append(ANALYZE_MAIL_CONTENT_METHOD_NAME)
								.append(
										". Dodawanie dokumentu bedzie kontynuowane")
								.toString());
			}
		}
		return continueAdding;
	}

	/**
	 * On success this returns a new set holding only the indexes the hook returned, not the ones
	 * passed in, and an empty set if the hook returns null. When no class is configured, or the
	 * call fails, it returns the incoming set unchanged.
	 */
	public Set<String> executeSetMoreIndexesForFile(Message message,
			Set<String> indexes, File file, AdditionalOptions additionalOptions) {
		String className = additionalOptions.getClassNameWithPackage();

		if (shouldExecuteInterface(className)) {
			try {
				log.info(new StringBuilder("Wywolanie funkcji ")
						.append(SET_MORE_INDEXES_FOR_FILE_METHOD_NAME).append(
								" z klasy ").append(className).toString());

				Set<String> finalIndexes = new HashSet<String>();
				Object[] oMethodArgs = buildPlusEFakturaInterfaceMethodArgumentValues(
						message, indexes, file);
				Class[] cMethodArgs = buildPlusEFakturaInterfaceMethodArgumentTypes();

				PlusClassLoader plusClassLoader = new PlusClassLoader();
				// A result that is not a Set throws ClassCastException here, which the catch
				// handles; the element type is not checked.
				Set<String> externalIndexes = (Set<String>) plusClassLoader
						.executeClassMethod(className,
								SET_MORE_INDEXES_FOR_FILE_METHOD_NAME,
								oMethodArgs, cMethodArgs);

				if (externalIndexes != null) {
					log
							.info(new StringBuilder(
									"Dolaczenie dodatkowych mapowan indeksow z zewnetrznej klasy ")
									.append(className).toString());
					finalIndexes.addAll(externalIndexes);
				}

				return finalIndexes;

			} catch (Exception e) {
				log
						.warn(new StringBuilder(
								"Blad w definicji klasy, metody lub brak definicji dla funkcji dodatkowego mapowania indeksow ")
								.append(SET_MORE_INDEXES_FOR_FILE_METHOD_NAME)
								.append(". Brak nowych mapowan indeksow")
								.toString());
				return indexes;
			}
		}
		return indexes;
	}

	/**
	 * Defaults to true. A missing class, a failed call or a null result, which throws on unboxing
	 * before the assignment, all leave it true.
	 */
	public boolean executeShouldProcessNonInvoiceAttachment(Message message, File file, AdditionalOptions additionalOptions){
		boolean shouldProcess = true;

		String className = additionalOptions.getNonInvoiceAttachmentProcessorClass();

		if (shouldExecuteInterface(className)) {
			try {
				log.info(new StringBuilder("Wywolanie funkcji ")
						.append(SHOULD_PROCESS_METHOD_NAME).append(
								" z klasy ").append(className).toString());
				Object[] oMethodArgs = buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentValues(
						message, file, additionalOptions);
				Class[] cMethodArgs = buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentTypes();
				PlusClassLoader plusClassLoader = new PlusClassLoader();
				shouldProcess = (Boolean) plusClassLoader.executeClassMethod(className,
						SHOULD_PROCESS_METHOD_NAME, oMethodArgs, cMethodArgs);

			} catch (Exception e) {
				log
						.warn(new StringBuilder(
								"Blad w definicji klasy, metody lub brak definicji dla metody akceptacji ")
								.append(SHOULD_PROCESS_METHOD_NAME)
								.append(
										". Dodawanie dokumentu bedzie kontynuowane")
								.toString());
			}
		}
		return shouldProcess;
	}

	public Set<String> executeSetIndexesForNonInvoiceAttachment(Message message, File file, AdditionalOptions additionalOptions){
		// Starts from an empty set, so with no class, a failed call or a null result the caller
		// receives an empty set.
		Set<String> indexes = new HashSet<String>();

		String className = additionalOptions.getNonInvoiceAttachmentProcessorClass();

		if (shouldExecuteInterface(className)) {
			try {
				log.info(new StringBuilder("Wywolanie funkcji ")
						.append(SET_INDEXES_METHOD_NAME).append(
								" z klasy ").append(className).toString());
				Object[] oMethodArgs = buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentValues(
						message, file, additionalOptions);
				Class[] cMethodArgs = buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentTypes();

				PlusClassLoader plusClassLoader = new PlusClassLoader();
				Set<String> externalIndexes = (Set<String>) plusClassLoader
						.executeClassMethod(className,
								SET_INDEXES_METHOD_NAME,
								oMethodArgs, cMethodArgs);

				if (externalIndexes != null) {
					log
							.info(new StringBuilder(
									"Dolaczenie dodatkowych mapowan indeksow z zewnetrznej klasy ")
									.append(className).toString());
					indexes.addAll(externalIndexes);
				}
			} catch (Exception e) {
				log
						.warn(new StringBuilder(
								"Blad w definicji klasy, metody lub brak definicji dla funkcji dodatkowego mapowania indeksow ")
								.append(SET_INDEXES_METHOD_NAME)
								.append(". Brak nowych mapowan indeksow")
								.toString());
			}
		}
		return indexes;
	}

	private boolean shouldExecuteInterface(String className) {
		// A class counts as configured when its name is non-blank and not exactly "NULL"; the
		// comparison is case-sensitive, so "null" would still be tried as a class name.
		if (StringUtils.isNotBlank(className) && !StringUtils.equals(className, "NULL")) {
			return true;
		}
		return false;
	}

	/**
	 * The order of the values must match the types in
	 * buildPlusEFakturaInterfaceMethodArgumentTypes, because the two arrays are passed together to
	 * locate and call the hook method.
	 */
	private Object[] buildPlusEFakturaInterfaceMethodArgumentValues(Message message,
			Set<String> indexes, File file) {
		Object[] values = new Object[3];
		values[0] = message;
		values[1] = indexes;
		values[2] = file;
		return values;
	}

	private Class<?>[] buildPlusEFakturaInterfaceMethodArgumentTypes() {
		Class[] types = new Class[3];
		types[0] = Message.class;
		types[1] = Set.class;
		types[2] = File.class;
		return types;
	}

	private Object[] buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentValues(Message message, File file, AdditionalOptions additionalOptions){
		Object[] values = new Object[3];
		values[0] = message;
		values[1] = file;
		values[2] = buildNonInvoiceAttachmentInfo(additionalOptions);
		return values;
	}

	/**
	 * A fresh info object is built on every call, copying the current message id and the
	 * last-attachment flag from the options.
	 */
	private NonInvoiceAttachmentInfo buildNonInvoiceAttachmentInfo(AdditionalOptions additionalOptions){
		NonInvoiceAttachmentInfo info = new NonInvoiceAttachmentInfo();
		info.setCurrentMessageId(additionalOptions.getCurrentMessageId());
		info.setLastAttachmentInMail(additionalOptions.isLastAttachmentInMail());
		return info;
	}

	private Class<?>[] buildNonInvoiceAttachmentProcessorInterfaceMethodArgumentTypes(){
		Class[] types = new Class[3];
		types[0] = Message.class;
		types[1] = File.class;
		types[2] = NonInvoiceAttachmentInfo.class;
		return types;
	}


}
