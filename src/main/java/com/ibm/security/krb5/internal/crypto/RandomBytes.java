/*
 * Fills a new n-byte array from one shared SecureRandom; an n of 0 gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public class RandomBytes
{
	private static final SecureRandom random = new SecureRandom();

	public static byte[] generate(int n)
	{
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}
}
