package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * An AP-REQ authenticator, held as Kerby's and encoded through it.
 */
public class Authenticator
{
	private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth;

	public Authenticator(org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth)
	{
		this.auth = auth;
	}

	/**
	 * Returns the client's principal, with its realm.
	 */
	public String getClient()
	{
		// Name and realm are joined with '@' as they stand, with no escaping.
		return auth.getCname().getName() + "@" + auth.getCrealm();
	}

	public KerberosTime getTime()
	{
		// cusec is microseconds, so integer division turns it into whole milliseconds; 123456 adds
		// 123 ms.
		return new KerberosTime(auth.getCtime().getTime() + auth.getCusec() / 1000);
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException
	{
		return auth.encode();
	}
}
