package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The Kerberos configuration: the krb5.conf file that java.security.krb5.conf
 * names, else /etc/krb5.conf. A realm's block under [realms] reads as a
 * section named after the realm.
 */
public class Config
{
	private final Map<String, Map<String, String>> sections = new HashMap<>();

	private Config(String file) throws IOException
	{
		LinkedList<String> open = new LinkedList<>();
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			// Strips everything from the first '#' or ';', even inside a value.
			line = line.replaceAll("[#;].*", "").trim();
			if (line.startsWith("[") && line.endsWith("]"))
			{
				// A [section] header closes any blocks still open.
				open.clear();
				open.push(line.substring(1, line.length() - 1).trim());
			}
			else if (line.startsWith("}"))
			{
				// '}' closes the innermost block; a surplus '}' does nothing.
				open.poll();
			}
			else if (line.contains("=") && !open.isEmpty())
			{
				String key = line.substring(0, line.indexOf('=')).trim();
				String value = line.substring(line.indexOf('=') + 1).trim();
				// "key = {" opens a block whose entries land in a section named after the key.
				// Entries inside it are not filed under the enclosing section.
				if (value.equals("{"))
					open.push(key);
				else
					sections.computeIfAbsent(open.peek(), s -> new HashMap<>()).putIfAbsent(key, value);
			}
		}
	}

	public static Config getInstance() throws KrbException
	{
		String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
		try
		{
			return new Config(file);
		}
		catch (IOException e)
		{
			// A missing or unreadable file surfaces as a KrbException carrying the IOException's
			// text.
			throw new KrbException(Config.class.getName(), e.toString(), true);
		}
	}

	/**
	 * Returns the value of name in section, or null.
	 */
	public String getDefault(String name, String section)
	{
		Map<String, String> entries = sections.get(section);
		return entries == null ? null : entries.get(name);
	}

	/**
	 * Returns the value of name in section, or Integer.MIN_VALUE.
	 */
	public int getDefaultIntValue(String name, String section)
	{
		try
		{
			// A missing entry passes null, which parseInt also rejects with NumberFormatException,
			// so it too gives MIN_VALUE.
			return Integer.parseInt(getDefault(name, section));
		}
		catch (NumberFormatException e)
		{
			return Integer.MIN_VALUE;
		}
	}
}
