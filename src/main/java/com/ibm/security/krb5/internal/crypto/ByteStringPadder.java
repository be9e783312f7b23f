package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Stretches or shrinks a byte string to the n-fold of RFC 3961.
 */
public class ByteStringPadder
{
	private final byte[] input;

	public ByteStringPadder(String input)
	{
		this(input.getBytes(StandardCharsets.UTF_8));
	}

	public ByteStringPadder(byte[] input)
	{
		this.input = input.clone();
	}

	/**
	 * Returns the n-fold of the input, n bytes long: copies of the input,
	 * each rotated 13 bits to the right of the one before, up to the least
	 * common multiple of both lengths, added in n-byte blocks with
	 * end-around carry.
	 */
	public byte[] fold(int n)
	{
		byte[] out = new byte[n];
		int len = input.length;
		// Empty input folds to n zero bytes.
		if (len == 0)
			return out;
		// Euclid's gcd; dividing before multiplying keeps lcm from overflowing early. For n = 7
		// and len = 5, lcm is 35: seven rotated copies.
		int gcd = n, b = len;
		while (b != 0)
		{
			int t = gcd % b;
			gcd = b;
			b = t;
		}
		int lcm = n / gcd * len;
		int bits = len * 8;
		int carry = 0;
		// Walks from the last byte so carries move toward the front, as in big-endian addition.
		for (int i = lcm - 1; i >= 0; i--)
		{
			// the most significant bit of output byte i within the input
			int msbit = ((bits - 1) + (bits + 13) * (i / len) + (len - i % len) * 8) % bits;
			int pair = ((input[(len - 1 - (msbit >>> 3)) % len] & 0xFF) << 8)
				| (input[(len - (msbit >>> 3)) % len] & 0xFF);
			carry += ((pair >>> ((msbit & 7) + 1)) & 0xFF) + (out[i % n] & 0xFF);
			out[i % n] = (byte) carry;
			carry >>>= 8;
		}
		// End-around carry: what spills out of byte 0 is added back in from the end.
		for (int i = n - 1; i >= 0 && carry != 0; i--)
		{
			carry += out[i] & 0xFF;
			out[i] = (byte) carry;
			carry >>>= 8;
		}
		return out;
	}
}
