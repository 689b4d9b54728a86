/*
 * Forwards a received mail message, or sends a plain-text notice, over SMTP using settings
 * supplied by the caller. Both static methods build the same session properties and choose an
 * unauthenticated or authenticated session from the auth flag. They then assemble a multipart MIME
 * message and hand it to Transport.send. Neither method throws: every exception is logged and
 * turned into a false return, so callers learn of a failure only through the boolean.
 */
package com.talrarex.PlusEFaktura.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class ForwardEmailAction {

	/**
	 * log receives the trace, configuration and error output, while clientLog is looked up by name
	 * rather than by class and receives only the one-line record of each successful send.
	 */
	public static Logger log = Logger.getLogger(ForwardEmailAction.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/**
	 * Returns true only after Transport.send returns. The subject becomes "Fwd: " plus the decoded
	 * original subject plus sTitlePostfix, so subject "Invoice" with postfix " [2]" gives "Fwd:
	 * Invoice [2]".
	 */
	public static boolean sendMail(String sEmail, Message message,
			ForwardConfig forwardConfig, String sTitlePostfix) {
		log.trace("*************** sendMail(sEmail="
				+ sEmail
				+ ", Message, ForwardConfig, sTitlePostfix="
				+ sTitlePostfix
				+ ") ***************");

		boolean bSent = false;
		Session session = null;
				
		try {
			String sUsername = forwardConfig.getUsername();
			String sPassword = forwardConfig.getPassword();
			String sHost = forwardConfig.getHost();
			String sOutgoingPort = forwardConfig.getOutgoingPort();
			String sAuth = forwardConfig.getAuth();
			
			log.info("---> Parametry konfiguracyjne forward'u");
			log.info("Adres odbiorcy: " + sEmail);
			log.info("Adres nadawcy: " + sUsername);
			log.info("Adres serwera pocztowego: " + sHost);
			log.info("Port poczty wychodzacej: " + sOutgoingPort);
			log.info("Autentykacja: " + sAuth);

			Properties props = new Properties();

			props.put("mail.transport.protocol", "smtp");
			props.put("mail.host", sHost);
			props.put("mail.smtp.port", sOutgoingPort);
			props.put("mail.socketFactory.port", sOutgoingPort);
			props.put("mail.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.debug", "true");
			
			// Only FALSE, in any letter case, yields a session without credentials; any other
			// value takes the authenticated branch, and a null sAuth throws here and ends in the
			// catch with false.
			if(sAuth.equalsIgnoreCase("FALSE")) {
				session = Session.getInstance(props,
						null);
			} else {
				props.put("mail.user", sUsername);
				props.put("mail.password", sPassword);
				
				props.put("mail.smtp.starttls.enable", true);
				props.put("mail.smtp.auth", true);
				
				// The Authenticator returns the same username and password put into the
				// properties; the username is also used as the From address below.
				session = Session.getInstance(props,
					new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(
								sUsername, sPassword);
					}
				});
			}
			
			// Overrides the mail.debug property set above, so this session prints no protocol
			// trace.
			session.setDebug(false);
			Message forward = new MimeMessage(session);

			forward.setSubject("Fwd: "
					+ PlusEFakturaTools.decodeText(message.getSubject())
					+ sTitlePostfix);
			forward.setFrom(new InternetAddress(sUsername));
			forward.addRecipient(Message.RecipientType.TO,
					new InternetAddress(sEmail));

			/* set date and time */
			long time = new Date().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sDate = sdf.format(new Date(time));
			// Formatting and reparsing drops the milliseconds, so 12:30:45.678 becomes
			// 12:30:45.000 in the default time zone.
			Date sentDate = sdf.parse(sDate);
			forward.setSentDate(sentDate);

			/* adding content text */
			String sMessageContent = PlusEFakturaTools
					.getMessageContent(message);
			// The first body part holds the original content as plain text, read out by
			// getMessageContent and then converted by GetMessageFromHtml.
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(PlusEFakturaTools
					.GetMessageFromHtml(sMessageContent));

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			/* adding attachement */
			DataHandler dataHandler = message.getDataHandler();
			// The second part reuses the original message's data handler, so the whole original
			// content travels along as it was received.
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setDataHandler(dataHandler);
			multipart.addBodyPart(messageBodyPart);

			forward.setContent(multipart);

			Transport.send(forward);

			log.info("Wiadomosc odeslana na adres " + sEmail);
			clientLog.info("Wiadomosc odeslana na adres " + sEmail);

			bSent = true;
		} catch (Exception e) {
			// Any failure, from a null configuration field to an SMTP error, ends here, and bSent
			// stays false.
			log.error(e.getMessage(), e);
		}

		return bSent;
	}
	
	/**
	 * Sends sMessageContent as the only text part of a new message with subject sSubject, using
	 * the same SMTP setup as sendMail but with the connection settings passed as separate
	 * arguments instead of a ForwardConfig.
	 */
	public static boolean SendLicenseNotification(String sEmail, String sUsername,
				String sPassword, String sOutgoingPort, String sHost, String sSubject, String sMessageContent, String sAuth) {
		log.trace("************ SendLicenseNotification(sEmail=" + sEmail + 
											", sUsername=" + sUsername +
											", sPassword, sOutgoingPort=" + sOutgoingPort + 
											", sHost=" + sHost +
											", sSubject, sMessageContent, sAuth=" + sAuth + ") ************");

		boolean bSent = false;
		Session session = null;
		
		try {

			Properties props = new Properties();

			props.put("mail.transport.protocol", "smtp");
			props.put("mail.host", sHost);
			props.put("mail.smtp.port", sOutgoingPort);
			props.put("mail.socketFactory.port", sOutgoingPort);
			props.put("mail.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.debug", "true");
			
			if(sAuth.equalsIgnoreCase("FALSE")) {
				session = Session.getInstance(props,
						null);
			} else {
				props.put("mail.user", sUsername);
				props.put("mail.password", sPassword);
				
				props.put("mail.smtp.starttls.enable", true);
				props.put("mail.smtp.auth", true);
				
				session = Session.getInstance(props,
					new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(
								sUsername, sPassword);
					}
				});
				
			}
			
			// Unlike sendMail, this keeps protocol debugging on for the session.
			session.setDebug(true);
			Message forward = new MimeMessage(session);

			forward.setSubject(sSubject);
			forward.setFrom(new InternetAddress(sUsername));
			forward.addRecipient(Message.RecipientType.TO,
					new InternetAddress(sEmail));

			/* set date and time */
			long time = new Date().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sDate = sdf.format(new Date(time));
			Date sentDate = sdf.parse(sDate);
			forward.setSentDate(sentDate);

			/* adding content text */
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(sMessageContent);

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			forward.setContent(multipart);

			Transport.send(forward);

			log.info("Informacja o wygasaniu licencji odeslana na adres " + sEmail);
			clientLog.info("Informacja o wygasaniu licencji odeslana na adres " + sEmail);

			bSent = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return bSent;
	}

}
