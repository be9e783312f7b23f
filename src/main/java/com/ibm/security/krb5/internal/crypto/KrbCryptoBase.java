/*
 * Declares, for one encryption type, its sizes and type numbers and its encrypt, decrypt and
 * checksum operations over raw key bytes. These come in overloads with and without an initial
 * vector and a key usage. The decrypt overloads return nothing, and they can throw
 * KrbApErrException, which carries a Kerberos error code, as well as KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * What an encryption type offers: its sizes and types, and encryption and
 * decryption with and without a key usage.
 */
public abstract class KrbCryptoBase
{
	public abstract int eType();

	public abstract byte[] decryptedData(byte[] data);

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	/**
	 * Each encrypt overload returns the ciphertext as a byte array; usage, where given, is a
	 * Kerberos key usage number, and ivec is the initial vector.
	 */
	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
		throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, int usage)
		throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
		throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
		throws KrbCryptoException;
}
