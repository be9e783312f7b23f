/*
 * Reports failures in this crypto package. Both constructors pass className and their arguments to
 * KrbException: one with a message key plus format arguments, the other with literal text flagged
 * by plainText.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException
  extends KrbException
{
  private static final long serialVersionUID = 2197903121180605165L;
  
  public KrbCryptoException(String key, Object[] args)
  {
    super(className, key, args);
  }
  
  /**
   * Des3EType uses this form to wrap an underlying exception's toString() text, with plainText set
   * to true.
   */
  public KrbCryptoException(String message, boolean plainText)
  {
    super(className, message, plainText);
  }
  
  private static final String className = unscrambleString("".toCharArray());
  
  // Reverses the XOR masking applied to the class name constant
  private static String unscrambleString(char[] chars)
  {
    int i = 0;
    while (i < chars.length)
    {
      int mask;
      switch (i % 5)
      {
      case 0: 
        mask = 3;
        break;
      case 1: 
        mask = 67;
        break;
      case 2: 
        mask = 34;
        break;
      case 3: 
        mask = 69;
        break;
      default: 
        mask = 55;
      }
      chars[i] = ((char)(chars[i] ^ mask));
      i++;
    }
    return new String(chars).intern();
  }
}
