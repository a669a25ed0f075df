package com.quamera.sso.agent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {


	static final String AES_CIPHER_TRANS = "AES/CBC/NoPadding"; //Return in Hex String
	static final String AES_KEY_GEN_TRANS = "AES";


	static final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding"; //Return in Hex String
	static final String KEY_GEN_TRANS = "DESede";

	static final String DES_CIPHER_TRANS = "DES/CBC/PKCS5Padding";
	static final String DES_KEY_GEN_TRANS = "DES";

	static final int BUFSIZE = 2048;

	final static String CHAR_SET = "EUC-KR";

	private static Crypto crypto  = null;

	private Crypto() {
		super();
		try {
			Security.addProvider((Provider)Class.forName("com.ibm.crypto.provider.IBMJCE").newInstance());
		} catch(Exception e1) {

			try {
				Security.addProvider((Provider)Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public static Crypto getInstance() {
		if(crypto == null) {
			crypto = new Crypto();
		}
		return crypto;
	}

	private String seedEncryptString(String sKey, String in)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException , CryptException
	{
	    return CryptoSeed.seedEnc(sKey, in);
    }

	private String seedDecryptString(String sKey, String in)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException , CryptException
	{
		return CryptoSeed.seedDec(sKey, in);
	}

	private SecretKey getKey(String sValue)
	throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte rawkey[] = new byte[24];

		if(sValue.getBytes(CHAR_SET).length < 24) {
			// byte array중에 0으로 되어 있는 부분이 있으면 안전하지 않음.
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
			for(int i=bTemp.length;i<24;i++) rawkey[i] = 0x20;
			Arrays.fill(bTemp, (byte)0x00);
		} else {
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, 24);
			Arrays.fill(bTemp, (byte)0x00);
		}
		//getKey
		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		Arrays.fill(rawkey, (byte)0x00);
		return key;
	}

	private SecretKey getDESKey(String sValue)
	throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte rawkey[] = new byte[8];

		if(sValue.getBytes(CHAR_SET).length < 8) {
			// byte array중에 0으로 되어 있는 부분이 있으면 안전하지 않음.
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
			for(int i=bTemp.length;i<8;i++) rawkey[i] = 0x20;
			Arrays.fill(bTemp, (byte)0x00);
		} else {
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, 8);
			Arrays.fill(bTemp, (byte)0x00);
		}
		//getKey
		DESKeySpec keyspec = new DESKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(DES_KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		Arrays.fill(rawkey, (byte)0x00);
		return key;
	}

	private Key getAESKey(String sValue, CryptEncType type)
	throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte rawkey[] ;

		int keysize = 0;
		if(type.equals(CryptEncType.AES128)){
			rawkey = new byte[16];
			keysize = 16;
		}else if(type.equals(CryptEncType.AES192)){
			rawkey = new byte[24];
			keysize = 24;
		} else {
			rawkey = new byte[32];
			keysize = 32;
		}

		if(sValue.getBytes(CHAR_SET).length < keysize) {
			// byte array중에 0으로 되어 있는 부분이 있으면 안전하지 않음.
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
			for(int i=bTemp.length;i<keysize;i++) rawkey[i] = 0x20;
			Arrays.fill(bTemp, (byte)0x00);
		} else {
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			System.arraycopy(bTemp, 0, rawkey, 0, keysize);
			Arrays.fill(bTemp, (byte)0x00);
		}
		//getKey
		Key key = new SecretKeySpec(rawkey,AES_KEY_GEN_TRANS);
		Arrays.fill(rawkey, (byte)0x00);
		return key;
	}

	// get initialization vector from
	// supplied string
	private byte[] getIV(String sValue)
	throws UnsupportedEncodingException
	{
		byte iv[] = new byte[8];
		if(sValue.getBytes(CHAR_SET).length < 8) {
			// 모자른 자리는 스페이스로 채운다.
			byte bTemp[] = sValue.getBytes(CHAR_SET);

			for(int i=0;i<bTemp.length;i++) iv[i] = bTemp[i];
			for(int i=bTemp.length;i<8;i++) iv[i] = 0x20;
			Arrays.fill(bTemp, (byte)0x00);
		} else {
			byte bTemp[] = sValue.getBytes(CHAR_SET);
			for(int i=0;i<8;i++) iv[i] = bTemp[i];
			Arrays.fill(bTemp, (byte)0x00);
		}
		return iv;
	}

	private byte[] getAESIV(String sValue)
			throws UnsupportedEncodingException
		{
			int keySize = 16;
			byte iv[] = new byte[keySize];
			if(sValue.getBytes(CHAR_SET).length < keySize) {
				// 모자른 자리는 스페이스로 채운다.
				byte bTemp[] = sValue.getBytes(CHAR_SET);

				for(int i=0;i<bTemp.length;i++) iv[i] = bTemp[i];
				for(int i=bTemp.length;i<keySize;i++) iv[i] = 0x20;
				Arrays.fill(bTemp, (byte)0x00);
			} else {
				byte bTemp[] = sValue.getBytes(CHAR_SET);
				for(int i=0;i<keySize;i++) iv[i] = bTemp[i];
				Arrays.fill(bTemp, (byte)0x00);
			}
			return iv;
		}


	/**
	 * String을 암호화 한다.
	 * @param sKey - 키값
	 * @param in - 원문
	 * @return - 암호문
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	protected String tdesEncryptString(String sKey, String in)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE,key,iv);
		byte[] buffer = in.getBytes(CHAR_SET);
		byte[] encrypted = cipher.doFinal(buffer);
		String out = getHexFromByte(encrypted);
		Arrays.fill(encrypted, (byte)0x00);
		Arrays.fill(buffer, (byte)0x00);
		return out;
	}

	/**
	 * String을 복호화 한다.
	 * @param sKey - 키값
	 * @param in - 암호문
	 * @return - 원문
	 */
	protected String tdesDecryptString(String sKey, String in) throws CryptException
	{
		String out = null;
		try {
			SecretKey key = getKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
			Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
			cipher.init(Cipher.DECRYPT_MODE,key,iv);

			byte[] buffer = getHexArray(in);
			byte[] decrypted = cipher.doFinal(buffer);
			out = new String(decrypted, CHAR_SET);
			Arrays.fill(decrypted, (byte)0x00);
			Arrays.fill(buffer, (byte)0x00);
			return out;
		}catch(Exception e){
			throw new CryptException(e.toString());
		}
	}

	protected String decryptToken(String value)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, CryptException, Exception
	{
		return decryptToken(SSOConfig.sSODomainEncType(), SSOConfig.sSODomainTokenEncKey(), value);
	}

	protected String decryptToken(CryptEncType type, String value)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, CryptException, Exception
	{
		return decryptToken(type, SSOConfig.sSODomainTokenEncKey(), value);
	}

	protected String decryptToken(CryptEncType type, String key, String value)
	throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, CryptException
	{
		String returnValue = "";

		if(key==null||"".equals(key) ||value==null ||"".equals(value))
			return returnValue;

		if (type.equals(CryptEncType.DES)) {
			returnValue = desDecryptString(key, value);
		} else if (type.equals(CryptEncType.AES128)) {
			returnValue = aesDecryptString(key, value, type);
		}  else if (type.equals(CryptEncType.AES192)) {
			returnValue = aesDecryptString(key, value, type);
		}  else if (type.equals(CryptEncType.AES256)) {
			returnValue = aesDecryptString(key, value, type);
		} else if (type.equals(CryptEncType.SEED128)) {
			returnValue = seedDecryptString(key, value);
		} else if (type.equals(CryptEncType.TripleDES)) {
			returnValue = tdesDecryptString(key, value);
		}

		return  returnValue;
	}

	protected String encryptToken(String value) throws Exception{
		String returnValue = "";

		if(value==null||"".equals(value))
			return returnValue;

		String key = SSOConfig.sSODomainTokenEncKey();

		if (SSOConfig.sSODomainEncType().equals(CryptEncType.DES)) {
			returnValue = desEncryptString(key, value);
		} else if (SSOConfig.sSODomainEncType().equals(CryptEncType.AES128)) {
			returnValue = aesEncryptString(key, value, CryptEncType.AES128);
		}  else if (SSOConfig.sSODomainEncType().equals(CryptEncType.AES192)) {
			returnValue = aesEncryptString(key, value, CryptEncType.AES192);
		}  else if (SSOConfig.sSODomainEncType().equals(CryptEncType.AES256)) {
			returnValue = aesEncryptString(key, value, CryptEncType.AES256);
		} else if (SSOConfig.sSODomainEncType().equals(CryptEncType.SEED128)) {
			returnValue = seedEncryptString(key, value);
		} else if (SSOConfig.sSODomainEncType().equals(CryptEncType.TripleDES)) {
			returnValue = tdesEncryptString(key, value);
		}

		return  returnValue;
	}

	protected String encryptToken(CryptEncType type, String key, String value) throws Exception{
		String returnValue = "";

		if(key==null||"".equals(key) ||value==null ||"".equals(value))
			return returnValue;

		if (type.equals(CryptEncType.DES)) {
			returnValue = desEncryptString(key, value);
		} else if (type.equals(CryptEncType.AES128)) {
			returnValue = aesEncryptString(key, value, type);
		}  else if (type.equals(CryptEncType.AES192)) {
			returnValue = aesEncryptString(key, value, type);
		}   else if (type.equals(CryptEncType.AES256)) {
			returnValue = aesEncryptString(key, value, type);
		} else if (type.equals(CryptEncType.SEED128)) {
			returnValue = seedEncryptString(key, value);
		} else if (type.equals(CryptEncType.TripleDES)) {
			returnValue = tdesEncryptString(key, value);
		}

		return  returnValue;
	}




	/**
	 * DES 암호화
	 * @param sKey - 키값
	 * @param in - 원문
	 * @return - 암호문
	 * @throws CryptException
	 */
	private String desEncryptString(String sKey, String in)
			throws CryptException {
		try {
			SecretKey key = getDESKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
			Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] buffer = in.getBytes(CHAR_SET);
			byte[] encrypted = cipher.doFinal(buffer);
			String out = getHexFromByte(encrypted);
			Arrays.fill(encrypted, (byte) 0x00);
			Arrays.fill(buffer, (byte) 0x00);

			return out;
		} catch (Exception e) {
			throw new CryptException(e.toString());
		}
	}

	/**
	 * DES 복호화
	 * @param sKey - 키값
	 * @param in - 암호문
	 * @return - 원문
	 */
	private String desDecryptString(String sKey, String in)
			throws CryptException {
		try {
			String out;
			SecretKey key = getDESKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

			Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);

			byte[] buffer = getHexArray(in);
			byte[] decrypted = cipher.doFinal(buffer);
			out = new String(decrypted, CHAR_SET);
			Arrays.fill(decrypted, (byte) 0x00);
			Arrays.fill(buffer, (byte) 0x00);
			return out;
		} catch (Exception e) {
			throw new CryptException(e.toString());
		}
	}



	private String aesEncryptString(String sKey, String in, CryptEncType type)
			throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, NumberFormatException {

		String sRet = "";

		Key key = getAESKey(sKey, type);
		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));
		Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		int iSizeBuffer = 0;
		byte[] pbData = in.getBytes(CHAR_SET);
		// A whole-block text whose last byte is 1 to 15 would be read back as padding, so it gets a block of zeros
		boolean bZeroPad = pbData.length % 16 == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0 && pbData[pbData.length - 1] < 16;
		if (pbData.length % 16 == 0 && !bZeroPad) {
			iSizeBuffer = pbData.length;
		} else {
			iSizeBuffer = (pbData.length / 16 + 1) * 16;
		}
		byte[] pbDataResized = new byte[iSizeBuffer];

		int iBlankData = 0;

		for (int i = 0; i < iSizeBuffer; i++) {
			// Fill into byte buffer with PKCS#7 padding
			if (i >= pbData.length) {
				iBlankData = iSizeBuffer - i;
				for (int k = i; k < iSizeBuffer; k++) {
					// Fill the leftover with number of blank bytes
					pbDataResized[k] = bZeroPad ? 0 : (byte) (iBlankData);
					i++;
				}
			} else {
				pbDataResized[i] = pbData[i];
			}
		} /* end for */

		int cnt_blank = 0;
		if (!bZeroPad && iSizeBuffer > 0 && pbDataResized[iSizeBuffer - 1] == 0x00) {
			int iPaddingValue;
			for (int i = iSizeBuffer - 1; i > 0; i--) {
				if (pbDataResized[i] != 0x00)
					break;
				cnt_blank = i;
			}
			if (cnt_blank > 0) {
				iPaddingValue = iSizeBuffer - cnt_blank;
				for (int i = cnt_blank; i < iSizeBuffer; i++) {
					pbDataResized[i] = (byte) iPaddingValue;
				}
			}
		}

		byte[] encrypted = cipher.doFinal(pbDataResized);
		sRet = getHexFromByte(encrypted);


		Arrays.fill(pbDataResized, (byte) 0x00);
		Arrays.fill(pbData, (byte) 0x00);

		return sRet;
	}

	private String aesDecryptString(String sKey, String in, CryptEncType type)
			throws CryptException {

		String sRet = null;

		try {
			Key key = getAESKey(sKey, type);
			IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));

			Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);

			byte[] pbCipher =null;
			pbCipher = getHexArray(in);
			byte[] pbPlain = cipher.doFinal(pbCipher);

			int iPadding = pbPlain[pbPlain.length - 1];
			boolean bPadding = true;
			if (iPadding > 0 && iPadding < 16) {
				bPadding = true;
			} else {
				bPadding = false;
			}

			if (bPadding) {
				for (int i = pbPlain.length - 1; i >= pbPlain.length - iPadding; i--) {
					if (pbPlain[i] > 0 && pbPlain[i] < 16) {
						pbPlain[i] = 0;
					} else {
						break;
					}
				}
			}

			sRet = new String(pbPlain, CHAR_SET);
			Arrays.fill(pbPlain, (byte) 0x00);
		} catch (Exception e) {
			throw new CryptException(e.toString());
		}
		return sRet.replaceAll("\\u0000", "");


	}

	/**
	 * String로 된 16진 데이타를 byte 배열로 바꾼다.
	 * @param sOrg - 바꿀 String
	 * @return - byte배열로 바뀐 바이너리 데이타
	 */
	private byte[] getHexArray(String sOrg) {

		byte bArray[] = null;

		String sTemp = replaceAll(sOrg.toUpperCase().replace(' ', '+'), "%2B", "+");
		if (sTemp.indexOf("+") > 0 ) {
			String sArray[] = Util.split(sOrg.toUpperCase(), "+");

			bArray = new byte[ sArray.length ];

			for(int i=0;i<sArray.length;i++)
				bArray[i] = getByteFromHex(sArray[i]);
		} else {
			int len = sOrg.length()/2;
			bArray = new byte[len];
			for(int i=0;i<len;i++)
				bArray[i] = getByteFromHex(sOrg.substring(i*2, i*2+2));
		}
		return bArray;
	}

    private int indexOf(String str, String strSub, int nFrom) {
    	if (str == null) return -1;
    	try {
    		return str.indexOf(strSub, nFrom);
    	} catch(NullPointerException e) {
    		return -1;
    	}
    }

    private String substring(String str, int nBeginIndex, int nEndIndex) {
    	if (str == null) return null;
    	try {
    		return str.substring(nBeginIndex, nEndIndex);
    	} catch(StringIndexOutOfBoundsException e) {
    		return null;
    	} catch(IndexOutOfBoundsException e) {
    		return null;
    	}
    }

    private String replaceData(String str, int nOffset, int nLength, String strReplacement) {
    	if (str == null) return null;

    	return new StringBuffer(String.valueOf(substring(str, 0, nOffset))).append(strReplacement).append(substring(str, nOffset + nLength, str.length())).toString();
    }

    private String replaceAll(String str, String strRegEx, String strReplacement) {
    	if (str == null || strRegEx == null || strReplacement == null) return null;

    	String retString = str;

    	int nOffset;
    	for(int i = 0; i < retString.length(); i = nOffset+strReplacement.length()) {
    		if ((nOffset=indexOf(retString, strRegEx, i)) == -1) return retString;
   			if ((retString = replaceData(retString, nOffset, strRegEx.length(), strReplacement)) == null) return null;
    	}

    	return retString;
    }

	private String getHexFromByte(byte[] bBytes) {
		StringBuffer sb = new StringBuffer(bBytes.length*3);
		for(int i=0;i<bBytes.length;i++) {
			String sTemp = null;
			if( bBytes[i] < 0 )
				sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
			else
				sTemp = Integer.toHexString(bBytes[i]).toLowerCase();

			if(sTemp.length() < 2) {
				sb.append(new StringBuffer("0").append(sTemp).toString());
			} else
				sb.append(sTemp);
		}
		return sb.toString();
	}

	private byte getByteFromHex(String sHex) {
		char cTemp[] = sHex.toUpperCase().toCharArray();
		byte bTemp = 0;
		for(int k=0;k<cTemp.length;k++) {
			switch(k) {
				case 0:
					if(cTemp[k] >= 'A')
						bTemp += (cTemp[k] - 'A' + 0x0A)*0x10;
					else
						bTemp += (cTemp[k] - '0')*0x10;
					break;
				case 1:
					if(cTemp[k] >= 'A')
						bTemp += (cTemp[k] - 'A' + 0x0A);
					else
						bTemp += (cTemp[k] - '0');
					break;
				default:
					bTemp = 0;
					break;
			}
		}

		return bTemp;
	}
}
