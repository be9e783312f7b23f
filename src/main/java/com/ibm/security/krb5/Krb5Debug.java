package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;

/**
 * Kerberos trace output, by the categories of the GSS debug options, each
 * line after a prefix.
 */
public class Krb5Debug
{
	/**
	 * One Debug is shared by every instance; only the prefix differs.
	 */
	private static final Debug debug = new Debug();

	private final String prefix;

	public Krb5Debug(String prefix)
	{
		this.prefix = prefix;
	}

	public static boolean on(int category)
	{
		return debug.on(category);
	}

	public void out(int category, String message)
	{
		debug.out(category, prefix + message);
	}

	public void out(int category, byte[] bytes)
	{
		// The prefix goes before the first line of the dump only.
		out(category, new HexDumpEncoder().encodeBuffer(bytes));
	}
}
