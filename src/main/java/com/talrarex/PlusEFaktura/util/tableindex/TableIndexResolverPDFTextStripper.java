/*
 * Extracts text values from the region of each PDF page that lies vertically between a start
 * phrase and a stop phrase and horizontally between two x limits. PDFBox calls endPage once per
 * page; the first pass finds the region's y bounds and the second collects characters inside them
 * into text lines. Lines are grouped into values either by a fixed count of merged lines or, when
 * that count is zero, by spotting a widened gap between lines. collectLetters carries an open
 * region onto following pages, and values accumulate in storage for the life of the instance.
 */
package com.talrarex.PlusEFaktura.util.tableindex;

import com.talrarex.PlusEFaktura.util.TagElement;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

public class TableIndexResolverPDFTextStripper extends PDFTextStripper {

	/**
	 * Tolerance for autodetection: a value ends when the gap between lines grows by more than this
	 * over the previous gap.
	 */
	private float yOffset = new Float(5);
	private String startPhrase;
	private String stopPhrase;

	private float xStart;
	private float yStart;
	private float xStop;
	private float yStop;
	/**
	 * Y of the last character handled; appendLines records it as the line's y, so a flush placed
	 * before its update uses the previous character's y.
	 */
	private float currentYPos;
	private int mergedLines;
	private int currentlyMergedLines;
	private boolean linesAutodetection;
	private boolean eliminateDuplication;

	private StringBuffer lines;
	private List<String> storage;
	private List<LineText> lineTexts;

	/**
	 * Stays true across pages until a stop phrase is found, so a table can continue onto following
	 * pages.
	 */
	private boolean collectLetters;
	private boolean stopPhraseFound;

	/**
	 * Pairs a trimmed line of text with its y, for gap comparison during autodetection.
	 */
	private class LineText {
		private Float lineYPos;
		private String text;

		public Float getLineYPos() {
			return lineYPos;
		}

