/*
 * Tests per-message calls on one pair of contexts, established once with mutual authentication.
 * Sealing and MIC creation must reach the encryption type and fail there, with a
 * KrbCryptoException as the cause. Hand-built tokens check that unwrap and verifyMIC reject bad
 * headers with DEFECTIVE_TOKEN or BAD_QOP before any crypto runs, and that well-formed headers
 * fail only in the etype.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.security.auth.Subject;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class MessageTest
{
	private static final byte[] MESSAGE = "a message".getBytes();
	private static GSSContext initiator;
	private static GSSContext acceptor;

	@BeforeClass
	public static void establish() throws Exception
	{
		TestKdc kdc = new TestKdc();
		GSSManager manager = new GSSManagerImpl();
		Subject alice = kdc.login(TestKdc.ALICE, true);
		GSSCredential aliceCred = TestKdc.as(alice, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
		Subject host = kdc.login(TestKdc.SERVICE, false);
		GSSCredential serviceCred = TestKdc.as(host, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
		GSSName service = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		// Lifetime 0 with mutual authentication; ContextTest.establish drives the exchange.
		initiator = manager.createContext(service, new Oid("1.2.840.113554.1.2.2"), aliceCred, 0);
		initiator.requestMutualAuth(true);
		acceptor = manager.createContext(serviceCred);
		ContextTest.establish(initiator, acceptor);
	}

	/** The sealing or checksum reached the etype, whose hidden algorithm names end it. */
	private static void endsInTheEtype(ThrowingRunnable call) throws Exception
	{
		GSSException e = assertThrows(GSSException.class, call);
		assertEquals(GSSException.FAILURE, e.getMajor());
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof KrbCryptoException);
	}

	@Test
	public void wrapAndGetMicEndInTheEtype() throws Exception
	{
		endsInTheEtype(() -> initiator.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(true)));
		endsInTheEtype(() -> acceptor.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(false)));
		endsInTheEtype(() -> initiator.getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false)));
		endsInTheEtype(() -> acceptor.wrap(new ByteArrayInputStream(MESSAGE), new ByteArrayOutputStream(),
			new MessageProp(true)));
		endsInTheEtype(() -> acceptor.getMIC(new ByteArrayInputStream(MESSAGE), new ByteArrayOutputStream(),
			new MessageProp(false)));
		// For the same 1000-byte limit, confidential wrapping leaves less room for the message
		// than integrity-only wrapping.
		assertTrue(initiator.getWrapSizeLimit(0, true, 1000) < initiator.getWrapSizeLimit(0, false, 1000));
	}

	/** A framed token with the given TOK_ID, SGN_ALG and SEAL_ALG, and room for a checksum and data. */
	private static byte[] token(int... fields)
	{
		// 2 framing bytes, 11 for the mechanism Oid, 16 of header fields, 20 of checksum and 16 of
		// data make 65, so the single length byte holds 63.
		byte[] token = new byte[2 + 11 + 16 + 20 + 16];
		byte[] head = { 0x60, (byte) (token.length - 2), 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
			0x12, 1, 2, 2 };
		System.arraycopy(head, 0, token, 0, head.length);
		// Each of the three fields goes in big-endian at offsets 13, 15 and 17.
		for (int i = 0; i < 3; i++)
		{
			token[13 + 2 * i] = (byte) (fields[i] >>> 8);
			token[14 + 2 * i] = (byte) fields[i];
		}
		// Bytes 19 and 20, the filler after the three fields, are set to 0xFF.
		token[19] = token[20] = -1;
		return token;
	}

	private static void check(int major, byte[] token, boolean wrap) throws Exception
	{
		// Each case runs through both the array form and the stream form of the call.
		ThrowingRunnable[] calls = wrap
			? new ThrowingRunnable[] {
				() -> acceptor.unwrap(token, 0, token.length, new MessageProp(true)),
				() -> acceptor.unwrap(new ByteArrayInputStream(token), new ByteArrayOutputStream(),
					new MessageProp(true)) }
			: new ThrowingRunnable[] {
				() -> acceptor.verifyMIC(token, 0, token.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false)),
				() -> acceptor.verifyMIC(new ByteArrayInputStream(token), new ByteArrayInputStream(MESSAGE),
					new MessageProp(false)) };
		for (ThrowingRunnable call : calls)
		{
			GSSException e = assertThrows(GSSException.class, call);
			assertEquals(e.toString(), major, e.getMajor());
			// A FAILURE must come from the etype, which shows that the header passed its checks.
			if (major == GSSException.FAILURE)
				assertTrue(e.getCause() instanceof KrbCryptoException);
		}
	}

	@Test
	public void unwrapAndVerifyMicCheckTheTokenFirst() throws Exception
	{
		int wrap = 0x0201, mic = 0x0101, hmacSha1 = 0x0400, des3 = 0x0200, none = 0xFFFF;
		// A MIC token ID given to unwrap, or a wrap ID given to verifyMIC, is defective; unknown
		// signing or sealing codes give BAD_QOP; matching headers get through to the etype.
		check(GSSException.DEFECTIVE_TOKEN, token(mic, hmacSha1, des3), true);
		check(GSSException.DEFECTIVE_TOKEN, token(wrap, hmacSha1, none), false);
		check(GSSException.BAD_QOP, token(wrap, 0x7700, des3), true);
		check(GSSException.BAD_QOP, token(wrap, hmacSha1, 0x0300), true);
		check(GSSException.BAD_QOP, token(mic, 0x0101, none), false);
		check(GSSException.FAILURE, token(wrap, hmacSha1, des3), true);
		check(GSSException.FAILURE, token(mic, hmacSha1, none), false);

		// A length byte of 20 with only four bytes present is defective.
		byte[] truncated = { 0x60, 20, 6, 9 };
		check(GSSException.DEFECTIVE_TOKEN, truncated, true);
	}
}
