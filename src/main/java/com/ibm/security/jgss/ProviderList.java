package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows, in the order they serve: the krb5
 * mechanism by default, and the mechanism factories that added providers
 * name under GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's oid.
 */
class ProviderList
{
	private final LinkedList<MechanismFactory> factories = new LinkedList<>();

	ProviderList() throws GSSException
	{
		// krb5 serves first unless a provider is added at the front.
		factories.add(new Krb5MechFactory());
	}

	/**
	 * Each mechanism once, in the order of its first factory.
	 */
	Oid[] getMechs()
	{
		List<Oid> mechs = new ArrayList<>();
		for (MechanismFactory factory : factories)
			if (!mechs.contains(factory.getMechanismOid()))
				mechs.add(factory.getMechanismOid());
		return mechs.toArray(new Oid[0]);
	}

	/**
	 * A name type several mechanisms list returns all of them, in that order.
	 */
	Oid[] getMechsForName(Oid nameType)
	{
		List<Oid> mechs = new ArrayList<>();
		for (Oid mech : getMechs())
		{
			try
			{
				if (Arrays.asList(getNamesForMech(mech)).contains(nameType))
					mechs.add(mech);
			}
			catch (GSSException e)
			{
				// a mechanism that can't list its name types takes none
			}
		}
		return mechs.toArray(new Oid[0]);
	}

	Oid[] getNamesForMech(Oid mech) throws GSSException
	{
		MechanismFactory factory = getMechFactory(mech);
		if (factory == null)
			throw new GSSException(GSSException.BAD_MECH);
		return factory.getNameTypes();
	}

	/**
	 * Returns the first factory for the mechanism, a null mechanism meaning
	 * the default one.
	 */
	MechanismFactory getMechFactory(Oid mech)
	{
		Oid wanted = mech == null ? Krb5MechFactory.getMechOid() : mech;
		for (MechanismFactory factory : factories)
			if (factory.getMechanismOid().equals(wanted))
				return factory;
		return null;
	}

	void addProviderAtFront(Provider provider, Oid mech) throws GSSException
	{
		// The provider's factories keep their order among themselves.
		factories.addAll(0, factoriesOf(provider, mech));
	}

	void addProviderAtEnd(Provider provider, Oid mech) throws GSSException
	{
		factories.addAll(factoriesOf(provider, mech));
	}

	/**
	 * Creates the factories that the provider names, for the mechanism or,
	 * where it is null, for every mechanism it names.
	 */
	private List<MechanismFactory> factoriesOf(Provider provider, Oid mech) throws GSSException
	{
		List<MechanismFactory> found = new ArrayList<>();
		// Keys come in the order stringPropertyNames gives; with a mechanism only its exact key is
		// taken.
		for (String key : provider.stringPropertyNames())
		{
			if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)
				|| (mech != null && !key.equals(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech)))
				continue;
			try
			{
				// The suffix after the prefix must parse as an oid; other keys under the prefix
				// are skipped.
				new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
			}
			catch (GSSException e)
			{
				continue; // not a mechanism entry
			}
			try
			{
				// The value names a factory class with a reachable no-argument constructor; one
				// that can't be made or isn't a MechanismFactory fails with its cause kept.
				Class<?> c = Class.forName(provider.getProperty(key));
				found.add((MechanismFactory) c.getDeclaredConstructor().newInstance());
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
				ge.initCause(e);
				throw ge;
			}
		}
		// A provider naming no matching mechanism fails with BAD_MECH and adds nothing.
		if (found.isEmpty())
			throw new GSSException(GSSException.BAD_MECH);
		return found;
	}
}
