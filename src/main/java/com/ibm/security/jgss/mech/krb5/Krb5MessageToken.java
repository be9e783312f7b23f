package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.AesCtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoBase;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A per-message token (wrap or MIC), framed as RFC 2743 tokens are: 0x60,
 * the length, the mechanism oid, then TOK_ID, SGN_ALG and SEAL_ALG from
 * KerberosTypePair, filler ff ff, the sequence number with the sender's
 * direction, an HMAC-SHA1 checksum, and for wrap the data, sealed with the
 * session key's etype where confidentiality is asked. Mode 1 reads a token
 * from a byte array, mode 2 from a stream.
 */
class Krb5MessageToken
{
	static final int MIC_ID = 0x0101;
	static final int WRAP_ID = 0x0201;
	static final int HEADER_SIZE = 16;
	static final int CHECKSUM_SIZE = 20;
	/** The DER form of the mechanism oid 1.2.840.113554.1.2.2. */
	private static final byte[] MECH_DER = { 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 1, 2, 2 };

	int mode;
	private final int tokenType;
	private final byte[] token;
	private final MessageProp prop;
	private final int keyUsage;
	private final boolean wrap;
	private final EncryptionKey key;
	/** The message that a MIC token is checked against. */
	byte[] message;

	/**
	 * A header (a whole framed token) gives mode 1. Null gives mode 2, where the caller reads
	 * tokens with readTokenBytes and parseToken.
	 */
	Krb5MessageToken(int tokenType, byte[] header, MessageProp prop, int keyUsage, boolean wrap,
		EncryptionKey key)
	{
		mode = header != null ? 1 : 2;
		this.tokenType = tokenType;
		this.token = header;
		this.prop = prop;
		this.keyUsage = keyUsage;
		this.wrap = wrap;
		this.key = key;
	}

