/*
 * Encrypts and decrypts SSO token and configuration strings with DES, triple DES, AES-128/192/256
 * or a SEED routine, picking the algorithm from a CryptEncType value. The public encryptToken and
 * decryptToken overloads check their inputs, dispatch to one private method per algorithm, and
 * turn any failure into an AgentException. Request-based overloads read the type and key from
 * SSOConfig, and the config methods read them from SSOPropertiy. Each algorithm derives its key
 * and its IV from the same key string by cutting or space-padding its UTF-8 bytes. Ciphertext
 * leaves as lowercase hex and comes back in through getHexArray.
 */
package com.quamera.sso.agent.crypto;

import com.quamera.sso.agent.SSOConfig;
import com.quamera.sso.agent.enums.CryptEncType;
import com.quamera.sso.agent.exception.AgentException;
import com.quamera.sso.agent.exception.ErrorCode;
import com.quamera.sso.agent.utils.SSOPropertiy;
import com.quamera.sso.agent.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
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

/**
 * Keeps no state per call: every method builds its own key, IV and Cipher, and the only field
 * besides constants is the instance cached by getInstance.
 */
@SuppressWarnings("restriction")
public class Crypto {

    /**
     * NoPadding means the AES cipher accepts only whole 16-byte blocks, so aesEncryptString adds
     * its own padding and aesDecryptString removes it.
     */
    static final String AES_CIPHER_TRANS = "AES/CBC/NoPadding";
    static final String AES_KEY_GEN_TRANS = "AES";
    /**
     * PKCS5 padding is handled by the cipher itself, so triple DES and DES accept any input length
     * and strip the padding on decrypt.
     */
    static final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
    static final String KEY_GEN_TRANS = "DESede";
    static final String DES_CIPHER_TRANS = "DES/CBC/PKCS5Padding";
    static final String DES_KEY_GEN_TRANS = "DES";
    
    static final int BUFSIZE = 2048;

    /**
     * Used for every string-to-byte conversion here: key material, IVs, plaintext and decrypted
     * output.
     */
    static final String CHAR_SET = "UTF-8";
    
    /**
     * Set on the first successful getInstance call and returned unchanged by every call after
     * that.
     */
    private static Crypto crypto = null;

    /**
     * Registers a JCE provider by class name: the IBM provider first, then SunJCE if loading the
     * first one throws anything.
     */
    private Crypto() throws AgentException {
        try {
            // Security.addProvider places the provider at the end of the list, so a provider
            // already installed for the same algorithm still takes precedence.
            Security.addProvider((Provider) Class
                    .forName("com.ibm.crypto.provider.IBMJCE").newInstance());
        } catch (Exception e) {
            try {
                Security.addProvider((Provider) Class
                        .forName("com.sun.crypto.provider.SunJCE").newInstance());
            } catch (Exception ex) {
                // Raised only when both providers fail; the message joins the first and second
                // failure so both causes stay visible.
                throw new AgentException(ErrorCode.FailedCrypt,e.toString() + " / " + ex.toString());
            }
        }
    }

    /**
     * Builds the instance on the first call only; if the constructor throws, crypto stays null and
     * the next call tries again.
     */
    public static Crypto getInstance() throws AgentException {
        if(crypto==null) {
            crypto=new Crypto();
        }
        return crypto;

    }
	
    /**
     * <p>seedEncryptString.</p>
     * 
     * SEED 암호화
     *
     * @param sKey 암호화 키
     * @param in 암호화 대상 문자열
     * @return String 암호화 적용된 문자열
     * @throws java.io.UnsupportedEncodingException
     */
    private String seedEncryptString(String sKey, String in) throws UnsupportedEncodingException {
    	// Hands the raw key string straight to CryptoSeed; none of the key or IV derivation below
    	// applies to SEED.
    	return CryptoSeed.seedEnc(sKey, in);
    }
    
