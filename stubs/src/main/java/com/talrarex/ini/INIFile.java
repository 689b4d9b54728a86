/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * reads an INI file of [sections] with key=value lines; ';' and '#' start comment lines.
 * Section and key names are matched case-insensitively.
 */
package com.talrarex.ini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class INIFile
{
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public INIFile(String path)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)))
		{
			Map<String, String> section = section("");
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("\uFEFF"))
				{
					line = line.substring(1);
				}
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				{
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]"))
				{
					section = section(line.substring(1, line.length() - 1).trim());
				}
				else if (line.indexOf('=') > 0)
				{
					int eq = line.indexOf('=');
					section.put(line.substring(0, eq).trim().toUpperCase(Locale.ROOT), line.substring(eq + 1).trim());
				}
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot read INI file " + path, e);
		}
	}

	private Map<String, String> section(String name)
	{
		String key = name.toUpperCase(Locale.ROOT);
		Map<String, String> section = sections.get(key);
		if (section == null)
		{
			section = new HashMap<String, String>();
			sections.put(key, section);
		}
		return section;
	}

	/** The value of the key in the section, or null when either is missing. */
	public String getStringProperty(String section, String key)
	{
		Map<String, String> values = sections.get(section.toUpperCase(Locale.ROOT));
		return values == null ? null : values.get(key.toUpperCase(Locale.ROOT));
	}
}
