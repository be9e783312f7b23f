/*
 * Builds the Kerberos credential element that a GSS credential is made of. The constructor takes
 * the Subject's Kerberos tickets, keys and keytabs first, then fills any still-missing part from
 * the configured keytab file, requesting a TGT from the KDC if needed. fromSubject and fromKeytab
 * both write into the shared tgt, tgtEndTime and keys fields, and each returns the principal it
 * settled on, which the next step narrows to. If the requested usage is still unmet, construction
 * fails with NO_CRED. If no name was requested, the name is built from the principal that was
 * found.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.security.AccessController;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.kdc.EncAsRepPart;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The krb5 credential element: a TGT to initiate with, keys to accept with.
 * They come from the current Subject, and while useSubjectCredsOnly() is
 * false also from the keytab that the configuration names, its TGT from the
 * KDC.
 */
class Krb5Credential implements GSSCredentialSpi
{
	/**
	 * Either the caller's requested name, or one built from the principal found in the Subject or
	 * keytab.
	 */
	private Krb5GssName name;
	private final int usage;
	private TgtTicket tgt;
	/**
	 * Set together with tgt, in milliseconds since the epoch; getInitLifetime turns it into
	 * seconds left.
	 */
	private long tgtEndTime;
	/**
	 * Acceptor keys of the one principal, possibly several per etype; getKey returns the first
	 * match in insertion order.
	 */
	private final List<EncryptionKey> keys = new ArrayList<>();

	Krb5Credential(Krb5GssName desiredName, int initLifetime, int acceptLifetime, int usage)
		throws GSSException
	{
		this.usage = usage;
		// Both flags are true except for the one-sided usages: ACCEPT_ONLY gives initiate false
		// and accept true.
		boolean initiate = usage != GSSCredential.ACCEPT_ONLY;
		boolean accept = usage != GSSCredential.INITIATE_ONLY;
		// A null principal means any principal; the first ticket, key or keytab entry found then
		// fixes it for later steps.
		String principal = desiredName == null ? null : desiredName.toString();
		try
		{
			Subject subject = Subject.getSubject(AccessController.getContext());
			if (subject != null)
				principal = fromSubject(subject, principal, initiate, accept);
			// The keytab is consulted only for what the Subject left missing, and the flags passed
			// narrow it further, so a TGT from the Subject is never replaced by one from the KDC.
			if (((initiate && tgt == null) || (accept && keys.isEmpty()))
				&& !GSSManagerImpl.useSubjectCredsOnly())
				principal = fromKeytab(principal, initiate && tgt == null, accept && keys.isEmpty());
		}
		catch (Exception e)
		{
			// Any failure in either source, including keytab parsing or the KDC request, is
			// reported as NO_CRED with the cause attached.
			throw failure(GSSException.NO_CRED, e);
		}
		if ((initiate && tgt == null) || (accept && keys.isEmpty()))
			throw new GSSException(GSSException.NO_CRED);
		name = desiredName;
		if (name == null)
		{
			try
			{
				// principal is non-null here: every path that sets tgt or adds keys also sets it
				// first.
				name = new Krb5GssName(new PrincipalName(principal));
			}
			catch (Exception e)
			{
				throw failure(GSSException.BAD_NAME, e);
			}
		}
	}

	/**
	 * Shared helper: the major code is the caller's, the minor code is 0, the message is the
	 * cause's toString, and the cause is chained.
	 */
	static GSSException failure(int major, Exception cause)
	{
		GSSException e = new GSSException(major, 0, cause.toString());
		e.initCause(cause);
		return e;
	}

