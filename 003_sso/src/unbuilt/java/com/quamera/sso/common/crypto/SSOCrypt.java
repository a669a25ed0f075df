/*
 * Provides one shared entry point for encrypting and decrypting strings with DES, triple DES, AES,
 * SEED and ARIA variants. Callers get the lazily created instance from getInstance, whose
 * construction registers a JCE provider, then call Encrypt or Decrypt. Both check their inputs and
 * hand off to getCryptString, which builds a fresh cipher object for the chosen type and delegates
 * to it. getCryptEncType turns a configured code or name into a type, and getDefaultConfigValue
 * handles config values with a fixed AES128 key.
 */
package com.quamera.sso.common.crypto;

import com.quamera.sso.common.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SSOCrypt {
	/**
	 * Holds the instance made on the first getInstance call and stays null until then.
	 */
	private static SSOCrypt crypto = null;
	
	private SSOCrypt()
	{
		// SunJCE is tried first, and IBMJCE only if loading or casting SunJCE throws; if both
		// fail, the stack trace is printed and construction still completes with the JVM's
		// existing providers.
		try 
		{
			Security.addProvider((Provider) Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
		}
		catch(Exception exSun)
		{
			try
			{
				Security.addProvider((Provider) Class.forName("com.ibm.crypto.provider.IBMJCE").newInstance());
			}
			catch(Exception exIBM)
			{
				exIBM.printStackTrace();
			}
		}
	}

	public static SSOCrypt getInstance()
	{
		// The instance is created on the first call and then reused, so provider registration runs
		// only when that first instance is built.
		if(crypto==null)
		{
			crypto = new SSOCrypt();
		}
		return crypto;
	}

	public String Encrypt(CryptEncType type, String sKey, String sValue)
		throws Exception
	{
		// These checks run before any cipher is built, so a key or value that
		// Utility.isNullOrEmpty flags fails here with a plain Exception.
		if(Utility.isNullOrEmpty(sKey))
		{
			throw new Exception("Missing encryption key");
		}
		if(Utility.isNullOrEmpty(sValue))
		{
			throw new Exception("Missing encryption value");
		}
				
		return getCryptString(true, type, sKey, sValue);
	}
	
	public String Decrypt(CryptEncType type, String sKey, String sValue)
		throws Exception
	{
		if(Utility.isNullOrEmpty(sKey))
		{
			throw new Exception("Missing decryption key");
		}
		if(Utility.isNullOrEmpty(sValue))
		{
			throw new Exception("Missing decryption value");
		}
		return getCryptString(false, type, sKey, sValue);
	}

	/**
	 * Matching is case-insensitive against a numeric code or a name: "tripledes" or "1002" gives
	 * TDES, and "1013" gives SEED256. Anything unmatched returns INVALID, and a null argument
	 * throws NullPointerException at the first equalsIgnoreCase.
	 */
	public static CryptEncType getCryptEncType(String type)
	{
		CryptEncType ret = CryptEncType.INVALID;
		if(type.equalsIgnoreCase("1001") || type.equalsIgnoreCase("DES"))
		{
			ret = CryptEncType.DES;
		}
		else if(type.equalsIgnoreCase("1002") || type.equalsIgnoreCase("TDES") || type.equalsIgnoreCase("TripleDES"))
		{
			ret = CryptEncType.TDES;
		}
		else if(type.equalsIgnoreCase("1003") || type.equalsIgnoreCase("AES128"))
		{
			ret = CryptEncType.AES128;
		}
		else if(type.equalsIgnoreCase("1004") || type.equalsIgnoreCase("AES192"))
		{
			ret = CryptEncType.AES192;
		}
		else if(type.equalsIgnoreCase("1005") || type.equalsIgnoreCase("AES256"))
		{
			ret = CryptEncType.AES256;
		}
		else if(type.equalsIgnoreCase("1011") || type.equalsIgnoreCase("SEED128"))
		{
			ret = CryptEncType.SEED128;
		}
		else if(type.equalsIgnoreCase("1012") || type.equalsIgnoreCase("SEED192"))
		{
			ret = CryptEncType.SEED192;
		}
		else if(type.equalsIgnoreCase("1013") || type.equalsIgnoreCase("SEED256"))
		{
			ret = CryptEncType.SEED256;
		}
		else if(type.equalsIgnoreCase("1014") || type.equalsIgnoreCase("ARIA128"))
		{
			ret = CryptEncType.ARIA128;
		}
		else if(type.equalsIgnoreCase("1015") || type.equalsIgnoreCase("ARIA192"))
		{
			ret = CryptEncType.ARIA192;
		}
		else if(type.equalsIgnoreCase("1016") || type.equalsIgnoreCase("ARIA256"))
		{
			ret = CryptEncType.ARIA256;
		}
		return ret;
	}
	
	private String getCryptString(boolean isEnc, CryptEncType type, String sKey, String sValue)
		throws InvalidKeyException, IllegalStateException, IllegalBlockSizeException, 
		BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, 
		NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, 
		SecurityException, NoSuchMethodException, ClassNotFoundException, 
		IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		String ret = "";
		ICryptoBase iCrypto = null;
		// Each call builds a new cipher object. INVALID, or any type not listed, reaches the
		// IllegalArgumentException below, and a null type throws NullPointerException here.
		if(type.equals(CryptEncType.DES))
		{
			iCrypto = new DES();
		}
		else if(type.equals(CryptEncType.TDES))
		{
			iCrypto = new TDES();
		}
		else if(type.equals(CryptEncType.AES128))
		{
			iCrypto = new AES(CryptEncType.AES128);
		}
		else if(type.equals(CryptEncType.AES192))
		{
			iCrypto = new AES(CryptEncType.AES192);
		}
		else if(type.equals(CryptEncType.AES256))
		{
			iCrypto = new AES(CryptEncType.AES256);
		}
		else if(type.equals(CryptEncType.SEED128))
		{
			iCrypto = new SEED(CryptEncType.SEED128);
		}
		else if(type.equals(CryptEncType.SEED192))
		{
			iCrypto = new SEED(CryptEncType.SEED192);
		}
		else if(type.equals(CryptEncType.SEED256))
		{
			iCrypto = new SEED(CryptEncType.SEED256);
		}
		else if(type.equals(CryptEncType.ARIA128))
		{
			iCrypto = new ARIA(CryptEncType.ARIA128);
		}
		else if(type.equals(CryptEncType.ARIA192))
		{
			iCrypto = new ARIA(CryptEncType.ARIA192);
		}
		else if(type.equals(CryptEncType.ARIA256))
		{
			iCrypto = new ARIA(CryptEncType.ARIA256);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported crypto type: " + type);
		}

		if(isEnc)
		{
			ret = iCrypto.encrypt(sKey, sValue);
		}
		else
		{
			ret = iCrypto.decrypt(sKey, sValue);
		}
		return ret;
	}
	
	public String getDefaultConfigValue(boolean encType, String sValue)
		throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, 
		BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
		NoSuchPaddingException, InvalidKeySpecException, IllegalStateException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// Null or empty input is returned as given in both directions, instead of failing as it
		// would in Encrypt and Decrypt.
		if(Utility.isNullOrEmpty(sValue))
			return sValue;
			
		// Both directions use AES128 with the same 16-character literal key, so a value written
		// with encType true is read back by calling again with encType false.
		ICryptoBase iCrypto = new AES(CryptEncType.AES128);
		if(encType)
		{
			return iCrypto.encrypt("DEFAULT_CFG_KEY!", sValue);
		}
		else
		{
			return iCrypto.decrypt("DEFAULT_CFG_KEY!", sValue);
		}
	}
}
