package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES3 crypto algorithm in order to either encrypt or decrypt using a symmetric key
 */
class TDES extends ICryptoBase {
	private final String CHAR_SET = "UTF-8";
	/**
	 * The cipher adds and strips the PKCS5 padding itself. An 8-byte text therefore encrypts to 16
	 * bytes and decrypts back to exactly the original bytes.
	 */
	private final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
	private final String KEY_GEN_TRANS = "DESede";

	
	/**
	 * Returns the result of decrypting the given string provided using the key provided
	 * 
	 * @param sKey The key used for symmetric encryption
	 * @param sValue The encrypted string
	 * @return The decrypted string
	 */
	@Override
	protected String decrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException,
			NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, AgentException,
			InvalidKeySpecException, ClassNotFoundException {
		return decrypt(sKey, sValue, CHAR_SET);
	}


	/**
	 * Decrypts the provided String object using the Key
	 * @param sKey String - secret private Key
	 * @param sValue String - the encrypted message
	 * @param charset String - the charset type as text string
	 * @return String - the decrypted text in the given charset
	 */
	@Override
	protected String decrypt(String sKey, String sValue, String charset) throws
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
			InstantiationException, IllegalAccessException, ClassNotFoundException, AgentException {

		String out = null;
		SecretKey key = getKey(sKey, charset);
		// Key and IV both come from sKey, so the same key and text always give the same output.
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);

		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		byte buffer[] = CryptUtil.getHexArray(sValue);
		// A wrong key or altered text usually fails here with BadPaddingException rather than
		// returning other text.
		byte[] decrypted = cipher.doFinal(buffer);
		// charset must be the one used when encrypting, or the decoded text differs from the
		// original.
		out = new String(decrypted, charset);

		// Only the byte arrays are zeroed. The returned String still holds the plain text.
		Arrays.fill(decrypted, (byte)0);
		Arrays.fill(buffer, (byte)0);

		return out;
	}


	/**
	 * Encrypt
	 *
	 * @param sKey
	 * 		String - secret private Key
	 * @param sValue
	 * 		String - the message to encrypt
	 * @return String
	 */
	@Override
	protected String encrypt(String sKey, String sValue) throws IllegalAccessException, NoSuchPaddingException,
			NoSuchAlgorithmException, InstantiationException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeySpecException,
			ClassNotFoundException {
		return encrypt(sKey, sValue, CHAR_SET);
	}

	/**
	 * Encrypt
	 *
	 * @param sKey
	 * 		String - secret private Key
	 * @param sValue
	 * 		String - the message to encrypt
	 * @param charset
	 * 		String - the charset type
	 * @return String - encrypted text in hexa decimals
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IllegalStateException
	 */
	@Override
	protected String encrypt(String sKey, String sValue, String charset) throws IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		SecretKey key = getKey(sKey, charset);
		// The IV must come from the same key string as in decrypt, or the first block will not
		// decrypt.
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);

		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] buffer = sValue.getBytes(charset);
		byte[] encrypted = cipher.doFinal(buffer);
		// Output is two hex digits per byte in whole 8-byte blocks, so "abc" gives 16 hex
		// characters.
		String out = CryptUtil.getHexFromByte(encrypted);

		Arrays.fill(encrypted, (byte)0);
		Arrays.fill(buffer, (byte)0);

		return out;
	}

	/**
	 * get key, space-padded or truncated to 24 bytes
	 *
	 * @param sValue
	 * 		String
	 * @param charset
	 * 		String
	 * @return key SecretKey
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	private SecretKey getKey(String sValue, String charset) throws InvalidKeyException, InvalidKeySpecException,
			NoSuchAlgorithmException, UnsupportedEncodingException {
		// Lengths are counted in encoded bytes, so a multi-byte character can be cut at the 24th
		// byte. A key "abc" becomes "abc" followed by 21 spaces.
		byte[] rawkey = new byte[24];
		if(sValue.getBytes(charset).length < 24) {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
			for(int i = bTemp.length; i < 24; i++) {
				rawkey[i] = (byte)32;
			}
			Arrays.fill(bTemp, (byte)0);
		}
		else {
			byte[] bTemp = sValue.getBytes(charset);
			System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, 24));
			Arrays.fill(bTemp, (byte)0);
		}

		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);

		Arrays.fill(rawkey, (byte)0);

		return key;
	}

	/**
	 * get Initial Value to be used, space-padded or truncated to 8 bytes.
	 *
	 * @param sValue
	 * 		String
	 * @param charset
	 * 		String
	 * @return initialVector byte[]
	 */
	private byte[] getIV(String sValue, String charset) throws UnsupportedEncodingException {
		// The IV is the first 8 bytes of the same key text, so "abc" gives "abc" followed by 5
		// spaces.
		byte[] iv = new byte[8];
		if(sValue.getBytes(charset).length < 8) {
			byte[] bTemp = sValue.getBytes(charset);

			for(int i = 0; i < bTemp.length; i++) {
				iv[i] = bTemp[i];
			}
			for(int i = bTemp.length; i < 8; i++) {
				iv[i] = (byte)32;
			}
			Arrays.fill(bTemp, (byte)0);
		}
		else {
			byte[] bTemp = sValue.getBytes(charset);

			for(int i = 0; i < 8; i++) {
				iv[i] = bTemp[i];
			}
			Arrays.fill(bTemp, (byte)0);
		}

		return iv;
	}
}
