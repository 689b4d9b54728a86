/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a filled report schema: the title and the sections, each with its column count and cells (label, value).
 */
package com.talrarex.util.PlusReportGenerator;

import java.util.ArrayList;
import java.util.List;

public class ReportParsedData
{
	public static class Section
	{
		private final int columnAmount;
		private final List<String[]> cells = new ArrayList<String[]>();

		public Section(int columnAmount)
		{
			this.columnAmount = columnAmount;
		}

		public int getColumnAmount()
		{
			return columnAmount;
		}

		/** Each cell is {label, value}; a value of null marks a heading cell. */
		public List<String[]> getCells()
		{
			return cells;
		}
	}

	private final String title;
	private final List<Section> sections = new ArrayList<Section>();

	public ReportParsedData(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public List<Section> getSections()
	{
		return sections;
	}
}
