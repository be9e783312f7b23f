package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

class KerberosTypePair {
    public static final int SGN_ALG_MD25 = 1;
    public static final int SGN_ALG_DES_MAC_MD5 = 2;
    public static final int SGN_ALG_DES_MAC = 3;
    public static final int SGN_ALG_HMAC_MD5 = 4;
    public static final int SGN_ALG_HMAC_SHA1_DES3_KD = 5;
    public static final int SEAL_ALG_DES = 6;
    public static final int SEAL_ALG_RC4 = 7;
    public static final int SEAL_ALG_DES3_KD = 8;
    public static final int SEAL_ALG_NONE = 9;
    public static final int DEFAULT_KEY_TYPE = 5;
    public static final int DEFAULT_CHECKSUM_TYPE = 8;
    static final int SEAL_TYPE = 2;
    static final int SIGN_TYPE = 2;
    private int keyType;
    private int checksumType;
    private static String[] strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    private static final Debug debug = new Debug();
    private static final String[] typeNames = new String[] { KerberosTypePair.strings[0], decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    public KerberosTypePair(final int aKeyType, final int aChecksumType) throws GSSException {
        if (!isValidKeyType(aKeyType)) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[1], new Integer[] { new Integer(aKeyType) });
        }
        if (!isValidChecksumType(aChecksumType)) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[3], new Integer[] { new Integer(aChecksumType) });
        }
        keyType = aKeyType;
        checksumType = aChecksumType;
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, KerberosTypePair.strings[2] + KerberosTypePair.typeNames[aKeyType] + KerberosTypePair.strings[4] + KerberosTypePair.typeNames[aChecksumType]);
    }
    
    public int getKeyType() {
        return keyType;
    }
    
    public int getChecksumType() {
        return checksumType;
    }
    
    @Override
    public String toString() {
        final PropertyResource pr = PropertyResource.getGeneralInstance();
        final String type1 = KerberosTypePair.typeNames[keyType];
        final String type2 = KerberosTypePair.typeNames[checksumType];
        return pr.getFormattedString(KerberosTypePair.strings[5], new String[] { type1, type2 });
    }
    
    public static String getTypeName(final int type) {
        if (isValidChecksumType(type) || isValidKeyType(type)) {
            return KerberosTypePair.typeNames[type];
        }
        return PropertyResource.getGeneralInstance().getString(KerberosTypePair.strings[0]);
    }
    
    public int getDefaultKeyType() {
        return DEFAULT_KEY_TYPE;
    }
    
    public int getDefaultChecksumType() {
        return DEFAULT_CHECKSUM_TYPE;
    }
    
    public static boolean isValidKeyType(final int type) {
        return type == SGN_ALG_HMAC_SHA1_DES3_KD || type == SGN_ALG_DES_MAC_MD5 || type == SGN_ALG_HMAC_MD5;
    }
    
    public static boolean isValidChecksumType(final int type) {
        return type == SEAL_ALG_DES3_KD || type == SEAL_ALG_DES || type == SEAL_ALG_RC4 || type == SEAL_ALG_NONE;
    }
    
    public static String getKeyTypeName(final int type) {
        if (isValidKeyType(type)) {
            return KerberosTypePair.typeNames[type];
        }
        return KerberosTypePair.strings[15] + type;
    }
    
    public String getKeyTypeNameOfInstance() {
        return getKeyTypeName(keyType);
    }
    
    public static String getChecksumTypeName(final int type) {
        if (isValidChecksumType(type)) {
            return KerberosTypePair.typeNames[type];
        }
        return KerberosTypePair.strings[6] + type;
    }
    
    public String getChecksumTypeNameOfInstance() {
        return getChecksumTypeName(checksumType);
    }
    
    byte[] encodeKeyType() throws GSSException {
        final byte[] keyTypeBytes = new byte[2];
        keyTypeBytes[1] = 0;
        switch (keyType) {
            case SGN_ALG_MD25: {
                keyTypeBytes[0] = 1;
                break;
            }
            case SGN_ALG_DES_MAC_MD5: {
                keyTypeBytes[0] = 0;
                break;
            }
            case SGN_ALG_DES_MAC: {
                keyTypeBytes[0] = 2;
                break;
            }
            case SGN_ALG_HMAC_MD5: {
                keyTypeBytes[0] = 17;
                break;
            }
            case SGN_ALG_HMAC_SHA1_DES3_KD: {
                keyTypeBytes[0] = 4;
                break;
            }
            default: {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[1], new Integer[] { new Integer(keyType) });
                break;
            }
        }
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, KerberosTypePair.strings[12] + keyType + KerberosTypePair.strings[14]);
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, keyTypeBytes);
        return keyTypeBytes;
    }
    
    static int decodeKeyType(final byte[] ktBytes) throws GSSException {
        int type = -1;
        if (ktBytes == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[10]);
        }
        if (ktBytes.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[7], new Integer[] { new Integer(ktBytes.length), new Integer(2) });
        }
        if (ktBytes[1] != 0) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[13], new String[] { Byte.toString(ktBytes[0]) + Byte.toString(ktBytes[1]) });
        }
        switch (ktBytes[0]) {
            case 0: {
                type = SGN_ALG_DES_MAC_MD5;
                break;
            }
            case 1: {
                type = SGN_ALG_MD25;
                break;
            }
            case 2: {
                type = SGN_ALG_DES_MAC;
                break;
            }
            case 4: {
                type = SGN_ALG_HMAC_SHA1_DES3_KD;
                break;
            }
            case 17: {
                type = SGN_ALG_HMAC_MD5;
                break;
            }
            default: {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[13], new String[] { Byte.toString(ktBytes[0]) + Byte.toString(ktBytes[1]) });
                break;
            }
        }
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, KerberosTypePair.strings[12] + type + KerberosTypePair.strings[8]);
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, ktBytes);
        return type;
    }
    
    byte[] encodeChecksumType() throws GSSException {
        final byte[] checksumTypeBytes = new byte[2];
        if (checksumType == SEAL_ALG_DES3_KD) {
            checksumTypeBytes[0] = 2;
            checksumTypeBytes[1] = 0;
        }
        else if (checksumType == SEAL_ALG_DES) {
            checksumTypeBytes[0] = 0;
            checksumTypeBytes[1] = 0;
        }
        else if (checksumType == SEAL_ALG_RC4) {
            checksumTypeBytes[0] = 16;
            checksumTypeBytes[1] = 0;
        }
        else if (checksumType == SEAL_ALG_NONE) {
            checksumTypeBytes[1] = (checksumTypeBytes[0] = -1);
        }
        else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[3], new Integer[] { new Integer(checksumType) });
        }
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, KerberosTypePair.strings[11] + checksumType + KerberosTypePair.strings[14]);
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, checksumTypeBytes);
        return checksumTypeBytes;
    }
    
    static int decodeChecksumType(final byte[] ctBytes) throws GSSException {
        int type = -1;
        if (ctBytes == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[10]);
        }
        if (ctBytes.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[7], new Integer[] { new Integer(ctBytes.length), new Integer(2) });
        }
        if (ctBytes[0] == 2 && ctBytes[1] == 0) {
            type = SEAL_ALG_DES3_KD;
        }
        else if (ctBytes[0] == 0 && ctBytes[1] == 0) {
            type = SEAL_ALG_DES;
        }
        else if (ctBytes[0] == 16 && ctBytes[1] == 0) {
            type = SEAL_ALG_RC4;
        }
        else if (ctBytes[0] == -1 && ctBytes[1] == -1) {
            type = SEAL_ALG_NONE;
        }
        else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, KerberosTypePair.strings[9], new String[] { Byte.toString(ctBytes[0]) + Byte.toString(ctBytes[1]) });
        }
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, KerberosTypePair.strings[11] + type + KerberosTypePair.strings[8]);
        KerberosTypePair.debug.out(Debug.OPTS_CAT_QOP, ctBytes);
        return type;
    }
    
    // single-character constants get an extra XOR before decoding
    private static char[] decodeChars(final String value) {
        final char[] asc = value.toCharArray();
        if (asc.length == 1) {
            asc[0] ^= '8';
        }
        return asc;
    }
    
    // decodes an obfuscated string constant with a repeating five-character XOR key
    private static String decodeString(final char[] asc) {
        for (int i = 0, j = asc.length; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    asc[i] ^= '\u0007';
                    break;
                }
                case 1: {
                    asc[i] ^= '\u0012';
                    break;
                }
                case 2: {
                    asc[i] ^= '^';
                    break;
                }
                case 3: {
                    asc[i] ^= '$';
                    break;
                }
                default: {
                    asc[i] ^= '8';
                    break;
                }
            }
        }
        return new String(asc).intern();
    }
}
