/*
 * Holds the cookie names, query parameter names, separators and single-letter result flags shared
 * by the SSO agent, plus two static helpers. GetSiteID takes the site identifier straight from the
 * request's server name. ParseSSOServiceResult turns a pipe-separated service reply into an
 * AgentExceptionCode whose extended message carries the reply's second field.
 */
package com.quamera.sso.agent;

import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.FactoryConfigurationError;

public class AuthUtil {

	/// <summary>
	/// AuthCheck Cookie Name
	/// </summary>
	public static final String AuthCheckCookieName = "AUTHCHK";
	public static final String AuthErrorCodeCookieName = "AUTHERR";
	public static final String SiteAccessLogCookieName = "ACSLOG";
	public static final String AclCheckCookieName ="ACLCHK";
	public static final String AuthCheckFailValue = "F";

	/// <summary>
	/// QueryString Constants
	/// </summary>
	public static final String NACookieModeParam = "mode";
	public static final String NACookieModeSet = "set";
	public static final String NACookieModeClear = "clear";
	public static final String SSOSiteIDParam = "ssosite";
	public static final String AuthErrorParam = "AUTHERR";
	/// --IPLogon 인증전송 URL 파라메터명
	public static final String IPLogonAuthDataParam = "domainCred";

	/// <summary>
	/// Separator
	/// </summary>
	public static final String PipeSplitter = "|";
	public static final String CommaSplitter = ",";
	/**
	 * Separator between the name=value pairs in the decrypted user-info cookie; AuthCheck splits
	 * on this first, then on EqualSplitter.
	 */
	public static final String CookieSplitter = "╋";
	public static final String EqualSplitter = "=";
	public static final String SSOServiceResultT = "T";
	public static final String SSOServiceResultF = "F";
	public static final String AccessGrant = "A";
	public static final String AccessDenied = "D";

	/**
	 * Fourteen-digit timestamp pattern running from year down to second, with no separators.
	 */
	public static final String DateTimeToStringFormat = "yyyyMMddHHmmss";

	/// <summary>
	/// 사용자 요청 ServerName을 반환한다.
	/// </summary>
	public static String GetSiteID(HttpServletRequest req) throws FactoryConfigurationError, Exception
	{
		return req.getServerName();
	}

	/// <summary>
	/// SSO Service의 결과를 parse한다.
	/// </summary>
	/// <param name="sSSOServiceResultStringRaw">|로 split된 SSO Service 결과 데이타</param>
	protected static AgentExceptionCode ParseSSOServiceResult(String sSSOServiceResultStringRaw)
	{
		AgentExceptionCode retCode = AgentExceptionCode.NoException;

		// The reply is split on the pipe: field 0 is the T/F flag, compared case-insensitively,
		// and field 1 is the code or text. For example "F|E01" returns the code ConvertClientCode
		// gives for "E01", while "T|ok" keeps NoException. Field 1 is read on both paths, so the
		// reply needs at least two fields.
		String[] resultArray = Utility.split(sSSOServiceResultStringRaw, PipeSplitter);
		if (!(resultArray[0].equalsIgnoreCase(SSOServiceResultT))) {
			retCode = Utility.ConvertClientCode(resultArray[1]);
		}
		// The second field is attached as the extended message even when the reply succeeds, so
		// callers can read the raw text from the returned code.
		retCode.setExtMessage(resultArray[1]);

		return retCode;
	}

}
