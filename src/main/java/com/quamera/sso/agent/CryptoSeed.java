package com.quamera.sso.agent;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED(128) for Crypto's SEED128 type, on Bouncy Castle's SEED engine.
 * Key, IV, padding, text encoding and hex are those of Crypto's AES methods.
 */
public class CryptoSeed {
	static final int BLOCK_SIZE = 16;

	/**
	 * 문자열을 SEED로 암호화
	 * 
	 * @param{sKey} 암호화키
	 * @param{in} 암호화할 문자열
	 * @return 암호화된 hex 문자열(소문자)
	 */
	public static String seedEnc(String sKey, String in) throws UnsupportedEncodingException {
		byte[] pbData = in.getBytes(Crypto.CHAR_SET);
		// as AES: padded to whole blocks with the pad count, no pad when the text fills them, and a
		// block of zeros when such a text ends in a byte 1 to 15 that would be read back as padding
		boolean bZeroPad = pbData.length % BLOCK_SIZE == 0 && pbData.length > 0 && pbData[pbData.length - 1] > 0x00 && pbData[pbData.length - 1] < 0x10;
		int iSizeBuffer = ((pbData.length + (bZeroPad ? BLOCK_SIZE : BLOCK_SIZE - 1)) / BLOCK_SIZE) * BLOCK_SIZE;
		byte[] pbDataResized = Arrays.copyOf(pbData, iSizeBuffer);
		Arrays.fill(pbDataResized, pbData.length, iSizeBuffer, bZeroPad ? 0 : (byte) (iSizeBuffer - pbData.length));

		byte[] encrypted = crypt(true, sKey, pbDataResized);

		StringBuffer sb = new StringBuffer(encrypted.length * 2);
		for (int i = 0; i < encrypted.length; i++) {
			sb.append(Character.forDigit((encrypted[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(encrypted[i] & 0xF, 16));
		}
		Arrays.fill(pbDataResized, (byte) 0x00);
		Arrays.fill(pbData, (byte) 0x00);
		return sb.toString();
	}

	/**
	 * hex 문자열을 SEED로 복호화
	 * 
	 * @param{sKey} 암호화키
	 * @param{in} 복호화할 hex 문자열
	 * @return 복호화된 문자열
	 */
	public static String seedDec(String sKey, String in) throws UnsupportedEncodingException {
		byte[] pbCipher = new byte[in.length() / 2];
		for (int i = 0; i < pbCipher.length; i++) {
			pbCipher[i] = (byte) Integer.parseInt(in.substring(i * 2, i * 2 + 2), 16);
		}

		byte[] pbPlain = crypt(false, sKey, pbCipher);

		// as AES: the trailing pad bytes (0x01-0x0f, as many as the last one says) become 0x00, which are then dropped
		int iPadding = pbPlain.length > 0 ? pbPlain[pbPlain.length - 1] : 0;
		if (iPadding > 0x00 && iPadding < 0x10) {
			for (int i = pbPlain.length - 1; i >= pbPlain.length - iPadding && pbPlain[i] > 0x00 && pbPlain[i] < 0x10; i--) {
				pbPlain[i] = 0x00;
			}
		}
		String sRet = new String(pbPlain, Crypto.CHAR_SET);
		Arrays.fill(pbPlain, (byte) 0x00);
		return sRet.replaceAll("\\u0000", "");
	}

	/**
	 * SEED/CBC over whole blocks; key and IV are both the first 16 bytes of the key text,
	 * filled up with spaces (0x20).
	 */
	private static byte[] crypt(boolean forEncryption, String sKey, byte[] in) throws UnsupportedEncodingException {
		byte[] bTemp = sKey.getBytes(Crypto.CHAR_SET);
		byte[] rawkey = new byte[BLOCK_SIZE];
		Arrays.fill(rawkey, (byte) 0x20);
		System.arraycopy(bTemp, 0, rawkey, 0, Math.min(bTemp.length, BLOCK_SIZE));
		Arrays.fill(bTemp, (byte) 0x00);

		BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
		cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(rawkey), rawkey));
		Arrays.fill(rawkey, (byte) 0x00);

		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i += BLOCK_SIZE) {
			cipher.processBlock(in, i, out, i);
		}
		return out;
	}
}
