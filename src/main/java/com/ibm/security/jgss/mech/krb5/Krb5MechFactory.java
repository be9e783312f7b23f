/*
 * Entry point of the Kerberos V5 mechanism. It holds one oid and one Provider in static fields and
 * hands them out both statically and through the factory methods, so credentials and contexts
 * report the same instances. The creation methods cast the SPI arguments they receive to the krb5
 * classes, so elements from another mechanism fail with ClassCastException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos V5 mechanism: its names, credential elements and contexts.
 */
public class Krb5MechFactory implements MechanismFactory
{
	private static final Oid mechOid;

	/**
	 * Declared as an anonymous subclass because Provider's constructors are protected.
	 */
	private static final Provider provider = new Provider("Krb5Mech", "1.0", "Kerberos V5 GSS-API mechanism")
	{
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Oid's constructor declares GSSException, so it is rethrown unchecked; the class then fails
	 * to initialize.
	 */
	static
	{
		try
		{
			// The well-known object identifier of the Kerberos V5 GSS-API mechanism.
			mechOid = new Oid("1.2.840.113554.1.2.2");
		}
		catch (GSSException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static Oid getMechOid()
	{
		return mechOid;
	}

	public static Provider getMechProvider()
	{
		return provider;
	}

	public Oid getMechanismOid()
	{
		return mechOid;
	}

	public Provider getProvider()
	{
		return provider;
	}

	public Oid[] getNameTypes()
	{
		return Krb5GssName.getSupportedNameTypes();
	}

	public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException
	{
		return new Krb5GssName(name, nameType);
	}

	public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException
	{
		return new Krb5GssName(name, nameType);
	}

	public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
		int acceptLifetime, int usage) throws GSSException
	{
		return new Krb5Credential((Krb5GssName) name, initLifetime, acceptLifetime, usage);
	}

	public GSSContextSpi getMechanismContext(GSSNameSpi target, GSSCredentialSpi cred,
		int lifetime) throws GSSException
	{
		return new Krb5Context((Krb5GssName) target, (Krb5Credential) cred, lifetime);
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException
	{
		return new Krb5Context((Krb5Credential) cred);
	}

	/**
	 * The GSSContext argument is ignored; this behaves like the single-argument form.
	 */
	public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext ctx) throws GSSException
	{
		return getMechanismContext(cred);
	}

	public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException
	{
		// Rebuilds a context from the bytes that GSSContextSpi.export produced.
		return new Krb5Context(exportedContext);
	}
}
