/*
 * Replay-cache key for an authenticator, made of its client string and its time in milliseconds.
 * Two authenticators from one client with the same time compare equal, and the hash mixes the same
 * two fields so it agrees with equals.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * A replay cache's key for an authenticator: its client and its time.
 */
class AuthenticatorKey
{
	private final String client;
	private final long time;

	AuthenticatorKey(ReplayCache cache, Authenticator auth)
	{
		client = auth.getClient();
		time = auth.getTime().getTime();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AuthenticatorKey && ((AuthenticatorKey) o).client.equals(client)
			&& ((AuthenticatorKey) o).time == time;
	}

	@Override
	public int hashCode()
	{
		return client.hashCode() ^ Long.hashCode(time);
	}

	@Override
	public String toString()
	{
		return client + " " + time;
	}
}
