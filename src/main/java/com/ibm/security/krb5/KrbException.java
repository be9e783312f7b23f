package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos failure: a message key with its arguments, or a plain text,
 * and the Kerberos error code where there is one.
 */
public class KrbException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * This stays 0 unless a subclass sets it, as KrbApErrException does.
	 */
	protected int returnCode;

	public KrbException(String className, String key, Object[] args)
	{
		// The class name runs straight into the message, with no separator.
		super(className + PropertyResource.getGeneralInstance().getFormattedString(key, args));
	}

	public KrbException(String className, String message, boolean plainText)
	{
		super(className + (plainText ? message : PropertyResource.getGeneralInstance().getString(message)));
	}

	public int returnCode()
	{
		return returnCode;
	}
}
