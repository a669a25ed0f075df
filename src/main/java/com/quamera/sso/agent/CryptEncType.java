/*
 * Fixed set of cipher type choices, passed when a token is decrypted; the private constructor
 * limits instances to the seven constants below.
 */
package com.quamera.sso.agent;

public class CryptEncType {
	public final static CryptEncType DES = new CryptEncType("DES");
	public final static CryptEncType TripleDES = new CryptEncType("TripleDES");
	public final static CryptEncType AES128 = new CryptEncType("AES128");
	public final static CryptEncType AES192 = new CryptEncType("AES192");
	public final static CryptEncType AES256 = new CryptEncType("AES256");
	public final static CryptEncType SEED128 = new CryptEncType("SEED128");
	public final static CryptEncType Invalid = new CryptEncType("Invalid");

	private final String encType;

	private CryptEncType(String encType) {
		this.encType = encType;
	}

	/**
	 * Returns the label given at construction, such as "AES128" for AES128.
	 */
	public String toString() {
		return encType;
	}
}
