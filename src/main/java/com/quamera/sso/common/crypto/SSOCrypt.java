package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Provide cryptographic functions. Only provide the data encryption and
 * decryption function, but not provide key generation function. You can
 * generate your key by yourself. Initializing encryption requires knowledge of
 * the encryption algorithm (DES, RSA, etc.).
 * 
 */
public class SSOCrypt {
	
	/** The crypto. */
	private static SSOCrypt crypto = null; 

	/** The key of getDefaultConfigValue (AES128). */
	public static final String DEFAULT_CONFIG_KEY = "!sptcmdptmdptmdh";

    /**
     * Constructor function. It means to add the secured cryptography providers
     * before using the cryptographic classes. Providers are only added on
     * Java 9 and below.
     */
    @SuppressWarnings("unused")
	private SSOCrypt() {
        // add secured security providers's information to java.security.Security
        final String version = System.getProperty("java.version");
        // Examples: "1.8.0_292" starts with "1." and yields "8"; "11.0.2" yields "11"; "17" has no
        // dot and is used whole.
        final int version_pos = version.indexOf(".");

        String versionNumber = version;
        if (version.startsWith("1."))
        {
        	// Takes the single character after "1.", which is enough for the 1.x numbering.
        	versionNumber = version.substring(version_pos + 1, version_pos + 2);
        }
        else
        {
        	int pos = version.indexOf(".");
            if (pos != -1)
            {
            	versionNumber = version.substring(0, pos);
            }
        }
         
        // On versions above 9 the constructor returns here and no provider is added.
        if(9 < Integer.parseInt(versionNumber))
        {
        	return;
        }

        // SunJCE is tried first and IBMJCE only if that fails. If both fail, only a stack trace is
        // printed and construction still completes.
        try {
            Security.addProvider((java.security.Provider)java.lang.Class.forName(
                    "com.sun.crypto.provider.SunJCE").newInstance());
        } catch (Exception sun_e) {
            try {
                Security.addProvider((java.security.Provider) java.lang.Class
                        .forName("com.ibm.crypto.provider.IBMJCE")
                        .newInstance());
            } catch (Exception ibm_e) {
                ibm_e.printStackTrace();
            }
        }
    }

    /**
     * Get the crypto facade object, which can support cryptographic functions.
     * 
     * @return crypto facade object
     */

    /**
	 * Gets the single instance of SSOCrypt.
	 *
	 * @return single instance of SSOCrypt
	 */
	public static SSOCrypt getInstance() {
        // The first call builds the instance and runs the provider setup; after that the stored
        // instance is returned.
        if (null == crypto) {
            crypto = new SSOCrypt();
        }
        return crypto;
    }

    /**
	 * Gets the crypt enc type.
	 *
	 * @param type the type
	 * @return the crypt enc type
	 */
	public static CryptEncType getCryptEncType(String type)
    {
    	// Matches a numeric code or a name, ignoring case; anything else gives INVALID. ARIA and
    	// RSA map here, but getCryptString builds no provider for them, so encrypt and decrypt
    	// reject them. RSA is reached through encrypRSA and decryptRSA instead.
    	CryptEncType ret = CryptEncType.INVALID;
    	if (type.equalsIgnoreCase("1001") || type.equalsIgnoreCase("DES"))
    	{
    		ret = CryptEncType.DES;
    	}
    	else if (type.equalsIgnoreCase("1002") || type.equalsIgnoreCase("TDES")
    			|| type.equalsIgnoreCase("TripleDES"))
    	{
    		ret = CryptEncType.TDES;
    	}
    	else if (type.equalsIgnoreCase("1003") || type.equalsIgnoreCase("AES128"))
    	{
    		ret = CryptEncType.AES128;
    	}
    	else if (type.equalsIgnoreCase("1004") || type.equalsIgnoreCase("AES192"))
    	{
    		ret = CryptEncType.AES192;
    	}
    	else if (type.equalsIgnoreCase("1005") || type.equalsIgnoreCase("AES256"))
    	{
    		ret = CryptEncType.AES256;
    	}
    	else if (type.equalsIgnoreCase("1014") || type.equalsIgnoreCase("ARIA128"))
    	{
    		ret = CryptEncType.ARIA128;
    	}
    	else if (type.equalsIgnoreCase("1015") || type.equalsIgnoreCase("ARIA192"))
    	{
    		ret = CryptEncType.ARIA192;
    	}
    	else if (type.equalsIgnoreCase("1016") || type.equalsIgnoreCase("ARIA256"))
    	{
    		ret = CryptEncType.ARIA256;
    	}
    	else if (type.equalsIgnoreCase("2001") || type.equalsIgnoreCase("MD5"))
    	{
    		ret = CryptEncType.MD5;
    	}
    	else if (type.equalsIgnoreCase("2002") || type.equalsIgnoreCase("SHA1"))
    	{
    		ret = CryptEncType.SHA1;
    	}
    	else if (type.equalsIgnoreCase("2003") || type.equalsIgnoreCase("SHA256"))
    	{
    		ret = CryptEncType.SHA256;
    	}
    	else if (type.equalsIgnoreCase("2004") || type.equalsIgnoreCase("SHA384"))
    	{
    		ret = CryptEncType.SHA384;
    	}
    	else if (type.equalsIgnoreCase("2005") || type.equalsIgnoreCase("SHA512"))
    	{
    		ret = CryptEncType.SHA512;
    	}
    	else if (type.equalsIgnoreCase("3001") || type.equalsIgnoreCase("RSA"))
    	{
    		ret = CryptEncType.RSA;
    	}
    	
    	return ret;
    }

