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

/**
 * Collects table-of-contents entries: text that lies below the start phrase, above the stop phrase
 * and inside the x range. The result is one string per entry.
 */
public class TableIndexResolverPDFTextStripper extends PDFTextStripper
{
	//Phrase marking the begining of a chapter - the beginning of a table of contents
	private String startPhrase;
	
	//Phrase marking the ending of a chapter
	private String stopPhrase;
	
	//Begin coordinate X
	private float xStart;
	
	//End coordinate X
	private float xStop;
	
	//Begin coordinate Y 
	private float yStart;
	
	//End coordinate Y
	private float yStop;
	
	//Y-axis coordinate of currently processed line
	private float currentYPos;
	
	//Number of lines merged into a single entry; 0 turns on lines autodetection
	private int mergedLines;
	
	/**
	 * Count of non-blank lines gathered so far for the current entry when mergedLines is fixed.
	 */
	private int currentlyMergedLines;
	
	private boolean linesAutodetection;
	
	//If true - duplicate TOC entries will be removed
	private boolean eliminateDuplication;
	
	//Stores a single row
	private StringBuffer lines;
	
	/**
	 * Entries found so far. This list is kept across calls, so a second document's entries are
	 * appended to the first's.
	 */
	private List<String> storage;
	
	//List of line texts collected from a single page - contents of this list
	//are processed by executeLinesAutodetection method
	private List<LineText> lineTexts;
	
	/**
	 * In autodetection, a gap this much bigger than the previous line spacing starts a new entry.
	 */
	private float yOffset = new Float(5);
	
	private class LineText
	{
		private Float lineYPos;
		private String text;
		
		public LineText(){}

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
	
	public TableIndexResolverPDFTextStripper(TagElement oneTag) throws IOException
	{
		super();
		
		this.startPhrase = oneTag.getValue();
		this.stopPhrase = oneTag.getLastvalue();

		this.xStart = oneTag.getXStartPos();
		this.xStop = oneTag.getXStopPos();
		
		// -1 means the phrase has not been found yet. For yStop it also means there is no lower
		// limit.
		this.yStart = new Float(-1);
		this.yStop = new Float(-1);
		
		this.mergedLines = oneTag.getMergedLines();
		this.linesAutodetection = (oneTag.getMergedLines() == 0);
		this.currentlyMergedLines = 0;
		this.eliminateDuplication = oneTag.isEliminateDuplication();
		this.lines = new StringBuffer("");
		this.storage = new ArrayList<String>();
		this.lineTexts = new ArrayList<LineText>();
	}
	
	private void populateCharactersPositions(PDDocument pdDoc) throws IOException
	{
		resetEngine();
		
		// These are PDFTextStripper fields, set here so processPages can run without writeText.
		// Only the endPage callbacks produce the result.
		document = pdDoc;
		output = new StringWriter();
		processPages(document.getDocumentCatalog().getAllPages());	
	}	
	
	@Override
	protected void endPage(PDPage page) throws IOException
	{
		lineTexts = new ArrayList<LineText>();
		
		articles:
		for (List<TextPosition> textPositions: getCharactersByArticle())
		{
			StringBuffer pdfText = new StringBuffer("");
			
			for(TextPosition textPosition : textPositions)
			{
				String character = textPosition.getCharacter();
				pdfText.append(character);
				
				// Clearing the buffer means the stop phrase is matched only in text after the
				// start phrase. A later start phrase overwrites yStart.
				if(pdfText.indexOf(startPhrase) != -1)
				{
					pdfText = new StringBuffer("");
					this.yStart = textPosition.getY();
				}
				
				if(yStart != -1 && pdfText.indexOf(stopPhrase) != -1)
				{
					this.yStop = textPosition.getY();
					break articles;
				}				
			}
		}

		for (List<TextPosition> textPositions: getCharactersByArticle())
		{
			float yLinePos = -1;
			currentlyMergedLines = 0;
			lines = new StringBuffer("");
			
			boolean bufferFlushed = true;
			
			for(TextPosition textPosition : textPositions)
			{
				String character = textPosition.getCharacter();
				float xPos = textPosition.getX();
				currentYPos = textPosition.getY();
				
				// A character whose Y is greater than the last kept one begins a new line, so the
				// buffered line is flushed first.
				if(!bufferFlushed && yLinePos > -1 && currentYPos > yLinePos)
				{
					appendLines();
					bufferFlushed = true;
				}
				
				// Y bounds are exclusive and X bounds are inclusive.
				if(currentYPos > yStart && (yStop == -1 || currentYPos < yStop) && xPos >= xStart && xPos <= xStop)
				{
					yLinePos = new Float(currentYPos);
					lines.append(character);
					bufferFlushed = false;
				}
			}
			// Flushes the article's last line. Lines still waiting for a fixed-size entry are
			// dropped when the next article resets the buffer.
			appendLines();
		}
		
		if(linesAutodetection)
		{
			executeLinesAutodetection();
		}
	}
	
	private void appendLines()
	{
		// Blank lines are neither stored nor counted.
		if(lines.toString().trim().length() > 0)
		{
			if(linesAutodetection)
			{
				LineText lineText = new LineText();
				lineText.setLineYPos(currentYPos);
				lineText.setText(lines.toString().trim());
				lineTexts.add(lineText);
				lines = new StringBuffer("");
			}
			else
			{
				currentlyMergedLines++;
				
				if(mergedLines == currentlyMergedLines)
				{
					collect();
					currentlyMergedLines = 0;
				}
				else
				{
					lines.append("@PCTMERGEDLINESSEPARATOR@");					
				}
			}
		}		
	}
	
	private void executeLinesAutodetection()
	{
		lines = new StringBuffer("");
		
		for(int i = 0; i < lineTexts.size(); i++)
		{		
			LineText lineText = lineTexts.get(i);
			
			// The first two lines always open the first entry, because comparing spacing needs two
			// earlier gaps.
			if(i < 2)
			{
				lines.append(lineText.getText());
				lines.append("@PCTMERGEDLINESSEPARATOR@");
			}
			else
			{		
				LineText prevLineText = lineTexts.get(i-1);
				LineText prevPrevLineText = lineTexts.get(i-2);

				float deltaY = lineText.getLineYPos() - prevLineText.getLineYPos();
				float deltaPrevY = prevLineText.getLineYPos() - prevPrevLineText.getLineYPos(); 

				// Example with lines at y 100, 112, 124: the gaps are 12 and 12. A line at 140
				// (gap 16, not more than 17) continues the entry. A line at 145 (gap 21) starts a
				// new one.
				if(deltaY > (deltaPrevY + yOffset))
					collect();

				lines.append(lineText.getText());
				lines.append("@PCTMERGEDLINESSEPARATOR@");
			}
		}
		
		if(lines.length() > 0)
			collect();
	}
	
	private void collect()
	{
		String value = lines.toString().trim().replaceAll("@PCTMERGEDLINESSEPARATOR@", " ");
		// With duplication elimination on, only the first occurrence of a text is kept.
		if(!eliminateDuplication || (eliminateDuplication && !storage.contains(value)))
			storage.add(value);		
		lines = new StringBuffer("");
	}
	
	public List<String> getTableIndexValues(PDDocument pdDoc) throws IOException
	{
		populateCharactersPositions(pdDoc);
		
		return storage;
	}
}
