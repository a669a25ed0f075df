/*
 * Computes a hex-encoded, optionally salted message digest of a string behind the same
 * encrypt/decrypt interface the ciphers use. The constructor maps a CryptEncType to a
 * MessageDigest algorithm name. The string encrypt overloads encode the value in a charset, hash
 * the bytes through encrypt(byte[]), and hex the result with CryptUtil. A non-empty key given to
 * encrypt is kept in the salt field for later calls on the same instance. Both decrypt overloads
 * throw AgentException.
 */
package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DigestProvider extends ICryptoBase
{
    private String algorithm;
    private String salt;
    /**
     * Charset used by the two-argument encrypt; setCharset changes it for every later call on this
     * instance.
     */
    private String charset = "UTF-8";

    /**
     * Only the five digest types set algorithm; any other type leaves it null.
     */
    protected DigestProvider(CryptEncType algoType)
    {
    	if(algoType.equals(CryptEncType.SHA1))
    	{
    		algorithm = "SHA-1";
    	}
    	else if(algoType.equals(CryptEncType.SHA256))
    	{
    		algorithm = "SHA-256";
    	}
    	else if(algoType.equals(CryptEncType.SHA384))
    	{
    		algorithm = "SHA-384";
    	}
    	else if(algoType.equals(CryptEncType.SHA512))
    	{
    		algorithm = "SHA-512";
    	}
    	else if(algoType.equals(CryptEncType.MD5))
    	{
    		algorithm = "MD5";
    	}
    }
    
    public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/*
     * (non-Javadoc)
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#decrypt(java.lang.String,
     * java.lang.String)
     */
	@Override
    protected String decrypt(String sKey, String sValue)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException, AgentException {
        throw new AgentException(AgentExceptionCode.FailedToDecrypt, "NotImplemented");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#decrypt(java.lang.String,
     * java.lang.String, java.lang.String)
     */
	@Override
    protected String decrypt(String sKey, String sValue, String charset)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException, AgentException {
        throw new AgentException(AgentExceptionCode.FailedToDecrypt, "NotImplemented");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#encrypt(java.lang.String,
     * java.lang.String)
     */
	@Override
    protected String encrypt(String salt, String sValue)
            throws IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeySpecException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        // The parameter named salt shadows the field and is passed on as sKey; only the
        // three-argument overload stores it.
        return encrypt(salt, sValue, charset);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#encrypt(java.lang.String,
     * java.lang.String, java.lang.String)
     */
	@Override
    protected String encrypt(String sKey, String sValue, String charset)
            throws IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeySpecException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        // A null or empty key leaves any salt stored by an earlier call in place, so results from
        // one instance can depend on call order.
        if (false == Utility.isNullOrEmpty(sKey))
        {
        	salt = sKey;
        }
        return CryptUtil.getHexStringFromBytes(encrypt(sValue.getBytes(charset)));
    }

    protected byte[] encrypt(byte[] bytes)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            // Without a salt the digest covers the value bytes alone; with one, the salt bytes go
            // in first, so salt "ab" with value "cd" hashes the same bytes as unsalted "abcd" when
            // both encodings agree.
            if (salt == null || salt.length() == 0)
            {
                md.update(bytes);
                return md.digest();
            }
            // The salt is encoded with the platform default charset, not the charset field, so a
            // non-ASCII salt may yield different bytes than the value's encoding would.
            md.update(salt.getBytes());
            return md.digest(bytes);
        }
        catch (Exception e)
        {
            // Any failure here, including an unrecognised algorithm name, is printed and becomes a
            // null return instead of an exception.
            e.printStackTrace();
            return null;
        }
    }
}
