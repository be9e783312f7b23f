package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Message texts by key. No message text ships, so a key reads as itself,
 * formatted with its arguments.
 */
public class PropertyResource
{
	private static final PropertyResource general = new PropertyResource();

	public static PropertyResource getGeneralInstance()
	{
		return general;
	}

	/**
	 * The key itself serves as the text.
	 */
	public String getString(String key)
	{
		return key;
	}

	/**
	 * Example: "bad {0}" with {"x"} gives "bad x"; with null arguments "{0}" stays as written.
	 */
	public String getFormattedString(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}
}
