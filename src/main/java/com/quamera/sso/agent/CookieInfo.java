/*
 * Immutable pair of a cookie name and a boolean flag, both fixed at construction and read through
 * getters.
 */
package com.quamera.sso.agent;

public class CookieInfo {

	private final String strCookieName;

	private final boolean bEnc;

	public CookieInfo(String name, boolean isEnc) {
		strCookieName = name;
		bEnc = isEnc;
	}

	public String cookieName() {
		return strCookieName;
	}

	public boolean isEnc() {
		return bEnc;
	}
}
