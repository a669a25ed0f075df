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
import javax.servlet.http.HttpServletRequest;

public class Crypto {
    static final String AES_CIPHER_TRANS = "AES/CBC/NoPadding";
    static final String AES_KEY_GEN_TRANS = "AES";
    static final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
    static final String KEY_GEN_TRANS = "DESede";
    static final String DES_CIPHER_TRANS = "DES/CBC/PKCS5Padding";
    static final String DES_KEY_GEN_TRANS = "DES";
	static final int BUFSIZE = 2048;
	static final String CHAR_SET = "EUC-KR";

    private static Crypto crypto = null;

    private Crypto() {
        try {
            Security.addProvider((Provider) Class.forName(
                    "com.ibm.crypto.provider.IBMJCE").newInstance());
        } catch (Exception e) {
            try {
                Security.addProvider((Provider) Class.forName(
                        "com.sun.crypto.provider.SunJCE").newInstance());
            } catch (Exception err) {
                System.out.println(Util.getStackTrace(err));
            }
        }
    }

    public static Crypto getInstance() {
        if (crypto == null)
            crypto = new Crypto();
        return crypto;
    }
    
    private String seedEncryptString(String sKey, String in) throws BadPaddingException, IllegalBlockSizeException,
        UnsupportedEncodingException, InvalidKeyException,  InvalidKeySpecException,
        NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, CryptException {
		return CryptoSeed.seedEnc(sKey, in);
	}
    
    private String seedDecryptString(String sKey, String in) throws BadPaddingException, IllegalBlockSizeException,
        UnsupportedEncodingException, InvalidKeyException,  InvalidKeySpecException,
        NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, CryptException {
		return CryptoSeed.seedDec(sKey, in);
	}
    
