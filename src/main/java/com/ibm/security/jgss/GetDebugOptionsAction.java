package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug options property.
 */
class GetDebugOptionsAction implements PrivilegedAction
{
	public Object run()
	{
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
