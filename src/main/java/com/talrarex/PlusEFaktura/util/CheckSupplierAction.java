/*
 * Splits received mail messages into supported and unsupported lists according to whether any
 * sender address belongs to a supplier that sends invoices to the monitored mailbox.
 * filterBySupplierEmail is the entry point. When the CheckSupplier option is not "TRUE", it
 * returns every message as supported. Otherwise it opens a database connection and hands the list
 * to filtering, which asks TemplatesManager about each decoded sender address. Failures are logged
 * rather than thrown, so callers always receive a FilteredMessages, and its lists may be empty.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasa sprawdzajaca czy mamy do czynienia z wiadomoscia mailowa wyslana od znanego dostawcy
 *
 */
public class CheckSupplierAction
{
	/**
	 * Internal logger for traces and errors; warnings from PlusEFakturaException also go to
	 * clientLog, a separate named logger.
	 */
	public static Logger log = Logger.getLogger(CheckSupplierAction.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Metoda filtrujaca wiadomosci po adresie email nadawcy oraz adresie skrzynki email.
	 * Sprawdza czy dla danej skrzynki email, dostawca o odebranym adresie email wysyla
	 * faktury.
	 */
	public static FilteredMessages filterBySupplierEmail(String sEmail, List<Message> messages, AdditionalOptions additionalOptions)
	{
		log.trace("************ filterBySupplierEmail(sEmail=" + sEmail + ", messages, AdditionalOptions) ************");
		// Stays null when the supplier check is off; the finally block passes it to
		// closeConnection in either case.
		Connection con = null;
		// Returned as is for a null or empty message list, with both lists empty and no database
		// access.
		FilteredMessages result = new FilteredMessages();
		
		try{
			if (CollectionUtils.isNotEmpty(messages))
			{
				String sCheckSupplier = additionalOptions.getCheckSupplier();
			
				// Only text equal to "TRUE", ignoring case, enables the check; blank or any other
				// value accepts every message.
				if (StringUtils.isNotBlank(sCheckSupplier) && sCheckSupplier.equalsIgnoreCase("TRUE")){
					log.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					clientLog.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					log.info("Laczenie sie z wewnetrzna baza danych w celu filtracji wiadomosci");
					con = DBUtils.connectToDB();
					
					// A missing connection is raised as PlusEFakturaException, so it is logged as
					// a warning to both loggers instead of as an error.
					if (con == null)
					{
						throw new PlusEFakturaException("Brak polacznia z wewnetrzna baza danych");
					}
					
					log.info("Uzyskano polaczenie z wewnetrzna baza danych");
					result = filtering(sEmail, messages, con);
				}
				else
				{
					// With the check off, the caller's own list becomes the supported list, and
					// the unsupported list stays empty.
					result.setSupported(messages);
				}
			}
		}catch (PlusEFakturaException e){
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}catch (Exception e){
			log.error(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
		
		return result; 
	}
	
	/**
	 * Returns false both when the supplier has no template for this mailbox and when the lookup
	 * throws, so a lookup failure makes the sender count as unknown.
	 */
	private static boolean executeCheckSupplierQuery(String sSupplierEmail, String sEmail)
	{
		log.trace("************ executeCheckSupplierQuery(sSupplierEmail=" + sSupplierEmail + ", sEmail=" + sEmail + ") ************");
		boolean bResult = false;
		
		try
		{
			log.info("Weryfikacja adresu e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + sSupplierEmail);
			
			bResult = TemplatesManager.doesSupplierHaveTemplate(sSupplierEmail, sEmail);
			
		} catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return bResult;
	}
	
	/**
	 * Each message ends up in exactly one of the two lists, in input order.
	 */
	private static FilteredMessages filtering(String sEmail, List<Message> messages, Connection con)
	{
		log.trace("************ filtering(sEmail=" + sEmail + ", messages, Connection) ************");
		FilteredMessages result = new FilteredMessages();
		List<Message> listOfAcceptedMessages = new ArrayList<Message>();
		List<Message> listOfUnsupportedMessages = new ArrayList<Message>();
		
		try
		{
			log.info("Filtrowanie wiadomosci");
			
			for (Message message : messages)
			{
				boolean supplierFound = false;
				// A message with no From header, which is a null array here, goes straight to
				// unsupported.
				Address[] addresses = message.getFrom();
				
				if(addresses == null)
				{
					listOfUnsupportedMessages.add(message);
				}
				else
				{
					for(Address address : addresses)
					{
						// An unreadable address is skipped; the message is added to the unsupported
						// list once, after the loop, when no address matched.
						if (address == null)
						{
							continue;
						}
						else
						{
							// The address text is first decoded, then reduced to the bare address.
							// A null result means no usable address, and the next sender is tried.
							String supplierEmail = address.toString();
							supplierEmail = PlusEFakturaTools.decodeText(supplierEmail);
							supplierEmail = PlusEFakturaTools.getAddressFromString(supplierEmail);
							
							if (supplierEmail == null)
							{
								continue;
							}
							else
							{
								// Example: with From = [null, "Name <a@b>"], the null entry is
								// skipped, "a@b" is checked, and if the supplier matches, the
								// message is accepted.
								supplierFound = executeCheckSupplierQuery(supplierEmail, sEmail);
								
								if (supplierFound)
								{
									listOfAcceptedMessages.add(message);
									// Stops at the first matching address, so a message with
									// several senders is still added only once.
									break;
								}
							}
						}
					}
					// Also covers a message whose addresses were all null or unparseable, and an
					// empty address array.
					if(!supplierFound)
					{
						listOfUnsupportedMessages.add(message);
					}
				}
			}
			
			result.setSupported(listOfAcceptedMessages);
			result.setUnsupported(listOfUnsupportedMessages);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return result;
	}
}
