package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, in milliseconds.
 */
public class KerberosTime
{
	/**
	 * Milliseconds, as Authenticator builds it from ctime plus cusec / 1000.
	 */
	private final long time;

	public KerberosTime(long time)
	{
		this.time = time;
	}

	public long getTime()
	{
		return time;
	}
}
