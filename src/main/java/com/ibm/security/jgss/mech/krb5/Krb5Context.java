/*
 * Krb5Context runs the krb5 handshake as a small state machine. An initiator goes from NEW to
 * ESTABLISHED directly, or through AWAIT_AP_REP when mutual authentication is asked; an acceptor
 * goes from NEW to ESTABLISHED in one call. The flags bitmask is set by the request methods and
 * the handshake, and it gates the per-message tokens. The handshake also fixes the session key and
 * both sequence counters, which createToken and readToken then use. export and the importing
 * constructor write and read the same fields in the same order.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.crypto.AesCtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.common.EncryptionUtil;
import org.apache.kerby.kerberos.kerb.request.ApRequest;
import org.apache.kerby.kerberos.kerb.type.ap.ApOption;
import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.EncAPRepPart;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.SgtTicket;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The krb5 security context. The initiator sends an AP-REQ whose
 * authenticator carries the requested services in an RFC 4121 checksum; the
 * acceptor checks it and its replay cache, and answers with an AP-REP where
 * mutual authentication was asked. Per-message tokens are Krb5MessageTokens.
 */
class Krb5Context implements GSSContextSpi
{
	/**
	 * Bit values carried in bytes 20 to 23 of the authenticator checksum and kept in flags.
	 */
	private static final int DELEG = 1, MUTUAL = 2, REPLAY = 4, SEQUENCE = 8, CONF = 16, INTEG = 32,
		ANON = 64;
	/**
	 * Two-byte ids that withId puts before the AP-REQ and AP-REP bodies and that body() checks.
	 */
	private static final int AP_REQ_ID = 0x0100, AP_REP_ID = 0x0200;
	private static final int NEW = 0, AWAIT_AP_REP = 1, ESTABLISHED = 2;
	private static final SecureRandom random = new SecureRandom();

	private boolean initiator;
	private int state = NEW;
	/**
	 * Confidentiality and integrity are on unless the initiator turns them off.
	 */
	private int flags = CONF | INTEG;
	private int lifetime = GSSContext.DEFAULT_LIFETIME;
	/**
	 * Ticket end time in milliseconds, read by getLifetime.
	 */
	private long endTime;
	private Krb5GssName srcName;
	private Krb5GssName targName;
	private Krb5Credential cred;
	private EncryptionKey sessionKey;
	/**
	 * sendSeq is the number for the next outgoing token; recvSeq is the lowest number not yet seen
	 * from the peer.
	 */
	private int sendSeq;
	private int recvSeq;
	/**
	 * The authenticator's time is kept so the AP-REP's echo of it can be checked.
	 */
	private long ctime;
	private int cusec;

	/**
	 * A null credential is allowed; initSecContext then acquires a default initiate-only one.
	 */
	Krb5Context(Krb5GssName target, Krb5Credential cred, int lifetime)
	{
		initiator = true;
		targName = target;
		this.cred = cred;
		this.lifetime = lifetime;
	}

	Krb5Context(Krb5Credential cred)
	{
		this.cred = cred;
	}

