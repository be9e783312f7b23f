/*
 * Parses a principal string into slash-separated components and an optional realm after the last
 * '@', and keeps the name type beside them. Equality and printing use the components and realm,
 * hashing uses the components alone, and none of them uses the name type.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos principal: its name components, its realm and its name type.
 */
public class PrincipalName
{
	public static final int KRB_NT_PRINCIPAL = 1;

	private final String[] components;
	private final String realm;
	private final int nameType;

	public PrincipalName(String name) throws KrbException
	{
		this(name, KRB_NT_PRINCIPAL);
	}

	public PrincipalName(String name, int type) throws KrbException
	{
		if (name == null || name.isEmpty())
			throw new KrbException(PrincipalName.class.getName(), String.valueOf(name), true);
		// The last '@' splits, so "a@b@R" gives realm "R" and components ["a@b"]; a trailing '@'
		// leaves the realm null.
		int at = name.lastIndexOf('@');
		realm = at < 0 || at == name.length() - 1 ? null : name.substring(at + 1);
		// The -1 limit keeps empty components, so "host/" gives ["host", ""] rather than ["host"].
		components = (at < 0 ? name : name.substring(0, at)).split("/", -1);
		nameType = type;
	}

	public int getNameType()
	{
		return nameType;
	}

	public String getRealmString()
	{
		return realm;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PrincipalName))
			return false;
		PrincipalName that = (PrincipalName) o;
		return Arrays.equals(components, that.components)
			&& (realm == null ? that.realm == null : realm.equals(that.realm));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(components);
	}

	@Override
	public String toString()
	{
		return String.join("/", components) + (realm == null ? "" : "@" + realm);
	}
}
