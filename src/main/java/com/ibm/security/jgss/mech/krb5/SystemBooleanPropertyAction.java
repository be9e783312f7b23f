package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class SystemBooleanPropertyAction implements PrivilegedAction<Boolean> {
    private static String propertyName;
    
    @Override
    public Boolean run() {
        return new Boolean(Boolean.getBoolean(SystemBooleanPropertyAction.propertyName));
    }
    
    // decodes an obfuscated string constant with a repeating five-character XOR key
    private static String receiveOp(final char[] asc) {
        for (int i = 0, j = asc.length; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = asc;
                    final int n = i;
                    array[n] ^= '\u001b';
                    break;
                }
                case 1: {
                    final char[] array2 = asc;
                    final int n2 = i;
                    array2[n2] ^= 'B';
                    break;
                }
                case 2: {
                    final char[] array3 = asc;
                    final int n3 = i;
                    array3[n3] ^= '_';
                    break;
                }
                case 3: {
                    final char[] array4 = asc;
                    final int n4 = i;
                    array4[n4] ^= '*';
                    break;
                }
                default: {
                    final char[] array5 = asc;
                    final int n5 = i;
                    array5[n5] ^= 'h';
                    break;
                }
            }
        }
        return new String(asc).intern();
    }
    
    static {
        SystemBooleanPropertyAction.propertyName = receiveOp("".toCharArray());
    }
}