    private SecretKey getKey(String sValue) throws InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] rawkey = new byte[24];
        byte[] bTemp;
        if (sValue.getBytes(CHAR_SET).length < 24) {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length); // 복사.
            for (int i=bTemp.length; i<24; i++) {
                rawkey[i] = 0x20;
            }
            Arrays.fill(bTemp,(byte)0x00); //초기화
        }
        else {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, 24);
            Arrays.fill(bTemp,(byte)0x00); //초기화
        }
        DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory
                .getInstance(KEY_GEN_TRANS);
        SecretKey key = keyfactory.generateSecret(keyspec);
        Arrays.fill(rawkey,(byte)0x00); //초기화
        return key;
    }
    
    private SecretKey getDESKey(String sValue) throws InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] rawkey = new byte[8];
        byte[] bTemp;
        if (sValue.getBytes(CHAR_SET).length < 8) {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length); // 복사.
            for (int i=bTemp.length; i<8; i++) {
                rawkey[i] = 0x20;
            }
            Arrays.fill(bTemp,(byte)0x00); //초기화
        }
        else {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, 8);
            Arrays.fill(bTemp,(byte)0x00); //초기화
        }
        DESKeySpec keyspec = new DESKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory
                .getInstance(DES_KEY_GEN_TRANS);
        SecretKey key = keyfactory.generateSecret(keyspec);
        Arrays.fill(rawkey,(byte)0x00); //초기화
        return key;
    }

    private Key getAESKey(String sValue, CryptEncType type) throws InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException {

        byte[] rawkey;
        byte[] bTemp;
        int keysize = 0;

        if (type.equals(CryptEncType.AES128)) {
            rawkey = new byte[16];
            keysize = 16;
        } else if (type.equals(CryptEncType.AES192)) {
            rawkey = new byte[24];
            keysize = 24;
        } else {
            rawkey = new byte[32];
            keysize = 32;
        }

        if (sValue.getBytes(CHAR_SET).length < keysize) {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
            for (int i=bTemp.length; i<keysize; i++) {
                rawkey[i] = 0x20;
            }
            Arrays.fill(bTemp,(byte)0x00);
        }
        else {
            bTemp = sValue.getBytes(CHAR_SET);
            System.arraycopy(bTemp, 0, rawkey, 0, keysize);
            Arrays.fill(bTemp,(byte)0x00);
        }
        Key key = new SecretKeySpec(rawkey, "AES");
        Arrays.fill(rawkey,(byte)0x00);
        return key;
    }

    private byte[] getIV(String sValue) throws UnsupportedEncodingException {
        byte[] iv = new byte[8];
        byte[] bTemp;
        if (sValue.getBytes(CHAR_SET).length < 8) {
            bTemp = sValue.getBytes(CHAR_SET);
            for (int i = 0; i < bTemp.length; i++)
                iv[i] = bTemp[i];
            for (int i=bTemp.length; i<8; i++) {
                iv[i] = 0x20;
            }
            Arrays.fill(bTemp,(byte)0x00);
        }
        else {
            bTemp = sValue.getBytes(CHAR_SET);
            for (int i = 0; i < 8; i++)
                iv[i] = bTemp[i];
            Arrays.fill(bTemp,(byte)0x00);
        }
        return iv;
    }

    private byte[] getAESIV(String sValue) throws UnsupportedEncodingException {
        byte[] iv = new byte[16];
        int keySize = 16;
        byte[] bTemp;
        if (sValue.getBytes(CHAR_SET).length < keySize) {
            bTemp = sValue.getBytes(CHAR_SET);
            for (int i = 0; i < bTemp.length; i++)
                iv[i] = bTemp[i];
            for (int i=bTemp.length; i< keySize; i++) {
                iv[i] = 0x20;
            }
            Arrays.fill(bTemp,(byte)0x00);
        }
        else {
            bTemp = sValue.getBytes(CHAR_SET);
            for (int i = 0; i < keySize; i++)
                iv[i] = bTemp[i];
            Arrays.fill(bTemp,(byte)0x00);
        }
        return iv;
    }

    /**
     * 스트링배열을 암호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 암호화할 문자열
     * @return 암호화된 스트링
     * @throws java.security.spec.InvalidKeySpecException 
     * @throws java.io.UnsupportedEncodingException 
     * @throws javax.crypto.IllegalBlockSizeException 
     * @throws javax.crypto.BadPaddingException 
     */
    protected String tdesEncryptString(String sKey, String in) throws BadPaddingException,
        IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
        InvalidAlgorithmParameterException {

        SecretKey key = getKey(sKey);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        byte[] buffer = in.getBytes(CHAR_SET);
        byte[] encrypted = cipher.doFinal(buffer);

        String out = getHexFromByte(encrypted);

        Arrays.fill(encrypted,(byte)0x00);
        Arrays.fill(buffer,(byte)0x00);
        
        return out;
    }

    /**
     * 스트링배열을 복호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 복호화할 문자열
     * @return 복호화된 스트링
     * @throws CryptException 
     */
    protected String tdesDecryptString(String sKey, String in) throws CryptException {

    	String out = null;
    	
        try {
            SecretKey key = getKey(sKey);
            IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
            Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] buffer = getHexArray(in);
            byte[] decrypted = cipher.doFinal(buffer);
            
            out = new String(decrypted, CHAR_SET);
            Arrays.fill(decrypted,(byte)0x00);
            Arrays.fill(buffer,(byte)0x00);
            
        } catch (Exception ex) {
        	System.out.println(Util.getStackTrace(ex));
        	throw new CryptException(ex.toString());
        }
        return out;
    }

    /**
     * 스트링배열을 암호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 암호화할 문자열
     * @return 암호화된 스트링
     * @throws CryptException
     */
    private String desEncryptString(String sKey, String in) throws CryptException {
    	try {
        	
            SecretKey key = getDESKey(sKey);
            IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
            Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    
            byte[] buffer = in.getBytes(CHAR_SET);
            byte[] encrypted = cipher.doFinal(buffer);
    
            String out = getHexFromByte(encrypted);
    
            Arrays.fill(encrypted,(byte)0x00);
            Arrays.fill(buffer,(byte)0x00);
            return out;
            
        } catch (Exception ex) {
        	System.out.println(Util.getStackTrace(ex));
        	throw new CryptException(ex.toString());
        }
    	
    }

    /**
     * cookie token Decrypt
     * 
     * @param{request}
     * @return 복호화된 스트링
     * @throws CryptException
     * @throws Exception
     */
    protected String decryptToken(HttpServletRequest request, String value) throws BadPaddingException,
        IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
        InvalidAlgorithmParameterException, CryptException, Exception   {

        return decryptToken(SSOConfig.sSODomainEncType(request), SSOConfig.sSODomainTokenEncKey(request), value);
    }

    /**
     * cookie token Decrypt
     * 
     * @param{request}
     * @param{type}
     * @param{value}
     * @return 복호화된 스트링
     * @throws CryptException
     * @throws Exception
     */
    protected String decryptToken(HttpServletRequest request, CryptEncType type, String value) throws BadPaddingException,
        IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
        InvalidAlgorithmParameterException, CryptException, Exception   {

        return decryptToken(type, SSOConfig.sSODomainTokenEncKey(request), value);
    }

    /**
     * cookie token Decrypt
     * 
     * @param{type}
     * @param{key}
     * @param{value}
     * @return 복호화된 스트링
     * @throws CryptException
     */
    protected String decryptToken(CryptEncType type, String key, String value) throws BadPaddingException,
        IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
        InvalidAlgorithmParameterException, CryptException {

        String returnValue = "";

        if( key == null || "".equals(key) || value == null || "".equals(value) )    {
            return returnValue;
        }

        if( type.equals(CryptEncType.DES) ) {
            returnValue = desDecryptString(key, value);

        }else if( type.equals(CryptEncType.AES128) ) {
            returnValue = aesDecryptString(key, value, type);

        }else if( type.equals(CryptEncType.AES192) ) {
            returnValue = aesDecryptString(key, value, type);

        }else if( type.equals(CryptEncType.AES256) ) {
            returnValue = aesDecryptString(key, value, type);

        }else if( type.equals(CryptEncType.SEED128) ) {
            returnValue = seedDecryptString(key, value);

        }else if( type.equals(CryptEncType.TripleDES) ) {
            returnValue = tdesDecryptString(key, value);

        }

        return returnValue;
    }

    /**
     * cookie token Encrypt
     * 
     * @param{request}
     * @param{value}
     * @return 암호화된 스트링
     * @throws CryptException
     * @throws Exception
     */
    protected String encryptToken(HttpServletRequest request, String value) throws Exception {

        String returnValue = "";

        if( value == null || "".equals(value) )    {
            return returnValue;
        }
        String key = SSOConfig.sSODomainTokenEncKey(request);

        if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.DES) ) {
            
            returnValue = desEncryptString(key, value);

        }else if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES128) ) {
            returnValue = aesEncryptString(key, value, CryptEncType.AES128);

        }else if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES192) ) {
            returnValue = aesEncryptString(key, value, CryptEncType.AES192);

        }else if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES256) ) {
            returnValue = aesEncryptString(key, value, CryptEncType.AES256);

        }else if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.SEED128) ) {
            returnValue = seedEncryptString(key, value);

        }else if( SSOConfig.sSODomainEncType(request).equals(CryptEncType.TripleDES) ) {
            returnValue = tdesEncryptString(key, value);

        }

        return returnValue;
    }

    /**
     * cookie token Encrypt
     * 
     * @param{type}
     * @param{key}
     * @param{value}
     * @return 암호화된 스트링
     * @throws CryptException
     * @throws Exception
     */
    protected String encryptToken(CryptEncType type, String key, String value) throws Exception {

        String returnValue = "";

        if( key == null || "".equals(key) || value == null || "".equals(value) )    {
            return returnValue;
        }

        if( type.equals(CryptEncType.DES) ) {
            returnValue = desEncryptString(key, value);

        }else if( type.equals(CryptEncType.AES128) ) {
            returnValue = aesEncryptString(key, value, type);

        }else if( type.equals(CryptEncType.AES192) ) {
            returnValue = aesEncryptString(key, value, type);

        }else if( type.equals(CryptEncType.AES256) ) {
            returnValue = aesEncryptString(key, value, type);

        }else if( type.equals(CryptEncType.SEED128) ) {
            returnValue = seedEncryptString(key, value);

        }else if( type.equals(CryptEncType.TripleDES) ) {
            returnValue = tdesEncryptString(key, value);

        }

        return returnValue;
    }

    /**
     * Token String 복호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 복호화할 문자열
     * @return 복호화된 스트링
     * @throws CryptException
     */
    private String desDecryptString(String sKey, String in) throws CryptException {
    	
    	try {
        	
            SecretKey key = getDESKey(sKey);
            IvParameterSpec iv = new IvParameterSpec(getIV(sKey));
            Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
    
            byte[] buffer = getHexArray(in);
            byte[] decrypted = cipher.doFinal(buffer);
            
            String out = new String(decrypted, CHAR_SET);
            Arrays.fill(decrypted,(byte)0x00);
            Arrays.fill(buffer,(byte)0x00);
            
            return out;
            
        } catch (Exception ex) {
        	System.out.println(Util.getStackTrace(ex));
        	throw new CryptException(ex.toString());
        }
    }

    /**
     * Token String 암호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 암호화할 문자열
     * @param{type}
     * @return 암호화된 스트링
     * @throws java.io.UnsupportedEncodingException 
     * @throws javax.crypto.IllegalBlockSizeException 
     * @throws javax.crypto.BadPaddingException 
     * @throws java.security.spec.InvalidKeySpecException 
     * @throws NumberFormatException 
     */
    private String aesEncryptString(String sKey, String in, CryptEncType type) throws BadPaddingException,
        IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException,
        InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
        InvalidAlgorithmParameterException, NumberFormatException {

        String sRet = "";
        Key key = getAESKey(sKey, type);
        IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));
        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        int iSizeBuffer = 0;
        byte[] pbData = in.getBytes(CHAR_SET);
        // A whole-block text whose last byte is 1 to 15 would be read back as padding, so it gets a block of zeros
        boolean bZeroPad = pbData.length % 16 == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0 && pbData[pbData.length - 1] < 16;
        if (pbData.length % 16 == 0 && !bZeroPad)
            iSizeBuffer = pbData.length;
        else {
            iSizeBuffer = ((pbData.length / 16) + 1) * 16;
        }
        byte[] pbDataResized = new byte[iSizeBuffer];
        for (int i = 0; i < iSizeBuffer; i++) {
            if (i < pbData.length)
                pbDataResized[i] = pbData[i];
            else {
                int iBlankData = iSizeBuffer - i;
                for (int k = i; k < iSizeBuffer; k++) {
                    pbDataResized[k] = bZeroPad ? 0 : (byte) iBlankData;
                    i++;
                }
            }
        }
        
        int cnt_blank = 0;
        if(!bZeroPad && iSizeBuffer > 0 && pbDataResized[iSizeBuffer-1] == 0x00) {
            for(int i=iSizeBuffer-1; i>0; i--) {
                if(pbDataResized[i] == 0x00 ) {
                    cnt_blank = i;
                } else {
                    break;
                }
            }
        }
        if(cnt_blank > 0) {
        	int iPaddingValue = iSizeBuffer-cnt_blank;
            for(int i=cnt_blank; i<iSizeBuffer; i++) {
            	pbDataResized[i] = (byte)iPaddingValue;
            }
        }
        

        byte[] encrypted = cipher.doFinal(pbDataResized);

        sRet = getHexFromByte(encrypted);

        Arrays.fill(pbDataResized,(byte)0x00);
        Arrays.fill(pbData,(byte)0x00);
            
        return sRet;
    }

    /**
     * Token String 복호화
     * 
     * @param{sKey} 암호화키
     * @param{in} 복호화할 문자열
     * @param{type}
     * @return 복호화된 스트링
     * @throws CryptException
     */
    private String aesDecryptString(String sKey, String in, CryptEncType type) throws CryptException{

        String sRet = null;
        try {
        	
            Key key = getAESKey(sKey, type);
            IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));
            Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] pbCipher = getHexArray(in);

            byte[] pbPlain = cipher.doFinal(pbCipher);

            int iPadding = pbPlain[pbPlain.length - 1];
            if (iPadding > 0 && iPadding < 16) {
                for(int i=pbPlain.length-1; i>=pbPlain.length-iPadding; i--) {
                    if(pbPlain[i] > 0x00 && pbPlain[i] < 0x10) {
                        pbPlain[i] = 0x00;
                    } else {
                        break;
                    }
                }
            }
            
            sRet = new String(pbPlain, CHAR_SET);
            Arrays.fill(pbPlain,(byte)0x00);   
        } catch (Exception ex) {
        	System.out.println(Util.getStackTrace(ex));
        	throw new CryptException(ex.toString());
        }
        
        return sRet.replaceAll("\\u0000","");
    }
    
    

	/**
	 * Hexa 값을 Byte Array로 변환
	 * 
	 * @param{sOrg} 변환하고자 하는 문자열
	 * @return 변환된 Byte Array
	 */
	private byte[] getHexArray(String sOrg) {
		byte[] bArray = null;
		
		if (replaceAll(sOrg.toUpperCase().replace(' ', '+'), "%2B", "+").indexOf("+") > 0) {
			String[] sArray = Util.split(sOrg.toUpperCase(), "+");
			bArray = new byte[sArray.length];
			
			for (int i = 0; i < sArray.length; i++)
				bArray[i] = getByteFromHex(sArray[i]);

		} else {
			int len = sOrg.length()/2;
			bArray = new byte[len];
			for (int i = 0; i < len; i++)
				bArray[i] = getByteFromHex(sOrg.substring(i*2, (i*2)+2));
		}
		return bArray;
	}

	/**
	 * 문자열에서 특정 문자열을 찾아 문자열의 위치를 반환
	 * 
	 * @param{str} 대상 문자열
	 * @param{strSub} 대상 문자열에서 찾을 문자열
	 * @param{nFrom} 검색 시작지점
	 * @return 찾은 문자열의 시작지점 , 없거나 null이면 -1
	 */
	private int indexOf(String str, String strSub, int nFrom) {

		if (str == null)
			return -1;

		try {
			return str.indexOf(strSub, nFrom);
		} catch (NullPointerException e) {
			return -1;
		}
	}

	/**
	 * 문자열을 주어진 위치부터 잘라낸다.
	 * 
	 * @param{str}
	 * @param{nBeginIndex}
	 * @param{nEndIndex}
	 * @return 반환된 문자열 , null이거나 범위를 벗어나면 null
	 */
	private String substring(String str, int nBeginIndex,
			int nEndIndex) {

		if (str == null)
			return null;

		try {
			return str.substring(nBeginIndex, nEndIndex);
		} catch (StringIndexOutOfBoundsException e) {
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	/**
	 * 문자열중 선택영역을 새로운 문자열로 치환
	 * 
	 * @param{str} 치환하고자하는 문자열
	 * @param{nOffset} 치환할 문자열의 시작 위치
	 * @param{nLength} 치환할 문자열의 길이
	 * @param{strReplacement} 치환대치 문자열
	 * @return 지정한 영역이 문자열로 치환된 문자열, 
	 * @return null - 문자열이 null  
	 */
	private String replaceData(String str, int nOffset, int nLength,
			String strReplacement) {
		if (str == null)
			return null;
		
		return this.substring(str, 0, nOffset) + strReplacement
					+ substring(str, nOffset + nLength, str.length());
	}

	/**
	 * 정규식을 사용하지 않는 스트링 replace함수
	 * 
	 * @param{str} 변경하고자 원본 문자열
	 * @param{strRegEx} 변경하고자 하는 문자열
	 * @param{strReplacement} 새롭게 대치할 새로운 문자열
	 * @return 변경 처리된 문자열, null - 입력스트링중 하나라도 null일경우
	 */
	private String replaceAll(String str, String strRegEx,
			String strReplacement) {

		if (str == null || strRegEx == null || strReplacement == null)
			return null;

		int nOffset;
		String retString = str;
		for (int i = 0; i < retString.length();) {
			if ((nOffset = this
					.indexOf(retString, strRegEx, i)) == -1)
				return retString;
			
			if ((retString = this.replaceData(retString, nOffset, strRegEx
					.length(), strReplacement)) == null)
				return null;
			
			i = nOffset + strReplacement.length();
		}
		return retString;
	}    

    /**
     * Byte Array를 Hexa 값으로 변환
     * 
     * @param{bBytes} Hexa값으로 변환할 Byte Array
     * @return 변환된 Hexa 값
     */
    private String getHexFromByte(byte[] bBytes) {
        StringBuffer sb = new StringBuffer(bBytes.length * 3);
        for (int i = 0; i < bBytes.length; i++) {
            String sTemp = null;
            if(bBytes[i] < 0x00 ) {
            	sTemp = Integer.toHexString(0x100 + bBytes[i]).toLowerCase();
            } else {
            	sTemp = Integer.toHexString(bBytes[i]).toLowerCase();
            }
            if (sTemp.length() < 2)
                sb.append("0" + sTemp);
            else
                sb.append(sTemp);
        }
        return (sb.toString());
    }

    /**
     * Hexa 값을 Byte값으로 변환
     * 
     * @param{sHex} Byte값으로 변환할 Hexa 문자열
     * @return 변환된 Byte
     */
    private byte getByteFromHex(String sHex) {
        char[] cTemp = sHex.toUpperCase().toCharArray();
        byte bTemp = 0;
        for (int k = 0; k < cTemp.length; k++) {
            switch (k) {
            case 0:
                if (cTemp[k] >= 'A')
                    bTemp += (cTemp[k] - 'A' + 10) * 16;
                else
                    bTemp += (cTemp[k] - '0') * 16;
                break;
            case 1:
                if (cTemp[k] >= 'A')
                    bTemp += (cTemp[k] - 'A' + 10);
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
