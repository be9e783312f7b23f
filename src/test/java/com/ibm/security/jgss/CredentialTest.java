/*
 * Tests how credentials are acquired with a test KDC: a user's initiator credential from its
 * Subject's ticket, a service's acceptor credential from its login, none from an empty Subject,
 * and a configured keytab only once javax.security.auth.useSubjectCredsOnly is false. The KDC and
 * the manager are built once and shared by all the tests.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class CredentialTest
{
	private static TestKdc kdc;
	private static GSSManager manager;
	private static Oid krb5;

	@BeforeClass
	public static void startKdc() throws Exception
	{
		kdc = new TestKdc();
		manager = new GSSManagerImpl();
		krb5 = new Oid("1.2.840.113554.1.2.2");
	}

	@Test
	public void initiatorCredentialFromTheSubjectsTgt() throws Exception
	{
		Subject alice = kdc.login(TestKdc.ALICE, true);
		GSSName name = manager.createName(TestKdc.ALICE, GSSName.NT_USER_NAME);
		GSSCredential cred = TestKdc.as(alice, () ->
			manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.INITIATE_ONLY));

		assertEquals(TestKdc.ALICE, cred.getName().toString());
		assertEquals(TestKdc.ALICE, cred.getName(krb5).toString());
		assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
		assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage(krb5));
		// Only the krb5 element exists, so exactly one mechanism is listed.
		assertArrayEquals(new Oid[] { krb5 }, cred.getMechs());
		// An INITIATE_ONLY element reports 0 for accepting.
		assertEquals(0, cred.getRemainingAcceptLifetime(krb5));
		KerberosTicket tgt = alice.getPrivateCredentials(KerberosTicket.class).iterator().next();
		// The expected lifetime is the TGT's end time minus now, in seconds; the two-second
		// tolerance covers time passing between the reads.
		long expected = (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000;
		assertTrue(cred.getRemainingLifetime() > 0);
		assertTrue(Math.abs(expected - cred.getRemainingLifetime()) <= 2);
		assertEquals(cred.getRemainingLifetime(), cred.getRemainingInitLifetime(krb5), 2);

		// With no name given, the credential takes the Subject's principal and compares equal to
		// the named one.
		GSSCredential unnamed = TestKdc.as(alice, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
		assertEquals(TestKdc.ALICE, unnamed.getName().toString());
		assertEquals(cred, unnamed);

		try
		{
			// A second element for a mechanism already present is refused with DUPLICATE_ELEMENT.
			cred.add(name, 0, 0, krb5, GSSCredential.INITIATE_ONLY);
			fail("second krb5 element");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.DUPLICATE_ELEMENT, e.getMajor());
		}
		cred.dispose();
		assertEquals(0, cred.getMechs().length);
	}

	@Test
	public void acceptorCredentialFromTheSubjectsKeys() throws Exception
	{
		Subject service = kdc.login(TestKdc.SERVICE, false);
		GSSName name = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		GSSCredential cred = TestKdc.as(service, () ->
			manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, new Oid[] { krb5 },
				GSSCredential.ACCEPT_ONLY));
		assertEquals(TestKdc.SERVICE, cred.getName().toString());
		assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage());
		// An acceptor credential reports INDEFINITE_LIFETIME for accepting and 0 for initiating.
		assertEquals(GSSCredential.INDEFINITE_LIFETIME, cred.getRemainingAcceptLifetime(krb5));
		assertEquals(0, cred.getRemainingInitLifetime(krb5));

		try
		{
			// The service's Subject yields no initiator credential, so INITIATE_ONLY fails with
			// NO_CRED.
			TestKdc.as(service, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
			fail("a service's keys can't initiate");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.NO_CRED, e.getMajor());
		}
	}

	@Test
	public void emptySubjectHasNoCredentials() throws Exception
	{
		try
		{
			TestKdc.as(new Subject(), () -> manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT));
			fail("no credentials");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.NO_CRED, e.getMajor());
		}
	}

	@Test
	public void configuredKeytabServesWithoutTheSubject() throws Exception
	{
		// With a keytab configured and no Subject, acquisition still fails, since an unset
		// useSubjectCredsOnly counts as true.
		kdc.configureKeytab();
		try
		{
			manager.createCredential(GSSCredential.INITIATE_ONLY);
			fail("only the Subject's credentials while useSubjectCredsOnly is true");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.NO_CRED, e.getMajor());
		}
		// Once the Subject-only rule is off, both credentials come from the keytab; finally clears
		// the property so that later tests see it unset.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		try
		{
			GSSCredential alice = manager.createCredential(
				manager.createName(TestKdc.ALICE, GSSName.NT_USER_NAME), 0, krb5, GSSCredential.INITIATE_ONLY);
			assertEquals(TestKdc.ALICE, alice.getName().toString());
			assertTrue(alice.getRemainingLifetime() > 3000);

			GSSCredential service = manager.createCredential(
				manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE), 0, krb5,
				GSSCredential.ACCEPT_ONLY);
			assertEquals(TestKdc.SERVICE, service.getName().toString());
			assertEquals(GSSCredential.INDEFINITE_LIFETIME, service.getRemainingAcceptLifetime(krb5));
		}
		finally
		{
			System.clearProperty("javax.security.auth.useSubjectCredsOnly");
		}
	}
}
