package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's credential element.
 */
public interface GSSCredentialSpi
{
	Provider getProvider();

	/**
	 * After dispose, CredentialTest expects the owning credential to list no mechanisms.
	 */
	void dispose() throws GSSException;

	GSSNameSpi getName() throws GSSException;

	/**
	 * Returns the remaining lifetime in seconds for initiating contexts,
	 * 0 where this element can't initiate.
	 */
	int getInitLifetime() throws GSSException;

	/**
	 * Returns the remaining lifetime in seconds for accepting contexts,
	 * 0 where this element can't accept.
	 */
	int getAcceptLifetime() throws GSSException;

	/**
	 * Returns GSSCredential.INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT.
	 */
	int getUsage();

	/**
	 * A credential holds at most one element per mechanism; a second one is refused with
	 * DUPLICATE_ELEMENT.
	 */
	Oid getMechanism();
}
