package com.talrarex.PlusEFaktura.util;

import javax.mail.Folder;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Obejscia bledow dostepu do skrzynki pocztowej.
 */
public class Workaround
{
	public static Logger log = Logger.getLogger(Workaround.class);

	/**
	 * Numer wiadomosci spoza zakresu (ArrayIndexOutOfBoundsException przy odczycie z IMAP):
	 * folder jest zamykany i otwierany ponownie w tym samym trybie, aby wiadomosci mozna bylo
	 * odczytac jeszcze raz.
	 */
	public static void imapMessageNumberOutOfBounds(Folder folder)
	{
		if (folder == null)
		{
			log.warn("Brak folderu do ponownego otwarcia");
			return;
		}
		try
		{
			int mode = Folder.READ_WRITE;
			if (folder.isOpen())
			{
				mode = folder.getMode();
				folder.close(false);
			}
			folder.open(mode);
			log.info("Folder " + folder.getFullName() + " otwarty ponownie, liczba wiadomosci: " + folder.getMessageCount());
		}
		catch (MessagingException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
