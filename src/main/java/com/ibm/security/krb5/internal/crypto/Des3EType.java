/*
 * Encrypts and decrypts Kerberos data under 24-byte keys derived per usage. Each call turns a base
 * key and a usage number into separate encryption and integrity keys with deriveKey, runs
 * des3encrypt over a random confounder plus the data, and pairs the result with a 20-byte tag from
 * hmacSha1. decrypt splits the tag off, checks it against the decrypted bytes and leaves the
 * plaintext in the decrypted field, which decryptedData returns. stringToKey builds a base key
 * from a password and optional salt by folding it, widening it with makeKey and passing it through
 * deriveKey. The overloads without a usage number go to
 * I18NException.throwUnsupportedOperationException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType
  extends KrbCryptoBase
{
  /**
   * The usage values for the KD_ constants run from KD_USAGE_MIN to KD_USAGE_MAX; encrypt and
   * decrypt write the chosen one into the first four bytes of the derivation constant.
   */
  private static final int KD_USAGE_MIN = 1;
  public static final int KD_AS_REQ_PA_ENC_TS = 1;
  public static final int KD_KDC_REP_TICKET = 2;
  public static final int KD_AS_REP_ENCPART = 3;
  public static final int KD_TGS_REQ_AD_SESSKEY = 4;
  public static final int KD_TGS_REQ_AD_SUBKEY = 5;
  public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
  public static final int KD_TGS_REQ_AUTH = 7;
  public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
  public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
  public static final int KD_AP_REQ_AUTH_CKSUM = 10;
  public static final int KD_AP_REQ_AUTH = 11;
  public static final int KD_AP_REP_ENCPART = 12;
  public static final int KD_KRB_PRIV_ENCPART = 13;
  public static final int KD_KRB_CRED_ENCPART = 14;
  public static final int KD_KRB_SAFE_CKSUM = 15;
  public static final int KD_APP_DATA_ENCRYPT = 16;
  public static final int KD_APP_DATA_CKSUM = 17;
  public static final int KD_KRB_ERROR_CKSUM = 18;
  public static final int KD_AD_KDCISSUED_CKSUM = 19;
  public static final int KD_AD_MTE = 20;
  public static final int KD_AD_ITE = 21;
  public static final int KD_GSS_DES_WRAP = 22;
  public static final int KD_GSS_DES_MIC = 23;
  public static final int KD_GSS_DES_SEQ = 24;
  private static final int KD_USAGE_MAX = 24;
  public static final byte KD_CHECKSUM = -103;
  /**
   * These are byte 4 of the five-byte derivation constant. KD_ENCRYPTION (0xAA) selects the
   * encryption key and KD_INTEGRITY (0x55) the integrity key, so one base key and one usage give
   * two distinct derived keys.
   */
  public static final byte KD_ENCRYPTION = -86;
  public static final byte KD_INTEGRITY = 85;
  /**
   * A key is three 8-byte groups. NFOLD_SIZE is the 21 bytes (3 x 7) of material that makeKey
   * widens to these 24 bytes.
   */
  public static final int KEY_SIZE = 24;
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8;
  public static final int SHA1_DIGEST_SIZE = 20;
  
  @Override
  public int eType()
  {
    return 16;
  }
  
  /**
   * Holds the plaintext from the most recent successful decrypt, with the 8-byte confounder
   * removed. It stays null until then and keeps its old value when a later decrypt throws.
   */
  private byte[] decrypted = null;
  
  /**
   * Returns the field set by decrypt, whatever array is passed in.
   */
  @Override
  public final byte[] decryptedData(byte[] data)
  {
    return decrypted;
  }
  
  /**
   * Matches the 8 random bytes that encrypt prepends and decrypt strips.
   */
  @Override
  public int confounderSize()
  {
    return 8;
  }
  
  @Override
  public int minimumPadSize()
  {
    return 0;
  }
  
  @Override
  public int blockSize()
  {
    return BLOCK_SIZE;
  }
  
  @Override
  public byte[] calculateChecksum(byte[] data, int usage)
    throws KrbCryptoException
  {
    return null;
  }
  
  @Override
  public int checksumSize()
  {
    return -1;
  }
  
  @Override
  public int checksumType()
  {
    return -1;
  }
  
  @Override
  public int keyType()
  {
    return 16;
  }
  
  @Override
  public int keySize()
  {
    return KEY_SIZE;
  }
  
  /**
   * A usage number is needed to derive keys, so these usage-less overloads are all rejected.
   */
  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
    throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[17]);
    return null;
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[17]);
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[17]);
    return null;
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[17]);
  }
  
  @Override
  public final void decrypt(byte[] cipher, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    decrypt(cipher, key, null, usage);
  }
  
  /**
   * Expects cipher to hold the encrypted confounder plus data, followed by a 20-byte tag. On
   * success the plaintext is stored in decrypted rather than returned.
   */
  @Override
  public final void decrypt(byte[] cipher, byte[] baseKey, byte[] ivec, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    if (Krb5Debug.on(7)) {
      new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]).out(7, 
        DES3 + encodedStrings[22] + usage);
    }
    checkInputs(cipher, baseKey, ivec, usage);
    // Input shorter than the tag cannot hold one; exactly 20 bytes leaves an empty cipher part.
    if (cipher.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[25]);
    }
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    byte[] encKey = null;
    byte[] intKey = null;
    try
    {
      // The constant has five bytes: the usage in big-endian order in bytes 0-3 and the key
      // selector in byte 4. For example, usage 3 gives 00 00 00 03 AA for the encryption key and
      // 00 00 00 03 55 for the integrity key.
      byte[] constant = new byte[5];
      intToBytesMSBF(usage, constant);
      int cipherLength = cipher.length - SHA1_DIGEST_SIZE;
      byte[] cipherPart = new byte[cipherLength];
      System.arraycopy(cipher, 0, cipherPart, 0, cipherLength);
      constant[4] = KD_ENCRYPTION;
      encKey = deriveKey(baseKey, constant);
      byte[] plain = des3encrypt(cipherPart, ivec, encKey, Cipher.DECRYPT_MODE);
      byte[] checksum = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipher, cipherLength, checksum, 0, 
        checksum.length);
      constant[4] = KD_INTEGRITY;
      intKey = deriveKey(baseKey, constant);
      // The tag is recomputed over the decrypted bytes, confounder and padding included, which is
      // how encrypt tagged them.
      byte[] computedChecksum = hmacSha1(plain, intKey);
      if (!Arrays.equals(computedChecksum, checksum))
      {
        if (Krb5Debug.on(7))
        {
          Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
          debug.out(7, 
            DES3 + encodedStrings[23]);
          debug.out(7, 
            DES3 + encodedStrings[26] + 
            new HexDumpEncoder().encodeBuffer(checksum));
        }
        throw new KrbApErrException(31);
      }
      // A valid plaintext holds at least the 8-byte confounder; with fewer bytes there is nothing
      // to strip.
      if (plain.length < 8) {
        throw new KrbApErrException(31, encodedStrings[24], null);
      }
      // Only the confounder is removed. Any zero padding that encrypt added stays at the end of
      // decrypted.
      decrypted = new byte[plain.length - 8];
      System.arraycopy(plain, 8, decrypted, 0, decrypted.length);
      if (Krb5Debug.on(7))
      {
        Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
        debug.out(7, 
          DES3 + encodedStrings[21]);
        debug.out(7, decrypted);
      }
    }
    catch (KrbCryptoException | KrbApErrException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      if (encKey != null) {
        Arrays.fill(encKey, (byte)0);
      }
      if (intKey != null) {
        Arrays.fill(intKey, (byte)0);
      }
    }
  }
  
  @Override
  public final byte[] encrypt(byte[] data, byte[] key, int usage)
    throws KrbCryptoException
  {
    return encrypt(data, key, null, usage);
  }
  
  /**
   * Builds confounder + data + zero pad, encrypts it with the derived encryption key and appends a
   * tag of the same plaintext made with the derived integrity key; this is the layout decrypt
   * expects.
   */
  @Override
  public final byte[] encrypt(byte[] data, byte[] baseKey, byte[] ivec, int usage)
    throws KrbCryptoException
  {
    if (Krb5Debug.on(7)) {
      new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]).out(7, 
        DES3 + encodedStrings[14] + usage);
    }
    checkInputs(data, baseKey, ivec, usage);
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    byte[] encKey = null;
    byte[] intKey = null;
    try
    {
      byte[] constant = new byte[5];
      intToBytesMSBF(usage, constant);
      constant[4] = KD_ENCRYPTION;
      encKey = deriveKey(baseKey, constant);
      constant[4] = KD_INTEGRITY;
      intKey = deriveKey(baseKey, constant);
      int padLength = 0;
      // Pads the data to a whole number of blocks. For example, 13 bytes leave remainder 5, so
      // padLength is 3 and toBeEncrypted is 8 + 13 + 3 = 24 bytes; a multiple of 8 gets no pad.
      int remainder = data.length % BLOCK_SIZE;
      if (remainder != 0) {
        padLength = BLOCK_SIZE - remainder;
      }
      // A fresh confounder on each call means the same data and key give different ciphertext.
      byte[] confounder = RandomBytes.generate(8);
      byte[] toBeEncrypted = new byte[confounder.length + data.length + padLength];
      System.arraycopy(confounder, 0, toBeEncrypted, 0, confounder.length);
      System.arraycopy(data, 0, toBeEncrypted, confounder.length, data.length);
      if (padLength != 0) {
        Arrays.fill(toBeEncrypted, confounder.length + data.length, toBeEncrypted.length, (byte)0);
      }
      byte[] cipher = des3encrypt(toBeEncrypted, ivec, encKey, Cipher.ENCRYPT_MODE);
      // The tag covers the padded plaintext, not the ciphertext, because decrypt can only
      // recompute it after decrypting.
      byte[] hmac = hmacSha1(toBeEncrypted, intKey);
      byte[] output = new byte[cipher.length + hmac.length];
      System.arraycopy(cipher, 0, output, 0, cipher.length);
      System.arraycopy(hmac, 0, output, cipher.length, hmac.length);
      if (Krb5Debug.on(7))
      {
        Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
        debug.out(7, 
          DES3 + encodedStrings[13]);
        debug.out(7, 
          DES3 + output);
      }
      return output;
    }
    catch (KrbCryptoException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      if (encKey != null) {
        Arrays.fill(encKey, (byte)0);
      }
      if (intKey != null) {
        Arrays.fill(intKey, (byte)0);
      }
    }
  }
  
  /**
   * Rejects null data or key, a key other than 24 bytes, and a non-null IV other than 8 bytes. A
   * null IV is allowed because the callers replace it with ZERO_IV.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage)
  {
    if (data == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[10]);
    }
    if (key == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[8]);
    }
    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[11], new Integer[] { new 
        Integer(KEY_SIZE), new Integer(key.length) });
    }
    if ((ivec != null) && (ivec.length != BLOCK_SIZE)) {
      I18NException.throwIllegalArgumentException(encodedStrings[9], new Integer[] { new 
        Integer(BLOCK_SIZE), new Integer(ivec.length) });
    }
  }
  
  /**
   * Builds a new Cipher on every call and runs a single doFinal over data in the given mode. A
   * null IV becomes ZERO_IV, and any failure is rethrown as a plain-text KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int mode)
    throws KrbCryptoException
  {
    try
    {
      Cipher cipher = Cipher.getInstance(encodedStrings[19]);
      SecretKeySpec keySpec = new SecretKeySpec(key, encodedStrings[18]);
      if (ivec == null) {
        ivec = ZERO_IV;
      }
      cipher.init(mode, keySpec, new IvParameterSpec(ivec), new SecureRandom());
      byte[] result = cipher.doFinal(data);
      if (Krb5Debug.on(7))
      {
        Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
        debug.out(7, 
          DES3 + encodedStrings[20]);
        debug.out(7, result);
      }
      return result;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
  }
  
  /**
   * Computes a JCE Mac over data with key and insists on a 20-byte result, throwing
   * KrbCryptoException otherwise.
   */
  static final byte[] hmacSha1(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    byte[] result = null;
    try
    {
      Mac mac = Mac.getInstance(encodedStrings[2]);
      mac.init(new SecretKeySpec(key, encodedStrings[5]));
      mac.update(data);
      result = mac.doFinal();
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    // Guards the fixed 20-byte tag size that encrypt appends and decrypt splits off.
    if (result.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(encodedStrings[3], new Integer[] { new 
        Integer(result.length), new Integer(SHA1_DIGEST_SIZE) });
    }
    if (Krb5Debug.on(7))
    {
      Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
      debug.out(7, 
        DES3 + encodedStrings[0]);
      debug.out(7, result);
    }
    return result;
  }
  
  /**
   * Writes value big-endian into the first four bytes of out, which must hold at least four; for
   * example, 258 gives 00 00 01 02. Later bytes of out are left alone, so encrypt and decrypt can
   * set byte 4 themselves.
   */
  static final void intToBytesMSBF(int value, byte[] out)
  {
    out[0] = ((byte)(value >>> 24));
    out[1] = ((byte)(value >>> 16));
    out[2] = ((byte)(value >>> 8));
    out[3] = ((byte)value);
  }
  
  /**
   * Uses the same encoding into a new 4-byte array for deriveKey(byte[], int). Because 4 bytes is
   * not BLOCK_SIZE, deriveKey folds the result.
   */
  private static final byte[] intToBytesMSBF(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)(value >>> 24));
    bytes[1] = ((byte)(value >>> 16));
    bytes[2] = ((byte)(value >>> 8));
    bytes[3] = ((byte)value);
    return bytes;
  }
  
  /**
   * Pads and folds the password to 21 bytes, widens them to a 24-byte key with makeKey, then
   * derives the final key from that using the KERBEROS constant.
   */
  public static final byte[] stringToKey(String password)
    throws KrbCryptoException
  {
    if (password == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[12]);
    }
    ByteStringPadder padder = new ByteStringPadder(password);
    byte[] folded = padder.fold(
      NFOLD_SIZE);
    byte[] key = makeKey(folded);
    return deriveKey(key, KERBEROS);
  }
  
  /**
   * The salt is simply appended to the password, so a null salt gives the same key as the
   * one-argument form.
   */
  public static final byte[] stringToKey(String password, String salt)
    throws KrbCryptoException
  {
    if (salt != null) {
      return stringToKey(password + salt);
    }
    return stringToKey(password);
  }
  
  /**
   * Encodes constant with the charset named in encodedStrings[7] and falls back to the platform
   * default if that throws.
   */
  public static final byte[] deriveKey(byte[] baseKey, String constant)
    throws KrbCryptoException
  {
    if (constant == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[6]);
    }
    byte[] constantBytes = null;
    try
    {
      constantBytes = constant.getBytes(encodedStrings[7]);
    }
    catch (Exception e)
    {
      constantBytes = constant.getBytes();
    }
    return deriveKey(baseKey, constantBytes);
  }
  
  public static final byte[] deriveKey(byte[] baseKey, int usage)
    throws KrbCryptoException
  {
    return deriveKey(baseKey, intToBytesMSBF(usage));
  }
  
  /**
   * Fills 21 bytes by encrypting an 8-byte block under baseKey and feeding each output back in as
   * the next block. makeKey then widens those bytes to a 24-byte key.
   */
  public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
    throws KrbCryptoException
  {
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[8]);
    }
    if (constant == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[6]);
    }
    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[11], new Integer[] { new 
        Integer(KEY_SIZE), new Integer(baseKey.length) });
    }
    if (Krb5Debug.on(7))
    {
      Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
      debug.out(7, 
        DES3 + encodedStrings[27]);
      debug.out(7, 
        DES3 + encodedStrings[29]);
      debug.out(7, constant);
    }
    byte[] output = null;
    byte[] folded = new byte[NFOLD_SIZE];
    byte[] block;
    // An 8-byte constant is used directly as the first block. Any other length, such as the 4- or
    // 5-byte usage constants, is folded to 8 bytes by ByteStringPadder.
    if (constant.length == BLOCK_SIZE)
    {
      block = new byte[BLOCK_SIZE];
      System.arraycopy(constant, 0, block, 0, BLOCK_SIZE);
    }
    else
    {
      block = new ByteStringPadder(constant).fold(BLOCK_SIZE);
    }
    // Chain encryptions of the constant until 21 bytes of key material are collected
    for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
    {
      // The loop makes three passes. At i = 0 and i = 8 it copies 8 bytes each and chains the
      // output into block; at i = 16 only 21 - 16 = 5 bytes are needed, so it copies those and
      // stops.
      output = des3encrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);
      if (NFOLD_SIZE - i <= BLOCK_SIZE)
      {
        System.arraycopy(output, 0, folded, i, NFOLD_SIZE - i);
        break;
      }
      System.arraycopy(output, 0, folded, i, BLOCK_SIZE);
      System.arraycopy(output, 0, block, 0, BLOCK_SIZE);
    }
    // The intermediate blocks are wiped once the 21 bytes have been copied out.
    Arrays.fill(block, (byte)0);
    Arrays.fill(output, (byte)0);
    byte[] derivedKey = makeKey(folded);
    if (Krb5Debug.on(7))
    {
      Krb5Debug debug = new Krb5Debug(encodedStrings[1] + Thread.currentThread().getName() + encodedStrings[4]);
      debug.out(7, 
        DES3 + encodedStrings[28]);
    }
    return derivedKey;
  }
  
  /**
   * Splits the 21 bytes into three groups of 7. Group i goes to key[i*8 .. i*8+6], and key[i*8+7]
   * is built from the low bits of those seven bytes; for example, group 1 reads randomBits[7..13]
   * and fills key[8..15].
   */
  private static final byte[] makeKey(byte[] randomBits)
  {
    if (randomBits == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[16]);
    }
    if (randomBits.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[15], 
        new Integer[] { new Integer(randomBits.length), new Integer(NFOLD_SIZE) });
    }
    byte[] key = new byte[KEY_SIZE];
    for (int i = 0; i < 3; i++)
    {
      System.arraycopy(randomBits, i * 7, key, i * 8, 7);
      // Bit 0 of byte j in the group moves to bit j+1 of the eighth byte, so byte 0's low bit
      // lands in bit 1 and byte 6's in bit 7. Bit 0 of the eighth byte is left at 0 here.
      key[(i * 8 + 7)] = 
        ((byte)(
        (key[(i * 8)] & 0xFF & 0x1) << 1 | (key[(i * 8 + 1)] & 0xFF & 0x1) << 2 | (key[(i * 8 + 2)] & 0xFF & 0x1) << 3 | (key[(i * 8 + 3)] & 0xFF & 0x1) << 4 | (key[(i * 8 + 4)] & 0xFF & 0x1) << 5 | (key[(i * 8 + 5)] & 0xFF & 0x1) << 6 | (key[(i * 8 + 6)] & 0xFF & 0x1) << 7));
      
      // Each finished 8-byte group is handed to DkCipherUtil.adjustParity before the next group is
      // built.
      DkCipherUtil.adjustParity(key, i * 8);
    }
    return key;
  }
  
  private static String[] encodedStrings = {unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars(""))};
  
  private static final byte[] KERBEROS = new byte[] {};
  
  /**
   * This IV is used whenever a caller passes null.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Prefix for the text debug messages written in this class.
   */
  private static String DES3 = unscrambleString(unscrambleChars(""));
  
  // Reverses the XOR masking applied to the class's string constants
  private static String unscrambleString(char[] chars)
  {
    // The masks cycle every five characters, so index 7 uses mask 63 (7 % 5 = 2) and index 10 uses
    // 40 again. intern() makes equal results share one String.
    int i = 0;
    while (i < chars.length)
    {
      int mask;
      switch (i % 5)
      {
      case 0: 
        mask = 40;
        break;
      case 1: 
        mask = 54;
        break;
      case 2: 
        mask = 63;
        break;
      case 3: 
        mask = 35;
        break;
      default: 
        mask = 23;
      }
      chars[i] = ((char)(chars[i] ^ mask));
      i++;
    }
    return new String(chars).intern();
  }
  
  // Single-character constants carry an extra mask on their only character
  private static char[] unscrambleChars(String s)
  {
    // Arrays longer than one character are returned unchanged. A single character is XORed with
    // 0x17 here and then again by the first mask in unscrambleString.
    char[] chars = s.toCharArray();
    if (chars.length != 1) {
      return chars;
    }
    chars[0] = ((char)(chars[0] ^ 0x17));
    return chars;
  }
}
