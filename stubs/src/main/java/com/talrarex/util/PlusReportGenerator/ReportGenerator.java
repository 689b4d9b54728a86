/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * writes a filled report as an A4 PDF with PDFBox: the title, then each section's cells in its columns.
 * The standard fonts know no Polish letters: those are written without their diacritics.
 */
package com.talrarex.util.PlusReportGenerator;

import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class ReportGenerator
{
	private static final float MARGIN = 50;
	private static final float FONT_SIZE = 10;
	private static final float LEADING = 14;

	private PDDocument document;
	private PDPageContentStream stream;
	private float y;

	/** Writes the PDF to the stream and closes it. */
	public void createRaport(ReportParsedData data, OutputStream out) throws Exception
	{
		document = new PDDocument();
		try
		{
			newPage();
			float width = PDPage.PAGE_SIZE_A4.getWidth() - 2 * MARGIN;
			String title = printable(data.getTitle());
			float titleWidth = PDType1Font.HELVETICA_BOLD.getStringWidth(title) / 1000 * 14;
			write(PDType1Font.HELVETICA_BOLD, 14, MARGIN + Math.max(0, (width - titleWidth) / 2), title);
			y -= 2 * LEADING;
			for (ReportParsedData.Section section : data.getSections())
			{
				int columns = section.getColumnAmount();
				float columnWidth = width / columns;
				List<String[]> cells = section.getCells();
				for (int row = 0; row < cells.size(); row += columns)
				{
					List<List<String>> rowLines = new ArrayList<List<String>>();
					int height = 1;
					for (int c = 0; c < columns && row + c < cells.size(); c++)
					{
						String[] cell = cells.get(row + c);
						List<String> lines = wrap(printable(ReportParser.join(cell[0], cell[1])),
								cell[1] == null ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, columnWidth - 6);
						rowLines.add(lines);
						height = Math.max(height, lines.size());
					}
					if (y - height * LEADING < MARGIN)
					{
						newPage();
					}
					for (int c = 0; c < rowLines.size(); c++)
					{
						PDFont font = cells.get(row + c)[1] == null ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
						for (int l = 0; l < rowLines.get(c).size(); l++)
						{
							write(font, FONT_SIZE, MARGIN + c * columnWidth, y - l * LEADING, rowLines.get(c).get(l));
						}
					}
					y -= height * LEADING;
				}
				y -= LEADING;
			}
			stream.close();
			document.save(out);
		}
		finally
		{
			document.close();
			out.close();
		}
	}

	private void newPage() throws Exception
	{
		if (stream != null)
		{
			stream.close();
		}
		PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
		document.addPage(page);
		stream = new PDPageContentStream(document, page);
		y = PDPage.PAGE_SIZE_A4.getHeight() - MARGIN;
	}

	private void write(PDFont font, float size, float x, String text) throws Exception
	{
		write(font, size, x, y, text);
	}

	private void write(PDFont font, float size, float x, float atY, String text) throws Exception
	{
		stream.beginText();
		stream.setFont(font, size);
		stream.moveTextPositionByAmount(x, atY);
		stream.drawString(text);
		stream.endText();
	}

	/** Splits the text into lines no wider than the width, at spaces where it can. */
	private static List<String> wrap(String text, PDFont font, float width) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" "))
		{
			String candidate = line.isEmpty() ? word : line + " " + word;
			if (font.getStringWidth(candidate) / 1000 * FONT_SIZE <= width || line.isEmpty()
					&& font.getStringWidth(word) / 1000 * FONT_SIZE <= width)
			{
				line = candidate;
				continue;
			}
			if (!line.isEmpty())
			{
				lines.add(line);
			}
			line = word;
			while (line.length() > 1 && font.getStringWidth(line) / 1000 * FONT_SIZE > width)
			{
				int cut = line.length() - 1;
				while (cut > 1 && font.getStringWidth(line.substring(0, cut)) / 1000 * FONT_SIZE > width)
				{
					cut--;
				}
				lines.add(line.substring(0, cut));
				line = line.substring(cut);
			}
		}
		lines.add(line);
		return lines;
	}

	/** Keeps Latin-1 letters; others lose their diacritics (ł/Ł become l/L); controls become spaces. */
	private static String printable(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
		{
			if (c == '\u0142' || c == '\u0141')
			{
				sb.append(c == '\u0142' ? 'l' : 'L');
			}
			else if (c < 32 || c >= 127 && c < 160)
			{
				sb.append(' ');
			}
			else if (c < 256)
			{
				sb.append(c);
			}
			else
			{
				char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
				sb.append(base < 256 ? base : '?');
			}
		}
		return sb.toString();
	}
}
