/*
 * Builds PDFs with text placed at given x, y positions on each page and reads one table column
 * from them with TableIndexResolverPDFTextStripper, set up by a TagElement. The checks cover a
 * table continued onto a second page, the page end used as the stop, two-line rows merged into one
 * value, and a table started again on a later page. Each document is closed in finally, even when
 * an assertion fails.
 */
package com.talrarex.PlusEFaktura.util.tableindex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.PlusEFaktura.util.MailFixtures;
import com.talrarex.PlusEFaktura.util.TagElement;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

/** Job 24: a table of values read from a PDF, across pages, up to the stop phrase or the page end (@EOP@). */
class TableIndexResolverPDFTextStripperTest
{
	@Test
	void tableValuesAreCollectedAcrossPagesUpToTheStopPhrase() throws Exception
	{
		// Each entry is x, y, text; Nazwa sits on the Lp. header line and is not returned, and
		// Towar B appears on two consecutive lines.
		byte[] pdf = MailFixtures.pdfPages(
				new Object[][] { { 40, 700, "Lp." }, { 100, 700, "Nazwa" }, { 40, 680, "1" }, { 100, 680, "Towar A" },
						{ 40, 660, "2" }, { 100, 660, "Towar B" }, { 100, 645, "Towar B" } },
				new Object[][] { { 40, 750, "3" }, { 100, 750, "Towar C" }, { 40, 600, "Razem" }, { 100, 580, "Stopka" } });
		PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
		try
		{
			// With Razem as the stop, the two Towar B lines give one value and page 2's Towar C is
			// still collected; with @EOP@ only the first page is read, so both Towar B lines stay
			// and Towar C is left out.
			assertEquals(Arrays.asList("Towar A", "Towar B", "Towar C"), new TableIndexResolverPDFTextStripper(
					new TagElement("Lp.", "Razem", true, 90, 300, 1, true)).getTableIndexValues(document));
			assertEquals(Arrays.asList("Towar A", "Towar B", "Towar B"), new TableIndexResolverPDFTextStripper(
					new TagElement("Lp.", "@EOP@", true, 90, 300, 1, false)).getTableIndexValues(document));
		}
		finally
		{
			document.close();
		}
		// mergedlines 0: rows of two lines told apart by the wider gap between them
		document = PDDocument.load(new ByteArrayInputStream(MailFixtures.pdf(new Object[] { 40, 700, "Lp." },
				new Object[] { 100, 680, "Monitor 24 cale" }, new Object[] { 100, 668, "model M-24" },
				new Object[] { 100, 644, "Klawiatura" }, new Object[] { 100, 632, "model K-1" },
				new Object[] { 100, 608, "Drukarka" }, new Object[] { 100, 596, "model D-9" }, new Object[] { 40, 570, "Razem" })));
		try
		{
			// With 0 as the sixth argument, the 12-point gaps (680 to 668, 644 to 632, 608 to 596)
			// join lines into one value, while the 24-point gaps start a new row, giving three
			// items.
			assertEquals(Arrays.asList("Monitor 24 cale model M-24", "Klawiatura model K-1", "Drukarka model D-9"),
					new TableIndexResolverPDFTextStripper(new TagElement("Lp.", "Razem", true, 90, 300, 0, false))
							.getTableIndexValues(document));
		}
		finally
		{
			document.close();
		}
	}

	@Test
	void aLaterTableWithoutStopPhraseIsReadToThePageEnd() throws Exception
	{
		// page 1 ends its table at the stop phrase; page 2 starts another one lower down, with no stop phrase
		PDDocument document = PDDocument.load(new ByteArrayInputStream(MailFixtures.pdfPages(
				new Object[][] { { 40, 700, "Lp." }, { 100, 680, "Towar A" }, { 40, 660, "Razem" } },
				new Object[][] { { 40, 400, "Lp." }, { 100, 380, "Towar B" } })));
		try
		{
			// Rows from both tables come back in page order: Towar A up to Razem on page 1, then
			// Towar B after page 2's own Lp. header.
			assertEquals(Arrays.asList("Towar A", "Towar B"), new TableIndexResolverPDFTextStripper(
					new TagElement("Lp.", "Razem", true, 90, 300, 1, false)).getTableIndexValues(document));
		}
		finally
		{
			document.close();
		}
	}
}
