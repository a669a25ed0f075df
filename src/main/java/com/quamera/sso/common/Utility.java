package com.quamera.sso.common;

import com.quamera.sso.agent.AuthUtil.ParamInfo;
import com.quamera.sso.agent.Util;
import com.quamera.sso.agent.utils.DateUtil;
import com.quamera.sso.agent.utils.StrUtil;
import com.quamera.sso.common.enums.ScriptOption;
import com.quamera.sso.common.enums.SubmitUrlOption;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers of the new API (strings, URL coding, dates, cookies, responses).
 * Where the flat API's Util or the utils StrUtil/DateUtil already do the work, they are called.
 *
 * Times: the server's times are UTC wall-clock strings "yyyyMMddHHmmss". A "UTC" Date here is one
 * whose fields in the default time zone read the UTC wall clock, so getUTCNow, dateParse and
 * dateFormat (all in the default time zone) compare and format such strings directly, and
 * convertLocalDateFromUtc* moves such a Date to the local wall clock.
 */
public class Utility {

	public static final String EMPTY_STRING = "";

	private static final String REDIRECT_TOP = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){top.document.location='";
	private static final String REDIRECT_SELF = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){document.location='";
	private static final String REDIRECT_BODY = "';}</script></head><body onload='OnSubmit();'></body></html>";

	// String

	public static boolean isNullOrEmpty(final String str) {
		return StrUtil.isNullOrEmpty(str);
	}

	public static boolean isNotEmpty(final String str) {
		return StrUtil.isNotEmpty(str);
	}

	/**
	 * Splits at every occurrence of the literal separator and keeps empty fields:
	 * split("a,,b", ",") gives {"a", "", "b"}. Null input gives null.
	 */
	public static String[] split(final String str, final String separator) {
		return Util.split(str, separator);
	}

	/**
	 * "k1=v1,k2=v2" to a map (delimiters as in StrUtil.toMap: keys and values trimmed, blanks
	 * dropped, the first value of a repeated key kept).
	 */
	public static Map<String, String> toMap(final String keyValues, final String delim1, final String delim2) {
		return StrUtil.toMap(keyValues, delim1, delim2);
	}

	/**
	 * "a, b" to [a, b]: trimmed, blank items dropped.
	 */
	public static List<String> toList(final String values, final String delim) {
		return StrUtil.splitToList(values, delim);
	}

	/**
	 * The inverse of toMap: "k1=v1,k2=v2".
	 */
	public static String join(final Map<String, String> map, final String delim1, final String delim2) {
		return StrUtil.join(map, delim1, delim2);
	}

	/**
	 * Removes everything from index on, so remove("abcdef", 2) gives "ab".
	 */
	public static String remove(final String str, final int index) {
		return str.substring(0, index);
	}

	/**
	 * String.replaceAll: regex is a regular expression, e.g. "\\u0000" removes NUL characters.
	 */
	public static String replaceAll(final String str, final String regex, final String replacement) {
		return str.replaceAll(regex, replacement);
	}

	/**
	 * Replaces each searchList[i] with replacementList[i] in one pass over str; replaced text is not
	 * searched again, so "&amp;lt;" decodes to "&lt;", not "<". At one position the first matching
	 * search string in the list wins.
	 */
	public static String replaceEach(final String str, final String[] searchList, final String[] replacementList) {
		if (isNullOrEmpty(str)) return str;

		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			int found = -1;
			for (int j = 0; j < searchList.length; j++) {
				if (str.startsWith(searchList[j], i)) {
					found = j;
					break;
				}
			}
			if (found < 0) {
				sb.append(str.charAt(i));
				i++;
			} else {
				sb.append(replacementList[found]);
				i += searchList[found].length();
			}
		}
		return sb.toString();
	}

	// URL

	/**
	 * application/x-www-form-urlencoded ("a b&" gives "a+b%26"). Null gives null.
	 */
	public static String encodeUrl(final String str, final String enc) throws AgentException {
		if (str == null) return null;
		try {
			return Util.uRLEncode(str, enc);
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}

	/**
	 * The inverse of encodeUrl. Null gives null; a bad encoding or escape throws.
	 */
	public static String decodeUrl(final String str, final String enc) throws AgentException {
		if (str == null) return null;
		try {
			return Util.uRLDecode(str, enc);
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		} catch (IllegalArgumentException e) {
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}

	// Date

	/**
	 * Now as a "UTC" Date (see the class comment).
	 */
	public static Date getUTCNow() {
		long now = System.currentTimeMillis();
		return new Date(now - TimeZone.getDefault().getOffset(now));
	}

	/**
	 * field is a Calendar constant, e.g. 12 (Calendar.MINUTE).
	 */
	public static Date dateAdd(final Date date, final int field, final int amount) {
		return DateUtil.dateAdd(date, field, amount);
	}

	/**
	 * Formats in the default time zone; a null date gives "".
	 */
	public static String dateFormat(final String format, final Date date) {
		return DateUtil.format(format, date);
	}

	/**
	 * Parses in the default time zone; an empty value gives null.
	 */
	public static Date dateParse(final String format, final String value) throws ParseException {
		return DateUtil.parse(format, value);
	}

	/**
	 * A "UTC" Date to the same moment on the local wall clock. Null gives null.
	 */
	public static Date convertLocalDateFromUtcDate(final Date utcDate) {
		if (utcDate == null) return null;
		return new Date(utcDate.getTime() + TimeZone.getDefault().getOffset(utcDate.getTime()));
	}

	/**
	 * A UTC "yyyyMMddHHmmss" string (as the server sends the duplication time) to a local Date.
	 * An empty or unreadable value gives null.
	 */
	public static Date convertLocalDateFromUtcString(final String utcString) {
		try {
			return convertLocalDateFromUtcDate(dateParse("yyyyMMddHHmmss", utcString));
		} catch (ParseException e) {
			return null;
		}
	}

	// Cookie

	/**
	 * The URL-decoded value of the named cookie, or defaultValue when it is missing or empty.
	 */
	public static String getCookieValue(final Cookie[] cookies, final String name, final String defaultValue) throws AgentException {
		if (isNullOrEmpty(name))
			throw new AgentException(AgentExceptionCode.InvalidCookieName, "The cookie name is empty.");
		try {
			return Util.getCookieValue(cookies, name, defaultValue);
		} catch (IllegalArgumentException e) {
			throw new AgentException(AgentExceptionCode.InvalidCookieValue, e);
		}
	}

	/**
	 * A session cookie (no max age) with the value as given.
	 */
	public static void setCookie(final HttpServletRequest request, final HttpServletResponse response, final String name, final String value,
			final String path, final String domain, final boolean secure, final boolean httpOnly) {
		Cookie c = new Cookie(name, value);
		c.setPath(path);
		c.setDomain(domain);
		c.setSecure(secure);
		c.setHttpOnly(httpOnly);
		response.addCookie(c);
	}

	/**
	 * Expires the named cookie if the request has it.
	 */
	public static void delCookie(final HttpServletRequest request, final HttpServletResponse response, final String name, final String path, final String domain) {
		Util.delCookie(request, response, name, path, domain);
	}

	// Request, response

	/**
	 * The address of the peer (request.getRemoteAddr()), or defaultValue when there is none.
	 */
	public static String getClientIP(final HttpServletRequest request, final String defaultValue) {
		String ip = request.getRemoteAddr();
		return isNullOrEmpty(ip) ? defaultValue : ip;
	}

	/**
	 * The query string without '?', "" when there is none.
	 */
	public static String getQueryString(final HttpServletRequest request) {
		String queryString = request.getQueryString();
		return queryString == null ? EMPTY_STRING : queryString;
	}

	/**
	 * Sends the browser to url: ToRedirect answers 302, ToHtml a page whose script moves the top
	 * window (Top) or its own frame (Self). Does nothing when this request was already answered.
	 */
	public static void submitNextUrl(final HttpServletRequest request, final HttpServletResponse response, final String url,
			final SubmitUrlOption submitOption, final ScriptOption scriptOption) throws AgentException {
		if (request.getAttribute(ParamInfo.REQ_ATTR_RESPONDED) != null) return;

		if (submitOption == SubmitUrlOption.ToRedirect) {
			try {
				response.sendRedirect(url);
			} catch (IOException e) {
				throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
			}
			request.setAttribute(ParamInfo.REQ_ATTR_RESPONDED, Boolean.TRUE);
		} else {
			response.resetBuffer();
			write(request, response, (scriptOption == ScriptOption.Self ? REDIRECT_SELF : REDIRECT_TOP) + escapeJavaScript(url) + REDIRECT_BODY);
		}
	}

	/**
	 * Answers the request with the html page (UTF-8). Does nothing when this request was already
	 * answered.
	 */
	public static void write(final HttpServletRequest request, final HttpServletResponse response, final String html) throws AgentException {
		if (request.getAttribute(ParamInfo.REQ_ATTR_RESPONDED) != null) return;

		try {
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(html);
			writer.flush();
		} catch (IOException e) {
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
		request.setAttribute(ParamInfo.REQ_ATTR_RESPONDED, Boolean.TRUE);
	}

	/**
	 * Makes a value safe inside a quoted script or JSON string (as the flat AuthCheck does).
	 */
	public static String escapeJavaScript(final String value) {
		if (value == null) return EMPTY_STRING;

		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