	private String fromSubject(Subject subject, String principal, boolean initiate, boolean accept)
		throws Exception
	{
		// With no name requested, the first KerberosPrincipal in the Subject's set is used, in
		// that set's iteration order.
		if (principal == null && !subject.getPrincipals(KerberosPrincipal.class).isEmpty())
			principal = subject.getPrincipals(KerberosPrincipal.class).iterator().next().getName();
		for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class))
		{
			// Only the first matching, undestroyed ticket for a krbtgt/ service is taken; once tgt
			// is set, later tickets are skipped.
			if (initiate && tgt == null && !t.isDestroyed()
				&& t.getServer().getName().startsWith("krbtgt/")
				&& (principal == null || t.getClient().getName().equals(principal)))
			{
				principal = t.getClient().getName();
				Ticket ticket = new Ticket();
				// The ticket's ASN.1 encoding is decoded again into a Kerby ticket, and the
				// session key goes into an EncAsRepPart so the TgtTicket carries it.
				ticket.decode(t.getEncoded());
				EncAsRepPart part = new EncAsRepPart();
				part.setKey(new EncryptionKey(EncryptionType.fromValue(t.getSessionKeyType()),
					t.getSessionKey().getEncoded()));
				tgt = new TgtTicket(ticket, part,
					new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(principal));
				tgtEndTime = t.getEndTime().getTime();
			}
		}
		// Keys are gathered from KerberosKey credentials naming the principal and from every
		// KeyTab credential's keys for it; without a principal no keys are taken.
		if (accept && principal != null)
		{
			for (KerberosKey k : subject.getPrivateCredentials(KerberosKey.class))
				if (k.getPrincipal().getName().equals(principal))
					keys.add(new EncryptionKey(EncryptionType.fromValue(k.getKeyType()), k.getEncoded()));
			for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class))
				for (KerberosKey k : keyTab.getKeys(new KerberosPrincipal(principal)))
					keys.add(new EncryptionKey(EncryptionType.fromValue(k.getKeyType()), k.getEncoded()));
		}
		return principal;
	}

	private String fromKeytab(String principal, boolean initiate, boolean accept) throws Exception
	{
		// The keytab path comes from default_keytab_name in libdefaults; with none set, nothing is
		// added.
		String file = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
		if (file == null)
			return principal;
		// Strips a leading FILE: prefix, so "FILE:/etc/krb5.keytab" becomes "/etc/krb5.keytab".
		File keytabFile = new File(file.replaceFirst("^FILE:", ""));
		Keytab keytab = Keytab.loadKeytab(keytabFile);
		// Uses the requested principal or, failing that, the keytab's first principal; the break
		// stops after one.
		for (org.apache.kerby.kerberos.kerb.type.base.PrincipalName p : keytab.getPrincipals())
		{
			if (principal != null && !p.getName().equals(principal))
				continue;
			principal = p.getName();
			if (accept)
				for (KeytabEntry entry : keytab.getKeytabEntries(p))
					keys.add(entry.getKey());
			if (initiate)
			{
				// Authenticates to the principal's realm KDC with the keytab file and takes the
				// TGT's end time from the reply.
				tgt = kdcClient(p.getRealm()).requestTgt(principal, keytabFile);
				tgtEndTime = tgt.getEncKdcRepPart().getEndTime().getTime();
			}
			break;
		}
		return principal;
	}

	/**
	 * Returns a client of the realm's KDC, the `kdc = host:port` of its block
	 * in the configuration.
	 */
	static KrbClient kdcClient(String realm) throws Exception
	{
		String kdc = Config.getInstance().getDefault("kdc", realm);
		// "kdc.example.com:750" splits at the last colon into host and port 750; with no colon,
		// the port defaults to 88.
		int colon = kdc.lastIndexOf(':');
		KrbClient client = new KrbClient(new KrbConfig());
		client.setKdcRealm(realm);
		client.setKdcHost(colon < 0 ? kdc : kdc.substring(0, colon));
		client.setKdcTcpPort(colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1)));
		// The KDC is reached over TCP only.
		client.setAllowUdp(false);
		client.init();
		return client;
	}

	TgtTicket getTgt()
	{
		return tgt;
	}

	/**
	 * Returns the acceptor key of the encryption type, or null.
	 */
	EncryptionKey getKey(EncryptionType type)
	{
		for (EncryptionKey key : keys)
			if (key.getKeyType() == type)
				return key;
		return null;
	}

	public Provider getProvider()
	{
		return Krb5MechFactory.getMechProvider();
	}

	public void dispose()
	{
		tgt = null;
		keys.clear();
	}

	public GSSNameSpi getName()
	{
		return name;
	}

	public int getInitLifetime()
	{
		// Seconds left on the TGT, floored at 0: an end time 90,500 ms ahead gives 90.
		return tgt == null ? 0 : (int) Math.max(0, (tgtEndTime - System.currentTimeMillis()) / 1000);
	}

	public int getAcceptLifetime()
	{
		// Keys carry no expiry here, so any key gives an indefinite acceptor lifetime.
		return keys.isEmpty() ? 0 : GSSCredential.INDEFINITE_LIFETIME;
	}

	public int getUsage()
	{
		return usage;
	}

	public Oid getMechanism()
	{
		return Krb5MechFactory.getMechOid();
	}
}
