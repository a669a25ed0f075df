package com.quamera.sso.common.crypto;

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
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *	DES cipher in CBC mode with PKCS5 padding.<br>
 *	Key and IV are both derived from the key string (padded with blanks).
 **/
class DES extends ICryptoBase{
	
	/** Character set */
	private final String CHAR_SET = "UTF-8";
	
	/** Cipher Algorithm */
	private final String CIPHER_TRANS = "DES/CBC/PKCS5Padding";

	/** Key Generation Algorithm */
	private final String KEY_GEN_TRANS = "DES";
	
	/**
	 * Takes hex text from encrypt and returns the UTF-8 plain text. Key and IV both come from
	 * sKey, so only the exact key string used to encrypt reads the value back.
	 */
	@Override
	protected String decrypt(String sKey, String sValue)
			throws UnsupportedEncodingException,
				IllegalBlockSizeException, BadPaddingException, 
				InvalidKeyException, InvalidAlgorithmParameterException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidKeySpecException 
	{
		//Define Key
		final SecretKey key = this.getDESKey(sKey);		
		
		//Make IV Byte
		final IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
		
		final Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		
		//Transform Encrypted String into Bytes
		byte[] buffer = CryptUtil.getHexArray(sValue);
		
		// PKCS5Padding strips the pad here, so a wrong key or a cut-off value typically ends in
		// BadPaddingException rather than in garbled text.
		byte[] decrypted = cipher.doFinal(buffer);
		
		// Decoded as UTF-8, the same charset encrypt used to turn the plain text into bytes.
		String out = new String(decrypted, CHAR_SET);
		
		//Fill bytes with 0 for Security
		Arrays.fill(decrypted, (byte)0x0);
		Arrays.fill(buffer, (byte)0x0);
		
		return out;
	}
	/**
	* @brief Encrypt the given Original String
	* @param sKey [in] Original ENC KEY String
	* @param sValue [in] Original Plain String
	* @return Encrypted hex string
	**/

	@Override
	protected String encrypt(String sKey, String sValue)
			throws IllegalStateException, 
				IllegalBlockSizeException, BadPaddingException, 
				UnsupportedEncodingException, InvalidKeyException, 
				InvalidAlgorithmParameterException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidKeySpecException 
	{
		//Define Key
		final SecretKey key = this.getDESKey(sKey);
		
		//Make IV Byte
		final IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
		
		final Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		
		//Transform Original String into Bytes
		byte[] buffer = sValue.getBytes(CHAR_SET);
		
		// The cipher pads, so a whole-block input still gains a full pad block. Example: 5 input
		// bytes give 8 cipher bytes, and 8 give 16.
		byte[] encrypted = cipher.doFinal(buffer);
		
		//Transform Encrypted Byte into String
		String out = CryptUtil.getHexFromByte(encrypted);
		
		//Fill bytes with 0 for Security
		Arrays.fill(encrypted, (byte)0x0);
		Arrays.fill(buffer, (byte)0x0);
		
		return out;
	}
	
	/**
	 * DES KEY Transformation
	 * 
	 * @param sValue
	 * 	Original ENC KEY String
	 * @return
	 * 	DES secret key
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 * @throws InvalidKeyException 
	 */
	private SecretKey getDESKey(String sValue)
			throws InvalidKeySpecException, 
				NoSuchAlgorithmException, UnsupportedEncodingException,
				InvalidKeyException
	{
		// DES takes 8 key bytes. Only the first 8 UTF-8 bytes of the key string count, and shorter
		// strings are filled with blanks (0x20). Example: "abc" becomes "abc" plus five blanks.
		byte[] rawkey = new byte[8]; //Used DES, Define Key Buffer 8 Bytes

		//Key Value Size is smaller then Expected Size 
		if (sValue.getBytes(CHAR_SET).length < 8)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);

			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
			
			for (int i = bTemp.length; i< 8; i++)
			{
				rawkey[i] = (byte) 0x20;
			}
			
			Arrays.fill(bTemp, (byte) 0x0);
		}
		//Key Value Size is longer then Expected Size or equal
		else
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			
			// Bytes past the eighth are dropped, so two key strings that share their first 8 bytes
			// give the same key.
			System.arraycopy(bTemp, 0, rawkey, 0, 8);
			
			Arrays.fill(bTemp, (byte) 0x0);
		}

		// The low bit of each DES key byte is a parity bit, so key strings that differ only in
		// those bits act alike.
		DESKeySpec keyspec = new DESKeySpec(rawkey);
		
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);

		SecretKey key;
	
		key = keyfactory.generateSecret(keyspec);
	
		Arrays.fill(rawkey, (byte) 0x0);
	
		return key;
	}
	
	/**
	 * DES IV Transformation
	 * 
	 * @param sValue [in] Original IV String
	 * @return 8 byte IV
	 * @throws UnsupportedEncodingException 
	 */
	private byte[] getIV(String sValue) 
			throws UnsupportedEncodingException
	{
		
		//Used DES IV 8 Bytes
		byte[] iv = new byte[8];
	
		//Value Size is smaller then Expected Size
		if (sValue.getBytes(CHAR_SET).length < 8)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
		
			// The IV is built from the same bytes as the key, so one key string always yields one
			// IV. Equal plain texts under that string give equal hex output.
			for (int i = 0; i<bTemp.length; i++)
			{
				iv[i] = bTemp[i];
			}
		
			for (int i = bTemp.length; i<8; i++)
			{
				iv[i] = (byte) 0x20;
			}
		
			Arrays.fill(bTemp, (byte) 0x0);
		}
		//Key Value Size is longer then Expected Size or equal
		else
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
		
			// Reading 8 bytes is in range, because this branch runs only when there are at least
			// 8.
			for (int i = 0; i<8; i++)
			{
				iv[i] = bTemp[i];
			}
		
			Arrays.fill(bTemp, (byte) 0x0);
		}
		return iv;
	}


}
