package com.quamera.sso.agent;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 
 * This class describes utilities
 * 
 * @see Cookie
 * 
 */
public class Util {

	// Date Enumeration
	public static final int DATE_STRING_YYYYMMDDHHMMSS = 1;			
	public static final int DATE_STRING_YYYY_MM_DD_HH_MM_SS = 2;		

	/** 
	* Get cookie value.(URL decord)	
	* 
	* @param Cookie[]				cookie				
	* @param String					cookieName			
	* @param String					returnVal			
	* @return String								
	*/
	public static String getCookieValue(Cookie[] cookie, String cookieName,String returnVal) {
		String retValue = "";
		try {
			// Get Cookie Value
			Cookie c = getCookie(cookie, cookieName);
			// A cookie with an empty value is treated like a missing one and returns the caller's
			// default.
			if (c != null && c.getValue().length() > 0) {
				// UTF-8 Decoding
				retValue = uRLDecode(c.getValue(), "UTF-8");				
				
			} else {
				retValue = returnVal;
			}	
		} catch (UnsupportedEncodingException ex) {
			// An unsupported encoding yields "" rather than the caller's default.
			retValue = "";
		} finally {
		}
		return retValue;
	}
	
	/** 
	* Get cookie.Key-Value collection
	* 
	* @param HttpServletRequest			request				
	* @param Cookie[]					cookie				
	* @param String						cookieName			
	* @return Dictionary										
	*/
	public static Dictionary<String, String> getCookieNameCollection(HttpServletRequest request, Cookie[] cookie, String cookieName) {
		
		// get domain cookie
		String decCookieValue = getCookieValue(cookie, cookieName, "");		
		
		// Name-Value Collection
		Hashtable<String, String> dic = new Hashtable<String, String>();
		
		
		// An absent, empty or undecodable cookie gives an empty dictionary, not null.
		if ("".equals(decCookieValue)) {
			return dic;
		}

		// decrypt cookie
		try {
			CookieInfo cookieInfo[] = SSOConfig.sSODomainCookieInfos(request);
			// Only the first configured domain cookie decides whether the value is decrypted.
			if (cookieInfo[0].isEnc()) {
				// encrypted domain cookie
				decCookieValue = Crypto.getInstance().decryptToken(SSOConfig.sSODomainEncType(request), SSOConfig.sSODomainCookieEncKey(request), decCookieValue);
			}			
		} catch (Exception ex) {
			System.out.println(Util.getStackTrace(ex));
			return dic;
		} finally {
		}
		
		// Each entry must be "key=value"; an entry without '=' makes splitCookie[1] throw
		// ArrayIndexOutOfBoundsException, and a value holding '=' keeps only the text before the
		// second '='.
		String[] cookieList = split(decCookieValue, ",");
		for (int i = 0; i < cookieList.length; i++) {
			String[] splitCookie = split(cookieList[i], "=");
			dic.put(splitCookie[0], splitCookie[1]);
		}
		return dic;
	}
	
	/** 
	* Converts string-formatted collection to Key-Value colletion
	* 
	* @param String						values				
	* @return Dictionary										
	*/	
	public static Dictionary<String, String> getNameCollection(String values) {
		
		// Name-Value Collection
		Hashtable<String, String> nvc = new Hashtable<String, String>();
		
		// Same "key=value" list format as the domain cookie; a pair with no '=' throws, and null
		// input throws NullPointerException since split returns null.
		String[] cookieList = split(values, ",");
		for (int i = 0; i < cookieList.length; i++) {
			String[] splitCookie = split(cookieList[i], "=");
			nvc.put(splitCookie[0], splitCookie[1]);
		}
		return nvc;
	}
	
	/** 
	* Get Cookie Object
	* 
	* @param Cookie[]					cookies				
	* @param String						name				
	* @return Cookie									
	*/
	public static Cookie getCookie(Cookie[] cookies, String name) {
		
		int     index  = 0;     
        boolean  found = false; 
        
        if(cookies!=null){
		    for(int i = 0; i < cookies.length; i++){
					
				// The first cookie with an exactly matching, case-sensitive name wins.
				if(cookies[i].getName().compareTo(name)==0){
						
					index = i; found = true; 
					break;                 
						
				}else{
					found = false;
				}
			}
		}
		if(found) {
				return cookies[index];
        }else {
				return null;
        }
    }
	
