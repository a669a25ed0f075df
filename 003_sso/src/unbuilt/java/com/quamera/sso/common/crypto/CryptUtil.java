package com.quamera.sso.common.crypto;

import com.quamera.sso.common.Utility;

/**
 * This class represents a Utility of Cryptography
 * Consist chaining of Byte, Hex String, etc.
 */
class CryptUtil
{
	/**
	 * @brief Convert a two digit hex string into a byte
	 * @param sHex in hex string
	 * @return byte value
	 */
	protected static byte getByteFromHex(String sHex)
	{
		// Only the first two characters count; a third or later character resets the result to 0,
		// so "ABC" gives 0.
		byte bTemp = 0;
		char[] cTemp;

		// Upper-casing lets 'a' to 'f' take the letter branch.
		cTemp = sHex.toUpperCase().toCharArray();

		for (int k = 0; k < cTemp.length; k++)
		{
			switch (k)
			{
				case 0:
					if (cTemp[k] >= 'A')
					{
						// Compound assignment narrows to byte, so "FF" gives (byte)240 = -16, then
						// -16 + 15 = -1, which is 0xFF.
						bTemp += (byte) ((cTemp[k] - 'A' + 10) * 16);
					}
					else
					{
						bTemp += (byte) ((cTemp[k] - '0') * 16);
					}
				break;
				case 1:
					if (cTemp[k] >= 'A')
					{
						bTemp += (byte) (cTemp[k] - 'A' + 10);
					}
					else
					{
						bTemp += cTemp[k] - '0';
					}
				break;
				default:
					bTemp = 0;

				break;
			}
		}
		return bTemp;
	}

	/**
	 * @brief Make Hex Array
	 * @param sOrg Hex string, either continuous or separated by '+'
	 * @return Makes as a byte array.
	 */
	protected static byte[] getHexArray(String sOrg)
	{
		byte[] bArray = null;

		String sTemp = sOrg.toUpperCase();
		sTemp = sTemp.replace(' ', '+');

		// Spaces and the URL-encoded "%2B" both become '+' separators before splitting.
		sTemp = replaceAll(sTemp, "%2B", "+");
		
		// A '+' at index 0 is not treated as a separator, so such input takes the two-character
		// path.
		if (sTemp.indexOf("+") > 0)
		{

			String[] sArray;
			sArray = Utility.split(sTemp, "+");

			bArray = new byte[sArray.length];

			for (int i = 0; i < sArray.length; i++)
			{
				bArray[i] = getByteFromHex(sArray[i]);
			}

			return bArray;
		}
		else
		{
			// This path reads the original sOrg, two characters per byte; an odd last character is
			// dropped, so "ABC" gives the single byte 0xAB.
			bArray = new byte[sOrg.length() / 2];

			for (int i = 0; i < sOrg.length() / 2; i++)
			{
				bArray[i] = getByteFromHex(sOrg.substring(i * 2, i * 2 + 2));
			}
			return bArray;
		}
	}

	/**
	 * @brief Convert a byte array into a lower case hex string
	 * @param bBytes byte array
	 * @return Hex string
	 */
	protected static String getHexFromByte(byte[] bBytes)
	{
		String sTemp;

		StringBuffer sb = new StringBuffer(bBytes.length * 3);

		for (int i = 0; i < bBytes.length; i++)
		{
			sTemp = null;

			// Negative bytes are shifted into 0..255, so -1 prints "ff", and values below 16 get a
			// leading zero, so 10 prints "0a".
			if (bBytes[i] < 0)
			{
				sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
			}
			else
			{
				sTemp = Integer.toHexString(bBytes[i]).toLowerCase();
			}

			if (sTemp.length() < 2)
			{
				sb.append("0" + sTemp);
			}
			else
			{
				sb.append(sTemp);
			}
		}

		return sb.toString();
	}

	/**
	 * Replaces every literal occurrence of strRegEx in str with strReplacement.
	 * 
	 * @param str
	 * @param strRegEx
	 * @param strReplacement
	 * @return the replaced string, or null if any argument is null
	 */
	private static String replaceAll(final String str,
				final String strRegEx, final String strReplacement)
	{
		if (str == null || strRegEx == null || strReplacement == null)
		{
			return null;
		}
		
		int ipos = 0;
		int i = 0;
		
		String retString = str;
		
		while (i < retString.length())
		{
			ipos = CryptUtil.indexOf(retString, strRegEx, i);
			if (ipos != -1)
			{
				retString = CryptUtil.replaceData(retString, ipos, strRegEx.length(),
							strReplacement); 

				if (retString == null)
				{
					return null;
				}
			}
			else
			{
				break;
			}

			// The search resumes after the inserted text, so a replacement that contains the
			// pattern is not scanned again.
			i = ipos + strReplacement.length();
		}

		return retString;
	}
	
	private static int indexOf(final String str, final String strSub, 
				final int nFrom)
	{
		if (str == null)
		{
			return -1;
		}
		
		int position = -1;

		try
		{
			position = str.indexOf(strSub, nFrom);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		return position;
	}
	
	private static String replaceData(final String str, final int nOffset, 
				final int nLength, final String strReplacement)
	{
		if (str == null)
		{
			return null;
		}
		
		return CryptUtil.substring(str, 0, nOffset)
					+ strReplacement
					+ substring(str, nOffset + nLength, str.length()); 
	}

	private static String substring(final String str, final int nBeginIndex, 
				final int nEndIndex)
	{
		if (str == null)
		{
			return null;
		}

		String substr = null;

		// Out-of-range indexes print a stack trace and return null instead of throwing.
		try
		{
			substr = str.substring(nBeginIndex, nEndIndex);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		return substr;
	}
}
