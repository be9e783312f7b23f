/*
 * Defines the contract each mechanism's context follows. Callers set the request flags and channel
 * binding, then call initSecContext or acceptSecContext repeatedly until isEstablished is true.
 * After that, wrap, unwrap, getMIC and verifyMIC protect messages, and export or dispose end the
 * context. The get*State methods report the services that were actually granted.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. Tokens of the establishment are read from
 * a stream, and each call returns the token to send, or null.
 */
public interface GSSContextSpi
{
	Provider getProvider();

	void requestLifetime(int lifetime) throws GSSException;

	void requestMutualAuth(boolean state) throws GSSException;

	void requestReplayDet(boolean state) throws GSSException;

	void requestSequenceDet(boolean state) throws GSSException;

	void requestCredDeleg(boolean state) throws GSSException;

	void requestAnonymity(boolean state) throws GSSException;

	void requestConf(boolean state) throws GSSException;

	void requestInteg(boolean state) throws GSSException;

	void setChannelBinding(ChannelBinding cb) throws GSSException;

	boolean getCredDelegState();

	boolean getMutualAuthState();

	boolean getReplayDetState();

	boolean getSequenceDetState();

	boolean getAnonymityState();

	boolean isTransferable() throws GSSException;

	boolean isProtReady();

	boolean getConfState();

	boolean getIntegState();

	int getLifetime();

	boolean isInitiator() throws GSSException;

	boolean isEstablished();

	GSSNameSpi getSrcName() throws GSSException;

	GSSNameSpi getTargName() throws GSSException;

	Oid getMech() throws GSSException;

	GSSCredentialSpi getDelegCred() throws GSSException;

	byte[] initSecContext(InputStream is) throws GSSException;

	byte[] acceptSecContext(InputStream is) throws GSSException;

	/**
	 * Returns the largest input length whose wrap token fits within maxTokenSize for the given QOP
	 * and confidentiality choice.
	 */
	int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

	byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

	byte[] unwrap(InputStream is, MessageProp msgProp) throws GSSException;

	byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

	/**
	 * The token and message are each given as an array with an offset and length.
	 */
	void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
		int msgLen, MessageProp msgProp) throws GSSException;

	void verifyMIC(InputStream tokStream, byte[] msg, MessageProp msgProp) throws GSSException;

	/**
	 * The result can be passed to a factory's getMechanismContext(byte[]) to rebuild the context.
	 */
	byte[] export() throws GSSException;

	void dispose() throws GSSException;
}
