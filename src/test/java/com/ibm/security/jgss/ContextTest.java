/*
 * Tests Kerberos GSS contexts end to end against a test KDC. Setup logs in a user and a service,
 * and builds one initiator and one acceptor credential inside each Subject; the tests then pair
 * fresh contexts over those shared credentials. establish drives the token loop that the other
 * tests, and MessageTest, reuse.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContextTest
{
	private static GSSManager manager;
	private static Oid krb5;
	private static GSSCredential aliceCred;
	private static GSSCredential serviceCred;
	private static GSSName service;

	@BeforeClass
	public static void startKdc() throws Exception
	{
		TestKdc kdc = new TestKdc();
		manager = new GSSManagerImpl();
		krb5 = new Oid("1.2.840.113554.1.2.2");
		service = manager.createName("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		Subject alice = kdc.login(TestKdc.ALICE, true);
		// Each createCredential runs as its login's Subject, so the credential is taken from that
		// Subject.
		aliceCred = TestKdc.as(alice, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
		Subject host = kdc.login(TestKdc.SERVICE, false);
		serviceCred = TestKdc.as(host, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
	}

	/** Exchanges tokens until both sides are established; returns the first token. */
	static byte[] establish(GSSContext initiator, GSSContext acceptor) throws GSSException
	{
		// An empty input token starts the initiator, and each output then goes to the other side
		// until both sides report established; a null reply from the acceptor is not passed back
		// to the initiator.
		byte[] first = initiator.initSecContext(new byte[0], 0, 0);
		byte[] token = first;
		while (!initiator.isEstablished() || !acceptor.isEstablished())
		{
			token = acceptor.acceptSecContext(token, 0, token.length);
			if (token != null)
				token = initiator.initSecContext(token, 0, token.length);
		}
		// Returns the first token, not the last, so callers can offer it again.
		return first;
	}

	static GSSContext initiator() throws GSSException
	{
		// Requests mutual authentication, replay and sequence detection, and delegation;
		// assertServices expects the first three granted and delegation refused.
		GSSContext initiator = manager.createContext(service, krb5, aliceCred, GSSContext.DEFAULT_LIFETIME);
		initiator.requestMutualAuth(true);
		initiator.requestReplayDet(true);
		initiator.requestSequenceDet(true);
		initiator.requestCredDeleg(true);
		return initiator;
	}

	private static void assertServices(GSSContext context) throws GSSException
	{
		assertTrue(context.isEstablished());
		assertEquals(TestKdc.ALICE, context.getSrcName().toString());
		assertEquals(TestKdc.SERVICE, context.getTargName().toString());
		assertEquals(krb5, context.getMech());
		assertTrue(context.getMutualAuthState());
		assertTrue(context.getReplayDetState());
		assertTrue(context.getSequenceDetState());
		assertTrue(context.getConfState());
		assertTrue(context.getIntegState());
		// Delegation was requested but must be off, and the acceptor's getDelegCred must be null.
		assertFalse(context.getCredDelegState());
		assertFalse(context.getAnonymityState());
		assertTrue(context.getLifetime() > 3000);
	}

	@Test
	public void initiatorAndAcceptorEstablishWithMutualAuthentication() throws Exception
	{
		GSSContext initiator = initiator();
		GSSContext acceptor = manager.createContext(serviceCred);
		establish(initiator, acceptor);
		assertTrue(initiator.isInitiator());
		assertFalse(acceptor.isInitiator());
		assertServices(initiator);
		assertServices(acceptor);
		assertNull(acceptor.getDelegCred());
	}

	@Test
	public void servicesNotRequestedAreNotGranted() throws Exception
	{
		// Without mutual authentication, one token establishes the initiator at once and the
		// acceptor replies with none, so establish is not used here.
		GSSContext initiator = manager.createContext(service, krb5, aliceCred, 600);
		initiator.requestConf(false);
		GSSContext acceptor = manager.createContext(serviceCred);
		byte[] token = initiator.initSecContext(new byte[0], 0, 0);
		assertTrue(initiator.isEstablished());
		assertNull(acceptor.acceptSecContext(token, 0, token.length));
		for (GSSContext context : new GSSContext[] { initiator, acceptor })
		{
			assertFalse(context.getMutualAuthState());
			assertFalse(context.getReplayDetState());
			assertFalse(context.getConfState());
			assertTrue(context.getIntegState());
		}
		// The 600-second lifetime requested caps both sides.
		assertTrue(initiator.getLifetime() <= 600);
		assertTrue(acceptor.getLifetime() <= 600);
	}

	@Test
	public void replayedTokenIsRefused() throws Exception
	{
		// The first token of a finished exchange is offered to a new acceptor on the same service
		// credential, and it must fail as a duplicate.
		byte[] first = establish(initiator(), manager.createContext(serviceCred));
		try
		{
			manager.createContext(serviceCred).acceptSecContext(first, 0, first.length);
			fail("replay accepted");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.DUPLICATE_TOKEN, e.getMajor());
		}
	}

	@Test
	public void exportedContextImportsWithTheSameState() throws Exception
	{
		GSSContext initiator = initiator();
		GSSContext acceptor = manager.createContext(serviceCred);
		establish(initiator, acceptor);
		// Each exported context is imported through the manager and must keep the same state and
		// flags, and the imported acceptor must still be the acceptor.
		assertServices(manager.createContext(initiator.export()));
		GSSContext imported = manager.createContext(acceptor.export());
		assertServices(imported);
		assertFalse(imported.isInitiator());
	}

	@Test
	public void bytesThatAreNoContextTokenAreDefective() throws Exception
	{
		// Each input must fail as a defective token before any context is established.
		byte[][] junk = { "no token".getBytes(), { 0x60, 5, 6, 3, 1, 2, 3 }, { 0x60, 0x7F } };
		for (byte[] bytes : junk)
		{
			try
			{
				manager.createContext(serviceCred).acceptSecContext(bytes, 0, bytes.length);
				fail("accepted junk");
			}
			catch (GSSException e)
			{
				assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
			}
		}
		GSSContext initiator = initiator();
		// After its first token the initiator waits for the acceptor's reply, so junk at that
		// point must also be defective.
		initiator.initSecContext(new byte[0], 0, 0);
		try
		{
			initiator.initSecContext(junk[0], 0, junk[0].length);
			fail("accepted junk");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
		}
		try
		{
			// Bytes that are no exported context fail import the same way.
			manager.createContext(new byte[] { 1, 2, 3 });
			fail("imported junk");
		}
		catch (GSSException e)
		{
			assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
		}
	}
}
