/*
 * Implements the triple DES cipher behind the TDES type, using DESede in CBC mode with PKCS5
 * padding. Encrypt and decrypt both derive a 24-byte key and an 8-byte IV from the same key string
 * through getKey and getIV. Plaintext is read as UTF-8, and cipher bytes are turned to text and
 * back with CryptUtil, so getHexFromByte and getHexArray must stay inverses.
 */
package com.quamera.sso.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

class TDES extends ICryptoBase {
	private final String CHAR_SET = "UTF-8";	
	private final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
	private final String KEY_GEN_TRANS = "DESede";
	@Override
	protected String decrypt(String sKey, String sValue)
		throws UnsupportedEncodingException, InvalidKeyException,
		InvalidAlgorithmParameterException, IllegalStateException, 
		IllegalBlockSizeException, BadPaddingException, 
		NoSuchAlgorithmException, NoSuchPaddingException, 
		InvalidKeySpecException
	{
		String out = null;
		
		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
		
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);   
        
        // sValue must be text made by encrypt; a wrong key or altered text can surface as
        // BadPaddingException from doFinal.
        byte[] buffer = CryptUtil.getHexArray(sValue);
        byte[] decrypted  = null;
        decrypted = cipher.doFinal(buffer);
        
        out = new String(decrypted, CHAR_SET);
        // The arrays are cleared only after the String constructor has read decrypted; clearing
        // first would yield zeros.
        java.util.Arrays.fill(decrypted, (byte) 0);
        java.util.Arrays.fill(buffer, (byte) 0);

		return out;
	}

	@Override
	protected String encrypt(String sKey, String sValue)
		throws IllegalStateException, IllegalBlockSizeException, 
		BadPaddingException, UnsupportedEncodingException,
		NoSuchAlgorithmException, NoSuchPaddingException, 
		InvalidKeyException, InvalidKeySpecException, 
		InvalidAlgorithmParameterException
	{
		String out = null;
		
		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv); 
        
        byte[] buffer = sValue.getBytes(CHAR_SET);
		byte[] encrypted = null;
        // PKCS5 padding adds 1 to 8 bytes, so a 5-byte value gives 8 cipher bytes and an 8-byte
        // value gives 16.
        encrypted = cipher.doFinal(buffer);
        
        out = CryptUtil.getHexFromByte(encrypted);
        java.util.Arrays.fill(encrypted, (byte) 0);
        java.util.Arrays.fill(buffer, (byte) 0);
        
		return out;
	}

	/**
	 * Key must be 24 character long. 
	 * If less than 24 characters, pad it right with space (i.e. 0x20)
	 */
	private SecretKey getKey(String sValue)
		throws InvalidKeyException, InvalidKeySpecException, 
		NoSuchAlgorithmException, UnsupportedEncodingException
	{		
		// For example, key "abc" gives bytes 61 62 63 followed by 21 spaces, while a key of 24 or
		// more characters keeps only its first 24 bytes.
		byte[] rawkey = new byte[24];
		// The test counts characters, not bytes. A short key with multi-byte UTF-8 characters can
		// still exceed 24 bytes; Math.min then truncates the copy, and the padding loop, starting
		// at bTemp.length, adds nothing.
		if(sValue.length()<24)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));
			for(int i=bTemp.length;i<24;i++)
			{
				rawkey[i] = 0x20;
			}
			java.util.Arrays.fill(bTemp, (byte)0);
		}
		else
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, 24);
			java.util.Arrays.fill(bTemp, (byte)0);
		}
		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		java.util.Arrays.fill(rawkey, (byte) 0);

		return key;
	}

	/**
	 * IV must be 8 character long. 
	 * If less than 8 characters, pad it right with space (i.e. 0x20)
	 */
	private byte[] getIV(String sValue)
		throws UnsupportedEncodingException
	{		
		// The IV comes from the start of the key string, so "abc" gives 61 62 63 plus five spaces,
		// and every value encrypted under one key shares that IV.
		byte[] iv = new byte[8];
		if(sValue.length()<8)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for(int i=0;i<bTemp.length && i<8;i++)
			{
				iv[i] = bTemp[i];
			}
			for(int i=bTemp.length;i<8;i++)
			{
				iv[i] = 0x20;
			}
			java.util.Arrays.fill(bTemp, (byte) 0);
	
			return iv;
		}
		else
		{
			// Eight or more characters always yield at least eight UTF-8 bytes, so reading bTemp
			// up to index 7 stays in range.
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for(int i=0;i<8;i++)
			{
				iv[i] = bTemp[i];
			}
			java.util.Arrays.fill(bTemp, (byte) 0);
	
			return iv;
		}
	}
}