		public void setLineYPos(Float lineYPos) {
			this.lineYPos = lineYPos;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	public TableIndexResolverPDFTextStripper(TagElement oneTag)
			throws IOException {
		startPhrase = oneTag.getValue();
		stopPhrase = oneTag.getLastvalue();
		xStart = oneTag.getXStartPos();
		xStop = oneTag.getXStopPos();
		// -1 marks a bound as not yet found.
		yStart = new Float(-1);
		yStop = new Float(-1);
		mergedLines = oneTag.getMergedLines();
		linesAutodetection = oneTag.getMergedLines() == 0 ? true : false;
		currentlyMergedLines = 0;
		eliminateDuplication = oneTag.isEliminateDuplication();

		lines = new StringBuffer("");
		storage = new ArrayList<String>();
		lineTexts = new ArrayList<LineText>();

		collectLetters = false;
		stopPhraseFound = false;
	}

	@SuppressWarnings("unchecked")
	private void populateCharactersPositions(PDDocument pdDoc)
			throws IOException {
		// Processing the pages drives endPage for each page; the text written to output is
		// discarded, since only storage is read.
		resetEngine();
		document = pdDoc;
		output = new StringWriter();
		processPages(document.getDocumentCatalog().getAllPages());
	}

	protected void endPage(PDPage page) throws IOException {
		// A fresh list for each page keeps autodetection from comparing gaps across page
		// boundaries.
		lineTexts = new ArrayList<LineText>();

		if (stopPhraseFound) {
			stopPhraseFound = false;
			collectLetters = false;
			// the last page's phrase positions do not hold on this one
			yStart = -1;
			yStop = -1;
		} else if (collectLetters) {
			// carried over: this page's rows start at its top
			yStart = 0;
		}
		/*
		 * detecting positions!
		 */
		loop1: for (List<TextPosition> textPositions : getCharactersByArticle()) {
			// The buffer restarts after the start phrase, so the stop phrase is matched only in
			// text that follows it, and the first stop phrase ends the search.
			StringBuffer pdfText = new StringBuffer("");
			for (TextPosition textPosition : textPositions) {
				pdfText.append(textPosition.getCharacter());
				// detecting start phrase
				if (pdfText.indexOf(startPhrase) != -1) {
					pdfText = new StringBuffer("");
					yStart = textPosition.getY();
					collectLetters = true;
					// "@EOP@" extends the region to the bottom of the page.
					if (stopPhrase.equalsIgnoreCase("@EOP@")) {
						yStop = Integer.MAX_VALUE;
						stopPhraseFound = true;
						break loop1;
					}
				}
				// detecting stop phrase
				if (yStart != -1 && pdfText.indexOf(stopPhrase) != -1) {
					yStop = textPosition.getY();
					stopPhraseFound = true;
					break loop1;
				}
			}
		}

		for (List<TextPosition> textPositions : getCharactersByArticle()) {
			float yLinePos = -1;
			currentlyMergedLines = 0;
			lines = new StringBuffer("");
			boolean bufferFlushed = true; // this varaible determines if lines
											// buffer is flushed to TDs buffer
			for (TextPosition textPosition : textPositions) {
				float xPos = textPosition.getX();
				// A larger y than the last collected character means a new text line, so the
				// finished line is flushed (with its own y) before this character is handled.
				if (!bufferFlushed && yLinePos > -1 && textPosition.getY() > yLinePos) {
					appendLines();
					bufferFlushed = true;
				}
				currentYPos = textPosition.getY();

				// Strict y bounds leave out the start and stop phrase rows, while x bounds are
				// inclusive; with yStart 100 and yStop 300, a character at y 100 is skipped and
				// one at y 150 is kept.
				if (collectLetters && currentYPos > yStart
						&& (yStop == -1 || currentYPos < yStop)
						&& xPos >= xStart && xPos <= xStop) {
					yLinePos = new Float(currentYPos);
					lines.append(textPosition.getCharacter());
					bufferFlushed = false;
				}

			} // end of for
			// Flushes the last line of the article, which no later character can trigger.
			appendLines();
			// fixed mode: trailing lines short of mergedLines make a value of their own
			if (currentlyMergedLines > 0)
				collect();
		}
		if (linesAutodetection)
			executeLinesAutodetection();
	}

	private void appendLines() {
		// Blank lines are ignored; in fixed mode the line stays in the buffer with a separator
		// until mergedLines lines have built up, so with mergedLines 2, lines A and B become the
		// value "A B".
		if (lines.toString().trim().length() > 0) {
			if (linesAutodetection) {
				LineText lineText = new LineText();
				lineText.setLineYPos(currentYPos);
				lineText.setText(lines.toString().trim());
				lineTexts.add(lineText);
				lines = new StringBuffer("");
			} else {
				currentlyMergedLines += 1;
				if (mergedLines == currentlyMergedLines) {
					collect();
					currentlyMergedLines = 0;
				} else {
					lines.append("@PCTMERGEDLINESSEPARATOR@");
				}
			}
		}
	}

	/**
	 * The first two lines always open the first value. From the third line on, a gap wider than
	 * the previous gap plus yOffset closes the value first: with y 100, 110, 120, 140, the gaps
	 * are 10, 10 and 20, and since 20 > 15 the first three lines form one value and the fourth
	 * starts another.
	 */
	private void executeLinesAutodetection() {
		lines = new StringBuffer("");
		for (int i = 0; i < lineTexts.size(); i++) {
			LineText lineText = lineTexts.get(i);
			if (i < 2) {
				lines.append(lineText.getText());
				lines.append("@PCTMERGEDLINESSEPARATOR@");
			} else {
				LineText prevLineText = lineTexts.get(i - 1);
				LineText prevPrevLineText = lineTexts.get(i - 2);
				if (lineText.getLineYPos() - prevLineText.getLineYPos() > (prevLineText
						.getLineYPos() - prevPrevLineText.getLineYPos()
						+ yOffset)) {
					collect();
				}
				lines.append(lineText.getText());
				lines.append("@PCTMERGEDLINESSEPARATOR@");
			}
		}
		// Collects the final group, which no gap closes.
		if (lines.length() > 0)
			collect();
	}

	private void collect() {
		// replace @PCTMERGEDLINESSEPARATOR@ to spaces!
		String value = lines.toString()
				.replaceAll("@PCTMERGEDLINESSEPARATOR@", " ").trim();
		// With duplicate elimination, a value equal to one already stored (from any earlier page)
		// is dropped.
		if (!eliminateDuplication
				|| (eliminateDuplication && !storage.contains(value))) {
			storage.add(value);
		}
		lines = new StringBuffer("");
	}

	/**
	 * Returns the storage list itself, holding every value found on all pages.
	 */
	public List<String> getTableIndexValues(PDDocument pdDoc)
			throws IOException {
		populateCharactersPositions(pdDoc);
		return storage;
	}
}
