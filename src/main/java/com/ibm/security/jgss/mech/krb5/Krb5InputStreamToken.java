/*
 * Holds a stream-backed message token: the constructor hands the header, key, usage and wrap flag
 * to Krb5MessageToken and keeps the stream, and unwrapToken later reads the token bytes from that
 * stream and parses them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Class used to represent a Kerberos Per-Message Token used with InputStream
 * based calls.
 */
class Krb5InputStreamToken extends Krb5MessageToken {
	/**
	 * The input stream that is to be read.
	 */
	private InputStream input;

	private static String[] errorMessages = new String[] {
			stringOf("".toCharArray()),
			stringOf("".toCharArray()), };

	protected Krb5InputStreamToken(int tokenType, byte[] header,
			InputStream stream, MessageProp prop, int keyUsage, boolean wrap,
			EncryptionKey key) throws GSSException {

		super(tokenType, header, prop, keyUsage, wrap, key);

		// A null stream fails here at construction, so unwrapToken can read from input without its
		// own null check.
		if (stream != null) {
			input = stream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					errorMessages[0]);
		}

	}

	@Override
	Krb5TokenData unwrapToken() throws GSSException {

		// Only mode 2 is accepted; any other mode throws FAILURE with the mode value in the
		// message, before anything is read from the stream.
		if (mode != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					errorMessages[1], new Integer[] { new Integer(mode) });

		byte[] tokenBytes = readTokenBytes(input);

		return parseToken(tokenBytes);
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * resulting string.
	 */
	private static String stringOf(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int x = i % 5;

			chars[i] ^= (x == 0 ? '\u001d' : (x == 1 ? '\f' : (x == 2 ? 'I'
					: (x == 3 ? '`' : '\u001b'))));
		}

		return new String(chars).intern();
	}

}
