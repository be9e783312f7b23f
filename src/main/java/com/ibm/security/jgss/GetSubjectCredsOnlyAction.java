package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the property that limits credentials to those of the current Subject.
 */
class GetSubjectCredsOnlyAction implements PrivilegedAction<String>
{
	/**
	 * Null when the property is unset; as a PrivilegedAction it can run under doPrivileged.
	 */
	public String run()
	{
		return System.getProperty("javax.security.auth.useSubjectCredsOnly");
	}
}