	/** 
	* Splite String(StringTokenizer)
	* 
	* @param String						str				
	* @param String						delim				
	* @return String[]								
	*/
	public static String[] split2(String str, String delim) {
		
		// Unlike split, consecutive delimiters produce no empty tokens, and each character of
		// delim counts as a delimiter on its own.
		StringTokenizer st = new StringTokenizer(str, delim);
		int cnt = st.countTokens();
		String[] values = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			values[i] = st.nextToken();
		}
		return values;
	}
	 
	
	/** 
	* Set cookie KSC5601 encoding
	* 
	* @param String						HttpServletResponse			
	* @param String						name				
	* @param String						value				
	* @param String						path				
	* @param String						domain				
	* @throws UnsupportedEncodingException
	*/
	public static void setCookieKSC5601(HttpServletResponse response, String name, String value, String path, String domain) throws UnsupportedEncodingException {

		Cookie c = null;
		try {
			
			// If the KSC5601 charset is not available, the value is encoded as UTF-8 instead.
			c = new Cookie(name, uRLEncode(value, "KSC5601")); // euc-kr
			
		} catch (Exception ignore) {
			
			c = new Cookie(name, uRLEncode(value, "UTF-8"));
			
		} finally {
		}
		
		c.setPath(path);
		c.setDomain(domain);
		response.addCookie(c);
	}

	/** 
	* Set cookie
	* 
	* @param String						HttpServletResponse			
	* @param String						name				
	* @param String						value				
	* @param String						path				
	* @param String						domain				
	*/
	public static void setCookie(HttpServletResponse response, String name, String value, String path, String domain) {

		// new cookie
		Cookie c = new Cookie(name, value);
		c.setPath(path);
		c.setDomain(domain);
		response.addCookie(c);
	}

	/** 
	* Delete cookie
	* 
	* @param String						HttpServletRequest			
	* @param String						HttpServletResponse
	* @param String						name				
	* @param String						path				
	* @param String						domain				
	*/
	public static void delCookie(HttpServletRequest request, HttpServletResponse response, String name, String path, String domain) {
		// get cookie
		Cookie cookie = getCookie(request.getCookies(), name);
		if (cookie == null) {
			return;
		}

		// delete cookie
		cookie.setValue("");
		cookie.setPath(path);
		cookie.setDomain(domain);
		// Max age 0 with the same path and domain as the original makes the browser drop the
		// cookie.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
	
	/** 
	* Check domain is IP
	* 
	* @param String						domain				
	* @return boolean								
	*/
	public static boolean isIpDomain(String domain) {
		String s = domain.replace('.', '0');
		char[] c = s.toCharArray();
		for (int i=0; i<c.length; i++) {
			if (!Character.isDigit(c[i])) {
				return false;
			}
		}
		return true;
	}
	
	/** 
	* Extract domain
	* 
	* @param String						domainName				
	* @return String								
	*/
	public static String extractDomain(String domainName) {
		return (isIpDomain(domainName))? domainName : extractDomainImpl(domainName);
	}

	/** 
	* Extract dot-domain
	* 
	* @param String						domainName				
	* @return String								
	*/
	public static String extractDotDomain(String domainName) {
		return (isIpDomain(domainName))? domainName : "." + extractDomainImpl(domainName);
	}

	/** 
	* Inner wrapper for extract domain
	* 
	* @param String						domainName				
	* @return String								
	*/
	private static String extractDomainImpl(String domainName) {
		return domainName.substring(domainName.indexOf(".") + 1);
	}

	
	/** 
	* Joins array elements into a string(Start array-pos)
	* 
	* @param String						String[]				
	* @param String						delim
	* @param int						startIndex
	* @return String								
	*/
	public static String concatenate(String[] arr, String delim, int startIndex) {
		StringBuffer ret = new StringBuffer();
		for (int i=startIndex; i<arr.length; i++) {
			// A leading empty element leaves the buffer empty, so the next element is taken
			// without a delimiter before it.
			if (ret.length() > 0) {
				ret.append(delim).append(arr[i]);
			} else {
				ret = new StringBuffer(arr[i]);
			}
		}
		return ret.toString();
	}

	/** 
	* Joins array elements into a string
	* 
	* @param String						String[]				
	* @param String						delim
	* @return String								
	*/
	public static String concatenate(String[] arr, String delim) {
		return concatenate(arr, delim, 0);
	}

	/** 
	* Set calendar
	* 
	* @param Calendar					cal				
	* @param String						timeStr				
	*/
	public static void setCalendar(Calendar cal, String timeStr) {
		// timeStr must hold at least 14 digits as yyyyMMddHHmmss; the month is stored 0-based in
		// Calendar, hence the minus one.
		cal.set(Integer.parseInt(timeStr.substring(0, 4)),		// year
				Integer.parseInt(timeStr.substring(4, 6)) - 1,	// month
				Integer.parseInt(timeStr.substring(6, 8)),		// date
				Integer.parseInt(timeStr.substring(8, 10)),		// hour
				Integer.parseInt(timeStr.substring(10, 12)),	// minute
				Integer.parseInt(timeStr.substring(12, 14)));	// second
	}
	
	/** 
	* Call SOAP WebService
	* 
	* @param String						SOAPBody			
	* @param String						tagName				
	* @param String						SOAPUrl				
	* @return String								
	*/
	public static String callSoapWS(String soapBody, String tagName, String soapUrl) throws Exception {

		OutputStream out = null;
		BufferedReader in = null;
		String result = null;

	    HttpURLConnection httpConn = null;
        
	    try {

			StringBuffer buf = new StringBuffer();
			
			//-- create xml string
			buf.append("<?xml version='1.0' encoding='utf-8'?>");
			buf.append("<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
			buf.append("<soap:Body>");

			buf.append(soapBody);

			buf.append("</soap:Body>");
			buf.append("</soap:Envelope>");
			
			// Parse to byte-array 
			byte[] b = buf.toString().getBytes("utf-8");
			
			// URL Object 
			URL url = new URL(soapUrl);
			
			// connect
			URLConnection connection = url.openConnection();
			httpConn = (HttpURLConnection) connection;

			// Header
			httpConn.setRequestProperty("Content-Length", String.valueOf(b.length));
			httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpConn.setRequestMethod("POST");
			if (httpConn.getDoOutput() == false) httpConn.setDoOutput(true);
			if (httpConn.getDoInput() == false) httpConn.setDoInput(true);
			
			// ConnectionUtil.connect runs after the method and headers are set, since
			// HttpURLConnection rejects those changes once connected.
			ConnectionUtil.connect(httpConn);

            // write request body
			out = httpConn.getOutputStream();
			out.write(b);
			out.flush();
			
			// open stream
			in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "utf-8"));

            // ReadLine 
			String inputLine = null;
			StringBuffer response = new StringBuffer();
			inputLine = in.readLine();
			// The response lines are joined again and parsed as one document, so a reply spread
			// over several lines reads the same as one on a single line.
			while (inputLine != null) { 
				response.append(inputLine).append('\n');
				inputLine = in.readLine();
			}
			if (!"".equals(tagName)) {	// SOAP Response
				result = parseResultXml(response.toString(), tagName);
			}

	    } catch (Throwable t){
			System.out.println(Util.getStackTrace(t));
			throw new IOException(t.toString());
	    } finally {
	        try { if (out != null) out.close(); } catch (Exception ignore) { System.out.println(Util.getStackTrace(ignore)); } finally {}
	        try { if (in != null) in.close(); } catch (Exception ignore) { System.out.println(Util.getStackTrace(ignore)); } finally {}
	        try { if (httpConn != null) httpConn.disconnect(); } catch (Exception ignore) { System.out.println(Util.getStackTrace(ignore));  } finally {}
	    }
	    return result;
	}
	
	/** 
	* Parse Result XMLString
	* 
	* @param String						strLine			
	* @param String						tagName				
	* @return String								
	*/
	public static String parseResultXml(String strLine, String tagName) {
		//XML객체 생성
		String result = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities in the response
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(strLine)); 
			Document doc = db.parse(is);
			// The first element with that tag name is used; a missing tag or empty element throws,
			// is caught, and null is returned.
			Node n = doc.getElementsByTagName(tagName).item(0); 
			result = n.getFirstChild().getNodeValue();
 		} catch (Throwable t) { 
 			System.out.println(Util.getStackTrace(t));
  		 } finally {
		} 
		return result; 
	}
	

	/** 
	* URL decord
	* 
	* @param String						s			
	* @param String						enc				
	* @return String								
	* @throws UnsupportedEncodingException
	*/
	public static String uRLDecode(String s, String enc) throws UnsupportedEncodingException {

		boolean needToChange = false;
		int numChars = s.length();
		// Long inputs start with half their length as capacity because escapes shrink three
		// characters to one byte; the buffer still grows if needed.
		StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);

		int i = 0;

		if (enc == null || enc.length() == 0) {
			throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
		}

		byte[] bytes = null;
		while (i < numChars) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				i++;
				needToChange = true;
				break;
			case '%':
				/*
				 * Starting with this instance of %, process all consecutive
				 * substrings of the form %xy. Each substring %xy will yield a
				 * byte. Convert all consecutive bytes obtained this way to
				 * whatever character(s) they represent in the provided
				 * encoding.
				 */

				try {

					// (numChars-i)/3 is an upper bound for the number
					// of remaining bytes
					if (bytes == null) {
						// The buffer is sized once from the first '%' onward and reused for later
						// runs, since (numChars - i) / 3 bounds the bytes left at that point and
						// only shrinks as i advances.
						bytes = new byte[(numChars - i) / 3];
					}
					int pos = 0;

					// Each "%xy" group yields one byte; decoding to characters waits until the
					// whole run is collected, so a multi-byte character split over several groups,
					// e.g. "%EA%B0%80" in UTF-8, decodes as one character.
					while (((i + 2) < numChars) && (c == '%')) {
						bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
						i += 3;
						if (i < numChars) {
							c = s.charAt(i);
						}
					}

					// A trailing, incomplete byte encoding such as
					// "%x" will cause an exception to be thrown

					if ((i < numChars) && (c == '%')) {
						throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
					}

					sb.append(new String(bytes, 0, pos, enc));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
				}
				needToChange = true;
				break;
			default:
				sb.append(c);
				i++;
				break;
			}
		}
		// When nothing was decoded the original instance is returned, so callers may get the same
		// object they passed in.
		return (needToChange ? sb.toString() : s);
	}

	/** 
	* URL encord
	* 
	* @param String						s			
	* @param String						enc				
	* @return String								
	* @throws UnsupportedEncodingException
	*/
	public static String uRLEncode(String s, String enc) throws UnsupportedEncodingException {

		boolean needToChange = false; 
		StringBuffer out = new StringBuffer(s.length()); 
		CharArrayWriter charArrayWriter = new CharArrayWriter();

		if (enc == null || enc.length() == 0) {
			throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
		}

		BitSet dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		// Space counts as safe only so it reaches the '+' substitution below instead of being
		// percent-encoded.
		dontNeedEncoding.set(' '); // a space is turned into a '+' below
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');

		i = 0;
		while (i < s.length()) {
			int c = s.charAt(i);

			if (dontNeedEncoding.get(c)) {
				if (c == ' ') { // encode a space as '+'
					c = '+';
					needToChange = true;
				}
				out.append((char) c);
				i++;
			} else {
				/*
				 * Starting with this instance of a character which needs to be encoded,
  				 * process all consecutive substrings of  unencoded character.
				 */

				do {

					charArrayWriter.write(c);
					/**
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal
					 * surrogate pair. For now, just treat it as if it were any
					 * other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						if (i + 1 < s.length()) {
							int d = s.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								charArrayWriter.write(d);
								i++;
							}
						}
					}
					i++;
				} while (i < s.length() && !dontNeedEncoding.get((c = s.charAt(i))));

				charArrayWriter.flush();
				String str = new String(charArrayWriter.toCharArray());
				int caseDiff = ('a' - 'A');
	 			 
				byte[] ba = str.getBytes(enc);
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// The shift and mask take the high then the low nibble of each byte, e.g. byte
					// 0xEA gives "%EA"; letters are moved to upper case by subtracting the case
					// difference.
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);

			   		// converting to use uppercase letter as part
					// of the hex value if ch is a letter
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				// The writer is shared across runs and must be emptied, or the next run would
				// re-encode the previous characters.
				charArrayWriter.reset();
				needToChange = true;
			}
		}

		return (needToChange ? out.toString() : s);
	}

	/** 
	* Splite String
	* 
	* @param String						sInput			
	* @param String						sToken				
	* @return String[]								
	*/
	public static String[] split(String sInput, String sToken) {
		
		if (sInput != null && sToken != null) {
			String[] arrSplitted = new String[0];

			int nPrevIndex = 0;
			int nIndex = 0;
			int i = 0;

			int nLen = sToken.length();
			while (true) {
				// Split Temp-Object
				String[] arrTemp = new String[arrSplitted.length + 1];

				// Copy Token to String-Array
				for (int j=0; j<i; j++) {
					arrTemp[j] = new String(arrSplitted[j]);
				}

				// Searching restarts just past the previous delimiter; a delimiter at either end
				// or two in a row yield empty strings, e.g. split("a,,b", ",") gives {"a", "",
				// "b"}, and input with no delimiter gives a one-element array.
				nIndex = sInput.indexOf(sToken, nPrevIndex);
				if (nIndex != -1) {
					arrTemp[i] = sInput.substring(nPrevIndex, nIndex);
					arrSplitted = arrTemp;
					nPrevIndex = nIndex + nLen;
					i++;

				} else {
					arrTemp[i] = sInput.substring(nPrevIndex);
					arrSplitted = arrTemp;
					break;
				}
			}
			return arrSplitted;
		}
		// Null input or delimiter returns null rather than an empty array.
		return null;
	}

	/** 
	* Return current DateTime
	* 
	* @return Date									
	*/
	public static Date nowDateTime() {
		return nowDateTime(0, 0);		// none adjust
	}

	/** 
	* Return current DateTime(Adjusted for 1st parameters) 
	* 
	* @param int						field			
	* @param int						amount				
	* @return Date									
	*/
	public static Date nowDateTime(int field, int amount) {
		Calendar nowCalendar = Calendar.getInstance();
		TimeZone.getDefault();

		if (field > 0) {
			nowCalendar.add(field, amount);
		}
		return nowCalendar.getTime();
	}

	/** 
	* Return current System Date-String
	* 
	* @param int						field			
	* @param Date					date				
	* @return String									
	*/
	public static String dateToString(int field, Date date) {

		String nowDateString = "";
		switch (field) {
		case DATE_STRING_YYYYMMDDHHMMSS:
			// Both formats use the current time; the date argument is not used.
			nowDateString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(nowDateTime());
			break;
		case DATE_STRING_YYYY_MM_DD_HH_MM_SS:
			nowDateString = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.KOREA).format(nowDateTime());
			break;
		}
		return nowDateString;
	}

	/** 
	* Compare client IP Address(IP Level check)
	* 
	* @param String						sourceIP			
	* @param String						destinationIP			
	* @return boolean								
	*/
	public static boolean isMatchIP(String sourceIP, String destinationIP) {
		int checkLevel = 0;
		try {
			// sso 리소스 번들에서 CLIENT_IP_CHECK_LEVEL 값을 읽음
			ResourceBundle res = ResourceBundle.getBundle("sso");
			String ipCheckLevel = res.getString("CLIENT_IP_CHECK_LEVEL");
			// An empty level falls back to 4, meaning all four octets must match; a missing key or
			// bad number also gives 4.
			if (ipCheckLevel == null || "".equals(ipCheckLevel.trim())) {
				ipCheckLevel = "4";
			}
			checkLevel = Integer.parseInt(ipCheckLevel);
		} catch (Exception ex) {
			checkLevel = 4;
		}

		boolean returnValue = true;
		
		String[] sourceIPs = split(sourceIP, ".");
		String[] destinationIPs = split(destinationIP, ".");

		// An address with fewer dot-separated parts than the level, such as IPv6, must match as a whole.
		if (sourceIPs.length < checkLevel || destinationIPs.length < checkLevel) {
			return sourceIP.equals(destinationIP);
		}
		for (int i=0; i<checkLevel; i++) {
			if (!sourceIPs[i].equals(destinationIPs[i])) {
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}
	
	/** 
	* Decrypts a Domain-cookie
	* 
	* @param HttpServletRequest					request			
	* @param String								tokenValue			
	* @return String											
	*/
	public static String decryptDomainCookie(HttpServletRequest request, String tokenValue) {
		String domainToken = tokenValue;
		String sessionValue = "";
		try {

			// 변수 초기화
			int encryptedTokenLength = domainToken.length();

			// Session Key (the last 24 characters are kept as is)
			sessionValue = domainToken.substring(encryptedTokenLength-24, encryptedTokenLength);

			// Encrypted Key
			domainToken = domainToken.substring(0, encryptedTokenLength-24);

			// Fetch Token(Decrypted)
			domainToken = Crypto.getInstance().decryptToken(request, domainToken) + sessionValue;

		} catch (Exception ex) {
			System.out.println(Util.getStackTrace(ex));
			return "";
		} finally {
		}
		return domainToken;
	}

	/** 
	* Get buffer time
	* 
	* @return int													
	*/
	public static int getBufferTime() {
	
		int bufferTime = 0;

		// sso 리소스 번들에서 DEFAULT_BUFFER_TIME 값을 읽음
		ResourceBundle res = ResourceBundle.getBundle("sso");
		Object value = res.getString("DEFAULT_BUFFER_TIME");

		try {
			bufferTime = Integer.parseInt(value.toString());
		} catch (Exception ex) {
			// A value that is not an integer falls back to -5; a missing key throws
			// MissingResourceException from getString above, outside this catch.
			bufferTime = -5;
		} finally {
		}
		return bufferTime;
	}


	public static String getSubmitNextUrlOpt() {
		
		String submitNextUrlOpt = "submit";

		// sso 리소스 번들에서 SUBMITNEXTURL_OPTION 값을 읽음
		ResourceBundle res = ResourceBundle.getBundle("sso");
		Object value = res.getString("SUBMITNEXTURL_OPTION");

		try {
			submitNextUrlOpt = value.toString().toLowerCase();
		} catch (Exception ex) {
			submitNextUrlOpt = "submit";
		} finally {
		}
		return submitNextUrlOpt;
	}
	
	public static String getScriptOpt() {
		
		String scriptOpt = "top";

		// sso 리소스 번들에서 SCRIPT_OPTION 값을 읽음
		ResourceBundle res = ResourceBundle.getBundle("sso");
		Object value = res.getString("SCRIPT_OPTION");

		try {
			scriptOpt = value.toString().toLowerCase();
		} catch (Exception ex) {
			scriptOpt = "top";
		} finally {
		}
		return scriptOpt;
	}
	
	/** 
	* Extract Degree Domain
	* 
	* @param String					siteDomain				
	* @param int						degreeDomain				
	* @return String												
	*/
	public static String extractSiteGetDomain(String siteDomain, int degreeDomain) {
		StringBuffer returnValue = new StringBuffer();
		if (degreeDomain > 0) {		// xxx.xxx.example.com ==> example.com(degreeDomain=1)
			String[] names = Util.split(siteDomain, ".");
			int siteLength = names.length-1;
			// degreeDomain counts the labels kept beyond the last one, e.g. "a.b.example.com" with
			// 1 gives "example.com"; a degree larger than the label count minus one throws
			// ArrayIndexOutOfBoundsException.
			for (int i = siteLength; i>=(siteLength - degreeDomain); i--) {
				returnValue.insert(0, names[i] + ".");
			}
			if (returnValue.length() > 0) {
				returnValue = new StringBuffer(returnValue.substring(0, returnValue.length()-1));	// 마지막 '.' 제거
			}
		} else {
			// Zero or below falls back to dropping the first label, as extractDomainImpl does.
			returnValue = new StringBuffer(siteDomain.substring(siteDomain.indexOf(".") + 1));
		}
		return returnValue.toString();
	}

	/** 
	* Extract Header
	* 
	* @param HttpServletRequest		request				
	* @param String					headerName				
	* @param String					value				
	* @return boolean												
	*/
	public static boolean getRequestHeader(HttpServletRequest request, String headerName, String value) {
		try {
			String header = request.getHeader(headerName);		// get header value
			if (header != null && !header.equals("")) {
				
				// Comma separated list
				String[] headerValues = header.split(",");
				for (String headerValue : headerValues) {
					if (value.equals(headerValue.trim())) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(Util.getStackTrace(ex));
		} finally {
		}
		return false;
	}

	/** 
	* Get Server-Name
	* 
	* @param HttpServletRequest		request					
	* @return String												
	*/
	public static String getHttpServletRequestServerName(HttpServletRequest request) {
		String serverName = "";
		try {
			serverName = request.getServerName();					// request.getServerName();
			if (serverName == null) {
				throw new Exception("HttpServletRequest.getServerName() is null.");
			}
		} catch (Exception ex) {
			// 에러가 나면 프로퍼티 파일에서 값을 읽어옴
			ResourceBundle resSSO = ResourceBundle.getBundle("sso");
			// The first '^'-separated entry of SITESERVER_DNS is used when the request has no
			// server name.
			String[] arrResSSOSite = Util.split(resSSO.getString("SITESERVER_DNS"), "^");
			serverName = arrResSSOSite[0];
			System.out.println("HttpServletRequest.getServerName() is replaced with " + serverName);
		}
		return serverName;
	}

	/**
	 * Get Stack-Trace
	 * 
	 * @param Throwable				t				 
	 * @return String
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}

} // end class Util
