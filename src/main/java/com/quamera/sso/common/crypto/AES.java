package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AES extends ICryptoBase {

	private final String CHAR_SET = "UTF-8";

	private final String CIPHER_TRANS = "AES/CBC/NoPadding";
	private final String KEY_GEN_TRANS = "AES";
	private final int KEY_LENGTH = 16;

	private int _keySize = 0;

	protected AES(CryptEncType encType) {
		if (encType.equals(CryptEncType.AES128)) {
			_keySize = 16;
		} else if (encType.equals(CryptEncType.AES192)) {
			_keySize = 24;
		} else if (encType.equals(CryptEncType.AES256)) {
			_keySize = 32;
		}
	}

	@Override
	protected String decrypt(String sKey, String sValue)
			throws IllegalAccessException, NoSuchPaddingException,
			NoSuchAlgorithmException, InstantiationException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, AgentException,
			InvalidKeySpecException, ClassNotFoundException {

		return decrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String decrypt(String sKey, String sValue, String charset)
			throws UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeySpecException,
			InstantiationException, IllegalAccessException,
			ClassNotFoundException, AgentException {

		String sRet = null;

		Key key = getAESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);

		byte[] pbCipher = CryptUtil.getBytesFromHexString(sValue);
		byte[] pbPlain = cipher.doFinal(pbCipher);

        int iPadding = pbPlain[pbPlain.length - 1];
        if (iPadding > 0 && iPadding < 16) {
            for (int i = pbPlain.length - 1; i >= pbPlain.length - iPadding; i--) {
                if (pbPlain[i] > 0 && pbPlain[i] < 16) {
                    pbPlain[i] = 0x00;
                } else {
                    break;
                }
            }
        } else {
        	iPadding = 0;
        }
		sRet = new String(pbPlain, charset);
		sRet = sRet.substring(0, sRet.length() - iPadding);
		Arrays.fill(pbPlain, (byte) 0x00);

		return Utility.replaceAll(sRet, "\\u0000", "");
	}

	@Override
	protected String encrypt(String sKey, String sValue)
			throws IllegalAccessException, NoSuchPaddingException,
			NoSuchAlgorithmException, InstantiationException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, InvalidKeySpecException,
			ClassNotFoundException {

		return encrypt(sKey, sValue, CHAR_SET);
	}

	@Override
	protected String encrypt(String sKey, String sValue, String charset)
			throws IllegalStateException, IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeySpecException, InstantiationException,
			IllegalAccessException, ClassNotFoundException {

		String sRet = "";

		Key key = getAESKey(sKey, charset);
		IvParameterSpec iv = new IvParameterSpec(getAESIV(sKey, charset));

		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		int iSizeBuffer = 0;

		byte[] pbData = sValue.getBytes(charset);

		// A whole-block text whose last byte is 1 to 15 would be read back as padding, so it gets a block of zeros
		boolean bZeroPad = pbData.length % 16 == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0 && pbData[pbData.length - 1] < 16;

		if (pbData.length % 16 == 0 && !bZeroPad)
			iSizeBuffer = pbData.length;
		else
			iSizeBuffer = (pbData.length / 16 + 1) * 16;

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

		if (!bZeroPad && iSizeBuffer > 0 && pbDataResized[iSizeBuffer - 1] == 0) {

			for (int i = iSizeBuffer - 1; i > 0; i--) {
				if (pbDataResized[i] == 0)
					cnt_blank = i;
				else
					break;
			}

			if (cnt_blank > 0) {
				int iPaddingValue = (iSizeBuffer - cnt_blank);

				for (int i = cnt_blank; i < iSizeBuffer; i++) {
					pbDataResized[i] = (byte) iPaddingValue;
				}
			}
		}

		byte[] encrypted = cipher.doFinal(pbDataResized);

		sRet = CryptUtil.getHexStringFromBytes(encrypted);

		Arrays.fill(pbDataResized, (byte) 0x00);
		Arrays.fill(pbData, (byte) 0x00);

		return sRet;
	}

	private Key getAESKey(String sValue, String charset)
			throws UnsupportedEncodingException {

		byte[] rawkey = new byte[_keySize];

		if (sValue.getBytes(charset).length < _keySize) {

			byte[] bTemp = sValue.getBytes(charset);

			System.arraycopy(bTemp, 0, rawkey, 0, bTemp.length);

			for (int i = bTemp.length; i < _keySize; i++) {
				rawkey[i] = (byte) 0x20;
			}

			Arrays.fill(bTemp, (byte) 0x00);
		} else {

			byte[] bTemp = sValue.getBytes(charset);

			System.arraycopy(bTemp, 0, rawkey, 0, _keySize);

			Arrays.fill(bTemp, (byte) 0x00);
		}

		Key key = new SecretKeySpec(rawkey, KEY_GEN_TRANS);

		Arrays.fill(rawkey, (byte) 0x00);

		return key;
	}


	private byte[] getAESIV(String sValue, String charset)
			throws UnsupportedEncodingException {
		byte[] iv = new byte[KEY_LENGTH];

		if (sValue.getBytes(charset).length < KEY_LENGTH) {
			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < bTemp.length; i++) {
				iv[i] = bTemp[i];
			}

			for (int i = bTemp.length; i < KEY_LENGTH; i++) {
				iv[i] = (byte) 0x20;
			}

			Arrays.fill(bTemp, (byte) 0x00);

		} else {

			byte[] bTemp = sValue.getBytes(charset);
			for (int i = 0; i < iv.length; i++) {
				iv[i] = bTemp[i];
			}
			Arrays.fill(bTemp, (byte) 0x00);

		}

		return iv;
	}
}
