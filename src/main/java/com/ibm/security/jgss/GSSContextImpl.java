/*
 * Wraps a mechanism context obtained from GSSManagerImpl and forwards almost every call to it.
 * Three constructors select the role: initiator (target name plus credential element for a
 * mechanism), acceptor (mechanism taken from the credential), or import of an exported token. The
 * byte-array forms turn buffers into streams for the handshake. The stream forms of wrap, getMIC
 * and verifyMIC read the whole input into memory first. Names and delegated credentials coming
 * back from the mechanism are rewrapped through the same manager.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSSContext that hands each call to the mechanism's context. An exported
 * context is the mechanism's DER oid followed by the mechanism's export.
 */
public class GSSContextImpl implements GSSContext
{
	private final GSSManagerImpl manager;
	private final GSSContextSpi context;

	/**
	 * target must be a GSSNameImpl and cred a GSSCredentialImpl or the casts throw; a null cred
	 * passes a null element, and the krb5 context then acquires a default credential on its first
	 * token.
	 */
	GSSContextImpl(GSSManagerImpl manager, GSSName target, Oid mech, GSSCredential cred, int lifetime)
		throws GSSException
	{
		this.manager = manager;
		context = manager.createMechContext(((GSSNameImpl) target).getElement(mech),
			cred == null ? null : ((GSSCredentialImpl) cred).getElement(mech), lifetime, mech);
	}

	GSSContextImpl(GSSManagerImpl manager, GSSCredential cred) throws GSSException
	{
		this.manager = manager;
		// With a credential only its first mechanism is used, so in a multi-element credential the
		// element order decides the acceptor's mechanism.
		Oid mech = cred == null ? GSSManagerImpl.getDefaultMech() : cred.getMechs()[0];
		context = manager.createMechContext(
			cred == null ? null : ((GSSCredentialImpl) cred).getElement(mech), mech);
	}

	/**
	 * Reverses export(): a DER oid read from the front of the token, then everything left handed
	 * to that mechanism to rebuild its context.
	 */
	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException
	{
		this.manager = manager;
		ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
		Oid mech;
		try
		{
			mech = new Oid(in);
		}
		catch (GSSException e)
		{
			// A token that does not start with a valid oid is reported as DEFECTIVE_TOKEN, not as
			// the parse error.
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		}
		context = manager.createMechContext(in.readAllBytes(), mech);
	}

	private static byte[] readAll(InputStream in) throws GSSException
	{
		try
		{
			return in.readAllBytes();
		}
		catch (IOException e)
		{
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}

	/**
	 * A null token writes nothing and counts 0 bytes, which is how the stream initSecContext
	 * reports that there is no output token to send.
	 */
	private static int write(byte[] token, OutputStream out) throws GSSException
	{
		if (token == null)
			return 0;
		try
		{
			out.write(token);
			return token.length;
		}
		catch (IOException e)
		{
			throw new GSSException(GSSException.FAILURE, 0, e.toString());
		}
	}

	/**
	 * A null buffer becomes an empty stream, so a first initSecContext may pass null as well as an
	 * empty array.
	 */
	private static InputStream stream(byte[] buf, int offset, int len)
	{
		return buf == null ? InputStream.nullInputStream() : new ByteArrayInputStream(buf, offset, len);
	}

	@Override
	public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException
	{
		return context.initSecContext(stream(inputBuf, offset, len));
	}

	@Override
	public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException
	{
		return write(context.initSecContext(inStream), outStream);
	}

	@Override
	public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException
	{
		return context.acceptSecContext(stream(inToken, offset, len));
	}

	@Override
	public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException
	{
		// The stream form of accept drops the byte count the shared write helper returns.
		write(context.acceptSecContext(inStream), outStream);
	}

	@Override
	public boolean isEstablished()
	{
		return context.isEstablished();
	}

	@Override
	public void dispose() throws GSSException
	{
		context.dispose();
	}

	@Override
	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException
	{
		return context.getWrapSizeLimit(qop, confReq, maxTokenSize);
	}

	@Override
	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException
	{
		return context.wrap(inBuf, offset, len, msgProp);
	}

	@Override
	public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException
	{
		// Reads until end of stream, so the input must be closed or bounded, and the whole message
		// is held in memory.
		byte[] in = readAll(inStream);
		write(context.wrap(in, 0, in.length, msgProp), outStream);
	}

	@Override
	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException
	{
		return context.unwrap(inBuf, offset, len, msgProp);
	}

	@Override
	public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException
	{
		// Unlike wrap, unwrap hands the stream straight to the mechanism, which reads the token
		// from it.
		write(context.unwrap(inStream, msgProp), outStream);
	}

	@Override
	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException
	{
		return context.getMIC(inMsg, offset, len, msgProp);
	}

	@Override
	public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException
	{
		byte[] in = readAll(inStream);
		write(context.getMIC(in, 0, in.length, msgProp), outStream);
	}

	@Override
	public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
		int msgLen, MessageProp msgProp) throws GSSException
	{
		context.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
	}

