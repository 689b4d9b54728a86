package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 6: forwarding a mail and sending the licence notice through the SMTP server and port of the settings. */
class ForwardEmailActionTest
{
	GreenMail smtp;
	String port;

	@BeforeEach
	void start() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("modul@hmail.test", "modul@hmail.test", "haslo");
		smtp.start();
	}

	@AfterEach
	void stop()
	{
		smtp.stop();
	}

	@Test
	void forwardedMailAndLicenceNoticeArriveOnTheConfiguredPort() throws Exception
	{
		MimeMessage original = MailFixtures.multipartMail("dostawca@hmail.test", "faktury@hmail.test", "Faktura 5/2024",
				new Object[] { "fv.pdf", "application/pdf", MailFixtures.invoicePdf() });

		assertTrue(ForwardEmailAction.sendMail("ksiegowosc@hmail.test", original,
				new ForwardConfig("modul@hmail.test", "haslo", "127.0.0.1", port, "TRUE"), " [nieobsluzona]"));
		assertTrue(ForwardEmailAction.SendLicenseNotification("admin@hmail.test", "modul@hmail.test", "", port, "127.0.0.1",
				"Licencja wygasa", "Licencja modulu wygasa za 7 dni", "FALSE"));

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("Fwd: Faktura 5/2024 [nieobsluzona]", received[0].getSubject());
		assertEquals("ksiegowosc@hmail.test", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("fv.pdf"));
		assertEquals(2, ((MimeMultipart) received[0].getContent()).getCount());
		assertEquals("Licencja wygasa", received[1].getSubject());
		assertTrue(GreenMailUtil.getBody(received[1]).contains("Licencja modulu wygasa za 7 dni"));
	}
}
