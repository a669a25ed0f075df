package com.quamera.sso.common.crypto;

/**
 * Cipher and hash choices as fixed constants. The private constructor means no others exist, and
 * without equals() they compare by reference. INVALID marks an unusable choice.
 */
public class CryptEncType {

	/**
	 * Use the DES (Data Encryption Standard) algorithm.
	 * 
	 */
	public final static CryptEncType DES = new CryptEncType("DES");
	/**
	 * Use the TDES (TRIPLE-Data Encryption Standard) algorithm.
	 * 
	 */
	public final static CryptEncType TDES = new CryptEncType("TDES");
	/**
	 * Use the AES algorithm with 128bit length key.
	 * 
	 */
	public final static CryptEncType AES128 = new CryptEncType("AES128");
	/**
	 * Use the AES algorithm with 192bit length key.
	 * 
	 */
	public final static CryptEncType AES192 = new CryptEncType("AES192");
	/**
	 * Use the AES algorithm with 256bit length key.
	 * 
	 */
	public final static CryptEncType AES256 = new CryptEncType("AES256");
	/**
	 * Use the ARIA algorithm with 128bit length key.
	 * 
	 */
	public final static CryptEncType ARIA128 = new CryptEncType("ARIA128");
	/**
	 * Use the ARIA algorithm with 192bit length key.
	 * 
	 */
	public final static CryptEncType ARIA192 = new CryptEncType("ARIA192");
	/**
	 * Use the ARIA algorithm with 256bit length key.
	 * 
	 */
	public final static CryptEncType ARIA256 = new CryptEncType("ARIA256");
	/**
	 * Use the MD5 algorithm for HASH.
	 * 
	 */
	public final static CryptEncType MD5 = new CryptEncType("MD5");
	/**
	 * Use the SHA-1 algorithm for HASH.
	 * 
	 */
	public final static CryptEncType SHA1 = new CryptEncType("SHA1");
	/**
	 * Use the SHA-256 algorithm for HASH.
	 * 
	 */
	public final static CryptEncType SHA256 = new CryptEncType("SHA256");
	/**
	 * Use the SHA-384 algorithm for HASH.
	 * 
	 */
	public final static CryptEncType SHA384 = new CryptEncType("SHA384");
	/**
	 * Use the SHA-512 algorithm for HASH.
	 * 
	 */
	public final static CryptEncType SHA512 = new CryptEncType("SHA512");
	/**
	 * Use the RSA algorithm for encrypt/decrypt.
	 * 
	 */
	public final static CryptEncType RSA = new CryptEncType("RSA");
	/**
	 * Marks an invalid algorithm.
	 * 
	 */
	public final static CryptEncType INVALID = new CryptEncType("INVALID");

	private final String encType;

	private CryptEncType(String encType) {
		this.encType = encType;
	}

	/**
	 * Returns the constant's own label, e.g. TDES gives "TDES" and AES256 gives "AES256". These
	 * are not JCA algorithm names such as "DESede" or "AES".
	 */
	@Override
	public String toString() {
		return this.encType;
	}
}
