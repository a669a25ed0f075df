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
 * Triple DES in CBC mode with PKCS5 padding. The key and the IV both come from the same key
 * string, so both sides must use the same string and the same charset byte for byte. Cipher text
 * travels as a hex string through CryptUtil.
 */
class TDES extends ICryptoBase {
    
    /** The Constant CHAR_SET. */
    private final String CHAR_SET = "UTF-8";
    
    /** The Constant CIPHER_TRANS. */
    private final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";

    /** The Constant KEY_GEN_TRANS. */
    private final String KEY_GEN_TRANS= "DESede";

    /**
     * Generate plain text by cipher text and key. the character set used is
     * "UTF-8".
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#decrypt(java.lang.String,
     *      java.lang.String)
     */

    /**
	 * Decrypt.
	 *
	 * @param sKey the s key
	 * @param sValue the s value
	 * @return the string
	 * @throws IllegalAccessException the illegal access exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws InstantiationException the instantiation exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws AgentException the agent exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws ClassNotFoundException the class not found exception
	 */
	@Override
    protected String decrypt(String sKey, String sValue)
            throws IllegalAccessException, NoSuchPaddingException,
            NoSuchAlgorithmException, InstantiationException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException, AgentException,
            InvalidKeySpecException, ClassNotFoundException {
        // Uses UTF-8 for the key, the IV and the plain text. A peer that encodes with another
        // charset needs the three-argument form.
        return decrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * Generate plain text by cipher text and key.
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#decrypt(java.lang.String,
     *      java.lang.String, java.lang.String)
     */

    /**
	 * Decrypt.
	 *
	 * @param sKey the s key
	 * @param sValue the s value
	 * @param charset the charset
	 * @return the string
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws ClassNotFoundException the class not found exception
	 * @throws AgentException the agent exception
	 */
	@Override
    protected String decrypt(String sKey, String sValue, String charset)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException, AgentException {
        String out = null;
        SecretKey key;

        // The charset also encodes the key string. The same key string under another charset can
        // give a different key and IV, and doFinal then throws BadPaddingException or returns
        // garbled text.
        key = getKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        // The decoded bytes must be a multiple of the 8-byte DESede block, or doFinal throws
        // IllegalBlockSizeException.
        byte[] buffer = CryptUtil.getBytesFromHexString(sValue);
        byte[] decrypted = cipher.doFinal(buffer);

        // The text is built before the arrays are zeroed; zeroing first would decode to NUL
        // characters. The arrays are cleared only when doFinal succeeds.
        out = new String(decrypted, charset);
        Arrays.fill(decrypted, (byte) 0);
        Arrays.fill(buffer, (byte) 0);

        return out;
    }

    /**
     * Generate cipher text by plain text and key. the character set used is
     * "UTF-8".
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#encrypt(java.lang.String,
     *      java.lang.String)
     */

    /**
	 * Encrypt.
	 *
	 * @param sKey the s key
	 * @param sValue the s value
	 * @return the string
	 * @throws IllegalAccessException the illegal access exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws InstantiationException the instantiation exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws ClassNotFoundException the class not found exception
	 */
	@Override
    protected String encrypt(String sKey, String sValue)
            throws IllegalAccessException, NoSuchPaddingException,
            NoSuchAlgorithmException, InstantiationException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeySpecException, ClassNotFoundException {
        return encrypt(sKey, sValue, CHAR_SET);
    }

    /**
     * Generate cipher text by plain text and key.
     * 
     * @see com.quamera.sso.common.crypto.ICryptoBase#encrypt(java.lang.String,
     *      java.lang.String, java.lang.String)
     */

    /**
	 * Encrypt.
	 *
	 * @param sKey the s key
	 * @param sValue the s value
	 * @param charset the charset
	 * @return the string
	 * @throws IllegalStateException the illegal state exception
	 * @throws IllegalBlockSizeException the illegal block size exception
	 * @throws BadPaddingException the bad padding exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws ClassNotFoundException the class not found exception
	 */
	@Override
    protected String encrypt(String sKey, String sValue, String charset)
            throws IllegalStateException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeySpecException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        SecretKey key;

