package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's form of a name.
 */
public interface GSSNameSpi
{
	Provider getProvider();

	/**
	 * This is an overload, not an override of Object.equals, so collections and equals(Object)
	 * won't call it.
	 */
	boolean equals(GSSNameSpi name) throws GSSException;

	/**
	 * Returns the mechanism's part of the exported name token.
	 */
	byte[] export() throws GSSException;

	Oid getMechanism();

	String toString();

	boolean isAnonymousName();

	Oid getStringNameType();
}
