/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * fills a report schema from data maps. The schema: <title>...</title>, then sections opened by
 * <newDocumentSection>, each with <columnAmount>n</columnAmount> and cells ended by <section>; a cell is
 * "text^LABEL" (a heading) or "{label^LABEL;map.key}" (label and the value of key in the map registered
 * under that name; "^DATE" after the key formats a date value as yyyy-MM-dd HH:mm:ss).
 */
package com.talrarex.util.PlusReportGenerator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportParser
{
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
	private static final Pattern FIELD = Pattern.compile("\\{([^{}]*)\\}");
	private static final Pattern COLUMNS = Pattern.compile("<columnAmount>\\s*(\\d+)\\s*</columnAmount>");

	public ReportParsedData parsePdfSchema(Map<String, Map<String, Object>> dataSources, String schema)
	{
		String title = "";
		Matcher titleMatcher = TITLE.matcher(schema);
		if (titleMatcher.find())
		{
			StringBuffer filled = new StringBuffer();
			Matcher field = FIELD.matcher(titleMatcher.group(1));
			while (field.find())
			{
				String[] cell = parseField(dataSources, field.group(1));
				field.appendReplacement(filled, Matcher.quoteReplacement(join(cell[0], cell[1])));
			}
			field.appendTail(filled);
			title = filled.toString().trim();
			schema = schema.substring(0, titleMatcher.start()) + schema.substring(titleMatcher.end());
		}
		ReportParsedData data = new ReportParsedData(title);
		for (String sectionText : schema.split("<newDocumentSection>"))
		{
			Matcher columns = COLUMNS.matcher(sectionText);
			int columnAmount = columns.find() ? Math.max(1, Integer.parseInt(columns.group(1))) : 1;
			ReportParsedData.Section section = new ReportParsedData.Section(columnAmount);
			for (String cellText : columns.replaceAll("").split("<section>"))
			{
				cellText = cellText.trim();
				if (cellText.isEmpty())
				{
					continue;
				}
				Matcher field = FIELD.matcher(cellText);
				if (field.matches())
				{
					section.getCells().add(parseField(dataSources, field.group(1)));
				}
				else
				{
					section.getCells().add(new String[] { labelOf(cellText), null });
				}
			}
			if (!section.getCells().isEmpty())
			{
				data.getSections().add(section);
			}
		}
		return data;
	}

	/** "label^LABEL;map.key[^FORMAT]" to {label, value}. */
	private String[] parseField(Map<String, Map<String, Object>> dataSources, String field)
	{
		int separator = field.indexOf(';');
		if (separator < 0)
		{
			return new String[] { labelOf(field), null };
		}
		String reference = field.substring(separator + 1).trim();
		String format = null;
		int caret = reference.indexOf('^');
		if (caret >= 0)
		{
			format = reference.substring(caret + 1);
			reference = reference.substring(0, caret);
		}
		int dot = reference.indexOf('.');
		if (dot < 0)
		{
			throw new IllegalArgumentException("Report field without map name: " + field);
		}
		Map<String, Object> source = dataSources.get(reference.substring(0, dot));
		if (source == null)
		{
			throw new IllegalArgumentException("No data map named " + reference.substring(0, dot));
		}
		return new String[] { labelOf(field.substring(0, separator)), format(source.get(reference.substring(dot + 1)), format) };
	}

	private static String labelOf(String text)
	{
		int caret = text.indexOf("^LABEL");
		return caret >= 0 ? text.substring(0, caret) : text;
	}

	private static String format(Object value, String format)
	{
		if (value == null)
		{
			return "";
		}
		if (value instanceof Date && "DATE".equals(format))
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof Double || value instanceof Float)
		{
			return new BigDecimal(value.toString()).toPlainString();
		}
		return value.toString();
	}

	static String join(String label, String value)
	{
		if (value == null || value.isEmpty())
		{
			return label;
		}
		return label.isEmpty() || Character.isWhitespace(label.charAt(label.length() - 1)) ? label + value : label + " " + value;
	}
}