    /**
     * <p>seedDecryptString.</p>
     * 
     * SEED 복호화
     *
     * @param sKey 복호화 키
     * @param in 복호화 대상 문자열
     * @return String 복호화 적용된 문자열
     * @throws java.io.UnsupportedEncodingException
     */
    private String seedDecryptString(String sKey, String in) throws UnsupportedEncodingException {
    	return CryptoSeed.seedDec(sKey, in);
    }


    /**
     * TDES 암호키 생성
     * @param sValue String Key Value
     * @return SecretKey 암호키
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    private SecretKey getKey(String sValue) throws UnsupportedEncodingException, InvalidKeyException, 
    	NoSuchAlgorithmException, InvalidKeySpecException {

        // DESede needs 24 key bytes, three 8-byte DES keys in a row.
        byte[] rawkey = new byte[24];

        // Shorter keys are padded with spaces: "secret" (6 bytes) becomes "secret" followed by 18
        // spaces. Longer keys keep only their first 24 UTF-8 bytes, so two keys that share those
        // 24 bytes give the same cipher key.
        if (sValue.getBytes(CHAR_SET).length < 24) {
        	byte[] bTemp = sValue.getBytes(CHAR_SET);
        	System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
        	for (int i = bTemp.length; i < 24; i++) {
                rawkey[i] = 0x20;
            }
        	// Zeroes the temporary byte copy of the key string once it has been copied.
        	Arrays.fill(bTemp, (byte)0);
        } else {
        	byte[] bTemp = sValue.getBytes(CHAR_SET);
        	System.arraycopy(bTemp, 0, rawkey, 0, 24);
        	Arrays.fill(bTemp, (byte)0);
        }

        DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
        SecretKey key = keyfactory.generateSecret(keyspec);
        // Clears the local raw key bytes after the SecretKey has been built from them.
        Arrays.fill(rawkey, (byte)0);

        return key;
    }
    
    /**
     * DES 암호키 생성
     * @param sValue String Key Value
     * @return SecretKey 암호키
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    private SecretKey getDESKey(String sValue) throws UnsupportedEncodingException, InvalidKeyException, 
    	NoSuchAlgorithmException, InvalidKeySpecException {
    	
    	// Single DES uses 8 key bytes, with the same cut-or-pad rule: "abc" becomes "abc" followed
    	// by 5 spaces.
    	final int KEY_SIZE = 8;
    	byte[] rawkey = new byte[KEY_SIZE];
    	
    	if (sValue.getBytes(CHAR_SET).length < KEY_SIZE) {
    		byte[] bTemp = sValue.getBytes(CHAR_SET);
    		System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
    		for (int i = bTemp.length; i < KEY_SIZE; i++) {
    			rawkey[i] = 0x20;
            }
    		Arrays.fill(bTemp, (byte)0);
    	} else {
    		byte[] bTemp = sValue.getBytes(CHAR_SET);
    		System.arraycopy(bTemp, 0, rawkey, 0, KEY_SIZE);
    		Arrays.fill(bTemp, (byte)0);
    	}
    	
    	DESKeySpec keyspec = new DESKeySpec(rawkey);
    	SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(DES_KEY_GEN_TRANS);
    	SecretKey key = keyfactory.generateSecret(keyspec);
    	Arrays.fill(rawkey, (byte)0);

    	return key;
    }

    /**
     * AES 암호화키 생성
     * @param sValue String Key Value
     * @param type 암호화 적용 방식 (키 길이 결정)
     * @return Key 암호키
     * @throws java.io.UnsupportedEncodingException
     */
    private Key getAESKey(String sValue, CryptEncType type) throws UnsupportedEncodingException {
        // The key length comes only from the type: AES128 gives 16 bytes, AES192 gives 24, and
        // every other value, AES256 included, gives 32.
        int keysize = 0;
        byte[] rawkey = null;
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

        // Same rule as getKey: "k1" with AES128 gives "k1" plus 14 spaces, and a 40-byte key with
        // AES256 keeps its first 32 bytes.
        if (sValue.getBytes(CHAR_SET).length < keysize) {
        	byte[] bTemp = sValue.getBytes(CHAR_SET);
        	System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);
        	for (int i = bTemp.length; i < keysize; i++) {
                rawkey[i] = 0x20;
            }
        	Arrays.fill(bTemp, (byte)0);
        } else {
        	byte[] bTemp = sValue.getBytes(CHAR_SET);
        	System.arraycopy(bTemp, 0, rawkey, 0, keysize);
        	Arrays.fill(bTemp, (byte)0);
        }

