package com.ibm.security.krb5;

/**
 * An ASN.1 encoding or decoding failure.
 */
public class Asn1Exception extends KrbException
{
	private static final long serialVersionUID = 1L;

	public Asn1Exception(String message)
	{
		// Plain text: the message is used as given, not looked up as a resource key.
		super(Asn1Exception.class.getName(), message, true);
	}
}
