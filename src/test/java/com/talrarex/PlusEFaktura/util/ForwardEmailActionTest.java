/*
 * Runs ForwardEmailAction against a GreenMail SMTP server that each test starts on a freshly found
 * free port. A second test uses a bare socket scripted to offer STARTTLS. The first test forwards
 * three mails and sends a licence notice: a multipart mail with a PDF, a mail whose only part is
 * an image, and a mail whose only part is HTML. It then reads the four received messages in send
 * order and checks subject, recipient and part layout. The second test checks only the commands
 * the client writes after the server's extension list.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 6: forwarding a mail and sending the licence notice through the SMTP server and port of the settings. */
class ForwardEmailActionTest
{
	GreenMail smtp;
	/**
	 * Kept as text because ForwardConfig and SendLicenseNotification take the port as a string.
	 */
	String port;

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 makes the OS choose a free port; the socket is closed so GreenMail can bind that
		// same number.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(port), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// Login and password match the first two ForwardConfig arguments below, so authenticated
		// sends are accepted.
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

		// The last argument is appended to the forward's subject, as the Fwd: subject assertion
		// further down shows.
		assertTrue(ForwardEmailAction.sendMail("ksiegowosc@hmail.test", original,
				new ForwardConfig("modul@hmail.test", "haslo", "127.0.0.1", port, "TRUE"), " [nieobsluzona]"));
		MimeMessage image = MailFixtures.textMail("nieznany@hmail.test", "faktury@hmail.test", "Skan", "");
		// Replacing the body with a four-byte image source leaves a mail with no text part at all;
		// reparse reads it back as a mailbox would.
		image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, "image/png")));
		assertTrue(ForwardEmailAction.sendMail("ksiegowosc@hmail.test", MailFixtures.reparse(image),
				new ForwardConfig("modul@hmail.test", "haslo", "127.0.0.1", port, "TRUE"), ""));
		MimeMessage html = MailFixtures.textMail("nieznany@hmail.test", "faktury@hmail.test", "Zestawienie", "");
		// The table's cells are left unclosed, and the forwarded text is checked below for the
		// cell words.
		html.setContent("<table><tr><td>Pozycja<td>Kwota</table>", "text/html; charset=UTF-8");
		assertTrue(ForwardEmailAction.sendMail("ksiegowosc@hmail.test", MailFixtures.reparse(html),
				new ForwardConfig("modul@hmail.test", "haslo", "127.0.0.1", port, "TRUE"), ""));
		// The licence notice goes out on the same host and port and is expected as the fourth
		// received message.
		assertTrue(ForwardEmailAction.SendLicenseNotification("admin@hmail.test", "modul@hmail.test", "", port, "127.0.0.1",
				"Licencja wygasa", "Licencja modulu wygasa za 7 dni", "FALSE"));

		MimeMessage[] received = smtp.getReceivedMessages();
		// Four sends give four messages; the indexes below assume they are stored in the order
		// sent.
		assertEquals(4, received.length);
		assertEquals("Fwd: Faktura 5/2024 [nieobsluzona]", received[0].getSubject());
		assertEquals("ksiegowosc@hmail.test", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("fv.pdf"));
		// Besides naming the PDF in its body, the forward has exactly two top-level parts.
		assertEquals(2, ((MimeMultipart) received[0].getContent()).getCount());
		MimeMultipart forwardedImage = (MimeMultipart) received[1].getContent();
		// Part 1, after the forward's first part, keeps the original image content type.
		assertEquals("image/png", forwardedImage.getBodyPart(1).getContentType());
		// the HTML mail's table cells stay apart in the forwarded text
		assertEquals("Pozycja Kwota", ((MimeMultipart) received[2].getContent()).getBodyPart(0).getContent());
		assertEquals("Licencja wygasa", received[3].getSubject());
		assertTrue(GreenMailUtil.getBody(received[3]).contains("Licencja modulu wygasa za 7 dni"));
	}

	@Test
	void startTlsOfferedByTheServerIsTakenWhenAuthenticating() throws Exception
	{
		// A plain socket on a free port answers as an SMTP server: it greets, reads one command
		// and replies with an extension list.
		ServerSocket server = new ServerSocket(0);
		java.util.concurrent.Future<String> commands = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
			try (java.net.Socket client = server.accept())
			{
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
				java.io.Writer out = new java.io.OutputStreamWriter(client.getOutputStream());
				out.write("220 tls.test\r\n");
				out.flush();
				String line = in.readLine();
				// Offering STARTTLS in the reply means the client's next command shows whether it
				// switches to TLS before it authenticates.
				out.write("250-tls.test\r\n250 STARTTLS\r\n");
				out.flush();
				// Returns the first two client commands joined by a space.
				return line + " " + in.readLine();
			}
		});

		// The result is not asserted, since the scripted server stops after two commands and never
		// completes a session.
		ForwardEmailAction.sendMail("ksiegowosc@hmail.test", MailFixtures.textMail("a@hmail.test", "b@hmail.test", "Faktura", "x"),
				new ForwardConfig("modul@hmail.test", "haslo", "127.0.0.1", String.valueOf(server.getLocalPort()), "TRUE"), "");
		// Closes the listening socket; the accepted connection is closed by the try-with-resources
		// in the task.
		server.close();

		// Waits at most ten seconds; the second command must end with STARTTLS, so it was sent
		// right after the extension list.
		assertTrue(commands.get(10, java.util.concurrent.TimeUnit.SECONDS).endsWith(" STARTTLS"));
	}
}

