/*
 * Header names under which the SSO filter passes logon results, URLs and provider parameter names
 * to the application on the wrapped request; the values are set for each request.
 */
package com.quamera.sso.servletfilter.util;

public class SSOHeaderNames {
	public static final String SSO_ERROR_CODE = "SSO-ERR-CODE";
	public static final String SSO_ERROR_MSG = "SSO-ERR-MSG";
	public static final String SSO_IS_EXCLUDE = "SSO-IS-EXCLUDE";
	public static final String SSO_IS_AUTH = "SSO-IS-AUTH";
	public static final String SSO_USER_ID = "SSO-USER-ID";
	public static final String SSO_AUTH_TOKEN = "SSO-AUTH-TOKEN";
	public static final String SSO_DUP_OPT = "SSO-DUP-OPT";
	public static final String SSO_DUP_IP = "SSO-DUP-IP";
	public static final String SSO_DUP_TIME = "SSO-DUP-TIME";
	
	/**
	 * TAG headers hold the provider's parameter names, not user data.
	 */
	public static final String  SSO_TAG_USERID = "SSO-TAG-USERID";
	public static final String  SSO_TAG_USERPW = "SSO-TAG-USERPW";
	public static final String  SSO_TAG_RETURNURL = "SSO-TAG-RETURNURL";
	public static final String  SSO_TAG_CREDTYPE = "SSO-TAG-CREDTYPE";
	public static final String  SSO_TAG_SSOSITE = "SSO-TAG-SSOSITE";
	
	// special usage
	public static final String SSO_URL_THIS = "SSO-URL-THIS";
	public static final String SSO_URL_LOGON = "SSO-URL-LOGON";
	public static final String SSO_URL_LOGOFF = "SSO-URL-LOGOFF";
	public static final String SSO_URL_DEFAULT = "SSO-URL-DEFAULT";
	/**
	 * This name uses underscores rather than hyphens, so readers must match "SSO_SITE_ID" exactly.
	 */
	public static final String SSO_SITE_ID = "SSO_SITE_ID";
	
}
