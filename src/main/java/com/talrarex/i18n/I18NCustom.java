package com.talrarex.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Tlumaczenia modulu Plus E-faktura (paczka com/talrarex/i18n/PlusEFaktura*.properties, domyslnie
 * polska). Klucz bez tlumaczenia jest zwracany bez zmian.
 */
public class I18NCustom extends AbstractI18N
{
	private static final Logger log = Logger.getLogger(I18NCustom.class);

	public static final String BUNDLE_NAME = "com.talrarex.i18n.PlusEFaktura";

	public I18NCustom(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	public void populateBundle()
	{
		try
		{
			// bez przechodzenia na jezyk domyslny JVM: brak paczki jezyka daje paczke polska
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		}
		catch (MissingResourceException e)
		{
			log.error("Brak paczki tlumaczen " + BUNDLE_NAME + ": " + e.getMessage());
			bundle = null;
		}
	}

	@Override
	public String getString(String key)
	{
		if (bundle == null || key == null || !bundle.containsKey(key))
		{
			log.warn("Brak tlumaczenia dla klucza: " + key);
			return key;
		}
		return bundle.getString(key);
	}

	@Override
	public String getStringSilent(String key)
	{
		if (bundle == null || key == null || !bundle.containsKey(key))
		{
			return key;
		}
		return bundle.getString(key);
	}
}
