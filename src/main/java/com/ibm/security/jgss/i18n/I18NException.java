/*
 * Static helpers that build message text from a key and arguments through PropertyResource and
 * throw it as a GSSException, IllegalArgumentException or UnsupportedOperationException; none of
 * them return normally.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text comes from PropertyResource.
 */
public class I18NException
{
	/**
	 * Since PropertyResource returns keys unchanged, the text is the key with its arguments
	 * formatted in.
	 */
	private static String text(String key, Object[] args)
	{
		return PropertyResource.getGeneralInstance().getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args)
		throws GSSException
	{
		throw new GSSException(major, minor, text(key, args));
	}

	public static void throwIllegalArgumentException(String key)
	{
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args)
	{
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwUnsupportedOperationException(String key)
	{
		throw new UnsupportedOperationException(text(key, null));
	}
}
