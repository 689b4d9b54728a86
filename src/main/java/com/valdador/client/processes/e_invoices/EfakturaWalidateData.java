package com.valdador.client.processes.e_invoices;

import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class EfakturaWalidateData implements PlusEFaktura {

	public static Logger log = Logger.getLogger(EfakturaWalidateData.class);

	@Override
	public String analyzeMailContent(Message message, Set<String> indexes,File file) throws MessagingException {
		// Every message passes, because its content is not inspected.
		return "true";
	}

	/**
	 * @param message wiadomosc
	 * @param lIndices lista indeksow zalacznika
	 * @param file plik faktury
	 * @return zwalidowany zbior indeksow
	 */
	@Override
	public Set<String> setMoreIndexesForFile(Message message, Set<String> lIndices, File file) throws MessagingException {
		// Entries are "indexId;value". Only the payment date and VAT rate are rewritten, and all
		// other entries are copied unchanged.
		Set<String>	newlIndices = new HashSet<String>();
		log.debug("lIndices:" + lIndices.toString());
		for (String sIndexValue : lIndices) {
			// split drops a trailing empty part, so "5;" gives length 1. That is why the length
			// checks below exist.
			String[] ltmp = sIndexValue.split(";");
			IndexTable index = DBManagement.getIndex(ltmp[0]);
			String sKey = index.getIndexName();
			String sVal = "";

			if (sKey.compareToIgnoreCase("Data płatności") == 0) { // jesli zwracamy date platnosci - formatowanie liczby na date nalezy wykonac w tym miejscu
																	 	
				if (ltmp.length > 1) {
					sVal = ltmp[1];
					DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

					// proba zamiany stringi z data na date
					try {
						// A value that parses as a date is kept exactly as received, not
						// reformatted.
						Date dData = getDate(sVal);
						log.debug("Data platnosci: " + fmt.format(dData));
					} catch (Exception e) {

						// nie udalo sie zamiana daty- tzn ze podano dni lub jednego parametru
						int tmpVal = 0;
						try {
							// A whole number counts as days after Data wystawienia. For example,
							// "14" gives the issue date plus 14 days, written as yyyy-MM-dd.
							tmpVal = Integer.valueOf(sVal);
							// jesli nie rzuci wyjatku to podano date platnosci jako ilosc dni po dacie wystawienia 

							// pobranie daty wystawienia
							Date dDataWystawienia = new Date();
							for (String sTmpIndexValue : lIndices) {
								String[] ltmpIndexForData = sTmpIndexValue.split(";");
								IndexTable tmpIndex = DBManagement.getIndex(ltmpIndexForData[0]);
								String sTmpKey = tmpIndex.getIndexName();

								if (sTmpKey.compareToIgnoreCase("Data wystawienia") == 0) {
									dDataWystawienia = getDate(ltmpIndexForData[1]);
									break;
								}
							}

							// dodanie wartosci liczbowej do daty
							Calendar cal = Calendar.getInstance();
							cal.setTime(dDataWystawienia);
							cal.add(Calendar.DATE, tmpVal);
							sVal = fmt.format((cal.getTime()));

						} catch (Exception ee) {
							// On any failure here, sVal keeps the received text.
							log.error("** Efaktury niewlasciwa data platnosci: " + ee.getMessage(), ee);
						}
					}

				}
				// Without a value part, the index is written with an empty value.
				newlIndices.add(ltmp[0] + ";" + sVal);
			} else if (sKey.compareToIgnoreCase("Stawka Vat") == 0) {
				if (ltmp.length > 1) {
					sVal = ltmp[1];
				} else {
					sVal = "0%";
				}

				// A bare number gets a suffix, so "23" becomes "23%". Non-numeric text or a
				// missing value becomes "0%".
				if (sVal.indexOf("%") == -1) {
					int tmpVal = 0;
					try {
						tmpVal = Integer.valueOf(sVal);
					} catch (Exception ee) {
						log.error("** Efaktury niewlasciwa stawka vat");
					}

					sVal = (tmpVal) + "%";
				}

				newlIndices.add(ltmp[0] + ";" + sVal);
			} else {
				newlIndices.add(sIndexValue);
			}

		}
		return newlIndices;
	}

	private Date getDate(String sDate) throws Exception {

		Date dDate = null;
		// Backslash, dash and dot all become "/", so dd-MM-yyyy and dd.MM.yyyy parse the same way,
		// and so do yyyy-MM-dd and yyyy.MM.dd, read year first.
		sDate = sDate.replaceAll("[\\\\]", "/");
		sDate = sDate.replaceAll("[-]", "/");
		sDate = sDate.replaceAll("[.]", "/");

		DateFormat formatter = new SimpleDateFormat(sDate.matches("\\d{4}/.*") ? "yyyy/MM/dd" : "dd/MM/yyyy");
		Date tempDate = formatter.parse(sDate);
		if (sDate.compareTo(formatter.format(tempDate)) == 0) { 			// to be valid dd/MM/yyyy (or yyyy/MM/dd)
			formatter = new SimpleDateFormat("yyyy/MM/dd"); // to be valid yyyy/MM/dd
			sDate = formatter.format(tempDate);
		}

		dDate = formatter.parse(sDate);
		return dDate;
	}

}
