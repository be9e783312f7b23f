package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the realm that java.security.krb5.realm names, or null.
 */
class DefaultRealmAction implements PrivilegedAction<String>
{
	/**
	 * Null when java.security.krb5.realm is unset.
	 */
	public String run()
	{
		return System.getProperty("java.security.krb5.realm");
	}
}
