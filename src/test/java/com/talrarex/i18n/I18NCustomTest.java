/*
 * Sets an English locale and checks that I18NCustom built without a request still returns the
 * module's Polish texts, and that an unknown key comes back as the key itself from both getString
 * and getStringSilent.
 */
package com.talrarex.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

/** Job 25: the module's messages in Polish whatever the user's language; a missing key shows the key. */
class I18NCustomTest
{
	@AfterEach
	void resetLocale()
	{
		// Resetting the thread's locale keeps the English setting from reaching later tests on the
		// same thread.
		LocaleContextHolder.resetLocaleContext();
	}

	@Test
	void translatesModuleKeysAndShowsUnknownKeys()
	{
		LocaleContextHolder.setLocale(Locale.ENGLISH);
		I18NCustom i18n = new I18NCustom((HttpServletRequest) null);

		assertEquals("Szablon o podanym priorytecie już istnieje.", i18n.getString("Szablon_o_podanym_priorytecie_juz_istnieje"));
		assertEquals("Plus E-faktura: wgranie licencji", i18n.getString("SetLicense"));
		assertEquals("Brak_takiego_klucza", i18n.getString("Brak_takiego_klucza"));
		assertEquals("Brak_takiego_klucza", i18n.getStringSilent("Brak_takiego_klucza"));
	}
}
