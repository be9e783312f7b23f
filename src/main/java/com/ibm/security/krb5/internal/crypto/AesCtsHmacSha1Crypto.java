/*
 * Encrypts and decrypts messages under a 16-byte base key, using keys derived separately for each
 * usage number, and turns passwords into such base keys. Both directions derive a cipher key and a
 * MAC key from the base key and a 5-byte constant (the usage number followed by a marker byte).
 * encrypt prepends a random confounder, zero-pads, enciphers, and appends a 12-byte truncated MAC
 * of the plaintext; decrypt reverses this and checks the MAC. The static mac field is shared
 * state: every MAC computation uses whatever instance was last stored there. A caller must run
 * decrypt before decryptedData, which only returns the stored result.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the algorithm names and messages in a positional string table, and stores one per-instance
 * result from the most recent successful decrypt.
 */
public final class AesCtsHmacSha1Crypto extends KrbCryptoBase {
   private static final int DEBUG_FLAG = 1;
   public static final int KEY_USAGE_ENC_TICKET = 1;
   public static final int KEY_USAGE_TICKET_AUTH = 2;
   public static final int KEY_USAGE_AS_REP = 3;
   public static final int KEY_USAGE_TGS_REQ = 4;
   public static final int KEY_USAGE_TGS_REP = 5;
   public static final int KEY_USAGE_AP_REQ = 6;
   public static final int KEY_USAGE_AP_REP = 7;
   public static final int KEY_USAGE_KRB_PRIV = 8;
   public static final int KEY_USAGE_KRB_CRED = 9;
   public static final int KEY_USAGE_SAFE = 10;
   public static final int KEY_USAGE_AD_TICKET = 11;
   public static final int KEY_USAGE_ENC_PA = 12;
   public static final int KEY_USAGE_CHECKSUM = 13;
   public static final int KEY_USAGE_KEY_SEED = 14;
   public static final int KEY_USAGE_SIGN = 15;
   public static final int KEY_USAGE_SEAL = 16;
   public static final int KEY_USAGE_CONF = 17;
   public static final int KEY_USAGE_INTEGRITY = 18;
   public static final int KEY_USAGE_ENC_DATA = 19;
   public static final int KEY_USAGE_MIC = 20;
   public static final int KEY_USAGE_WRAP = 21;
   public static final int KEY_USAGE_NEG = 22;
   public static final int KEY_USAGE_MISC = 23;
   public static final int KEY_USAGE_MAX = 24;
   private static final int KEY_USAGE_LAST = 24;
   public static final byte KEY_MAGIC_ENC = -103;
   /**
    * Same value as the literal that encrypt and decrypt place in the marker byte to derive the
    * cipher key; KEY_MAGIC_DK's value is the marker they use to derive the MAC key.
    */
   public static final byte KEY_MAGIC_MAC = -86;
   public static final byte KEY_MAGIC_DK = 85;
   /**
    * Length of the random prefix that encrypt adds and decrypt strips before storing the result.
    */
   public static final int CONFOUNDER_BYTES = 16;
   public static final int SALT_BYTES = 14;
   public static final int KEY_BYTES = 16;
   /**
    * Length of the truncated MAC that encrypt appends and decrypt splits off; pbkdf2Prf also uses
    * it as the size of one output block.
    */
   public static final int CHECKSUM_BYTES = 12;
   public static final int IV_BYTES = 12;
   public static final int PBKDF2_DEFAULT_ITERATIONS = 4096;
   /**
    * stringToKeyIterated replaces any count at or above this with the default: 1000000 becomes
    * 4096, while 999999 is kept.
    */
   public static final int PBKDF2_MAX_ITERATIONS = 1000000;
   /**
    * Shared by every thread and instance; decrypt, encrypt, pbkdf2Prf and hmacWith replace it, and
    * hmacSha1Truncated reads it and locks on the instance it finds.
    */
   public static Mac mac = null;
   private static final byte[] emptyBytes = new byte[0];
   /**
    * Sixteen zero bytes, used wherever a caller passes no IV; the shown code only reads it.
    */
   private static final byte[] zeroIv = new byte[16];
   private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
   private static String debugPrefix;
   /**
    * Set only when decrypt reaches the end of its checks; a failing decrypt leaves the previous
    * value in place.
    */
   private byte[] decrypted = null;
   /**
    * Entries are looked up by position throughout the class as cipher, MAC and encoding names and
    * as message text, so inserting or reordering entries changes all of those lookups.
    */
   private static String[] messages = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars(""))};

   static {
      // Computed once when the class loads and prepended to every debug line.
      debugPrefix = decodeString(decodeChars(""));
   }

   public AesCtsHmacSha1Crypto() {
   }

   @Override
   public int eType() {
      return 17;
   }

   @Override
   public final byte[] decryptedData(byte[] in) {
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      return CONFOUNDER_BYTES;
   }

   @Override
   public int minimumPadSize() {
      // Zero because encrypt pads the plaintext to a 16-byte multiple itself.
      return 0;
   }

   @Override
   public int blockSize() {
      return 16;
   }

   @Override
   public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
      return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 17;
   }

   @Override
   public int keySize() {
      return KEY_BYTES;
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key, byte[] initVector) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[4]);
      return null;
   }

   @Override
   public final void decrypt(byte[] data, byte[] key, byte[] initVector) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[4]);
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[4]);
      return null;
   }

   @Override
   public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[4]);
   }

   @Override
   public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      // A null IV is replaced by the zero IV in the four-argument overload.
      this.decrypt(data, key, null, usage);
   }

   @Override
   public final void decrypt(byte[] data, byte[] key, byte[] initVector, int usage) throws KrbApErrException, KrbCryptoException {
      Krb5Debug krb5Debug;
      if (Krb5Debug.on(7)) {
         krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
         krb5Debug.out(7, debugPrefix + messages[22] + usage);
      }

      this.checkArgs(data, key, initVector, usage);
      // Input shorter than 12 bytes cannot hold the trailing MAC.
      if (data.length < CHECKSUM_BYTES) {
         I18NException.throwIllegalArgumentException(messages[21]);
      }

      if (initVector == null) {
         initVector = zeroIv;
      }

      byte[] tk = null;
      byte[] ik = null;

      try {
         byte[] constant = new byte[5];
         // Writes the usage into bytes 0 to 3; byte 4 is left free for the marker. For usage 3 and
         // marker -86 the constant is {0, 0, 0, 3, -86}.
         writeBigEndianInt(usage, constant);
         // The ciphertext is everything but the MAC: a 60-byte input gives 48 bytes of ciphertext
         // and a 12-byte MAC.
         byte[] rawDataNoCksum = new byte[data.length - CHECKSUM_BYTES];
         System.arraycopy(data, 0, rawDataNoCksum, 0, rawDataNoCksum.length);
         constant[4] = -86;
         tk = deriveKey(key, constant);
         byte[] plainData = aesCbcCrypt(rawDataNoCksum, initVector, tk, Cipher.DECRYPT_MODE);
         byte[] messageHmac = new byte[CHECKSUM_BYTES];
         System.arraycopy(data, rawDataNoCksum.length, messageHmac, 0, messageHmac.length);
         // Reuses the same array with only the marker changed, so both keys share the usage bytes.
         constant[4] = 85;
         ik = deriveKey(key, constant);
         // The shared mac must be replaced before hmacSha1Truncated runs, because that method uses
         // whatever instance the field holds.
         mac = Mac.getInstance(messages[10]);
         // The MAC covers the deciphered plaintext, including confounder and padding, because
         // encrypt computes its MAC over the same unencrypted buffer.
         byte[] hmac = hmacSha1Truncated(plainData, ik);
         if (!MessageDigest.isEqual(hmac, messageHmac)) {
            if (Krb5Debug.on(7)) {
               krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
               krb5Debug.out(7, debugPrefix + messages[17]);
               krb5Debug.out(7, debugPrefix + messages[19] + (new HexDumpEncoder()).encodeBuffer(messageHmac));
            }

            // A mismatch throws before anything is stored, so decryptedData still returns the
            // result of an earlier decrypt.
            throw new KrbApErrException(31);
         }

         // Only the 16-byte confounder is removed. Any zero padding that encrypt added stays at
         // the end, so 48 bytes of plaintext yield 32 stored bytes.
         if (plainData.length >= CONFOUNDER_BYTES) {
            byte[] decBytes = new byte[plainData.length - CONFOUNDER_BYTES];
            System.arraycopy(plainData, CONFOUNDER_BYTES, decBytes, 0, decBytes.length);
            this.decrypted = decBytes;
         } else {
            throw new KrbApErrException(31, messages[18], null);
         }

         if (Krb5Debug.on(7)) {
            krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
            krb5Debug.out(7, debugPrefix + messages[20]);
         }
      } catch (KrbCryptoException | KrbApErrException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         // The derived keys are wiped on every exit path, including a MAC mismatch.
         if (tk != null) {
            Arrays.fill(tk, (byte)0);
         }

         if (ik != null) {
            Arrays.fill(ik, (byte)0);
         }

      }
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
      return this.encrypt(data, key, null, usage);
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key, byte[] initVector, int usage) throws KrbCryptoException {
      Krb5Debug krb5Debug;
      if (Krb5Debug.on(7)) {
         krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
         krb5Debug.out(7, debugPrefix + messages[15] + usage);
      }

      this.checkArgs(data, key, initVector, usage);
      if (initVector == null) {
         initVector = zeroIv;
      }

      byte[] tk = null;
      byte[] ik = null;

      try {
         byte[] constant = new byte[5];
         writeBigEndianInt(usage, constant);
         constant[4] = -86;
         tk = deriveKey(key, constant);
         constant[4] = 85;
         ik = deriveKey(key, constant);
         int padSize = 0;
         // Pads the data alone to a multiple of 16. For 20 bytes the remainder is 4, so padding is
         // 12 and the buffer is 16 + 20 + 12 = 48 bytes; 32 bytes need no padding and also give
         // 48.
         int padRem = data.length % 16;
         if (padRem != 0) {
            padSize = 16 - padRem;
         }

         // A fresh confounder is taken on each call, from RandomBytes.generate.
         byte[] confounder = RandomBytes.generate(CONFOUNDER_BYTES);
         byte[] unEncData = new byte[confounder.length + data.length + padSize];
         System.arraycopy(confounder, 0, unEncData, 0, confounder.length);
         System.arraycopy(data, 0, unEncData, confounder.length, data.length);
         if (padSize != 0) {
            Arrays.fill(unEncData, confounder.length + data.length, unEncData.length, (byte)0);
         }

         byte[] encData = aesCbcCrypt(unEncData, initVector, tk, Cipher.ENCRYPT_MODE);
         mac = Mac.getInstance(messages[10]);
         // The MAC is taken over the plaintext buffer, not the ciphertext. A 48-byte buffer
         // produces a 60-byte message.
         byte[] hmac = hmacSha1Truncated(unEncData, ik);
         byte[] message = new byte[encData.length + hmac.length];
         System.arraycopy(encData, 0, message, 0, encData.length);
         System.arraycopy(hmac, 0, message, encData.length, hmac.length);
         if (Krb5Debug.on(7)) {
            krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
            String debugStr = hexEncoder.encodeBuffer(message);
            krb5Debug.out(7, debugPrefix + messages[16] + debugStr);
         }

         return message;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (tk != null) {
            Arrays.fill(tk, (byte)0);
         }

         if (ik != null) {
            Arrays.fill(ik, (byte)0);
         }

      }
   }

   /**
    * Rejects null data or key, any key that is not exactly 16 bytes, and a non-null IV that is not
    * 16 bytes long. A null IV is allowed because callers substitute the zero IV.
    */
   private void checkArgs(byte[] data, byte[] key, byte[] initVector, int usage) {
      if (data == null) {
         I18NException.throwIllegalArgumentException(messages[25]);
      }
      if (key == null) {
         I18NException.throwIllegalArgumentException(messages[23]);
      }
      if (key.length != KEY_BYTES) {
         I18NException.throwIllegalArgumentException(messages[26], new Integer[]{new Integer(KEY_BYTES), new Integer(key.length)});
      }
      if (initVector != null && initVector.length != 16) {
         I18NException.throwIllegalArgumentException(messages[24], new Integer[]{new Integer(16), new Integer(initVector.length)});
      }
   }

   /**
    * String table entry 2 supplies both the cipher transformation and the key algorithm name. A
    * null IV becomes the zero IV, and any failure from the cipher provider is wrapped in
    * KrbCryptoException.
    */
   public static final byte[] aesCbcCrypt(byte[] data, byte[] initVector, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher c = Cipher.getInstance(messages[2]);
         SecretKeySpec keySpec = new SecretKeySpec(key, messages[2]);
         if (initVector == null) {
            initVector = zeroIv;
         }

         c.init(mode, keySpec, new IvParameterSpec(initVector), new SecureRandom());
         byte[] encData = c.doFinal(data);
         if (Krb5Debug.on(7)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
            krb5Debug.out(7, debugPrefix + messages[1]);
         }

         return encData;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   static final byte[] hmacWith(byte[] data, byte[] tk, Mac _mac) throws KrbCryptoException {
      // Stores the caller's MAC instance in the shared field, so later calls also use it until
      // something replaces the field.
      mac = _mac;
      return hmacSha1Truncated(data, tk);
   }

   /**
    * Keys the shared MAC instance, takes its full output, keeps the first 12 bytes and wipes the
    * full output.
    */
   static final byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] hashBytes = null;

      try {
         SecretKeySpec keySpec = new SecretKeySpec(key, messages[7]);
         Mac m = mac;
         // Locking on the shared instance stops init, update and doFinal from different threads
         // from interleaving on it. If the field is null, the null lock throws inside the try
         // block and the exception is wrapped.
         synchronized (m) {
            m.init(keySpec);
            m.update(data);
            hashBytes = m.doFinal();
         }
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      byte[] truncHash = new byte[CHECKSUM_BYTES];
      System.arraycopy(hashBytes, 0, truncHash, 0, CHECKSUM_BYTES);
      Arrays.fill(hashBytes, (byte)0);
      if (truncHash.length != CHECKSUM_BYTES) {
         throw new KrbCryptoException(messages[8], new Integer[]{new Integer(truncHash.length), new Integer(CHECKSUM_BYTES)});
      } else {
         return truncHash;
      }
   }

   /**
    * Only bytes 0 to 3 are written, so the array needs at least 4 elements and byte 4 keeps its
    * value; 258 is written as {0, 0, 1, 2}.
    */
   static final void writeBigEndianInt(int iVal, byte[] iValBytes) {
      iValBytes[0] = (byte)(iVal >>> 24);
      iValBytes[1] = (byte)(iVal >>> 16);
      iValBytes[2] = (byte)(iVal >>> 8);
      iValBytes[3] = (byte)iVal;
   }

   private static final byte[] toBigEndianBytes(int iVal) {
      byte[] iValBytes = new byte[]{(byte)(iVal >>> 24), (byte)(iVal >>> 16), (byte)(iVal >>> 8), (byte)iVal};
      return iValBytes;
   }

   /**
    * Runs pbkdf2Prf on the password and optional salt to get 16 bytes, then derives the final key
    * from them with an empty constant, which deriveKey folds to one block.
    */
   public static final byte[] stringToKeyIterated(String password, String salt, int iterations) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(messages[14]);
      }

      char[] saltChars = null;
      char[] passwdChars = password.toCharArray();
      if (salt != null) {
         saltChars = salt.toCharArray();
      }

      if (iterations >= PBKDF2_MAX_ITERATIONS) {
         iterations = PBKDF2_DEFAULT_ITERATIONS;
      }

      byte[] preKey = pbkdf2Prf(passwdChars, saltChars, iterations, KEY_BYTES);
      return deriveKey(preKey, emptyBytes);
   }

   public static final byte[] stringToKeyDefault(String password) throws KrbCryptoException {
      return stringToKeyIterated(password, null, PBKDF2_DEFAULT_ITERATIONS);
   }

   public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
      return stringToKeyIterated(password, salt, PBKDF2_DEFAULT_ITERATIONS);
   }

   /**
    * Encodes the password with the charset named by string table entry 13's neighbour, entry 12,
    * falling back to the platform default charset if that fails. The bytes are then used as the
    * derivation constant under a 16-byte pre-key.
    */
   public static final byte[] stringToKeyBytes(byte[] preKey, String password) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(messages[13]);
      }

      byte[] passwdBytes;

      try {
         passwdBytes = password.getBytes(messages[12]);
      } catch (Exception e) {
         passwdBytes = password.getBytes();
      }

      return deriveKey(preKey, passwdBytes);
   }

   /**
    * The integer becomes a 4-byte big-endian constant, so it is folded like any constant that is
    * not 16 bytes long.
    */
   public static final byte[] keyFromInt(byte[] preKey, int iKeyVal) throws KrbCryptoException {
      return deriveKey(preKey, toBigEndianBytes(iKeyVal));
   }

   /**
    * Requires a 16-byte pre-key. A 16-byte constant is used as-is; any other length, including
    * empty, is folded to 16 bytes by ByteStringPadder. The block is enciphered under the pre-key
    * with the zero IV.
    */
   public static final byte[] deriveKey(byte[] preKey, byte[] dkConstant) throws KrbCryptoException {
      if (preKey == null) {
         I18NException.throwIllegalArgumentException(messages[23]);
      }
      if (dkConstant == null) {
         I18NException.throwIllegalArgumentException(messages[13]);
      }
      if (preKey.length != KEY_BYTES) {
         I18NException.throwIllegalArgumentException(messages[26], new Integer[]{new Integer(KEY_BYTES), new Integer(preKey.length)});
      }

      Krb5Debug krb5Debug;
      if (Krb5Debug.on(7)) {
         krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
         krb5Debug.out(7, debugPrefix + messages[28]);
         String debugStr = hexEncoder.encodeBuffer(dkConstant);
         krb5Debug.out(7, debugPrefix + messages[27] + debugStr);
      }

      byte[] encData = null;
      byte[] randomBits = new byte[16];
      byte[] inputData;
      if (dkConstant.length == 16) {
         inputData = new byte[16];
         System.arraycopy(dkConstant, 0, inputData, 0, 16);
      } else {
         ByteStringPadder pad = new ByteStringPadder(dkConstant);
         inputData = pad.fold(16);
      }

      // One block of cipher output holds all 16 random bytes of the key
      encData = aesCbcCrypt(inputData, null, preKey, Cipher.ENCRYPT_MODE);
      System.arraycopy(encData, 0, randomBits, 0, 16);

      // The intermediate buffers are wiped, and randomToKey returns its own copy of the key bytes.
      Arrays.fill(inputData, (byte)0);
      Arrays.fill(encData, (byte)0);
      byte[] tk = randomToKey(randomBits);
      if (Krb5Debug.on(7)) {
         krb5Debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[0]);
         krb5Debug.out(7, debugPrefix + messages[29]);
      }

      return tk;
   }

   /**
    * Accepts only characters from space to tilde in both password and salt, so a tab or an
    * accented letter is rejected. It wipes both char arrays after converting them and uses the
    * password bytes as the MAC key for every step.
    */
   private static byte[] pbkdf2Prf(char[] passwdChars, char[] saltChars, int iterations, int length) throws KrbCryptoException {
      byte[] saltBytes = null;

      for (int i = 0; i < passwdChars.length; ++i) {
         if (passwdChars[i] < ' ' || passwdChars[i] > '~') {
            I18NException.throwIllegalArgumentException(messages[9]);
         }
      }

      byte[] passwdBytes = new byte[passwdChars.length];

      for (int i = 0; i < passwdChars.length; ++i) {
         passwdBytes[i] = (byte)(passwdChars[i] & 127);
      }

      Arrays.fill(passwdChars, ' ');
      if (saltChars != null) {
         for (int i = 0; i < saltChars.length; ++i) {
            if (saltChars[i] < ' ' || saltChars[i] > '~') {
               I18NException.throwIllegalArgumentException(messages[11]);
            }
         }

         saltBytes = new byte[saltChars.length];

         for (int i = 0; i < saltChars.length; ++i) {
            saltBytes[i] = (byte)(saltChars[i] & 127);
         }

         Arrays.fill(saltChars, ' ');
      }

      byte[] dkBytes = new byte[length];
      // For a length of 16 this gives dkLen 2, r 1 and rPrime 16 - 12 = 4.
      int dkLen = (dkBytes.length + CHECKSUM_BYTES - 1) / CHECKSUM_BYTES;
      int r = dkLen - 1;
      int rPrime = dkBytes.length - r * CHECKSUM_BYTES;
      // The two block inputs are the salt followed by big-endian 1, and the salt followed by
      // big-endian 2. Without a salt they are just the 4-byte counters.
      byte[] encData = new byte[]{0, 0, 0, 1};
      byte[] encData2 = new byte[]{0, 0, 0, 2};
      byte[] tempBuff = null;
      byte[] tempBuff2 = null;
      if (saltBytes != null) {
         tempBuff = new byte[saltBytes.length + encData.length];
         tempBuff2 = new byte[saltBytes.length + encData2.length];
         System.arraycopy(saltBytes, 0, tempBuff, 0, saltBytes.length);
         System.arraycopy(encData, 0, tempBuff, saltBytes.length, encData.length);
         System.arraycopy(saltBytes, 0, tempBuff2, 0, saltBytes.length);
         System.arraycopy(encData2, 0, tempBuff2, saltBytes.length, encData2.length);
      } else {
         tempBuff = new byte[encData.length];
         tempBuff2 = new byte[encData2.length];
         System.arraycopy(encData, 0, tempBuff, 0, encData.length);
         System.arraycopy(encData2, 0, tempBuff2, 0, encData2.length);
      }

      byte[] saved = null;
      byte[] baseKey = passwdBytes;

      try {
         mac = Mac.getInstance(messages[10]);
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      // An empty password gives an empty key, which SecretKeySpec rejects; hmacSha1Truncated then
      // wraps that failure in KrbCryptoException.
      byte[] curImg1 = hmacSha1Truncated(tempBuff, baseKey);
      byte[] accumImg1 = new byte[curImg1.length];
      System.arraycopy(curImg1, 0, accumImg1, 0, accumImg1.length);

      int iteration;
      // Each round takes the MAC of the previous result and XORs it into the running block. With
      // one iteration, or with zero or negative counts, the loop does not run and the block is the
      // first MAC alone.
      for (iteration = 2; iteration <= iterations; ++iteration) {
         saved = hmacSha1Truncated(curImg1, baseKey);

         for (int x = 0; x < accumImg1.length; ++x) {
            accumImg1[x] ^= saved[x];
         }

         System.arraycopy(saved, 0, curImg1, 0, curImg1.length);
      }

      byte[] curImg2 = hmacSha1Truncated(tempBuff2, baseKey);
      byte[] accumImg2 = new byte[curImg2.length];
      System.arraycopy(curImg2, 0, accumImg2, 0, accumImg2.length);

      for (iteration = 2; iteration <= iterations; ++iteration) {
         saved = hmacSha1Truncated(curImg2, baseKey);

         for (int x = 0; x < accumImg2.length; ++x) {
            accumImg2[x] ^= saved[x];
         }

         System.arraycopy(saved, 0, curImg2, 0, curImg2.length);
      }

      // The two 12-byte blocks are laid out alternately and the first length bytes are kept. For
      // length 16 that is all 12 bytes of block one and the first 4 bytes of block two.
      encData = new byte[rPrime * CHECKSUM_BYTES * 2];

      for (int i = 0; i < rPrime; ++i) {
         System.arraycopy(accumImg1, 0, encData, (i + i) * CHECKSUM_BYTES, accumImg1.length);
         System.arraycopy(accumImg2, 0, encData, (i + i + 1) * CHECKSUM_BYTES, accumImg1.length);
      }

      System.arraycopy(encData, 0, dkBytes, 0, dkBytes.length);
      if (saved != null) {
         Arrays.fill(saved, (byte)0);
      }
      Arrays.fill(curImg2, (byte)0);
      return dkBytes;
   }

   /**
    * Checks for exactly 16 bytes and returns a new array, so the caller's buffer is not handed
    * out.
    */
   private static final byte[] randomToKey(byte[] randomBits) {
      if (randomBits == null) {
         I18NException.throwIllegalArgumentException(messages[5]);
      }
      if (randomBits.length != KEY_BYTES) {
         I18NException.throwIllegalArgumentException(messages[6], new Integer[]{new Integer(randomBits.length), new Integer(KEY_BYTES)});
      }

      byte[] tempKey = new byte[KEY_BYTES];
      System.arraycopy(randomBits, 0, tempKey, 0, KEY_BYTES);
      return tempKey;
   }

   // Decodes the first stage of an entry of the string table
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      // Only a one-character input gets this extra XOR; longer inputs pass through unchanged.
      if (chars.length != 1) {
         return chars;
      }
      chars[0] ^= 0x5f;
      return chars;
   }

   // Decodes the second stage of an entry of the string table
   private static String decodeString(char[] chars) {
      int index = 0;
      while (index < chars.length) {
         int keyByte;
         // Each character is XORed with one of five fixed values chosen by its index modulo 5, and
         // the result is interned.
         switch (index % 5) {
            case 0:
               keyByte = 53;
               break;
            case 1:
               keyByte = 121;
               break;
            case 2:
               keyByte = 98;
               break;
            case 3:
               keyByte = 10;
               break;
            default:
               keyByte = 95;
               break;
         }
         chars[index] = (char)(chars[index] ^ keyByte);
         index++;
      }
      return new String(chars).intern();
   }
}
