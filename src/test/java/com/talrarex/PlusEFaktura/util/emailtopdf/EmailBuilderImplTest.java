/*
 * Builds Email summaries from MimeMessages made by MailFixtures and reparsed after each change,
 * then checks the fields the builder fills. The first test covers headers, recipients, the sent
 * date, the body text and the attachment list. The second passes a single HTML part through
 * HtmlPartExtractorImpl and checks the font-to-style rewriting and the charset decoding.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.MailFixtures;

import java.text.SimpleDateFormat;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** Jobs 22 and 23: a mail summarised, and its HTML part turned into XHTML. */
class EmailBuilderImplTest
{
	@Test
	void multipartMailIsSummarised() throws Exception
	{
		MimeMessage mail = MailFixtures.multipartMail("Jan Kowalski <jan@hmail.test>", "faktury@hmail.test", "Faktura 3/2024",
				new Object[] { "fv_3.pdf", "application/pdf", new byte[3000] }, new Object[] { "dane.xml", "text/xml", "<a/>".getBytes() });
		// addRecipient adds to the TO address the fixture already set, while setRecipient replaces
		// any CC; getRecipients then lists TO before CC, joined with '; '.
		mail.addRecipient(Message.RecipientType.TO, new InternetAddress("archiwum@hmail.test"));
		mail.setRecipient(Message.RecipientType.CC, new InternetAddress("szef@hmail.test"));
		// getSentDate is expected back in this same yyyy-MM-dd HH:mm:ss form.
		mail.setSentDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 14:05:09"));
		mail = MailFixtures.reparse(mail);

		Email email = new EmailBuilderImpl().build(mail);

		assertEquals("Faktura 3/2024", email.getSubject());
		assertEquals("Jan Kowalski <jan@hmail.test>", email.getFrom());
		assertEquals("faktury@hmail.test; archiwum@hmail.test", email.getTo());
		assertEquals("szef@hmail.test", email.getCc());
		assertEquals("faktury@hmail.test; archiwum@hmail.test; szef@hmail.test", email.getRecipients());
		assertEquals("2024-03-01 14:05:09", email.getSentDate());
		assertEquals("W zalaczeniu przesylamy dokumenty.", email.getSimpleContents());
		assertEquals(2, email.getAttachments().size());
		assertEquals("fv_3.pdf", email.getAttachments().get(0).getFileName());
		// Only a lower bound is asserted for getSize, while the exact 3000 bytes are checked on
		// the decoded stream below.
		assertTrue(email.getAttachments().get(0).getSize() >= 3000);
		assertEquals("dane.xml", email.getAttachments().get(1).getFileName());
		// getParts counts the text body as well as both attachments, so the PDF is part 1 and its
		// stream decodes to the 3000 zero bytes it was given.
		assertEquals(3, email.getParts().size());
		assertEquals(3000, IOUtils.toByteArray(email.getParts().get(1).getInputStream()).length);
	}

	@Test
	void htmlPartFontBecomesTheStyleOfItsParagraph() throws Exception
	{
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<html><body><font color=\"red\" size=\"2\">Uwaga: termin</font>"
				+ "<p style=\"margin: 0;\">Kwota <font color=\"blue\">100 z\u0142</font></p></body></html>", "text/html; charset=UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(html);
		MimeMessage mail = new MimeMessage(MailFixtures.SESSION);
		mail.setContent(multipart);
		mail = MailFixtures.reparse(mail);
		EmailPart part = new EmailBuilderImpl().build(mail).getParts().get(0);

		// Every constructor argument of AdditionalOptions is null here, and the second extract
		// below passes null options outright, so the extractor has to work with both.
		String xhtml = new HtmlPartExtractorImpl().extract(part, new AdditionalOptions(null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null));

		// Runs of whitespace are collapsed so the asserts do not depend on the extractor's line
		// breaks and indentation.
		String flat = xhtml.replaceAll("\\s+", " ");
		assertTrue(xhtml.contains("xmlns=\"http://www.w3.org/1999/xhtml\""), xhtml);
		// A bare font gets a new paragraph whose style lists its attributes as name: value; pairs,
		// while a font inside an existing p adds its color after that p's own style.
		assertTrue(flat.contains("<p style=\"color: red;size: 2;\"><font color=\"red\" size=\"2\">Uwaga: termin</font></p>"), xhtml);
		assertTrue(flat.contains("<p style=\"margin: 0; color: blue;\">"), xhtml);
		assertTrue(flat.contains("100 z\u0142"), xhtml);

		// The second part is declared ISO-8859-2, and the Polish letters must come back decoded
		// with that charset.
		MimeBodyPart latin2 = new MimeBodyPart();
		latin2.setContent("<p>Zap\u0142a\u0107 z\u0142 \u017c\u00f3\u0142w</p>", "text/html; charset=ISO-8859-2");
		multipart = new MimeMultipart(latin2);
		mail.setContent(multipart);
		part = new EmailBuilderImpl().build(MailFixtures.reparse(mail)).getParts().get(0);
		assertTrue(new HtmlPartExtractorImpl().extract(part, null).contains("Zap\u0142a\u0107 z\u0142 \u017c\u00f3\u0142w"));
	}
}
