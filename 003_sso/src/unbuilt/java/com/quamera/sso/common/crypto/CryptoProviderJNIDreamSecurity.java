/*
 * Delegates encryption and decryption to the native JNI wrapper, and the concrete subclass chooses
 * the algorithm. Each call loads the wrapper class by name and creates a fresh instance. It then
 * passes the key and value strings through unchanged, together with getAlgorithmIdx and getKCMV.
 * No key derivation, padding or hex conversion happens in Java here.
 */
package com.quamera.sso.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kisa.security.jni.DreamSecurity;

/**
 *	Base class for ciphers implemented through the DreamSecurity JNI wrapper.
 *	Subclasses supply the algorithm index and the KCMV flag.
 **/
abstract class CryptoProviderJNIDreamSecurity extends ICryptoBase
{

	/**
	 * Algorithm index passed to the native library
	 */
    protected abstract long getAlgorithmIdx();
    /**
     * Passed as the last argument of every native call; the ARIA and SEED subclasses both return
     * true.
     */
    protected abstract boolean getKCMV();
    
    @Override
	protected String encrypt(String sKey, String sValue)
			throws IllegalStateException, IllegalBlockSizeException,
				BadPaddingException, UnsupportedEncodingException,
				InvalidKeyException, InvalidAlgorithmParameterException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidKeySpecException, InstantiationException, 
				IllegalAccessException, ClassNotFoundException 
	{
    	// A missing wrapper class surfaces here as ClassNotFoundException, and a failed
    	// construction as InstantiationException or IllegalAccessException. No instance is kept
    	// between calls.
    	DreamSecurity jni = (DreamSecurity)Class.forName("kisa.security.jni.DreamSecurity")
				.newInstance(); 
    	return jni.encrypt(sKey, sValue, this.getAlgorithmIdx(), 
    			this.getKCMV());
	}

	@Override
	protected String decrypt(String sKey, String sValue)
			throws UnsupportedEncodingException, IllegalBlockSizeException,
				BadPaddingException, InvalidKeyException, 
				InvalidAlgorithmParameterException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidKeySpecException, InstantiationException, 
				IllegalAccessException, ClassNotFoundException 
	{
		// Same per-call loading as encrypt; the result is whatever string the native decrypt
		// returns.
		DreamSecurity jni = (DreamSecurity)Class.forName("kisa.security.jni.DreamSecurity")
				.newInstance(); 
		return jni.decrypt(sKey, sValue, this.getAlgorithmIdx(), 
				this.getKCMV());
	}

}
