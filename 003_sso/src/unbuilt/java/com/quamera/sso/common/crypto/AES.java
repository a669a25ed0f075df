package com.quamera.sso.common.crypto;

import com.quamera.sso.common.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *	AES 128/192/256 cipher in CBC mode.<br>
 *	Key and IV are both derived from the key string (padded with blanks),
 *	and the plain text is padded manually to the 16 byte block size.
 **/
class AES extends ICryptoBase{
			
	/** Key Byte Size */
	private int _keySize = 0;
	/** Character set */
	private final String CHAR_SET = "UTF-8"; 
	/** Cipher Algorithm */
	private final String CIPHER_TRANS = "AES/CBC/NoPadding"; 
		
	/** Key Generation Algorithm  */
	private final String KEY_GEN_TRANS = "AES";
	
	/** AES IV Length */
	private final int KEY_LENGTH = 16;
	
	protected AES(CryptEncType encType)
	{
		if(encType.equals(CryptEncType.AES128))
		{
			this._keySize = 16;
		}
		else if(encType.equals(CryptEncType.AES192))
		{
			this._keySize = 24;
		}
		else if(encType.equals(CryptEncType.AES256))
		{
			this._keySize = 32;
		}	
	}
	
	@Override
	protected String decrypt(String sKey, String sValue) 
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
				IllegalStateException, IllegalBlockSizeException, BadPaddingException 
	{
		
		String sRet = null;
		
		
		// Get AES Key
		Key key = this.getAESKey(sKey);
		
		//Make IV Parameter
		IvParameterSpec iv = new IvParameterSpec(this.getAESIV(sKey));
		
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		
		byte[] pbCipher = CryptUtil.getHexArray(sValue);
		
		byte[] pbPlain = cipher.doFinal(pbCipher);
		
		int iPadding = pbPlain[pbPlain.length -1];			
		
		if (iPadding > 0 && iPadding < 16)
		{	
			//Controlled PAD Position Detection
			for (int i = pbPlain.length -1; i >= pbPlain.length - iPadding; i--)
			{
				if (pbPlain[i] > 0 && pbPlain[i] < 16)
				{
					pbPlain[i] = 0x00;
				}
				else
				{
					break;
				}
			}
		}
		else
		{
			iPadding = 0;
		}
		
		//Decode the plain bytes as UTF-8
		sRet = new String(pbPlain, CHAR_SET);
		
		sRet = sRet.substring(0, sRet.length() - iPadding);
		
		Arrays.fill(pbPlain, (byte) 0x0);		
		
		return Utility.replaceAll(sRet, "\\u0000", "");
	}
	
	@Override
	protected String encrypt(String sKey, String sValue) 
			throws IllegalStateException, IllegalBlockSizeException, 
				BadPaddingException, UnsupportedEncodingException, 
				InvalidKeyException, InvalidAlgorithmParameterException, 
				NoSuchAlgorithmException, NoSuchPaddingException 
	{
		String sRet = "";
		
		// Get AES Key from Key String
		Key key = this.getAESKey(sKey);					
		
		//Make IV Parameter
		IvParameterSpec iv = new IvParameterSpec(this.getAESIV(sKey));
		
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		int iSizeBuffer = 0;
		
		//EncryptBuffer Into Bytes
		byte[] pbData = sValue.getBytes(CHAR_SET);
		
		//A whole-block text whose last byte is 1 to 15 would be read back as a PAD, so it gets a block of zeros
		boolean bZeroPad = pbData.length % 16 == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0 && pbData[pbData.length - 1] < 16;
		
		//Make PAD Size
		if (pbData.length % 16 == 0 && !bZeroPad)
		{
			iSizeBuffer = pbData.length;
		}
		else
		{
			iSizeBuffer = (pbData.length / 16 + 1) * 16;
		}
		
		//Input String PADDING Work
		byte[] pbDataResized = new byte[iSizeBuffer];
		
		
		for (int i = 0; i < iSizeBuffer; i++)
		{
			if ( i < pbData.length)
			{
				pbDataResized[i] = pbData[i];
			}
			else
			{
				int iBlankData = iSizeBuffer - i;
		
				for (int k = i ; k < iSizeBuffer; k++)
				{
					pbDataResized[k] = bZeroPad ? 0 : (byte)iBlankData;
					i++;
				}
			}
		}

		int cnt_blank = 0;
		
		//CHECK NULL PAD Use
		if (!bZeroPad && pbDataResized[iSizeBuffer -1] == 0)
		{
			for (int i = iSizeBuffer - 1; i > 0; i--)
			{
				if ( pbDataResized[i] != 0 )
				{
					break;
				}
				else
				{
					cnt_blank = i;
				}
			}
			if ( cnt_blank > 0)
		
			{
				int iPaddingValue = iSizeBuffer - cnt_blank;
				
				for(int i = cnt_blank; i<iSizeBuffer; i++)
				{
					pbDataResized[i] = (byte)iPaddingValue;
				}
			}
		}
		
		byte[] encrypted = cipher.doFinal(pbDataResized);
		
		sRet = CryptUtil.getHexFromByte(encrypted);		
		
		Arrays.fill(pbDataResized, (byte) 0x0);
		Arrays.fill(pbData, (byte) 0x0);
		
		return sRet;
	}
	
	/**
	 * Get AES Key from Key String
	 * 
	 * @param 
	 * 	sValue [in] Original ENC KEY String
	 * @return
	 * 	AES key of the configured key size
	 * @throws UnsupportedEncodingException
	 */
	private Key getAESKey(String sValue) 
			throws UnsupportedEncodingException
	{			
		//Define Key Buffer of the configured key size
		byte[] rawkey = new byte[_keySize];
	
		//Key Value Size is smaller then Expected Size 
		if (sValue.getBytes(CHAR_SET).length < _keySize)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
		
			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
		
			for (int i = bTemp.length; i< _keySize; i++)
			{
				rawkey[i] = (byte) 0x20;
			}
		
			Arrays.fill(bTemp, (byte) 0x0);
		}
		//Key Value Size is longer then Expected Size or equal
		else
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
		
			System.arraycopy(bTemp, 0, rawkey, 0, _keySize);
		
			Arrays.fill(bTemp, (byte) 0x0);
		
		}
	
		// Get SecretKey from Key Array
		Key key = new SecretKeySpec(rawkey, KEY_GEN_TRANS);
	
		Arrays.fill(rawkey, (byte) 0x0);
	
		return key;
	}
	
	/**
	 * IV Transformation from ENC KEY String
	 * 
	 * @param 
	 * 	sValue [in] Original ENC KEY String
	 * @return
	 * 	16 byte IV
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getAESIV(String sValue) 
			throws UnsupportedEncodingException 
	{				
		//Used IV Buffer 16 Bytes
		byte[] iv = new byte[KEY_LENGTH];
	
		//IV Value Size is smaller then Expected Size 
		if (sValue.getBytes(CHAR_SET).length<KEY_LENGTH)
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET); 
		
			for (int i = 0; i<bTemp.length; i++)
			{
				iv[i] = bTemp[i];
			}
		
			for (int i = bTemp.length; i<KEY_LENGTH; i++)
			{
				iv[i] = (byte)0x20;
			}
		
			Arrays.fill(bTemp, (byte) 0x0);
		}
	
		//IV Value Size is longer then Expected Size or equal
		else
		{
			byte[] bTemp = sValue.getBytes(CHAR_SET);
		
			for (int i = 0; i<KEY_LENGTH; i++)
			{
				iv[i] = bTemp[i];
			}
		
			Arrays.fill(bTemp, (byte) 0x0);
		}
	
		return iv;
	}

}
