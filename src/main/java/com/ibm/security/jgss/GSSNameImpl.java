/*
 * Represents a name in the form it was given (a string or bytes plus a type) and keeps a lazily
 * filled map of per-mechanism elements made by the manager. The fixed element is chosen at
 * construction: the default mechanism's for a plain name, the given mechanism's for a mechanism
 * name, or the one parsed out of an exported-name token. equals, hashCode, export, toString and
 * isAnonymous all work from that fixed element.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSName: the name as given, and its element in each mechanism it was
 * used with. A name created for a mechanism, or from a mechanism's element,
 * is a mechanism name.
 */
public class GSSNameImpl implements GSSName
{
	/**
	 * Built through oid(), so a malformed string would fail when the class is loaded.
	 */
	public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

	private final GSSManagerImpl manager;
	private final String nameStr;
	private final byte[] nameBytes;
	private final Oid nameType;
	private final boolean mechName;
	/**
	 * Keyed by the mechanism oid the factory reports, so a null request and an explicit default
	 * request share one entry.
	 */
	private final Map<Oid, GSSNameSpi> elements = new HashMap<>();
	private final GSSNameSpi element;

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType) throws GSSException
	{
		// Plain names are not mechanism names, but still get a default-mechanism element at once,
		// so an unusable name fails here.
		this(manager, name, null, nameType, null, false);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException
	{
		this(manager, null, name, nameType, null, false);
	}

	GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech) throws GSSException
	{
		this(manager, name, null, nameType, mech, true);
	}

	GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException
	{
		this(manager, null, name, nameType, mech, true);
	}

	/**
	 * Names built from an element, such as canonicalize results and context peer names, carry no
	 * original form, so no other mechanism's element can be made for them.
	 */
	GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element)
	{
		this.manager = manager;
		nameStr = null;
		nameBytes = null;
		nameType = null;
		mechName = true;
		this.element = element;
		elements.put(element.getMechanism(), element);
	}

	private GSSNameImpl(GSSManagerImpl manager, String name, byte[] bytes, Oid nameType,
		Oid mech, boolean mechName) throws GSSException
	{
		this.manager = manager;
		nameStr = name;
		nameBytes = bytes;
		this.nameType = nameType;
		// An exported-name token fixes the mechanism itself, so the mechanism argument is ignored
		// and the result is always a mechanism name.
		if (bytes != null && GSSName.NT_EXPORT_NAME.equals(nameType))
		{
			// 04 01, the oid's two-byte length, the oid, the mechanism's part
			Oid tokenMech;
			int oidLen;
			try
			{
				if (bytes[0] != 4 || bytes[1] != 1)
					throw new GSSException(GSSException.BAD_NAME);
				// The oid length is big-endian, e.g. bytes 00 0B give 11.
				oidLen = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
				tokenMech = new Oid(Arrays.copyOfRange(bytes, 4, 4 + oidLen));
			}
			catch (IndexOutOfBoundsException | GSSException e)
			{
				// A token too short to hold its four-byte header, or carrying a bad oid, becomes
				// BAD_NAME.
				throw new GSSException(GSSException.BAD_NAME);
			}
			// The min keeps the start index inside the array, so an oid length that overruns the
			// token leaves an empty mechanism part instead of throwing.
			element = manager.createNameSpiFromBytes(
				Arrays.copyOfRange(bytes, Math.min(4 + oidLen, bytes.length), bytes.length), nameType, tokenMech);
			elements.put(element.getMechanism(), element);
			this.mechName = true;
		}
		else
		{
			this.mechName = mechName;
			element = getElement(mech);
		}
	}

	private static Oid oid(String s)
	{
		try
		{
			return new Oid(s);
		}
		catch (GSSException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns this name's element for the mechanism, a null mechanism meaning
	 * the default one.
	 */
	public GSSNameSpi getElement(Oid mech) throws GSSException
	{
		// An unknown mechanism fails with BAD_MECH before any element is created.
		MechanismFactory factory = manager.getMechFactory(mech);
		if (factory == null)
			throw new GSSException(GSSException.BAD_MECH);
		Oid key = factory.getMechanismOid();
		GSSNameSpi found = elements.get(key);
		if (found == null)
		{
			// A new element is made from the original form and cached; a name built from an
			// element has neither form and fails here for any other mechanism.
			if (nameStr != null)
				found = manager.createNameSpi(nameStr, nameType, key);
			else if (nameBytes != null)
				found = manager.createNameSpiFromBytes(nameBytes, nameType, key);
			else
				throw new GSSException(GSSException.BAD_MECH);
			elements.put(key, found);
		}
		return found;
	}

	@Override
	public boolean equals(GSSName other) throws GSSException
	{
		if (!(other instanceof GSSNameImpl))
			return false;
		// The other name's element for this name's mechanism is created on demand if needed, so
		// comparing can fail with a GSSException.
		return element.equals(((GSSNameImpl) other).getElement(element.getMechanism()));
	}

	@Override
	public boolean equals(Object other)
	{
		try
		{
			return other instanceof GSSName && equals((GSSName) other);
		}
		catch (GSSException e)
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes the element's string form, since equality is decided by the element.
		return String.valueOf(element).hashCode();
	}

	@Override
	public GSSName canonicalize(Oid mech) throws GSSException
	{
		// A null mechanism means the default one, and the result is a new mechanism name built
		// from that element.
		return new GSSNameImpl(manager, getElement(mech));
	}

	/**
	 * Returns the RFC 2743 exported name token: 04 01, the two-byte length of
	 * the mechanism's DER oid, that oid, then the mechanism's own export.
	 */
	@Override
	public byte[] export() throws GSSException
	{
		// For an oid whose DER encoding is 11 bytes the header is 04 01 00 0B, then the 11 oid
		// bytes, then the element's export.
		byte[] der = element.getMechanism().getDER();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(4);
		out.write(1);
		out.write(der.length >>> 8);
		out.write(der.length);
		out.writeBytes(der);
		out.writeBytes(element.export());
		return out.toByteArray();
	}

	@Override
	public String toString()
	{
		return nameStr != null ? nameStr : element.toString();
	}

	@Override
	public Oid getStringNameType() throws GSSException
	{
		// Exported-token names and element-built names report the element's own string name type.
		if (nameType != null && !GSSName.NT_EXPORT_NAME.equals(nameType))
			return nameType;
		return element.getStringNameType();
	}

	@Override
	public boolean isAnonymous()
	{
		return element.isAnonymousName();
	}

	@Override
	public boolean isMN()
	{
		return mechName;
	}
}
