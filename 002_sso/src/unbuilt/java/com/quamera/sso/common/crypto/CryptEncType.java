/*
 * Defines a fixed set of named algorithm labels as constants in the typesafe-enum style. The
 * private constructor means these are the only instances, so identity comparison, as in AES,
 * distinguishes them, and toString returns the label passed at creation.
 */
package com.quamera.sso.common.crypto;

public class CryptEncType {
    public static final CryptEncType DES = new CryptEncType("DES"); // 64bit
    public static final CryptEncType TDES = new CryptEncType("TDES"); // 192 bit
    public static final CryptEncType AES128 = new CryptEncType("AES128"); //128 bit
    public static final CryptEncType AES192 = new CryptEncType("AES192"); //192 bit
    public static final CryptEncType AES256 = new CryptEncType("AES256"); //256 bit
    public static final CryptEncType ARIA128 = new CryptEncType("ARIA128"); //128 bit
    public static final CryptEncType ARIA192 = new CryptEncType("ARIA192"); //192 bit
    public static final CryptEncType ARIA256 = new CryptEncType("ARIA256"); //256 bit
    
    public static final CryptEncType MD5 = new CryptEncType("MD5"); //128 bit
    public static final CryptEncType SHA1 = new CryptEncType("SHA1"); //160 bit
    public static final CryptEncType SHA256 = new CryptEncType("SHA256"); //256 bit
    public static final CryptEncType SHA384 = new CryptEncType("SHA384"); //384 bit
    public static final CryptEncType SHA512 = new CryptEncType("SHA512"); //512 bit
    
    /**
     * Label for a case that matches no supported algorithm.
     */
    public static final CryptEncType INVALID = new CryptEncType("INVALID");
    
    private final String encType;
    
    /**
     * Private so that no other instances can be created.
     */
    private CryptEncType(String encType) {
    	this.encType = encType;
    }
    
    @Override
    public String toString() {
    	return encType;
    }
}
