package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type and its bytes.
 */
public class EncryptionKey
{
	private final int keyType;
	private final byte[] keyValue;

	public EncryptionKey(int keyType, byte[] keyValue)
	{
		this.keyType = keyType;
		// The key is copied in here and out in getBytes, so no caller can change the stored bytes.
		this.keyValue = keyValue.clone();
	}

	public int getEType()
	{
		return keyType;
	}

	public byte[] getBytes()
	{
		return keyValue.clone();
	}
}
