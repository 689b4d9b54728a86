package com.talrarex.PlusEFaktura.util;

import com.valdador.client.Rows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Builds the input of the mail jobs: PDFs (PDFBox), mails (javax.mail, parsed back from their bytes as a
 * mailbox would give them), document classes and module rows.
 */
public class MailFixtures
{
	public static final Session SESSION = Session.getInstance(new Properties());

	/** A one-page PDF; each line is {x, y, text}. Uncompressed, so it can also travel as mail text. */
	public static byte[] pdf(Object[]... lines) throws Exception
	{
		return pdfPages(lines);
	}

	/** A PDF with one page per array of lines {x, y, text}. */
	public static byte[] pdfPages(Object[][]... pages) throws Exception
	{
		PDDocument document = new PDDocument();
		try
		{
			for (Object[][] lines : pages)
			{
				PDPage page = new PDPage();
				document.addPage(page);
				PDPageContentStream content = new PDPageContentStream(document, page, false, false);
				content.setFont(PDType1Font.HELVETICA, 10);
				for (Object[] line : lines)
				{
					content.beginText();
					content.moveTextPositionByAmount(((Number) line[0]).floatValue(), ((Number) line[1]).floatValue());
					content.drawString((String) line[2]);
					content.endText();
				}
				content.close();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
		finally
		{
			document.close();
		}
	}

	/** The invoice PDF the template of the tests reads: a number, dates and a table of two items. */
	public static byte[] invoicePdf() throws Exception
	{
		return pdf(new Object[] { 40, 750, "Faktura nr FV/1/2024" }, new Object[] { 40, 735, "Data wystawienia: 01.03.2024" },
				new Object[] { 40, 720, "Termin platnosci: 14" }, new Object[] { 40, 700, "Lp." },
				new Object[] { 100, 700, "Nazwa towaru" }, new Object[] { 40, 685, "1" }, new Object[] { 100, 685, "Towar A" },
				new Object[] { 40, 670, "2" }, new Object[] { 100, 670, "Towar B" }, new Object[] { 40, 650, "Razem" },
				new Object[] { 200, 650, "100,00" });
	}

	/** A UUENCODE block as mail programs write it: "begin 666 <name>" (javax.mail's encoder writes mode 644) to "end". */
	public static String uuencode(String name, byte[] bytes) throws Exception
	{
		ByteArrayOutputStream uu = new ByteArrayOutputStream();
		java.io.OutputStream encoder = javax.mail.internet.MimeUtility.encode(uu, "uuencode", name);
		encoder.write(bytes);
		encoder.close();
		return new String(uu.toByteArray(), "ISO-8859-1").replace("begin 644 ", "begin 666 ");
	}

	public static String invoiceTemplate()
	{
		return "<template version=\"2.0\">\n"
				+ "  <index name=\"Numer faktury\" value=\"Faktura nr\" lastvalue=\"\"/>\n"
				+ "  <index name=\"Data wystawienia\" value=\"Data wystawienia:\" lastvalue=\"\"/>\n"
				+ "  <index name=\"Data p\u0142atno\u015bci\" value=\"Termin platnosci:\" lastvalue=\"\"/>\n"
				+ "  <index name=\"Pozycje\" table=\"true\" value=\"Lp.\" lastvalue=\"Razem\" xstartpos=\"90\" xstoppos=\"300\""
				+ " mergedlines=\"1\" eliminateduplication=\"false\"/>\n"
				+ "</template>\n";
	}

	/** A multipart mail: a text part and the given attachments (name, content type, bytes), read back from its bytes. */
	public static MimeMessage multipartMail(String from, String to, String subject, Object[]... attachments) throws Exception
	{
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("W zalaczeniu przesylamy dokumenty.", "UTF-8");
		multipart.addBodyPart(text);
		for (Object[] attachment : attachments)
		{
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) attachment[2], (String) attachment[1])));
			part.setFileName((String) attachment[0]);
			part.setDisposition(Part.ATTACHMENT);
			multipart.addBodyPart(part);
		}
		MimeMessage message = header(from, to, subject);
		message.setContent(multipart);
		return reparse(message);
	}

	/** A text/plain mail whose body is the given text (charset ISO-8859-1, so every byte survives). */
	public static MimeMessage textMail(String from, String to, String subject, String body) throws Exception
	{
		MimeMessage message = header(from, to, subject);
		message.setText(body, "ISO-8859-1");
		return reparse(message);
	}

	private static MimeMessage header(String from, String to, String subject) throws Exception
	{
		MimeMessage message = new MimeMessage(SESSION);
		message.setFrom(new InternetAddress(from));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		return message;
	}

	public static MimeMessage reparse(MimeMessage message) throws Exception
	{
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
	}

	/** Creates a document class with indexes {name, type}; returns index ids by name (class id under ""). */
	public static Map<String, Long> docClass(String name, String[]... indexes) throws Exception
	{
		Map<String, Long> ids = new HashMap<String, Long>();
		long classId = Rows.queryLong("INSERT INTO pm_docclasses (docclassname) VALUES (?) RETURNING id", name);
		ids.put("", classId);
		for (String[] index : indexes)
		{
			ids.put(index[0], Rows.queryLong("INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) "
					+ "VALUES (?, ?, ?) RETURNING id", classId, index[0], index[1]));
		}
		return ids;
	}

	/** The value of one index of the document that holds the archived file. */
	public static Object indexValue(Map<String, Long> docClass, String fileId, String indexName) throws Exception
	{
		java.sql.Connection con = com.talrarex.database.DBManagement.ConnectToDB();
		try
		{
			java.sql.PreparedStatement ps = con.prepareStatement("SELECT i.idx000" + docClass.get(indexName) + " FROM pm_idx000"
					+ docClass.get("") + " i JOIN pm_files f ON f.documentid = i.documentid WHERE f.id = ?");
			ps.setLong(1, Long.parseLong(fileId));
			java.sql.ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : "NO DOCUMENT";
		}
		finally
		{
			com.talrarex.database.DBManagement.CloseConnection(con);
		}
	}

	/** Options as the import start sets them (each through its setter), for one class and a temp folder. */
	public static AdditionalOptions options(String docClass, File tempDir)
	{
		AdditionalOptions o = new AdditionalOptions(tempDir.getAbsolutePath(), null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null);
		o.setAcceptableExts("xml;txt");
		o.setIgnoredExts("");
		o.setAddFileAsNewVerForAttachment("FALSE");
		o.setAddFileAsNewVerForMail("FALSE");
		o.setDocClassName(docClass);
		o.setDifferentDocClasses("FALSE");
		o.setEmailToIndexForAttachment("Email");
		o.setDateToIndexForAttachment("Data");
		o.setSubjectToIndexForAttachment("Temat");
		o.setContentToIndexForAttachment("");
		o.setAttachmentNameToIndexForAttachment("Nazwa pliku");
		o.setExtensionToIndexForAttachment("");
		o.setMessageIdToIndexForAttachment("Id wiadomosci");
		o.setAdministrationUserLogin("admin");
		o.setClassNameWithPackage("com.valdador.client.processes.e_invoices.EfakturaWalidateData");
		o.setNonInvoiceAttachmentProcessorClass("com.valdador.client.processes.e_invoices.AttachmentProcessor");
		o.setIndexesMappingException("CONTINUE");
		o.setDeleteTemporaryFile("TRUE");
		return o;
	}
}