	/**
	 * Imports a context that export() wrote.
	 */
	Krb5Context(byte[] exported) throws GSSException
	{
		// Reads fields in export's order; lifetime and credential are not carried, so lifetime
		// stays DEFAULT_LIFETIME and getLifetime reports the ticket's remaining time.
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(exported));
			initiator = in.readBoolean();
			state = in.readInt();
			flags = in.readInt();
			endTime = in.readLong();
			srcName = new Krb5GssName(new PrincipalName(in.readUTF()));
			targName = new Krb5GssName(new PrincipalName(in.readUTF()));
			int keyType = in.readInt();
			sessionKey = new EncryptionKey(keyType, in.readNBytes(in.readInt()));
			sendSeq = in.readInt();
			recvSeq = in.readInt();
		}
		catch (Exception e)
		{
			// Any read or parse failure, including a truncated token, becomes DEFECTIVE_TOKEN.
			throw Krb5Credential.failure(GSSException.DEFECTIVE_TOKEN, e);
		}
	}

	public byte[] export() throws GSSException
	{
		// Only an established context has a key and names to write.
		if (state != ESTABLISHED)
			throw new GSSException(GSSException.NO_CONTEXT);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(initiator);
			out.writeInt(state);
			out.writeInt(flags);
			out.writeLong(endTime);
			// Names travel as strings and are rebuilt as principal names on import.
			out.writeUTF(srcName.toString());
			out.writeUTF(targName.toString());
			out.writeInt(sessionKey.getEType());
			out.writeInt(sessionKey.getBytes().length);
			out.write(sessionKey.getBytes());
			out.writeInt(sendSeq);
			out.writeInt(recvSeq);
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw Krb5Credential.failure(GSSException.FAILURE, e);
		}
	}

	public byte[] initSecContext(InputStream is) throws GSSException
	{
		try
		{
			if (state == NEW)
			{
				// No credential given means a default initiate-only credential is acquired now.
				if (cred == null)
					cred = new Krb5Credential(null, GSSCredential.DEFAULT_LIFETIME, 0, GSSCredential.INITIATE_ONLY);
				TgtTicket tgt = cred.getTgt();
				if (tgt == null)
					throw new GSSException(GSSException.NO_CRED);
				srcName = (Krb5GssName) cred.getName();
				KOptions request = new KOptions();
				request.add(KrbOption.USE_TGT, tgt);
				request.add(KrbOption.SERVER_PRINCIPAL, targName.toString());
				// Only a positive finite lifetime is sent to the KDC; DEFAULT_LIFETIME (0) and
				// indefinite leave the ticket lifetime to the KDC.
				if (lifetime > 0 && lifetime != GSSContext.INDEFINITE_LIFETIME)
					request.add(KrbOption.LIFE_TIME, lifetime);
				// The service ticket comes from the KDC of the TGT's realm.
				SgtTicket sgt = Krb5Credential.kdcClient(tgt.getRealm()).requestSgt(request);
				org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth =
					new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();
				auth.setAuthenticatorVno(5);
				auth.setCname(tgt.getClientPrincipal());
				auth.setCrealm(srcName.getRealm());
				// Splits the milliseconds into whole-second ctime and microseconds, e.g. 1234567
				// gives ctime 1234000 and cusec 567000.
				long now = System.currentTimeMillis();
				ctime = now - now % 1000;
				cusec = (int) (now % 1000) * 1000;
				auth.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime));
				auth.setCusec(cusec);
				auth.setCksum(gssChecksum(flags & ~(DELEG | ANON)));
				// A random 30-bit starting number, never negative.
				sendSeq = random.nextInt() & 0x3FFFFFFF;
				auth.setSeqNumber(sendSeq);
				ApReq apReq = new ApReq();
				apReq.setTicket(sgt.getTicket());
				apReq.setEncryptedAuthenticator(EncryptionUtil.seal(auth, sgt.getSessionKey(), KeyUsage.AP_REQ_AUTH));
				ApOptions options = new ApOptions();
				if ((flags & MUTUAL) != 0)
					options.setFlag(ApOption.MUTUAL_REQUIRED);
				apReq.setApOptions(options);
				// The context key is the ticket session key; no subkey is sent, so the acceptor
				// picks the same key.
				sessionKey = new EncryptionKey(sgt.getSessionKey().getKeyType().getValue(),
					sgt.getSessionKey().getKeyData());
				endTime = sgt.getEncKdcRepPart().getEndTime().getTime();
				flags &= ~(DELEG | ANON);
				// Without mutual authentication both directions count from this one number,
				// matching the acceptor; with it, the AP-REP replaces recvSeq.
				recvSeq = sendSeq;
				// Without mutual authentication no reply is awaited, so the context is established
				// after its first token.
				state = (flags & MUTUAL) != 0 ? AWAIT_AP_REP : ESTABLISHED;
				return Krb5MessageToken.frame(withId(AP_REQ_ID, apReq.encode()));
			}
			if (state == AWAIT_AP_REP)
			{
				ApRep apRep = new ApRep();
				apRep.decode(body(is, AP_REP_ID));
				EncAPRepPart part = EncryptionUtil.unseal(apRep.getEncryptedEncPart(), kerbyKey(),
					KeyUsage.AP_REP_ENCPART, EncAPRepPart.class);
				// A matching echo shows the acceptor decrypted the authenticator; any mismatch
				// fails the context.
				if (part.getCtime().getTime() != ctime || part.getCusec() != cusec)
					throw new GSSException(GSSException.FAILURE);
				recvSeq = part.getSeqNumber();
				state = ESTABLISHED;
				// Null tells the caller there is nothing more to send.
				return null;
			}
			// A second call on an established context fails.
			throw new GSSException(GSSException.FAILURE);
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw Krb5Credential.failure(GSSException.DEFECTIVE_TOKEN, e);
		}
		catch (Exception e)
		{
			throw Krb5Credential.failure(GSSException.FAILURE, e);
		}
	}

	public byte[] acceptSecContext(InputStream is) throws GSSException
	{
		// An acceptor handles exactly one token; calling again fails.
		if (state != NEW)
			throw new GSSException(GSSException.FAILURE);
		try
		{
			ApReq apReq = new ApReq();
			apReq.decode(body(is, AP_REQ_ID));
			// No credential given means a default accept-only credential is acquired here.
			if (cred == null)
				cred = new Krb5Credential(null, 0, GSSCredential.DEFAULT_LIFETIME, GSSCredential.ACCEPT_ONLY);
			// The service key is picked by the ticket's encryption type; no matching key gives
			// NO_CRED.
			org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key =
				cred.getKey(apReq.getTicket().getEncryptedEncPart().getEType());
			if (key == null)
				throw new GSSException(GSSException.NO_CRED);
			// Validation allows five minutes of clock skew.
			ApRequest.validate(key, apReq, null, org.apache.kerby.kerberos.kerb.type.KerberosTime.MINUTE * 5);
			org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth = apReq.getAuthenticator();
			// The cache is shared per service name across contexts; the lock keeps setting the
			// time and the replay check together.
			ReplayCache cache = ReplayCache.getInstance(cred.getName().toString());
			synchronized (cache)
			{
				cache.setTime(new KerberosTime(System.currentTimeMillis()));
				if (cache.isReplay(new Authenticator(auth)))
					throw new GSSException(GSSException.DUPLICATE_TOKEN);
			}
			EncTicketPart ticket = apReq.getTicket().getEncPart();
			srcName = new Krb5GssName(new PrincipalName(ticket.getCname().getName() + "@" + ticket.getCrealm()));
			targName = (Krb5GssName) cred.getName();
			org.apache.kerby.kerberos.kerb.type.base.EncryptionKey session =
				auth.getSubKey() != null ? auth.getSubKey() : ticket.getKey();
			sessionKey = new EncryptionKey(session.getKeyType().getValue(), session.getKeyData());
			endTime = ticket.getEndTime().getTime();
			byte[] cksum = auth.getCksum() == null ? null : auth.getCksum().getChecksum();
			// Flags are read little-endian from bytes 20 to 23, e.g. 3E 00 00 00 gives 62, that is
			// mutual, replay, sequence, conf and integ; a missing or shorter checksum yields no
			// flags at all.
			flags = cksum == null || cksum.length < 24 ? 0
				: ((cksum[20] & 0xFF) | (cksum[21] & 0xFF) << 8 | (cksum[22] & 0xFF) << 16 | (cksum[23] & 0xFF) << 24)
					& ~(DELEG | ANON);
			recvSeq = auth.getSeqNumber();
			// Without mutual authentication the acceptor sends with the initiator's number, just
			// as the initiator expects.
			sendSeq = recvSeq;
			byte[] token = null;
			// Mutual authentication follows the AP options, not the checksum flags.
			if (apReq.getApOptions().isFlagSet(ApOption.MUTUAL_REQUIRED))
			{
				flags |= MUTUAL;
				// With mutual authentication the acceptor picks a fresh starting number and sends
				// it in the AP-REP.
				sendSeq = random.nextInt() & 0x3FFFFFFF;
				EncAPRepPart part = new EncAPRepPart();
				part.setCtime(auth.getCtime());
				part.setCusec(auth.getCusec());
				part.setSeqNumber(sendSeq);
				ApRep apRep = new ApRep();
				apRep.setEncryptedEncPart(EncryptionUtil.seal(part, session, KeyUsage.AP_REP_ENCPART));
				token = Krb5MessageToken.frame(withId(AP_REP_ID, apRep.encode()));
			}
			state = ESTABLISHED;
			return token;
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw Krb5Credential.failure(GSSException.DEFECTIVE_TOKEN, e);
		}
		catch (Exception e)
		{
			throw Krb5Credential.failure(GSSException.FAILURE, e);
		}
	}

	/**
	 * The RFC 4121 authenticator checksum: its length 16, no channel
	 * bindings, and the flags, little-endian.
	 */
	private static CheckSum gssChecksum(int flags)
	{
		// Bytes 4 to 19, the channel-binding hash, stay zero; e.g. flags 62 puts 0x3E at byte 20.
		byte[] value = new byte[24];
		value[0] = 16;
		for (int i = 0; i < 4; i++)
			value[20 + i] = (byte) (flags >>> (8 * i));
		return new CheckSum()
		{
			{
				setFieldAsInt(CheckSumField.CKSUM_TYPE, 0x8003);
				setChecksum(value);
			}
		};
	}

	/**
	 * The id goes big-endian in front, e.g. 0x0100 becomes 01 00.
	 */
	private static byte[] withId(int id, byte[] body)
	{
		byte[] out = new byte[body.length + 2];
		out[0] = (byte) (id >>> 8);
		out[1] = (byte) id;
		System.arraycopy(body, 0, out, 2, body.length);
		return out;
	}

	private static byte[] body(InputStream is, int id) throws GSSException
	{
		byte[] tok = Krb5MessageToken.readTokenBytes(is);
		// A token shorter than two bytes or carrying another id is DEFECTIVE_TOKEN.
		if (tok.length < 2 || ((tok[0] & 0xFF) << 8 | (tok[1] & 0xFF)) != id)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return Arrays.copyOfRange(tok, 2, tok.length);
	}

	private org.apache.kerby.kerberos.kerb.type.base.EncryptionKey kerbyKey()
	{
		return new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
			EncryptionType.fromValue(sessionKey.getEType()), sessionKey.getBytes());
	}

	private void checkEstablished() throws GSSException
	{
		if (state != ESTABLISHED)
			throw new GSSException(GSSException.NO_CONTEXT);
	}

	/**
	 * Encryption type 16 selects the Des3EType key usages and any other type the AES ones.
	 */
	private int usage(boolean wrap)
	{
		if (sessionKey.getEType() == 16)
			return wrap ? Des3EType.KD_GSS_DES_WRAP : Des3EType.KD_GSS_DES_MIC;
		return wrap ? AesCtsHmacSha1Crypto.KEY_USAGE_WRAP : AesCtsHmacSha1Crypto.KEY_USAGE_MIC;
	}

	private byte[] createToken(boolean wrap, byte[] data, MessageProp prop) throws GSSException
	{
		checkEstablished();
		// Without negotiated confidentiality a privacy request is overridden, so the wrap is
		// integrity-only.
		if (wrap && (flags & CONF) == 0)
			prop.setPrivacy(false);
		Krb5MessageToken token = new Krb5MessageToken(wrap ? Krb5MessageToken.WRAP_ID : Krb5MessageToken.MIC_ID,
			null, prop, usage(wrap), wrap, sessionKey);
		byte[] out = token.createToken(data, sendSeq, initiator);
		// The number is used only once a token was made, so a failed create does not consume it.
		sendSeq++;
		return out;
	}

	/**
	 * Reads the token from the bytes or, where they are null, the stream, and
	 * sets the MessageProp's supplementary states from its sequence number.
	 */
	private byte[] readToken(boolean wrap, byte[] tok, InputStream is, byte[] message, MessageProp prop)
		throws GSSException
	{
		checkEstablished();
		int type = wrap ? Krb5MessageToken.WRAP_ID : Krb5MessageToken.MIC_ID;
		Krb5MessageToken token = tok != null
			? new Krb5MessageToken(type, tok, prop, usage(wrap), wrap, sessionKey)
			: new Krb5InputStreamToken(type, null, is, prop, usage(wrap), wrap, sessionKey);
		// For verifyMIC the message travels separately; for unwrap it stays null because the token
		// carries it.
		token.message = message;
		Krb5TokenData data = token.unwrapToken();
		// With recvSeq 5, token 3 is old and is flagged old if replay detection is on and unseq if
		// sequence detection is on; token 7 is a gap if sequence detection is on. The duplicate
		// state is always false.
		boolean old = data.seqNumber < recvSeq;
		boolean gap = data.seqNumber > recvSeq;
		prop.setSupplementaryStates(false, old && (flags & REPLAY) != 0,
			old && (flags & SEQUENCE) != 0, gap && (flags & SEQUENCE) != 0, 0, null);
		// recvSeq only moves forward; after token 7 it becomes 8, and an old token leaves it where
		// it is.
		recvSeq = Math.max(recvSeq, data.seqNumber + 1);
		return data.data;
	}

	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException
	{
		// Copies the range first, so the caller's buffer is not passed on.
		return createToken(true, Arrays.copyOfRange(inBuf, offset, offset + len), msgProp);
	}

	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException
	{
		return createToken(false, Arrays.copyOfRange(inMsg, offset, offset + len), msgProp);
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException
	{
		return readToken(true, Arrays.copyOfRange(inBuf, offset, offset + len), null, null, msgProp);
	}

	public byte[] unwrap(InputStream is, MessageProp msgProp) throws GSSException
	{
		return readToken(true, null, is, null, msgProp);
	}

	public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
		int msgLen, MessageProp msgProp) throws GSSException
	{
		readToken(false, Arrays.copyOfRange(inTok, tokOffset, tokOffset + tokLen), null,
			Arrays.copyOfRange(inMsg, msgOffset, msgOffset + msgLen), msgProp);
	}

	public void verifyMIC(InputStream tokStream, byte[] msg, MessageProp msgProp) throws GSSException
	{
		readToken(false, null, tokStream, msg, msgProp);
	}

	/**
	 * The largest message whose wrap token fits maxTokenSize: less the
	 * framing, the token header and checksum, and where sealed a confounder,
	 * a block of padding and the etype's checksum.
	 */
	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException
	{
		checkEstablished();
		// With confReq the extra is 2 × 8 + 20 = 36 bytes for etype 16 and 2 × 16 + 20 = 52 for
		// any other; a maxTokenSize below the overhead gives 0.
		int block = sessionKey.getEType() == 16 ? 8 : 16;
		int overhead = 6 + 11 + Krb5MessageToken.HEADER_SIZE + Krb5MessageToken.CHECKSUM_SIZE
			+ (confReq ? 2 * block + 20 : 0);
		return Math.max(0, maxTokenSize - overhead);
	}

	public Provider getProvider()
	{
		return Krb5MechFactory.getMechProvider();
	}

	/** Only an initiator, before its first token, takes requests. */
	private void checkRequestable() throws GSSException
	{
		if (state != NEW || !initiator)
			throw new GSSException(GSSException.FAILURE);
	}

	private void request(int flag, boolean state) throws GSSException
	{
		checkRequestable();
		// Sets or clears one bit and leaves the others.
		flags = state ? flags | flag : flags & ~flag;
	}

	public void requestLifetime(int lifetime) throws GSSException
	{
		checkRequestable();
		this.lifetime = lifetime;
	}

	public void requestMutualAuth(boolean state) throws GSSException
	{
		request(MUTUAL, state);
	}

	public void requestReplayDet(boolean state) throws GSSException
	{
		request(REPLAY, state);
	}

	public void requestSequenceDet(boolean state) throws GSSException
	{
		request(SEQUENCE, state);
	}

	public void requestCredDeleg(boolean state) throws GSSException
	{
		request(DELEG, state);
	}

	public void requestAnonymity(boolean state) throws GSSException
	{
		request(ANON, state);
	}

	public void requestConf(boolean state) throws GSSException
	{
		request(CONF, state);
	}

	public void requestInteg(boolean state) throws GSSException
	{
		request(INTEG, state);
	}

	public void setChannelBinding(ChannelBinding cb) throws GSSException
	{
		// Channel bindings are refused; the checksum always carries none.
		throw new GSSException(GSSException.UNAVAILABLE);
	}

	public boolean getCredDelegState()
	{
		return (flags & DELEG) != 0;
	}

	public boolean getMutualAuthState()
	{
		return (flags & MUTUAL) != 0;
	}

	public boolean getReplayDetState()
	{
		return (flags & REPLAY) != 0;
	}

	public boolean getSequenceDetState()
	{
		return (flags & SEQUENCE) != 0;
	}

	public boolean getAnonymityState()
	{
		return (flags & ANON) != 0;
	}

	public boolean isTransferable()
	{
		// export works only once established even though this always reports true.
		return true;
	}

	public boolean isProtReady()
	{
		return state == ESTABLISHED;
	}

	public boolean getConfState()
	{
		return (flags & CONF) != 0;
	}

	public boolean getIntegState()
	{
		return (flags & INTEG) != 0;
	}

	/**
	 * Returns the seconds left of the ticket, no more than the requested
	 * lifetime.
	 */
	public int getLifetime()
	{
		// Before establishment this is the requested value; afterwards, e.g. with 600 s left on
		// the ticket, a request of 300 gives 300 and DEFAULT_LIFETIME (0) gives 600.
		if (state != ESTABLISHED)
			return lifetime;
		long left = Math.max(0, (endTime - System.currentTimeMillis()) / 1000);
		return (int) (lifetime > 0 ? Math.min(left, lifetime) : left);
	}

	public boolean isInitiator()
	{
		return initiator;
	}

	public boolean isEstablished()
	{
		return state == ESTABLISHED;
	}

	public GSSNameSpi getSrcName()
	{
		return srcName;
	}

	public GSSNameSpi getTargName()
	{
		return targName;
	}

	public Oid getMech()
	{
		return Krb5MechFactory.getMechOid();
	}

	public GSSCredentialSpi getDelegCred()
	{
		// Always null, since delegation is cleared from the flags during the handshake.
		return null;
	}

	public void dispose()
	{
		// Dropping the key and resetting the state makes later per-message calls fail with
		// NO_CONTEXT.
		state = NEW;
		sessionKey = null;
	}
}
