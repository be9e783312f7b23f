package com.ibm.security.jgss.mech.krb5;

/**
 * The realm look-up for a host-based name: the realm that
 * java.security.krb5.realm names, or null.
 */
class NFoldInput extends DefaultRealmAction
{
	NFoldInput(Krb5GssName name)
	{
	}
}