        key = getKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        // PKCS5 pads up to the next multiple of 8 and adds a whole block when the input is already
        // aligned. For example, 5 bytes give 8 bytes (16 hex chars), 8 bytes give 16 bytes (32 hex
        // chars), and an empty string gives 8 bytes.
        byte[] buffer = sValue.getBytes(charset);
        byte[] encrypted = cipher.doFinal(buffer);
        String out = CryptUtil.getHexStringFromBytes(encrypted);

        Arrays.fill(encrypted, (byte) 0);
        Arrays.fill(buffer, (byte) 0);

        return out;
    }

    /**
	 * Gain the triple DES keys based on<code>sValue</code> and
	 * <code>charset</code>. <br>
	 * Step 1. Gain<code>bTemp</code> based on<code>sValue</code> and
	 * <code>charset</code>. <br> 2. Copy elements from<code>bTemp</code> to<code>rawkey</code> by specifying certain range of elements(based on the <code>length</code> of
	 * <code>sValue</code> which vary between less than or greater than/equals 24).
	 * <br>
	 * <br>
	 * Encode the character using this method, what the<code>charset</code> is be given is related with the encoded key of
	 * <code>sValue</code>.
	 * 
	 * @param sValue
	 *            The key string.
	 * @param charset
	 *            User specified character set.
	 * @return Triple DES/3DES/DESede Key
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 * @see javax.crypto.spec.DESedeKeySpec
	 * @see javax.crypto.SecretKeyFactory
	 * @see javax.crypto.SecretKeyFactory#getInstance(java.lang.String)
	 * @see javax.crypto.SecretKeyFactory#generateSecret(java.security.spec.KeySpec)
	 */
	private SecretKey getKey(String sValue, String charset)
            throws InvalidKeyException, InvalidKeySpecException,
            NoSuchAlgorithmException, UnsupportedEncodingException {
        // The key is always exactly 24 bytes. A shorter encoded key is padded with 0x20 (space)
        // and a longer one is cut to its first 24 bytes. So "abc" and "abc" followed by spaces
        // give the same key, and keys that differ only after byte 24 give the same key. A null key
        // string throws NullPointerException.
        SecretKey key;
        DESedeKeySpec keyspec;

        byte[] rawkey = new byte[24];

        // The length counts encoded bytes, not characters: in UTF-8, twelve two-byte characters
        // already fill all 24 bytes.
        if (sValue.getBytes(charset).length < 24) {
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);

            for (int i = bTemp.length; i < 24; i++) {
                rawkey[i] = (byte) 0x20;
            }

            Arrays.fill(bTemp, (byte) 0);
        } else {
            byte[] bTemp = sValue.getBytes(charset);
            System.arraycopy(bTemp, 0, rawkey, 0, 24);

            Arrays.fill(bTemp, (byte) 0);
        }

        keyspec = new DESedeKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
        key = keyfactory.generateSecret(keyspec);

        Arrays.fill(rawkey, (byte) 0);

        return key;
    }

    /**
	 * Gain the key of IV based on<code>sValue</code> and<code>charset</code>
	 * 
	 * <br>
	 * 1. Get<code>bTemp</code>by encoding sValue based on<code>charset</code>. <br>
	 * 2. Assign elements of<code>iv</code> specifically.
	 * 
	 * @param sValue
	 *            The key string.
	 * @param charset
	 *            User specified character set.
	 * @return the 8-byte IV
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getIV(String sValue, String charset)
            throws UnsupportedEncodingException {
        // The IV is the first 8 bytes of the encoded key string, padded with 0x20. For example,
        // "abc" gives 'a','b','c' and five spaces. With the IV fixed per key, equal plain texts
        // under one key always give equal cipher texts.
        byte[] iv = new byte[8];

        if (sValue.getBytes(charset).length < 8) {
            byte[] bTemp = sValue.getBytes(charset);

            for (int i = 0; i < bTemp.length; i++) {
                iv[i] = bTemp[i];
            }

            for (int i = bTemp.length; i < 8; i++) {
                iv[i] = (byte) 0x20;
            }

            Arrays.fill(bTemp, (byte) 0);
        } else {
            byte[] bTemp = sValue.getBytes(charset);

            for (int i = 0; i < 8; i++) {
                iv[i] = bTemp[i];
            }

            Arrays.fill(bTemp, (byte) 0);
        }

        return iv;
    }
}
