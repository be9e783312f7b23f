package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug options property.
 */
class GetDebugOptionsAction implements PrivilegedAction<String>
{
	/**
	 * Null when the property is unset; as a PrivilegedAction it can run under doPrivileged.
	 */
	public String run()
	{
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
