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
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The Class DES.
 */
class DES extends ICryptoBase {
	
	/** The Constant CHAR_SET. */
	private final String CHAR_SET = "UTF-8";
	
	/** The Constant CIPHER_TRANS. */
	private final String CIPHER_TRANS = "DES/CBC/PKCS5Padding";

	/** The Constant KEY_GEN_TRANS. */
	private final String KEY_GEN_TRANS= "DES";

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
        // The charset is fixed to UTF-8 for the key, the cipher text conversion and the plain text
        // alike.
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
        // The key and the IV are built from the same sKey bytes by the same pad-or-truncate rule.
        // Encrypt and decrypt must derive them identically, or decryption fails.
        SecretKey key;
        key = getDESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);

        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        // The hex must decode to a multiple of 8 bytes (16 hex characters per block), or doFinal
        // throws IllegalBlockSizeException. A wrong key or altered text may fail the padding check
        // with BadPaddingException.
        byte[] buffer = CryptUtil.getBytesFromHexString(sValue);

        byte[] decrypted = cipher.doFinal(buffer);
        // The String is built before the buffers are cleared. The cleared arrays are only local
        // copies, and the returned String still holds the plain text.
        String out = new String(decrypted, charset);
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

        key = getDESKey(sKey, charset);
        IvParameterSpec iv = new IvParameterSpec(getIV(sKey, charset));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS);

        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        // The length depends on the charset: "héllo" is 5 characters but 6 bytes in UTF-8.
        byte[] buffer = sValue.getBytes(charset);

        // PKCS5 pads up to the next multiple of 8. Six bytes become 8, and exactly 8 bytes become
        // 16, because a full block of padding is added.
        byte[] encrypted = cipher.doFinal(buffer);

        // Hex doubles the length (16 bytes give 32 characters), and decrypt expects exactly this
        // form.
        String out = CryptUtil.getHexStringFromBytes(encrypted);

        Arrays.fill(encrypted, (byte) 0);
        Arrays.fill(buffer, (byte) 0);
        return out;
    }

    /**
	 * Gain the key of DES based on<code>sValue</code> and<code>charset</code>.
	 *
	 * @param sValue the s value
	 * @param charset the charset
	 * @return the des key
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidKeyException the invalid key exception
	 */
	private SecretKey getDESKey(String sValue, String charset)
            throws InvalidKeySpecException, NoSuchAlgorithmException,
            UnsupportedEncodingException, InvalidKeyException {
        SecretKey key;
        DESKeySpec keyspec;

        // DES needs exactly 8 key bytes. A shorter key is padded with 0x20: "ab" gives 'a','b'
        // plus six 0x20 bytes. A longer key is cut to its first 8 bytes, so keys that share those
        // bytes give the same key.
        byte[] rawkey = new byte[8];

        // The length is measured in encoded bytes, not characters, so a multi-byte character uses
        // up more than one of the 8 places.
        if (sValue.getBytes(charset).length < 8) {
            byte[] bTemp = sValue.getBytes(charset);

            System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);

            for (int i = bTemp.length; i < 8; i++) {
                rawkey[i] = (byte) 0x20;
            }

            Arrays.fill(bTemp, (byte) 0);
        } else {
            byte[] bTemp = sValue.getBytes(charset);

            System.arraycopy(bTemp, 0, rawkey, 0, 8);

            Arrays.fill(bTemp, (byte) 0);
        }

        // DES treats the low bit of each byte as parity and ignores it, so keys differing only in
        // those bits act as the same key.
        keyspec = new DESKeySpec(rawkey);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(KEY_GEN_TRANS);
        key = keyfactory.generateSecret(keyspec);

        // Cleared only after generateSecret has used it.
        Arrays.fill(rawkey, (byte) 0);
        return key;
    }

    /**
	 * Gain the key of IV based on<code>sValue</code> and<code>charset</code>.
	 *
	 * @param sValue the s value
	 * @param charset the charset
	 * @return the iV
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	private byte[] getIV(String sValue, String charset)
            throws UnsupportedEncodingException {
        // Must follow exactly the same padding and truncation as getDESKey. The IV bytes therefore
        // equal the raw key bytes before parity is ignored.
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
