package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of an AP exchange, with its Kerberos error code.
 */
public class KrbApErrException extends KrbException
{
	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code)
	{
		this(code, "", null);
	}

	public KrbApErrException(int code, String key, Object[] args)
	{
		super(KrbApErrException.class.getName(), key, args);
		// KrbException's constructors take no code, so it is set after super.
		returnCode = code;
	}
}
