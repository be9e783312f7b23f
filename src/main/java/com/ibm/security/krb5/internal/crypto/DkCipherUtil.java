package com.ibm.security.krb5.internal.crypto;

/**
 * Key helpers for the derived-key encryption types.
 */
public class DkCipherUtil
{
	/**
	 * Gives each of the 8 bytes at offset odd parity in its low bit.
	 */
	public static void adjustParity(byte[] key, int offset)
	{
		// key needs at least offset + 8 bytes.
		for (int i = offset; i < offset + 8; i++)
		{
			int b = key[i] & 0xFE;
			// The low bit is set where needed for an odd count of ones: 0x06 becomes 0x07, and
			// 0x02 stays 0x02.
			key[i] = (byte) (b | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
		}
	}
}
