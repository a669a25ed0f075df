/*
 * Shared string constants for charset names, URL scheme prefixes and single-character separators.
 */
package com.quamera.sso.agent.enums;

public class CommonConst {
	public static final long SERIAL_VERSION_UID = -68727894979549795L;
	public static final String CHARSET_UTF_8 = "UTF-8";
	public static final String CHARSET_EUC_KR = "EUC-KR";
	public static final String HTTP_SCHEME = "http://";
	public static final String HTTPS_SCHEME = "https://";
	public static final String CR_LF = "\n";
	/**
	 * These are plain literals; if passed to String.split, "|" and "^" are regex metacharacters
	 * and must be quoted.
	 */
	public static final String SPLIT_PIPE = "|";
	public static final String SPLIT_ANGLE = "^";
	public static final String SPLIT_HYPHEN = "-";
	public static final String SPLIT_COLON = ":";
	public static final String SPLIT_SEMI_COLON = ";";
	public static final String SPLIT_COMMA = ",";
}
