package com.ibm.security.jgss.mech.krb5;

/**
 * What unwrapping a per-message token yields: its data and the sender's
 * sequence number.
 */
class Krb5TokenData
{
	final byte[] data;
	final int seqNumber;

	/**
	 * Keeps the array as given, without copying it.
	 */
	Krb5TokenData(byte[] data, int seqNumber)
	{
		this.data = data;
		this.seqNumber = seqNumber;
	}
}
