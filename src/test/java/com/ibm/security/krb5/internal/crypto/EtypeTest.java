/*
 * Checks the Kerberos encryption types in stages, starting with the n-fold helper against fixed
 * vectors. With well-formed arguments, each DES3 and AES-CTS-HMAC-SHA1 operation must get as far
 * as a JCE algorithm lookup and fail there, wrapped in KrbCryptoException. Nulls, wrong sizes or a
 * non-ASCII password must instead raise IllegalArgumentException before that point. Forms that
 * take no key usage must throw UnsupportedOperationException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.*;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class EtypeTest
{
	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	@Test
	public void foldIsRfc3961NFold()
	{
		// fold(n) returns n bytes, so 8 gives 16 hex digits; the last two cases fold out to 21
		// bytes, longer than their input.
		assertEquals("be072631276b1955", hex(new ByteStringPadder("012345").fold(8)));
		assertEquals("78a07b6caf85fa", hex(new ByteStringPadder("password").fold(7)));
		assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", hex(new ByteStringPadder("password").fold(21)));
		assertEquals("518a54a215a8452a518a54a215a8452a518a54a215", hex(new ByteStringPadder("Q").fold(21)));
	}

	/** The call reaches the JCE, where the hidden algorithm name ends it. */
	private static void endsInJce(ThrowingRunnable call)
	{
		KrbCryptoException e = assertThrows(KrbCryptoException.class, call);
		// The message, also used as the assertion text, must name NoSuchAlgorithmException; a
		// different cause fails the test.
		assertTrue(e.getMessage(), e.getMessage().contains(NoSuchAlgorithmException.class.getName()));
	}

	@Test
	public void des3EndsInTheJce() throws Exception
	{
		Des3EType des3 = new Des3EType();
		// These arguments use accepted sizes, such as 24-byte keys and a 40-byte ciphertext, so
		// only the JCE lookup can stop the call.
		endsInJce(() -> des3.encrypt(new byte[13], new byte[24], Des3EType.KD_GSS_DES_WRAP));
		endsInJce(() -> des3.decrypt(new byte[40], new byte[24], Des3EType.KD_GSS_DES_WRAP));
		endsInJce(() -> Des3EType.deriveKey(new byte[24], Des3EType.KD_GSS_DES_MIC));
		endsInJce(() -> Des3EType.stringToKey("password", "EXAMPLE.COMalice"));
	}

	@Test
	public void aesEndsInTheJce() throws Exception
	{
		AesCtsHmacSha1Crypto aes = new AesCtsHmacSha1Crypto();
		// Same pattern as the DES3 test, with 16-byte AES keys.
		endsInJce(() -> aes.encrypt(new byte[13], new byte[16], AesCtsHmacSha1Crypto.KEY_USAGE_WRAP));
		endsInJce(() -> aes.decrypt(new byte[40], new byte[16], AesCtsHmacSha1Crypto.KEY_USAGE_WRAP));
		endsInJce(() -> AesCtsHmacSha1Crypto.keyFromInt(new byte[16], AesCtsHmacSha1Crypto.KEY_USAGE_MIC));
		endsInJce(() -> AesCtsHmacSha1Crypto.stringToKeyWithSalt("password", "EXAMPLE.COMalice"));
	}

	@Test
	public void badArgumentsFailFirst() throws Exception
	{
		Des3EType des3 = new Des3EType();
		AesCtsHmacSha1Crypto aes = new AesCtsHmacSha1Crypto();
		// Each call differs from the JCE-reaching calls by one argument: a null, a key of the
		// other cipher's size, an 8-byte ciphertext, a 4-byte IV, or a password outside ASCII.
		ThrowingRunnable[] calls = {
			() -> des3.encrypt(null, new byte[24], 22),
			() -> des3.encrypt(new byte[8], new byte[16], 22),
			() -> des3.decrypt(new byte[8], new byte[24], 22),
			() -> des3.encrypt(new byte[8], new byte[24], new byte[4], 22),
			() -> Des3EType.deriveKey(null, 23),
			() -> Des3EType.stringToKey(null),
			() -> aes.encrypt(new byte[8], null, 21),
			() -> aes.encrypt(new byte[8], new byte[24], 21),
			() -> aes.decrypt(new byte[8], new byte[16], 21),
			() -> AesCtsHmacSha1Crypto.deriveKey(new byte[16], null),
			() -> AesCtsHmacSha1Crypto.stringToKeyDefault("caf\u00e9"),
		};
		for (ThrowingRunnable call : calls)
			assertThrows(IllegalArgumentException.class, call);
	}

	@Test
	public void formsWithoutUsageStayUnsupported() throws Exception
	{
		KrbCryptoBase[] etypes = { new Des3EType(), new AesCtsHmacSha1Crypto() };
		for (KrbCryptoBase etype : etypes)
		{
			// Key and IV are sized from keySize() and blockSize(), so the missing usage is the
			// only thing these calls lack.
			byte[] key = new byte[etype.keySize()];
			ThrowingRunnable[] calls = {
				() -> etype.encrypt(new byte[8], key),
				() -> etype.decrypt(new byte[8], key),
				() -> etype.encrypt(new byte[8], key, new byte[etype.blockSize()]),
				() -> etype.decrypt(new byte[8], key, new byte[etype.blockSize()]),
			};
			for (ThrowingRunnable call : calls)
				assertThrows(UnsupportedOperationException.class, call);
		}
	}
}