	@Override
	public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
		throws GSSException
	{
		// The token stays a stream while the message is read in full first.
		context.verifyMIC(tokStream, readAll(msgStream), msgProp);
	}

	/**
	 * Output is the mechanism's DER oid followed by its own export bytes; the importing
	 * constructor above depends on exactly this layout.
	 */
	@Override
	public byte[] export() throws GSSException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(context.getMech().getDER());
		out.writeBytes(context.export());
		return out.toByteArray();
	}

	@Override
	public void requestMutualAuth(boolean state) throws GSSException
	{
		context.requestMutualAuth(state);
	}

	@Override
	public void requestReplayDet(boolean state) throws GSSException
	{
		context.requestReplayDet(state);
	}

	@Override
	public void requestSequenceDet(boolean state) throws GSSException
	{
		context.requestSequenceDet(state);
	}

	@Override
	public void requestCredDeleg(boolean state) throws GSSException
	{
		context.requestCredDeleg(state);
	}

	@Override
	public void requestAnonymity(boolean state) throws GSSException
	{
		context.requestAnonymity(state);
	}

	@Override
	public void requestConf(boolean state) throws GSSException
	{
		context.requestConf(state);
	}

	@Override
	public void requestInteg(boolean state) throws GSSException
	{
		context.requestInteg(state);
	}

	@Override
	public void requestLifetime(int lifetime) throws GSSException
	{
		context.requestLifetime(lifetime);
	}

	@Override
	public void setChannelBinding(ChannelBinding cb) throws GSSException
	{
		context.setChannelBinding(cb);
	}

	@Override
	public boolean getCredDelegState()
	{
		return context.getCredDelegState();
	}

	@Override
	public boolean getMutualAuthState()
	{
		return context.getMutualAuthState();
	}

	@Override
	public boolean getReplayDetState()
	{
		return context.getReplayDetState();
	}

	@Override
	public boolean getSequenceDetState()
	{
		return context.getSequenceDetState();
	}

	@Override
	public boolean getAnonymityState()
	{
		return context.getAnonymityState();
	}

	@Override
	public boolean isTransferable() throws GSSException
	{
		return context.isTransferable();
	}

	@Override
	public boolean isProtReady()
	{
		return context.isProtReady();
	}

	@Override
	public boolean getConfState()
	{
		return context.getConfState();
	}

	@Override
	public boolean getIntegState()
	{
		return context.getIntegState();
	}

	@Override
	public int getLifetime()
	{
		return context.getLifetime();
	}

	/**
	 * A null element stays null, as the krb5 context's names are before its first token.
	 */
	private GSSName name(GSSNameSpi element) throws GSSException
	{
		return element == null ? null : manager.createName(element);
	}

	@Override
	public GSSName getSrcName() throws GSSException
	{
		return name(context.getSrcName());
	}

	@Override
	public GSSName getTargName() throws GSSException
	{
		return name(context.getTargName());
	}

	@Override
	public Oid getMech() throws GSSException
	{
		return context.getMech();
	}

	/**
	 * Null when the mechanism has no delegated credential, which is always the case for the krb5
	 * context.
	 */
	@Override
	public GSSCredential getDelegCred() throws GSSException
	{
		GSSCredentialSpi cred = context.getDelegCred();
		return cred == null ? null : manager.createCredentialImpl(cred);
	}

	@Override
	public boolean isInitiator() throws GSSException
	{
		return context.isInitiator();
	}
}
