/*
 * Privileged action that reads a boolean system property whose name is set once in the static
 * initializer; ReplayCache runs it through AccessController.doPrivileged to decide whether its
 * cleaner thread stays disabled.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class SystemBooleanPropertyAction implements PrivilegedAction<Boolean> {
    private static String propertyName;
    
    @Override
    public Boolean run() {
        // Boolean.getBoolean yields true only when the property exists and equals "true" ignoring
        // case; a missing property gives false.
        return new Boolean(Boolean.getBoolean(SystemBooleanPropertyAction.propertyName));
    }
    
    // decodes an obfuscated string constant with a repeating five-character XOR key
    private static String decodeString(final char[] asc) {
        for (int i = 0, j = asc.length; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    asc[i] ^= '\u001b';
                    break;
                }
                case 1: {
                    asc[i] ^= 'B';
                    break;
                }
                case 2: {
                    asc[i] ^= '_';
                    break;
                }
                case 3: {
                    asc[i] ^= '*';
                    break;
                }
                default: {
                    asc[i] ^= 'h';
                    break;
                }
            }
        }
        return new String(asc).intern();
    }
    
    static {
        SystemBooleanPropertyAction.propertyName = decodeString("".toCharArray());
    }
}
