/*
 * Exercises the GSS-API name layer of GSSManagerImpl against a temporary Kerberos configuration.
 * It creates user, host-based, anonymous and exported names, canonicalizes them into mechanism
 * names, and expects malformed input to be rejected with BAD_NAME. A class-level setup writes the
 * configuration and builds one shared manager before any test runs. The realm override test
 * restores its system property so later tests still see the default realm. The last test shows
 * that lookups follow a provider added at the front but not one added at the end.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Arrays;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class NameTest
{
	private static GSSManager manager;
	private static Oid krb5;

	@BeforeClass
	public static void configure() throws Exception
	{
		// The file must exist and the property must be set before the manager is built, so names
		// resolve to this realm; deleteOnExit removes the file when the JVM ends.
		File conf = File.createTempFile("krb5", ".conf");
		conf.deleteOnExit();
		Files.writeString(conf.toPath(), "[libdefaults]\n  default_realm = EXAMPLE.COM\n"
			+ "[realms]\n  EXAMPLE.COM = {\n    kdc = localhost:88\n  }\n");
		System.setProperty("java.security.krb5.conf", conf.getPath());
		manager = new GSSManagerImpl();
		krb5 = new Oid("1.2.840.113554.1.2.2");
	}

	@Test
	public void userAndHostBasedNamesBecomePrincipals() throws Exception
	{
		GSSName alice = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
		// Canonicalizing yields a mechanism name (MN) while the created name stays a non-MN; a
		// user name that already carries the realm prints unchanged.
		assertEquals("alice@EXAMPLE.COM", alice.canonicalize(krb5).toString());
		assertFalse(alice.isMN());
		assertTrue(alice.canonicalize(krb5).isMN());

		GSSName host = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		// A host-based name service@host becomes the principal service/host@REALM, with the realm
		// taken from default_realm. A null mechanism still canonicalizes, and the name keeps
		// reporting its original type.
		assertEquals("host/server.example.com@EXAMPLE.COM", host.canonicalize(null).toString());
		assertEquals(GSSName.NT_HOSTBASED_SERVICE, host.getStringNameType());
		assertFalse(alice.equals(host));
		assertFalse(host.isAnonymous());
		assertTrue(manager.createName("anonymous", GSSName.NT_ANONYMOUS, krb5).isAnonymous());

		// While set, this property gives OTHER.ORG instead of default_realm, so the same service
		// and host yield a different, unequal principal; the finally block clears it so other
		// tests see EXAMPLE.COM again.
		System.setProperty("java.security.krb5.realm", "OTHER.ORG");
		try
		{
			GSSName other = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE, krb5);
			assertEquals("host/server.example.com@OTHER.ORG", other.canonicalize(krb5).toString());
			assertFalse(other.equals(host));
		}
		finally
		{
			System.clearProperty("java.security.krb5.realm");
		}
	}

	@Test
	public void exportedNameImportsToAnEqualName() throws Exception
	{
		GSSName host = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		byte[] token = host.export();
		// Only the token's leading six bytes are pinned; importing the token gives an MN that is
		// equal to the original in both directions.
		assertArrayEquals(new byte[] { 4, 1, 0, 11, 6, 9 }, Arrays.copyOf(token, 6));
		GSSName back = manager.createName(token, GSSName.NT_EXPORT_NAME);
		assertTrue(back.isMN());
		assertTrue(back.equals(host));
		assertTrue(host.equals(back));
		assertEquals("host/server.example.com@EXAMPLE.COM", back.toString());

		try
		{
			// A token cut short must fail as a GSSException with BAD_NAME; any other exception
			// escapes and fails the test.
			manager.createName(new byte[] { 4, 1, 0, 11, 6 }, GSSName.NT_EXPORT_NAME);
			fail("truncated token");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.BAD_NAME, e.getMajor());
		}
	}

	@Test
	public void malformedHostBasedNamesAreBadNames()
	{
		// Covers an empty service, an empty host, and a string whose only '@' follows a backslash;
		// each input is the assertion message, so a failure names it.
		for (String bad : new String[] { "@server", "host@", "ho\\@st" })
		{
			try
			{
				manager.createName(bad, GSSName.NT_HOSTBASED_SERVICE);
				fail(bad);
			}
			catch (GSSException e)
			{
				assertEquals(bad, GSSException.BAD_NAME, e.getMajor());
			}
		}
	}

	@Test
	public void mechanismsAndNameTypesAgree() throws Exception
	{
		// The manager offers exactly one mechanism, and each name type it lists maps back to that
		// mechanism alone; the loop skips null entries.
		assertEquals(Arrays.asList(krb5), Arrays.asList(manager.getMechs()));
		Oid[] names = manager.getNamesForMech(krb5);
		assertTrue(Arrays.asList(names).containsAll(Arrays.asList(GSSName.NT_USER_NAME,
			GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)));
		for (Oid name : names)
			if (name != null)
				assertEquals(Arrays.asList(krb5), Arrays.asList(manager.getMechsForName(name)));
		// An unknown OID is not an error for getMechsForName, which returns an empty array, but
		// getNamesForMech rejects it with BAD_MECH.
		assertEquals(0, manager.getMechsForName(new Oid("1.2.3.4")).length);
		try
		{
			manager.getNamesForMech(new Oid("1.2.3.4"));
			fail("unknown mechanism");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.BAD_MECH, e.getMajor());
		}
	}

	/** A krb5 factory that takes user names only. */
	public static class UserNamesOnly extends Krb5MechFactory
	{
		@Override
		public Oid[] getNameTypes()
		{
			// This list is narrower than the types checked above, so a manager serving krb5 from
			// this factory finds no mechanism for host-based names.
			return new Oid[] { GSSName.NT_USER_NAME };
		}
	}

	private static Provider provider(String key, String factory)
	{
		// Provider constructors are protected, hence the empty anonymous subclass; its single
		// entry maps the key to the factory class name.
		Provider provider = new Provider("Test", "1.0", "test") {};
		provider.put(key, factory);
		return provider;
	}

	@Test
	public void providerAddedAtFrontServesFirst() throws Exception
	{
		// The key is the prefix followed by the dotted mechanism OID.
		Provider provider = provider(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + krb5, UserNamesOnly.class.getName());

		GSSManager atEnd = new GSSManagerImpl();
		// Added at the end, the new factory does not change lookups: host-based names still
		// resolve to krb5.
		atEnd.addProviderAtEnd(provider, krb5);
		assertEquals(Arrays.asList(krb5), Arrays.asList(atEnd.getMechsForName(GSSName.NT_HOSTBASED_SERVICE)));

		GSSManager atFront = new GSSManagerImpl();
		atFront.addProviderAtFront(provider, krb5);
		// Added at the front, it answers instead: only user names are listed and host-based names
		// find no mechanism, yet krb5 appears once in getMechs.
		assertArrayEquals(new Oid[] { GSSName.NT_USER_NAME }, atFront.getNamesForMech(null));
		assertEquals(0, atFront.getMechsForName(GSSName.NT_HOSTBASED_SERVICE).length);
		assertEquals(Arrays.asList(krb5), Arrays.asList(atFront.getMechs()));

		try
		{
			// A class that is not a mechanism factory is refused with FAILURE when it is added.
			atFront.addProviderAtFront(provider(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + krb5,
				String.class.getName()), krb5);
			fail("not a factory");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.FAILURE, e.getMajor());
		}
	}
}