	/**
	 * Returns the framed token for the data, with the sender's sequence
	 * number and direction (0 initiator, 0xff acceptor).
	 */
	byte[] createToken(byte[] data, int seqNumber, boolean initiator) throws GSSException
	{
		// Only wrap with privacy requested is sealed; a MIC token never carries data.
		boolean seal = wrap && prop.getPrivacy();
		KerberosTypePair types = new KerberosTypePair(KerberosTypePair.DEFAULT_KEY_TYPE,
			seal ? KerberosTypePair.DEFAULT_CHECKSUM_TYPE : KerberosTypePair.SEAL_ALG_NONE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The token id is big-endian; WRAP_ID 0x0201 writes 02 01.
		out.write(tokenType >>> 8);
		out.write(tokenType);
		out.writeBytes(types.encodeKeyType());
		out.writeBytes(types.encodeChecksumType());
		out.write(0xFF);
		out.write(0xFF);
		// write keeps the low 8 bits, so 258 is written as 00 00 01 02.
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write(seqNumber >>> shift);
		// Two id, four algorithm, two filler, four sequence and four direction bytes make
		// HEADER_SIZE, 16.
		for (int i = 0; i < 4; i++)
			out.write(initiator ? 0 : 0xFF);
		byte[] header = out.toByteArray();
		// The checksum covers the plaintext, so the receiver checks it after unsealing.
		out.writeBytes(checksum(header, data));
		try
		{
			if (wrap)
				out.writeBytes(seal ? crypto().encrypt(data, key.getBytes(), keyUsage) : data);
		}
		catch (KrbCryptoException e)
		{
			throw Krb5Credential.failure(GSSException.FAILURE, e);
		}
		// msgProp reports back QOP 0 and whether the data was sealed.
		prop.setQOP(0);
		prop.setPrivacy(seal);
		return frame(out.toByteArray());
	}

	Krb5TokenData unwrapToken() throws GSSException
	{
		return parseToken(readTokenBytes(new ByteArrayInputStream(token)));
	}

	/**
	 * Checks the token's id and algorithm fields, unseals its data and checks
	 * its checksum.
	 */
	Krb5TokenData parseToken(byte[] tok) throws GSSException
	{
		// A token needs at least 36 bytes: the header plus the checksum.
		if (tok.length < HEADER_SIZE + CHECKSUM_SIZE
			|| ((tok[0] & 0xFF) << 8 | (tok[1] & 0xFF)) != tokenType)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		KerberosTypePair.decodeKeyType(Arrays.copyOfRange(tok, 2, 4));
		boolean sealed = KerberosTypePair.decodeChecksumType(Arrays.copyOfRange(tok, 4, 6))
			!= KerberosTypePair.SEAL_ALG_NONE;
		// A sealed token is rejected where a MIC is expected.
		if (tok[6] != -1 || tok[7] != -1 || (sealed && !wrap))
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		// The sequence number is returned as read; no ordering is checked here.
		int seqNumber = (tok[8] & 0xFF) << 24 | (tok[9] & 0xFF) << 16 | (tok[10] & 0xFF) << 8 | (tok[11] & 0xFF);
		byte[] data = Arrays.copyOfRange(tok, HEADER_SIZE + CHECKSUM_SIZE, tok.length);
		if (sealed)
		{
			KrbCryptoBase crypto = crypto();
			try
			{
				crypto.decrypt(data, key.getBytes(), keyUsage);
			}
			catch (Exception e)
			{
				throw Krb5Credential.failure(GSSException.FAILURE, e);
			}
			data = crypto.decryptedData(data);
		}
		// A MIC is checked against message, which must be set before this call.
		byte[] expected = checksum(Arrays.copyOf(tok, HEADER_SIZE), wrap ? data : message);
		// isEqual compares the whole array regardless of where the first mismatch is.
		if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(tok, HEADER_SIZE, HEADER_SIZE + CHECKSUM_SIZE)))
			throw new GSSException(GSSException.BAD_MIC);
		prop.setQOP(0);
		prop.setPrivacy(sealed);
		return new Krb5TokenData(data, seqNumber);
	}

	private KrbCryptoBase crypto() throws GSSException
	{
		// Only these two etypes can seal or unseal; any other gives UNAVAILABLE.
		if (key.getEType() == 16)
			return new Des3EType();
		if (key.getEType() == 17)
			return new AesCtsHmacSha1Crypto();
		throw new GSSException(GSSException.UNAVAILABLE);
	}

	/**
	 * HMAC-SHA1 of the header and data, under the key that the session key's
	 * etype derives for this token's usage.
	 */
	private byte[] checksum(byte[] header, byte[] data) throws GSSException
	{
		try
		{
			byte[] derived = key.getEType() == 16 ? Des3EType.deriveKey(key.getBytes(), keyUsage)
				: AesCtsHmacSha1Crypto.keyFromInt(key.getBytes(), keyUsage);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(derived, "HmacSHA1"));
			mac.update(header);
			return mac.doFinal(data);
		}
		catch (Exception e)
		{
			throw Krb5Credential.failure(GSSException.FAILURE, e);
		}
	}

	/**
	 * The length covers the oid plus inner. 100 bytes writes 64, and 300 writes 82 01 2c.
	 */
	static byte[] frame(byte[] inner)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = MECH_DER.length + inner.length;
		out.write(0x60);
		if (len < 128)
			out.write(len);
		else
		{
			int n = len < 256 ? 1 : len < 65536 ? 2 : len < (1 << 24) ? 3 : 4;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.writeBytes(MECH_DER);
		out.writeBytes(inner);
		return out.toByteArray();
	}

	/**
	 * Reads one framed token from the stream and returns what follows the
	 * mechanism oid.
	 */
	static byte[] readTokenBytes(InputStream in) throws GSSException
	{
		try
		{
			if (in.read() != 0x60)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			// A first byte other than 0x60, or end of stream, rejects the token.
			int len = in.read();
			// Long form allows 1 to 4 length bytes. More bytes, or end of stream, gives -1, which
			// is rejected below.
			if (len > 0x80)
			{
				int n = len & 0x7F;
				len = n > 4 ? -1 : 0;
				for (int i = 0; i < n && len >= 0; i++)
				{
					int b = in.read();
					// Four bytes with the top bit set go negative and fail the check below.
					len = b < 0 ? -1 : len << 8 | b;
				}
			}
			// 0x80, the indefinite form, passes through unchanged and is rejected here.
			if (len < MECH_DER.length || len == 0x80)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			// A shorter read means the stream ended inside the token.
			byte[] body = in.readNBytes(len);
			if (body.length != len || !Arrays.equals(Arrays.copyOf(body, MECH_DER.length), MECH_DER))
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			// This is the inner token, starting at TOK_ID.
			return Arrays.copyOfRange(body, MECH_DER.length, len);
		}
		catch (IOException e)
		{
			throw Krb5Credential.failure(GSSException.DEFECTIVE_TOKEN, e);
		}
	}
}
