/*
 * A fixed set of named algorithm constants that the cipher classes use to choose their key size or
 * native algorithm index. The constructor is private, so no other instances can exist. The cipher
 * classes therefore compare against these constants with equals, which without an override
 * compares identity, and toString returns the label given here.
 */
package com.quamera.sso.common.crypto;

/**
 * This class represents the kind of Crypto Algorithm
 * For example DES, AES128, AES192
 */
public class CryptEncType
{
	public static final CryptEncType DES = new CryptEncType("DES");
	public static final CryptEncType TDES = new CryptEncType("TDES");
	public static final CryptEncType AES128 = new CryptEncType("AES128");
	public static final CryptEncType AES192 = new CryptEncType("AES192");
	public static final CryptEncType AES256 = new CryptEncType("AES256");
	public static final CryptEncType SEED128 = new CryptEncType("SEED128");
	public static final CryptEncType SEED192 = new CryptEncType("SEED192");
	public static final CryptEncType SEED256 = new CryptEncType("SEED256");
	public static final CryptEncType ARIA128 = new CryptEncType("ARIA128");
	public static final CryptEncType ARIA192 = new CryptEncType("ARIA192");
	public static final CryptEncType ARIA256 = new CryptEncType("ARIA256");
	
	// Marks an unsupported algorithm
	public static final CryptEncType INVALID = new CryptEncType("INVALID");
	
	/**
	 * Label only, returned by toString; it plays no part in equality.
	 */
	private final String encType;
	private CryptEncType(String encType)
	{
		this.encType = encType;
	}
	
	@Override
	public String toString()
	{
		return this.encType;
	}
}
