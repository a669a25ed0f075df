/*
 * Hex conversion for the crypto classes: getHexStringFromBytes writes two lowercase digits per
 * byte, and getBytesFromHexString reads bytes back from either a plain digit string or
 * '+'-separated tokens. The private replaceAll, indexOf, replaceData and substring helpers do the
 * literal replacement of '%2B' used by token mode.
 */
package com.quamera.sso.common.crypto;

import com.quamera.sso.common.Utility;

class CryptUtil {
	/**
	 * Only the first two characters count, as high and low nibble, and a third character resets
	 * the result to 0; 'a5' gives 10*16 + 5 = 165, stored as byte -91, while a lone 'F' is read as
	 * the high nibble, giving 0xF0.
	 */
	protected static byte getByteFromHexString(String sHex) {

		char[] cTemp = sHex.toUpperCase().toCharArray();
		byte bTemp = 0;
		for (int k = 0; k < cTemp.length; k++) {
			switch (k) {

			case 0: {
				if (cTemp[k] >= 'A') {
					bTemp += (byte) ((((cTemp[k] - 'A') + 10) * 16));
				} else {
					bTemp += (byte) (((cTemp[k] - 0x30) * 16));
				}
				break;
			}

			case 1: {
				if (cTemp[k] >= 'A') {
					bTemp += (byte) ((cTemp[k] - 'A') + 10);
				} else {
					bTemp += (byte) (cTemp[k] - 0x30);
				}

				break;
			}

			default: {
				bTemp = 0;
				break;
			}

			}
		}

		return bTemp;
	}

	protected static byte[] getBytesFromHexString(String sOrg) {
		byte[] bArray = null;

		// Spaces and '%2B' both become '+'; a '+' at index 1 or later selects token mode, so
		// '1+A0' yields bytes 0x10 and 0xA0.
		String sPlus = replaceAll(sOrg.toUpperCase().replace(' ', '+'), "%2B", "+");
		if (sPlus.indexOf("+") > 0) {

			String[] sArray = Utility.split(sPlus, "+");
			bArray = new byte[sArray.length];
			for (int i = 0; i < sArray.length; i++) {
				bArray[i] = getByteFromHexString(sArray[i]);
			}

		} else {

			// Plain mode reads the string in pairs and drops an odd trailing character, so 'abc'
			// yields the single byte 0xAB.
			int len = sOrg.length() / 2;

			bArray = new byte[len];

			for (int i = 0; i < len; i++) {
				bArray[i] = getByteFromHexString(sOrg.substring((i * 2),
						(i * 2) + 2));
			}

		}

		return bArray; // array containing the binary data
	}

	protected static String getHexStringFromBytes(byte[] bBytes) {

		StringBuffer sb = new StringBuffer(bBytes.length * 3);

		String sTemp = null;

		for (int i = 0; i < bBytes.length; i++) {

			// Negative bytes are shifted by 256, so -91 prints as 'a5', and one-digit results get
			// a leading zero, so 5 prints as '05'.
			if (bBytes[i] < 0) {
				sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
			} else {
				sTemp = Integer.toHexString(bBytes[i]).toLowerCase();
			}

			if (sTemp.length() < 2) {
				sb.append("0" + sTemp);
			} else {
				sb.append(sTemp);
			}

		}
		return sb.toString();

	}

	private static String replaceAll(String str, String strRegEx,
			String strReplacement) {
		if (str == null || strRegEx == null || strReplacement == null) {
			return null;
		}

		String retString = str;

		// After each replacement the scan resumes past the inserted text, so a replacement that
		// contains the search string is not scanned again.
		for (int i = 0, nOffset; i < retString.length(); i = nOffset
				+ strReplacement.length()) {
			nOffset = indexOf(retString, strRegEx, i);
			if (nOffset == -1) {
				break;
			}
			retString = replaceData(retString, nOffset, strRegEx.length(),
					strReplacement);
			if (retString == null) {
				return null;
			}
		}

		return retString;
	}
	
	private static int indexOf(String str, String strSub, int nFrom) {
		if (str == null) {
			return -1;
		}

		try {
			return str.indexOf(strSub, nFrom);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	private static String replaceData(String str, int nOffset, int nLength,
			String strReplacement) {
		if (str == null) {
			return null;
		}

		return substring(str, 0, nOffset) + strReplacement
				+ substring(str, nOffset + nLength, str.length());
	}
	
	private static String substring(String str, int nBeginIndex,
			int nEndIndex) {
		if (str == null) {
			return null;
		}

		try {
			return str.substring(nBeginIndex, nEndIndex);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return null;
	}
}