        // Builds the AES key directly with SecretKeySpec; no key factory or parity check is
        // involved, unlike the DES variants.
        Key key = new SecretKeySpec(rawkey, AES_KEY_GEN_TRANS);
        Arrays.fill(rawkey, (byte)0);

        return key;
    }

    // 키 문자열 앞 8바이트로 IV 생성 (부족분은 공백으로 채움)
    private byte[] getIV(String sValue) throws UnsupportedEncodingException {
	// The IV is 8 bytes, the DES block size, and comes from the same string as the key, so a given
	// key string always gives the same IV.
	byte[] iv = new byte[8];
		// Example: key "key" (3 bytes) gives the IV "key" followed by 5 spaces.
		if (sValue.getBytes(CHAR_SET).length < 8) {
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < bTemp.length; i++) {
			    iv[i] = bTemp[i];
			}

			for (int i = bTemp.length; i < 8; i++) {
			    iv[i] = 0x20;
			}

			Arrays.fill(bTemp, (byte) 0);


			return iv;
		} else {
			// For keys of 8 or more bytes the IV is just the first 8 bytes of the key string.
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < 8; i++) {
			    iv[i] = bTemp[i];
			}

			Arrays.fill(bTemp, (byte) 0);


			return iv;

		}
    }

    // 키 문자열 앞 16바이트로 AES IV 생성 (부족분은 공백으로 채움)
    private byte[] getAESIV(String sValue) throws UnsupportedEncodingException {
	// The AES IV is 16 bytes, the AES block size, whatever the key length chosen by the type.
	final int keySize = 16;
	byte[] iv = new byte[keySize];
		if (sValue.getBytes(CHAR_SET).length < keySize) {
			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < bTemp.length; i++) {
			    iv[i] = bTemp[i];
			}

			for (int i = bTemp.length; i < keySize; i++) {
			    iv[i] = 0x20;
			}

			Arrays.fill(bTemp, (byte) 0);


			return iv;
		} else {

			byte[] bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < keySize; i++) {
			    iv[i] = bTemp[i];
			}

			Arrays.fill(bTemp, (byte) 0);


			return iv;
		}
    }
    
    /**
     * <p>tdesEncryptString.</p>
     * 
     * TDES 암호화
     *
     * @param sKey 암호화 키
     * @param in 암호화 대상 문자열
     * @return String 암호화 적용된 문자열
     * @throws java.security.InvalidKeyException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    protected String tdesEncryptString(String sKey, String in) throws InvalidKeyException, UnsupportedEncodingException, 
    	NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, 
    		IllegalBlockSizeException, BadPaddingException {

    	// Both key and IV come from sKey, so the decryption side needs only that same string.
    	SecretKey key = getKey(sKey);
    	IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] buffer = in.getBytes(CHAR_SET);
        // PKCS5 padding always adds 1 to 8 bytes: a 5-byte input gives 8 cipher bytes (16 hex
        // chars), and an 8-byte input gives 16.
        byte[] encrypted = cipher.doFinal(buffer);
        // The cipher bytes are returned as lowercase hex, two characters per byte, so
        // tdesDecryptString can read them back through getHexArray.
        String out = getHexFromByte(encrypted);
        Arrays.fill(encrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);

        return out;
    }
    
    /**
     * <p>tdesDecryptString.</p>
     * 
     * TDES 복호화
     *
     * @param sKey 복호화 키
     * @param in 복호화 대상 문자열
     * @return String 복호화 적용된 문자열
     * @throws java.security.InvalidKeyException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    protected String tdesDecryptString(String sKey, String in) throws InvalidKeyException, UnsupportedEncodingException, 
    		NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, 
    			IllegalBlockSizeException, BadPaddingException {

    	String out = null;
    	SecretKey key = getKey(sKey);
    	IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // Accepts either plain hex pairs or '+'-separated values; see getHexArray.
        byte[] buffer = getHexArray(in);
        // doFinal checks and strips the PKCS5 padding; a wrong key or damaged input usually shows
        // up here as BadPaddingException.
        byte[] decrypted = cipher.doFinal(buffer);
        out = new String(decrypted, CHAR_SET);
        Arrays.fill(decrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);

        return out;
    }
    
    /**
     * <p>desEncryptString.</p>
     * 
     * DES 암호화
     *
     * @param sKey 암호화 키
     * @param in 암호화 대상 문자열
     * @return String 암호화 적용된 문자열
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private String desEncryptString(String sKey, String in) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, 
    	UnsupportedEncodingException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

    	// Works like tdesEncryptString but with the 8-byte DES key; the IV comes from getIV, the
    	// same as for triple DES.
    	SecretKey key = getDESKey(sKey);
    	IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

        Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] buffer = in.getBytes(CHAR_SET);        
        byte[] encrypted = cipher.doFinal(buffer);
        String out = getHexFromByte(encrypted);
        Arrays.fill(encrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);
        
        return out;
    }

    /**
     * Takes both the algorithm and the key from the SSOConfig settings that belong to this
     * request.
     */
    protected String decryptToken(HttpServletRequest request, String value)
    throws AgentException {
        return decryptToken(
                SSOConfig.sSODomainEncType(request),
                SSOConfig.sSODomainTokenEncKey(request), value);
    }

    /**
     * <p>decryptToken.</p>
     * 
     * 토큰 복호화 (시스템 설정과 무관하게 설정값 변경 가능)
     *
     * @param request 접속 사용자 요청 정보
     * @param type 암호화 적용 방식
     * @param value 복호화 대상 문자열
     * @return String 복호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String decryptToken(HttpServletRequest request, CryptEncType type, String value)
    throws AgentException {
        // The caller chooses the algorithm, but the key still comes from the request's SSOConfig
        // settings.
        return decryptToken(type, SSOConfig.sSODomainTokenEncKey(request), value);
    }
    
    /**
     * <p>decryptToken.</p>
     * 
     * 토큰 복호화 (시스템 설정과 무관하게 설정값 변경 가능)
     *
     * @param type 암호화 적용 방식
     * @param key 암호화 키
     * @param value 복호화 대상 문자열
     * @return String 복호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String decryptToken(CryptEncType type, String key, String value) throws AgentException{
        // A null or empty key or value returns "" without touching any cipher, so callers cannot
        // tell an empty result from a skipped one.
        String returnValue = "";
        if (key == null || "".equals(key)) {
            return returnValue;
        }
        if( value==null || "".equals(value ) ) {
            return returnValue;
        }

        try {

        	// A type that matches none of the branches leaves returnValue as "", and a null type
        	// throws inside the try and so ends up as a FailedDecrypt error.
        	if (type.equals(CryptEncType.DES)) {
        		returnValue = desDecryptString(key, value);
        	} else if (type.equals(CryptEncType.AES128)) {
        		returnValue = aesDecryptString(key, value, type);
        	} else if (type.equals(CryptEncType.AES192)) {
        		returnValue = aesDecryptString(key, value, type);
        	} else if (type.equals(CryptEncType.AES256)) {
        		returnValue = aesDecryptString(key, value, type);
        	} else if (type.equals(CryptEncType.SEED128)) {
        		returnValue = seedDecryptString(key, value);
        	} else if (type.equals(CryptEncType.TDES)) {
        		returnValue = tdesDecryptString(key, value);
        	}
        } catch (Exception e) {
        
        	// Every exception from the branches, runtime ones included, is turned into
        	// FailedDecrypt carrying only e.toString().
        	throw new AgentException(ErrorCode.FailedDecrypt,e.toString());
           
        }
        
        return returnValue;
    }
    
    /**
     * <p>encryptToken.</p>
     * 
     * 토큰 암호화
     *
     * @param request 접속 사용자 요청 정보
     * @param value 암호화 대상 문자열
     * @return String 암호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String encryptToken(HttpServletRequest request, String value) throws AgentException {
        // Only value is checked here; the key from SSOConfig is used as it is, so a null key fails
        // inside the try and is reported as FailedEncrypt.
        String returnValue = "";
        
        if (value == null || "".equals(value)) {
            return returnValue;
        }

        String key = SSOConfig.sSODomainTokenEncKey(request);
        
        try {

        	// sSODomainEncType is looked up again for each comparison until one matches; a type
        	// outside these six leaves the result "".
        	if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.DES)) {
        		returnValue = desEncryptString(key, value);
        	} else if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES128)) {
        		returnValue = aesEncryptString(key, value, CryptEncType.AES128);
        	} else if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES192)) {
        		returnValue = aesEncryptString(key, value, CryptEncType.AES192);
        	} else if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.AES256)) {
        		returnValue = aesEncryptString(key, value, CryptEncType.AES256);
        	} else if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.SEED128)) {
        		returnValue = seedEncryptString(key, value);
        	} else if (SSOConfig.sSODomainEncType(request).equals(CryptEncType.TDES)) {
        		returnValue = tdesEncryptString(key, value);
        	}
        	
        } catch (Exception e) {
        
        	throw new AgentException(ErrorCode.FailedEncrypt,e.toString());
           
        }
        
        return returnValue;
    }

    /**
     * <p>encryptToken.</p>
     * 
     * 토큰 암호화 
     *
     * @param type 암호화 적용 방식
     * @param key 암호화 키
     * @param value 암호화 대상 문자열
     * @return String 암호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String encryptToken(CryptEncType type, String key, String value)
    throws AgentException {
        String returnValue = "";

        // Unlike the request-based overload, an empty key here also returns "" instead of raising
        // an error.
        if (key == null || "".equals(key) || value == null || "".equals(value)) {
            return returnValue;
        }

        try {

        	if (type.equals(CryptEncType.DES)) {
        		returnValue = desEncryptString(key, value);
        	} else if (type.equals(CryptEncType.AES128)) {
        		returnValue = aesEncryptString(key, value, type);
        	} else if (type.equals(CryptEncType.AES192)) {
        		returnValue = aesEncryptString(key, value, type);
        	} else if (type.equals(CryptEncType.AES256)) {
        		returnValue = aesEncryptString(key, value, type);
        	} else if (type.equals(CryptEncType.SEED128)) {
        		returnValue = seedEncryptString(key, value);
        	} else if (type.equals(CryptEncType.TDES)) {
        		returnValue = tdesEncryptString(key, value);
        	}
        	
        } catch (Exception e) {
        
        	throw new AgentException(ErrorCode.FailedEncrypt,e.toString());
           
        }
        
        return returnValue;
    }

    /**
     * <p>encryptConfig.</p>
     * 
     * 	설정값 암호화
     *
     * @param sValue 암호화 대상 문자열
     * @return String 암호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String encryptConfig(String sValue) throws AgentException{
        // Uses the type and key from SSOPropertiy; if that key is empty, the value comes back as
        // "" and is not encrypted.
        return encryptToken(SSOPropertiy.getEncType(), SSOPropertiy.getEncKey(), sValue);
    }

    /**
     * <p>decryptConfig.</p>
     * 
     * 설정값 복호화
     *
     * @param sValue 복호화 대상 문자열
     * @return String 복호화 결과 문자열
     * @throws com.quamera.sso.agent.exception.AgentException
     */
    public String decryptConfig(String sValue) throws AgentException {
        // The counterpart of encryptConfig, so a value encrypted there decrypts here as long as
        // the SSOPropertiy type and key stay the same.
        return decryptToken(SSOPropertiy.getEncType(), SSOPropertiy.getEncKey(), sValue);
    }

    
    /**
     * <p>desDecryptString.</p>
     * 
     * DES 방식 복호화
     *
     * @param sKey 복호화 키
     * @param in 복호화 대상 문자열
     * @return String 복호화 결과 문자열
     * @throws java.security.InvalidKeyException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private String desDecryptString(String sKey, String in) throws InvalidKeyException, 
    	UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, 
    		NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, 
    			BadPaddingException {

    	// The mirror of desEncryptString: the same 8-byte key and IV rules, with PKCS5 padding
    	// removed by the cipher.
    	SecretKey key = getDESKey(sKey);
    	IvParameterSpec iv = new IvParameterSpec(getIV(sKey));

        Cipher cipher = Cipher.getInstance(DES_CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] buffer = getHexArray(in);
        byte[] decrypted = cipher.doFinal(buffer);
        String out = new String(decrypted, CHAR_SET);
        Arrays.fill(decrypted, (byte)0);
        Arrays.fill(buffer, (byte)0);
        return out;
    }


    /**
     * <p>aesEncryptString.</p>
     * 
     * AES 방식 암호화
     *
     * @param sKey 암호화 키
     * @param in 암호화 대상 문자열
     * @return String 암호화 결과 문자열 
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private String aesEncryptString(String sKey, String in, CryptEncType type) throws InvalidKeyException, 
    	InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, 
    		InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // Returned as lowercase hex; the plaintext is padded by hand so that aesDecryptString can
        // strip it again.
        String sRet = "";

        Key key = getAESKey(sKey, type);
        IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));

    	final int BLOCK_SIZE = 16; 

        // With NoPadding, doFinal throws IllegalBlockSizeException unless the buffer length is a
        // multiple of 16, and the sizing below makes sure it is.
        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        // padding 처리
        // *요놈은 byte로 처리해야 하기때문에, 꼭 알아둘 것!
        int iSizeBuffer = 0;
        
        byte[] pbData = in.getBytes(CHAR_SET);
        // A whole-block text whose last byte is 1 to 15 would be read back as padding, so it gets a block of 0x00
        boolean zeroPad = pbData.length % BLOCK_SIZE == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0 && pbData[pbData.length - 1] < BLOCK_SIZE;

        // The buffer grows to the next multiple of 16 unless the text already fills whole blocks
        // and no zero block is needed. Examples: 20 bytes becomes 32; 16 bytes ending in 'A' stays
        // 16; 16 bytes ending in 0x05 becomes 32.
        if ((pbData.length % BLOCK_SIZE) == 0 && !zeroPad) {
	        iSizeBuffer = pbData.length ;
        } else {
	        iSizeBuffer = (pbData.length / BLOCK_SIZE + 1 ) * BLOCK_SIZE;
        }

	byte[] pbDataResized = new byte[iSizeBuffer];

	// Copies the text, then fills the remaining bytes with their count (20 bytes in a 32-byte
	// buffer gives twelve 0x0C), or with 0x00 when zeroPad is set. The inner loop moves i to the
	// end, so the outer loop stops after one fill.
	int iBlankData = -1; // padding value
	for (int i = 0; i < iSizeBuffer; i++) {
	    if (i >= pbData.length) {
	        iBlankData = iSizeBuffer - i  ;
			for (int k = i  ; k < iSizeBuffer; k ++	) {
			    pbDataResized[k] = zeroPad ? 0 : (byte) iBlankData;
			    i ++	;
			}
	    }
	    else {
	        pbDataResized[i] = pbData[i];
	    }
	}


        // 끝부분의 0x00 바이트를 padding 값으로 치환
		int cnt_blank = 0;
        // This is only reached when no padding was added and the text ends in 0x00 bytes. Example:
        // 16 bytes ending in three zeros gives cnt_blank 13, and those three bytes become 0x03.
        // The scan stops before index 0, so cnt_blank is never 0 for a nonzero run.
        if(!zeroPad && pbDataResized[iSizeBuffer-1] == 0x00) {
            for(int i = iSizeBuffer-1; i > 0 ; i--) {
		if(pbDataResized[i] == 0x00) {
		    cnt_blank = i;
		}
		else {
		    break;
		}
            }	/* end for */
	    if(cnt_blank > 0 ) {
		int iPaddingValue = iSizeBuffer - cnt_blank; 
		for(int i = cnt_blank; i < iSizeBuffer; i++) {
		    pbDataResized[i] = (byte) iPaddingValue;
		}
	    }
        }
		
        // UTF-8 bytes above 0x7F are negative in Java, so a text whose last byte is such a byte is
        // neither zero-padded nor given a count pad.
        byte[] encrypted = cipher.doFinal(pbDataResized);
        // Converts the ciphertext bytes to lowercase hex before the buffers are cleared below.
        sRet = getHexFromByte(encrypted);
		
        Arrays.fill(pbDataResized, (byte)0);
        Arrays.fill(pbData, (byte)0);
        
     	return sRet;
    }
    
    /**
     * <p>aesDecryptString.</p>
     * 
     * AES 방식 복호화
     *
     * @param sKey 복호화 키
     * @param in 복호화 대상 문자열
     * @return String 복호화 결과 문자열
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidKeyException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private String aesDecryptString(String sKey, String in, CryptEncType type) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        String sRet = null;

        Key key = getAESKey(sKey, type);
        IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey));

        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        
        // Ciphertext comes back through getHexArray, so its length must be a multiple of 16 bytes
        // or doFinal throws IllegalBlockSizeException.
        byte[] pbCipher = getHexArray(in);
        byte[] pbPlain = cipher.doFinal(pbCipher);
        // Reads the last byte as a signed value; only 1 to 15 count as a pad length, which matches
        // the encrypt side, since it never writes a pad of 16.
        int iPadding = pbPlain[pbPlain.length-1];
	if ( iPadding > 0 && iPadding < 16) {
	// 끝부분의 padding 바이트를 제거
	for(int i = pbPlain.length-1; i >= pbPlain.length - iPadding; i--) {
		if(pbPlain[i] > 0x00 &&  pbPlain[i] < 16 ) {
		    pbPlain[i] = 0x00;
		}
		else {
		    break;
		}
	}
	}

	sRet = new String(pbPlain, CHAR_SET);
	// Removes every NUL character anywhere in the text, which drops the zeroed padding and the
	// zero blocks from zeroPad, along with any NUL in the original text.
	sRet = sRet.replaceAll("\0", "");

        Arrays.fill(pbPlain, (byte)0);
        
        return sRet;
    }
    
    // hex 문자열 (또는 '+' 구분 문자열)을 바이트 배열로 변환
    private byte[] getHexArray(String sOrg) {
        byte[] bArray = null;
        if ( replaceAll( sOrg.toUpperCase().replace(' ' ,'+'), "%2B", "+").indexOf("+") > 0 ) {
            String[] sArray = Util.split(sOrg.toUpperCase(), "+");
            bArray = new byte[sArray.length];
            for( int i = 0; i < sArray.length; i++ ) {
                bArray[i] = getByteFromHex(sArray[i]);
            }
            return bArray;
        } else {
            int len = sOrg.length() / 2;
            bArray = new byte[len];
            for( int i = 0; i < len; i++ ) {
                bArray[i] = getByteFromHex(sOrg.substring(i*2,i*2+2));
            }
            return bArray;
        }
    }

    /**
     * Returns -1 for a null string, the same result as no match, so replaceAll can treat both
     * alike.
     */
    private int indexOf(String str, String strSub, int nFrom) {
        if(str == null) {
            return -1;
        }

        try {
            return str.indexOf(strSub, nFrom);
        } catch (NullPointerException e) {
            
            e.printStackTrace();

            return -1;
        }
    }
    
    /**
     * Returns null instead of throwing when the indices are out of range, and prints the stack
     * trace.
     */
    private String substring(String str, int nBeginIndex, int nEndIndex) {
        if(str == null) {
            return(null);
        }

        try {
            return str.substring(nBeginIndex, nEndIndex);
        } catch (StringIndexOutOfBoundsException e) {
            
            e.printStackTrace();

            return(null);
        } catch (IndexOutOfBoundsException e) {
            
      		e.printStackTrace();

            return(null);			
        }
    }
    

    /**
     * Splices the text together: the part before nOffset, then strReplacement, then the part after
     * the nLength replaced characters.
     */
    private String replaceData(String str, int nOffset, int nLength, String strReplacement) {
        if(str == null)
            return(null);

        return substring(str, 0, nOffset) + strReplacement + substring(str, nOffset + nLength, str.length());
    }    
    
    /**
     * Despite the parameter name, the pattern is matched as literal text, not as a regex. Example:
     * ("A%2BB", "%2B", "+") gives "A+B".
     */
    private String replaceAll(String str, String strRegEx, String strReplacement) {
        if( str == null || strRegEx == null || strReplacement == null )
            return(null);

        String retString = str;
        int nOffset;

        for(int i = 0; i < retString.length() ; ) {
            nOffset = indexOf(retString, strRegEx, i);

            if(nOffset == -1)
                return(retString);
            
            retString = replaceData(retString, nOffset, strRegEx.length(), strReplacement);

            if(retString == null)
                return(null);

            // Searching resumes after the inserted text, so a replacement that contains the search
            // text is not matched again.
            i = nOffset + strReplacement.length();
        }

        return(retString);
    }
    
    /**
     * Writes each byte as two lowercase hex digits. Negative bytes are shifted by 256 first, so -1
     * becomes 255 and "ff", and 10 becomes "a", padded to "0a".
     */
    private String getHexFromByte(byte[] bBytes) {
    
        StringBuffer sb = new StringBuffer(bBytes.length * 3);

        String sTemp = null;
        for (int i = 0; i < bBytes.length; i++) {
        
        		sTemp = null;

            if (bBytes[i] < 0) {
            
            		sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
            }
            else {
            		sTemp = Integer.toHexString(bBytes[i]).toLowerCase();
            }

            if (sTemp.length() < 2) {
            
            		sb.append("0").append(sTemp);
            }
            else {
            		sb.append(sTemp);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * The first character gives the high four bits and the second the low four bits, with letters
     * counted from 'A' as 10. Example: "FF": (byte)240 is -16, and adding 15 gives -1, which is
     * 0xFF. A single character such as "A" gives 0xA0.
     */
    private byte getByteFromHex(String sHex) {
        char[] cTemp = sHex.toUpperCase().toCharArray();
        byte bTemp = 0x00;
        for( int k = 0; k < cTemp.length; k++) {
            switch (k) {
            case 0:
                if(cTemp[k] >= 'A') {
                    bTemp += (byte)(((cTemp[k] - 0x41) + 0x0A) * 0x10);    
                } else {
                    bTemp += (byte)((cTemp[k] - 0x30) * 0x10);
                }
                break;
            case 1:
                if(cTemp[k] >= 'A') {
                    bTemp += (byte)((cTemp[k] - 0x41) + 0x0A);    
                } else {
                    bTemp += (byte)((cTemp[k] - 0x30));
                }
                break;
            // Any third or later character resets the result to 0, so a '+'-separated piece longer
            // than two characters decodes as 0.
            default:
                bTemp = 0;
            }
        }
        return bTemp;
    }

}
