/*
 * Picks a user locale and leaves message lookup to subclasses. Each constructor settles the locale
 * (JVM default, a given one, or LocaleContextHolder's for a request) and then calls the abstract
 * populateBundle. Static helpers read browser locales, build the supported list from Shark
 * properties, and set or clear the Struts session locale attribute.
 */
package com.talrarex.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.context.i18n.LocaleContextHolder;

public abstract class AbstractI18N {

	private static final Logger log = Logger.getLogger(AbstractI18N.class);

	protected Locale locale;

	protected ResourceBundle bundle;

	public AbstractI18N() {
		log.trace("Ustawiam domyślną lokalizację użytkownika...");

		locale = Locale.getDefault();

		log.trace("Ustawiono: " + locale.getLanguage());

		// populateBundle runs inside the superclass constructor, so a subclass's own field
		// initializers have not run yet when it executes.
		populateBundle();
	}

	public AbstractI18N(Locale locale) {

		log.trace("Ustawiam lokalizację użytkownika...");
		this.locale = locale;
		log.trace("Ustawiono: " + locale.getLanguage());
		populateBundle();
	}

	public AbstractI18N(HttpServletRequest request) {

		log.trace("Ustawiam lokalizację użytkownika, sprawdzając czy ma w sesji zapisane obiekt ustawień językowych...");

		locale = getLocale(request);

		log.trace("Ustawiono: " + locale.getLanguage());

		populateBundle();
	}

	public static Locale getFromBrowserSettings(
			HttpServletRequest httpServletRequest) {

		log.debug("Pobieram ustawienia językowe z ustawień przeglądarki");
		Enumeration<Locale> enumLocales = httpServletRequest.getLocales();

		// Only the first, most preferred locale is taken; the servlet API falls back to the server
		// default when no Accept-Language header is sent.
		Locale locale = enumLocales.nextElement();

		log.debug("Pobrano: " + locale.getLanguage());

		return locale;
	}

	public static Locale getFromUserSettings(String username) {

		log.debug("Pobieram ustawienia językowe z ustawień użytkownika");

		return Locale.getDefault();
	}

	public static List<Locale> getSupportedLocales() {

		List<Locale> supportedLocales = new ArrayList<Locale>();

		// The value is a semicolon-separated list of language codes, so the default "pl;en" yields
		// two locales, pl and en.
		String supportedLangs = Shark.getInstance().getProperties()
				.getProperty("SupportedLanguages", "pl;en");

		List<String> langs = new ArrayList<String>(Arrays.asList(supportedLangs
				.split(";")));

		for (String lang : langs) {

			supportedLocales.add(new Locale(lang));
		}

		return supportedLocales;
	}

	@Deprecated
	public static Locale getLocale(HttpServletRequest request) {

		return LocaleContextHolder.getLocale();
	}

	public static void setSessionLocale(HttpSession session, String localeName) {

		log.debug("Ustawiam w sesji ustawienia jezykowe uzytkownika na "
				+ localeName);

		Locale locale = null;

		// The name "default" stores null under the attribute instead of removing it.
		if (!localeName.equals("default")) {
			locale = new Locale(localeName);
		}

		session.setAttribute("org.apache.struts.action.LOCALE", locale);
	}

	public static void removeSessionLocale(HttpSession session) {

		log.debug("Usuwam z sesji ustawienia jezykowe uzytkownika");

		session.removeAttribute("org.apache.struts.action.LOCALE");
	}

	public String getLang() {

		return locale.getLanguage();
	}

	public ResourceBundle getBundle() {

		return bundle;
	}

	public static void refresh() {

		log.debug("Odwiezam paczke zasobów");
		// Clears the JDK bundle cache so later lookups reload files; bundles already held by
		// instances stay unchanged.
		ResourceBundle.clearCache();
	}

	public abstract void populateBundle();

	public abstract String getString(String key);

	public abstract String getStringSilent(String key);

	public String getStringOrDefault(String key, String def) {

		// A null bundle or a missing key returns def without calling the subclass's getString.
		if (bundle != null && bundle.containsKey(key)) {
			return this.getString(key);
		}
		return def;
	}
}
