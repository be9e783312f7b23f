/*
 * Declares how one GSS mechanism, known by its Oid and provider, creates its name elements,
 * credential elements and contexts. The signatures chain the results: a name element feeds
 * getCredentialElement, and a target name and a credential element feed getMechanismContext.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates a mechanism's names, credential elements and contexts.
 */
public interface MechanismFactory
{
	Oid getMechanismOid();

	Provider getProvider();

	Oid[] getNameTypes() throws GSSException;

	GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
		int acceptLifetime, int usage) throws GSSException;

	GSSContextSpi getMechanismContext(GSSNameSpi target, GSSCredentialSpi cred,
		int lifetime) throws GSSException;

	GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException;

	GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext ctx) throws GSSException;

	/**
	 * Rebuilds a context from the bytes of an exported context.
	 */
	GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
