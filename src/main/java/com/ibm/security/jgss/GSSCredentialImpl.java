/*
 * Holds one credential element per mechanism, each created through manager.createMechCredential.
 * Every per-mechanism query goes through getElement, which resolves a null mechanism to the
 * default through the manager's factory list. add refuses a second element for a mechanism already
 * present. The aggregate queries combine all elements: the smallest lifetime, and a mixed usage
 * reported as both.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSCredential: one credential element per mechanism.
 */
public class GSSCredentialImpl implements GSSCredential
{
	private final GSSManagerImpl manager;
	/**
	 * add keeps at most one element per mechanism, and the first element supplies getName.
	 */
	private final List<GSSCredentialSpi> elements = new ArrayList<>();

	GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException
	{
		// Default name, default lifetime and default mechanism, with only the usage chosen.
		this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
		throws GSSException
	{
		this.manager = manager;
		// One lifetime serves both as the initiate and the accept lifetime.
		add(name, lifetime, lifetime, mech, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
		throws GSSException
	{
		this.manager = manager;
		// A null mechanism array yields one element for the default mechanism.
		for (Oid mech : mechs == null ? new Oid[] { null } : mechs)
			add(name, lifetime, lifetime, mech, usage);
	}

	/**
	 * Wraps an element the mechanism already made, as GSSContextImpl does for a delegated
	 * credential.
	 */
	GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element)
	{
		this.manager = manager;
		elements.add(element);
	}

	/**
	 * Returns the element for the mechanism, a null mechanism meaning the
	 * default one.
	 */
	public GSSCredentialSpi getElement(Oid mech) throws GSSException
	{
		// Without a factory, the given oid itself is compared, so a null or unknown mechanism
		// finds nothing and ends in BAD_MECH.
		MechanismFactory factory = manager.getMechFactory(mech);
		Oid wanted = factory == null ? mech : factory.getMechanismOid();
		for (GSSCredentialSpi element : elements)
			if (element.getMechanism().equals(wanted))
				return element;
		// add relies on BAD_MECH here as its signal that the mechanism is not yet present.
		throw new GSSException(GSSException.BAD_MECH);
	}

	@Override
	public void dispose() throws GSSException
	{
		for (GSSCredentialSpi element : elements)
			element.dispose();
		elements.clear();
	}

	@Override
	public GSSName getName() throws GSSException
	{
		if (elements.isEmpty())
			throw new GSSException(GSSException.NO_CRED);
		return manager.createName(elements.get(0).getName());
	}

	@Override
	public GSSName getName(Oid mech) throws GSSException
	{
		return manager.createName(getElement(mech).getName());
	}

	/**
	 * A credential usable both ways reports the smaller of its two lifetimes, e.g. init 3600 and
	 * accept indefinite gives 3600.
	 */
	private static int lifetime(GSSCredentialSpi element) throws GSSException
	{
		switch (element.getUsage())
		{
			case INITIATE_ONLY:
				return element.getInitLifetime();
			case ACCEPT_ONLY:
				return element.getAcceptLifetime();
			default:
				return Math.min(element.getInitLifetime(), element.getAcceptLifetime());
		}
	}

	@Override
	public int getRemainingLifetime() throws GSSException
	{
		// Starts at indefinite and takes the minimum, so an empty credential reports an indefinite
		// lifetime.
		int remaining = INDEFINITE_LIFETIME;
		for (GSSCredentialSpi element : elements)
			remaining = Math.min(remaining, lifetime(element));
		return remaining;
	}

	@Override
	public int getRemainingInitLifetime(Oid mech) throws GSSException
	{
		return getElement(mech).getInitLifetime();
	}

	@Override
	public int getRemainingAcceptLifetime(Oid mech) throws GSSException
	{
		return getElement(mech).getAcceptLifetime();
	}

	@Override
	public int getUsage() throws GSSException
	{
		if (elements.isEmpty())
			throw new GSSException(GSSException.NO_CRED);
		// Elements with differing usages, say one initiate-only and one accept-only, report
		// INITIATE_AND_ACCEPT.
		int usage = elements.get(0).getUsage();
		for (GSSCredentialSpi element : elements)
			if (element.getUsage() != usage)
				return INITIATE_AND_ACCEPT;
		return usage;
	}

	@Override
	public int getUsage(Oid mech) throws GSSException
	{
		return getElement(mech).getUsage();
	}

	@Override
	public Oid[] getMechs() throws GSSException
	{
		Oid[] mechs = new Oid[elements.size()];
		for (int i = 0; i < mechs.length; i++)
			mechs[i] = elements.get(i).getMechanism();
		return mechs;
	}

	@Override
	public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
		throws GSSException
	{
		// A found element makes the throw inside the try; its major code is not BAD_MECH, so the
		// catch rethrows it as DUPLICATE_ELEMENT, and any other lookup failure also propagates.
		try
		{
			getElement(mech);
			throw new GSSException(GSSException.DUPLICATE_ELEMENT);
		}
		catch (GSSException e)
		{
			if (e.getMajor() != GSSException.BAD_MECH)
				throw e;
		}
		// A null name passes a null element, leaving the mechanism to pick its default principal.
		elements.add(manager.createMechCredential(
			name == null ? null : ((GSSNameImpl) name).getElement(mech),
			initLifetime, acceptLifetime, usage, mech));
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof GSSCredentialImpl))
			return false;
		try
		{
			GSSCredentialImpl that = (GSSCredentialImpl) other;
			// Mechanism lists must match in order; an empty credential throws NO_CRED from
			// getName, which makes the result false.
			return getName().equals(that.getName()) && getUsage() == that.getUsage()
				&& Arrays.equals(getMechs(), that.getMechs());
		}
		catch (GSSException e)
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Equal credentials have mechanism lists of the same length, so the element count agrees
		// with equals.
		return elements.size();
	}
}