    /**
	 * Generate cipher text by plain text, public key.
	 *
	 * @param text the text
	 * @param modulus the modulus
	 * @param exponent the exponent
	 * @return the string
	 * @throws AgentException the agent exception
	 */
	public static String encrypRSA(String text, String modulus, String exponent)
            throws AgentException {
        // A new RSA object is made for each call.
        return new RSA().encrypt(text, modulus, exponent);
    }

    /**
     * Generate cipher text by plain text, key and algorithm, using the given
     * character set.
     * 
     * @param type
     *            CryptEncType
     * @param sKey
     *            String
     * @param sValue
     *            String
     * @param charset
     *            String
     * @return String
     * @throws AgentException
     *             generate exception when the encryption parameters are wrong.
     */
    public String encrypt(CryptEncType type, String sKey, String sValue, String charset)
            throws AgentException {
        // Only null is rejected here. An empty key is passed on, while decrypt rejects an empty
        // key.
        if (null == sKey) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt,
                    "Missing encryption value");
        }
        if (null == sValue) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt,
                    "Missing encryption value");
        }
        // An empty value comes back unchanged without reaching any provider, so empty text
        // round-trips as empty.
        if (sValue.equals(Utility.EMPTY_STRING)
                || sValue.length() == 0) {
            return sValue;
        }
        try
        {
			// Every failure, including an AgentException from an unsupported type, is wrapped as
			// FailedToEncrypt with the original as cause.
			return getCryptString(true, type, sKey, sValue, charset);
		}
        catch (Exception e)
        {
        	throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
    }

    /**
	 * Generate cipher text by plain text, public key.
	 *
	 * @param text the text
	 * @param publicKey the public key
	 * @return the string
	 * @throws AgentException the agent exception
	 */
	public static String encrypRSA(String text, PublicKey publicKey)
            throws AgentException {
        return new RSA().encrypt(text, publicKey);
    }

    /**
     * Generate cipher text by plain text, key, the character set used for keys
     * and input and output results is "UTF-8".
     * 
     * @param type
     * @param sKey
     * @param sValue
     * @return the cipher text
     * @throws AgentException
     */
    public String encrypt(CryptEncType type, String sKey, String sValue)
            throws AgentException {
        return this.encrypt(type, sKey, sValue, "UTF-8");
    }

    /**
	 * Gets the crypt string.
	 *
	 * @param isEnc the is enc
	 * @param type the type
	 * @param sKey the s key
	 * @param sValue the s value
	 * @param charset the charset
	 * @return the crypt string
	 * @throws InvalidKeyException the invalid key exception
	 * @throws IllegalStateException the illegal state exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws SecurityException the security exception
	 * @throws NoSuchMethodException the no such method exception
	 * @throws ClassNotFoundException the class not found exception
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws InvocationTargetException the invocation target exception
	 * @throws AgentException the agent exception
	 */
	private String getCryptString(boolean isEnc,CryptEncType type, String sKey,
            String sValue, String charset) throws InvalidKeyException,
            IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException, SecurityException, 
            NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, 
            InstantiationException, IllegalAccessException, InvocationTargetException, AgentException {
        String ret = "";
        ICryptoBase iCrypto = null ;
        
        // A new provider is built on every call. A null type throws NullPointerException here,
        // which the callers wrap.
        if (type.equals(CryptEncType.DES))
        {
            iCrypto = new DES();
        }
        else if (type.equals(CryptEncType.TDES))
        {
        	iCrypto = new TDES();
        }
        else if (type.equals(CryptEncType.AES128))
        {
        	iCrypto = new AES(CryptEncType.AES128);
        }
        else if (type.equals(CryptEncType.AES192))
        {
        	iCrypto = new AES(CryptEncType.AES192);
        }
        else if (type.equals(CryptEncType.AES256))
        {
        	iCrypto = new AES(CryptEncType.AES256);
        }
        else if(type.equals(CryptEncType.MD5))
        {
        	iCrypto = new DigestProvider(CryptEncType.MD5);
        }
        else if(type.equals(CryptEncType.SHA1))
        {
        	iCrypto = new DigestProvider(CryptEncType.SHA1);
        }
        else if(type.equals(CryptEncType.SHA256))
        {
            iCrypto = new DigestProvider(CryptEncType.SHA256);
        }
        else if(type.equals(CryptEncType.SHA384))
        {
            iCrypto = new DigestProvider(CryptEncType.SHA384);
        }
        else if(type.equals(CryptEncType.SHA512))
        {
        	iCrypto = new DigestProvider(CryptEncType.SHA512);
        }
        else
        {
            // Reached for INVALID, ARIA and RSA.
            throw new AgentException(AgentExceptionCode.FailedGetCrypt, "Unsupported crypto type: " + type);
        }

        if (isEnc)
        {
            ret = iCrypto.encrypt(sKey, sValue, charset);
        }
        else
		{
			ret = iCrypto.decrypt(sKey, sValue, charset);
		}

        return ret;
    }

    /**
	 * Generate plain text by cipher text, key, algorithm. the character set
	 * used for keys and input and output results is "UTF-8".
	 *
	 * @param type
	 *            CryptEncType
	 * @param sKey
	 *            String
	 * @param sValue
	 *            String
	 * @return String
	 * @throws AgentException
	 *             release exception when the encryption parameters are wrong.
	 */
	public String decrypt(CryptEncType type, String sKey, String sValue)
            throws AgentException {
        return this.decrypt(type, sKey, sValue, "UTF-8");
    }

    /**
     * Generate plain text by cipher text, key and algorithm.
     * 
     * @param type
     *            CryptEncType
     * @param sKey
     *            String
     * @param sValue
     *            String
     * @param charset
     *            String
     * @return String
     * @throws AgentException
     *             release exception when the encryption parameters are wrong.
     */
    public String decrypt(CryptEncType type, String sKey, String sValue, String charset)
            throws AgentException {
        // Unlike encrypt, an empty key is rejected as well as null.
        if (Utility.isNullOrEmpty(sKey)) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt,
                    "Missing decryption key");
        }
        if (null == sValue) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt,
                    "Missing decryption value");
        }
        // The empty value is returned as is, matching encrypt.
        if (sValue.equals(Utility.EMPTY_STRING)
                || sValue.length() == 0) {
            return sValue;
        }
        try
        {
			// Every failure is wrapped as FailedToDecrypt with the original as cause.
			return getCryptString(false, type, sKey, sValue, charset);
		}
        catch (Exception e)
        {
        	throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}

    }

    /**
	 * Generate plain text by cipher text and private key.
	 *
	 * @param text the text
	 * @param privateKeyHexString the private key hex string
	 * @return the string
	 * @throws AgentException the agent exception
	 */
	public static String decryptRSA(String text, String privateKeyHexString)
            throws AgentException {

        return new RSA().decrypt(text, privateKeyHexString);
    }

    /**
	 * Generate plain text by cipher text and private key.
	 *
	 * @param text the text
	 * @param privateKey the private key
	 * @return the string
	 * @throws AgentException the agent exception
	 */
	public static String decryptRSA(String text, PrivateKey privateKey)
            throws AgentException {

        return new RSA().decrypt(text, privateKey);
    }

    /**
	 * Gets the default config value.
	 *
	 * @param isEnc true to encrypt, false to decrypt
	 * @param sValue the s value
	 * @return the default config value
	 * @throws InvalidKeyException the invalid key exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws IllegalStateException the illegal state exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws ClassNotFoundException the class not found exception
	 * @throws AgentException the agent exception
	 */
	public String getDefaultConfigValue(boolean isEnc, String sValue)
            throws InvalidKeyException, UnsupportedEncodingException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException,
            IllegalStateException, InstantiationException,
            IllegalAccessException, ClassNotFoundException, AgentException {
        // A null or empty value is returned unchanged. Other failures propagate as the declared
        // exceptions, not as AgentException.
        String ret = "";
        if (Utility.isNullOrEmpty(sValue)) {
            return sValue;
        }

        // Every caller shares this fixed key. Changing it leaves values already encrypted with it
        // undecryptable.
        String bigKey = DEFAULT_CONFIG_KEY;
        // The two-argument form uses AES's own fixed charset, not one chosen by the caller.
        ICryptoBase iCrypto = new AES(CryptEncType.AES128);
        if (isEnc)
        {
            ret = iCrypto.encrypt(bigKey, sValue);
        }
        else
        {
            ret = iCrypto.decrypt(bigKey, sValue);
        }

        return ret;
    }

}
