/*
 * Common contract for the package's ciphers: encrypt and decrypt each take a key string and a
 * value string and return a string. Each also has an overload that takes a charset name. Within
 * this package, AES and DES return ciphertext as lower-case hex and parse hex back in decrypt,
 * while the JNI-backed classes return whatever the native library produces.
 */
package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

abstract class ICryptoBase
{
	protected ICryptoBase()
	{
	}
	
	/**
	 * The throws list covers both the JCE exceptions and the reflection exceptions
	 * (InstantiationException, IllegalAccessException, ClassNotFoundException) raised by the
	 * JNI-backed subclasses.
	 */
	protected abstract String encrypt(String sKey, String sValue)
	throws IllegalStateException, IllegalBlockSizeException, 
		BadPaddingException, UnsupportedEncodingException, InvalidKeyException,
		InvalidAlgorithmParameterException, NoSuchAlgorithmException,
		NoSuchPaddingException, InvalidKeySpecException, 
		InstantiationException, IllegalAccessException, ClassNotFoundException;
	
	/**
	 * Unlike encrypt, decrypt may also throw AgentException.
	 */
	protected abstract String decrypt(String sKey, String sValue)
	throws UnsupportedEncodingException,
		IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
		InvalidAlgorithmParameterException, NoSuchAlgorithmException,
		NoSuchPaddingException,	InvalidKeySpecException, 
		InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;

	/**
	 * Declares the same exceptions as the two-argument encrypt and adds only the charset
	 * parameter.
	 */
	protected abstract String encrypt(String sKey, String sValue, String charset)
	throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException,
		InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
		InstantiationException, IllegalAccessException, ClassNotFoundException;

	/**
	 * Like the two-argument decrypt, this overload may also throw AgentException.
	 */
	protected abstract String decrypt(String sKey, String sValue, String charset)
	throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
		InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
		InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException;
}
