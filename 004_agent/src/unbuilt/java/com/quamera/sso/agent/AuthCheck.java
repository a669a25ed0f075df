package com.quamera.sso.agent;

import java.util.Dictionary;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * AuthCheck is javasso core class.
 */

public class AuthCheck {
	private int errCode = 0;
	private String errMsg = "";
	private String strThisUrl = "";
	private String thisIP = "";

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	private String domain;
	private String cookieDomain;
	private final String ssoSite;

	private String strUserID;

	private Dictionary ssoDomainAddCookies;

	private static String htmlRedirectHeaderTop = "<html><head><script language='javascript' type='text/javascript'>"
			+ "function OnSubmit(){top.document.location='";
	private static String htmlRedirectHeaderSelf = "<html><head><script language='javascript' type='text/javascript'>"
			+ "function OnSubmit(){document.location='";
	private static String htmlRedirectBody = "';}</script></script></head><body onload='OnSubmit();'></body></html>";

	private static String logCookieName = "SiteLog";
	private static String aclChkCookieName = "ACLChk";

	private final static String PWD_COOKIE_NAME = "PLS";

	/**
	 * constructor.
	 * 
	 * @param req
	 *            a HttpServletRequest
	 * @param res
	 *            a HttpServletResponse
	 */
	@SuppressWarnings("deprecation")
	public AuthCheck(HttpServletRequest req, HttpServletResponse res) {
		request = req;
		response = res;
		strUserID = "";
		errCode = 0;
		isDevice = Util.getRequestHeader(req, "Accept", DEVICE_MIME_TYPE);

		ssoSite = request.getServerName();

		String queryString = request.getQueryString();

		if (queryString == null || queryString.equals("")) {
			strThisUrl = HttpUtils.getRequestURL(req).toString();
		} else {
			try {
				strThisUrl = HttpUtils.getRequestURL(req).toString() + "?"
						+ queryString;
			} catch (Exception ex) {
				strThisUrl = "";
			}
		}
		if (request.getHeader("X-Forwarded-For") == null) {
			thisIP = getHostAddress();
		} else {
			thisIP = request.getHeader("X-Forwarded-For"); // proxy IP access
		}
		try {
			domain = SSOConfig.sSODomain();
		} catch (Exception ex) {
			domain = "";
		}
	}
	
	/**
	 * checks authentication.
	 * 
	 * @param checkLevel
	 *            the authentication level.
	 * @return the authentication status.
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	public AuthStatus checkLogon(AuthCheckLevel checkLevel) throws Exception {
		response.setHeader("Cache-control", "no-cache");

		AuthStatus status = AuthStatus.SSOFail;

		try {
			status = validateToken(checkLevel);

			SSOJoinOption ssoJoinOption = SSOConfig.isSSO();

			if (ssoJoinOption == SSOJoinOption.SSONoJoin) {
				status = AuthStatus.SSOFail;
				errCode = ErrorCode.NO_SERVICE_SSO;
			} else if (ssoJoinOption == SSOJoinOption.Invalid) {
				status = AuthStatus.SSOUnAvaliable;
			}

			if (status == AuthStatus.SSOFirstAccess) {
				String chkValid = Util.getCookieValue(request.getCookies(),
						"AUTHCHK", "");
				if (chkValid.equals("F")) {
					int errorNum = Integer.parseInt(Util.getCookieValue(request
							.getCookies(), "AUTHERR", String.valueOf(0)));
					if (errorNum != 0) {
						errCode = errorNum;
						errMsg = ErrorMessage.getMessage(errorNum);
						Util.delCookie(request, response, "AUTHERR", "/",
								Util.extractDotDomain(request.getServerName()));
					} else {
						errCode = errorNum;
						errMsg = ErrorMessage.getMessage(errorNum);
					}
					status = AuthStatus.SSOFail;
				}
			}

			if (status == AuthStatus.SSOFirstAccess) {
				if (!CheckServer.isAlive()) {
					status = AuthStatus.SSOUnAvaliable;
				}
			}

			if (status == AuthStatus.SSOSuccess) {
				setCookieValues();

				String logStatus = Util.getCookieValue(request.getCookies(),
						logCookieName, "F");

				if ("F".equals(logStatus)) {
					ResourceBundle res = ResourceBundle.getBundle("sso");
					Object value = res.getString("WEBSSO_SSOSERVICE_URL");
					String soapUrl = value.toString();

					String token = getHeader();

					if (token == null || token.equals("")) {
						token = Util.uRLDecode(Util.getCookie(
								request.getCookies(),
								SSOConfig.sSODomainTokenName()).getValue(),
								"UTF8");
					}

					SSOConfig.logSSOSiteConnect(token, domain, ssoSite,
							soapUrl);
					Util.setCookie(response, logCookieName, "T", "/", ssoSite);
				}

				status = validateAcl();
			}
			if (status.equals(AuthStatus.SSOFail)
					|| status.equals(AuthStatus.SSOFirstAccess)) {
				Util.delCookie(request, response, logCookieName, "/", ssoSite);
				Util.delCookie(request, response, aclChkCookieName, "/",
						ssoSite);
			}
		} catch (Exception ex) {
			status = AuthStatus.SSOUnAvaliable;
		}
		return status;
	}

	/**
	 * try to single sign-on.
	 * 
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	public void trySSO() throws Exception {
		trySSO(null);
	}

	/**
	 * try to single sign-on.
	 * 
	 * @param urlString
	 *            the target url.
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	public void trySSO(String urlString) throws Exception {
		try {
			String authCheckUrl = SSOConfig.authCheckPage() + "?"
					+ SSOConfig.returnURLTagName() + "="
					+ Util.uRLEncode((urlString != null ? urlString : strThisUrl), "UTF8")
					+ "&" + "ssosite" + "=" + ssoSite
					+ SSOConfig.unRegisterParam();

			submitNextUrl(authCheckUrl);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * try to single sign-on.
	 * 
	 * @param submitNextUrlOpt
	 *            redirect option.
	 * @param scriptOpt
	 *            top frame sign-on option.
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	public void trySSO(String submitNextUrlOpt, String scriptOpt)
			throws Exception {
		trySSO(null, submitNextUrlOpt, scriptOpt);
	}

	/**
	 * try to single sign-on.
	 * 
	 * @param urlString
	 *            the target url.
	 * @param submitNextUrlOpt
	 *            redirect option.
	 * @param scriptOpt
	 *            top frame sign-on option.
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	public void trySSO(String urlString, String submitNextUrlOpt,
			String scriptOpt) throws Exception {
		try {
			String authCheckUrl = SSOConfig.authCheckPage() + "?"
					+ SSOConfig.returnURLTagName() + "="
					+ Util.uRLEncode((urlString != null ? urlString : strThisUrl), "UTF8")
					+ "&" + "ssosite" + "=" + ssoSite
					+ SSOConfig.unRegisterParam();

			submitNextUrl(authCheckUrl, submitNextUrlOpt, scriptOpt);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * sets the cookie values.
	 * 
	 * @throws java.lang.Exception
	 *             the java.lang.Exception
	 */
	private void setCookieValues() throws Exception {
		try {
			ssoDomainAddCookies = Util.getCookieNameCollection(request
					.getCookies(), SSOConfig.sSODomainAddCookie());
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns the Internet Protocol (IP) address of the client or the last proxy that sent the request.
	 * 
	 * @return the Internet Protocol (IP) address.
	 */
	private String getHostAddress() {
		try {
			return request.getRemoteAddr();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * validates authentication token.
	 * 
	 * @param checkLevel
	 *            the authentication level.
	 * @return the authentication status.
	 */
	private AuthStatus validateToken(AuthCheckLevel checkLevel) {
		AuthStatus status = AuthStatus.SSOFail;
		if (checkLevel == AuthCheckLevel.Basic) {
			status = checkSimple();
		} else if (checkLevel == AuthCheckLevel.Medium) {
			status = checkAuthToken(false);
		} else if (checkLevel == AuthCheckLevel.High) {
			status = checkAuthToken(true);
		} else {
			errCode = 0;
			errMsg = "";
		}
		return status;
	}

	/**
	 * checks on first authentication level.
	 * 
	 * @return the authentication status.
	 */
	private AuthStatus checkSimple() {
		checkSnapshotBuildno();
		AuthStatus retValue = AuthStatus.SSOFail;

		try {
			retValue = checkHeader();

			if (retValue == AuthStatus.SSOFirstAccess) {
				Cookie c = Util.getCookie(request.getCookies(), SSOConfig
						.sSODomainTokenName());

				if (c == null || c.getValue() == null) {
					retValue = AuthStatus.SSOFirstAccess;
				} else {
					retValue = AuthStatus.SSOSuccess;
				}
			}
		} catch (Exception ex) {
			retValue = AuthStatus.SSOFail;
		}

		return retValue;
	}

	/**
	 * checks SSO Snapshot Build Numer.
	 */
	private void checkSnapshotBuildno() {
		Cookie c = Util.getCookie(request.getCookies(), "BUILDNO");
		if (c != null && c.getValue() != null) {
			try {
				if (!c.getValue().equals(SSOConfig.getUpdateRevision())) {
					SSOConfig.setSSOAvailable(true);
					SSOConfig.initialized = false;
					SSOConfig.updateSSOConfig();
				}
			} catch (Exception e) {
			}

			Util.delCookie(request, response, "BUILDNO", "/", domain);
		}
	}

	/**
	 * checks on second or third authentication level.
	 * 
	 * @param delegateProvider
	 *            delegate code provider
	 * @return the authentication status
	 */
	private AuthStatus checkAuthToken(boolean delegateProvider) {
		try {
			if (checkSimple() == AuthStatus.SSOFirstAccess) {
				return AuthStatus.SSOFirstAccess;
			}

			String siteToken = getHeader();

			if (siteToken == null) {
				siteToken = Util.uRLDecode(Util.getCookie(
						request.getCookies(), SSOConfig.sSODomainTokenName())
						.getValue(), "UTF8");
			}

			if (siteToken.equals("")) {
				errCode = ErrorCode.ERR_DECRYPTION;
				errMsg = ErrorMessage.getMessage(errCode);
				return AuthStatus.SSOFail;
			}

			AuthToken token = new AuthToken(getHostAddress());
			token.setIsDevice(isDevice);

			if (!token.isValid(siteToken, domain, delegateProvider, SSOConfig
					.sSODomainEncType())) {
				if (token.errorNumber() == ErrorCode.ERR_LOGIN_TIMEOUT) {
					return AuthStatus.SSOFail;
				}
				errCode = token.errorNumber();
				errMsg = ErrorMessage.getMessage(errCode);
				return AuthStatus.SSOFail;
			}
			strUserID = token.userID();

			if (token.update(response, request)) {
				return AuthStatus.SSOSuccess;
			}
			errCode = token.errorNumber();
			errMsg = ErrorMessage.getMessage(errCode);
			return AuthStatus.SSOFail;
		} catch (Exception ex) {
			strUserID = "";
			return AuthStatus.SSOFail;
		}
	}

	/**
	 * submits to the next url.
	 * 
	 * @param strUrl
	 *            the target url.
	 */
	private void submitNextUrl(String strUrl) {
		try {
			if (Util.getSubmitNextUrlOpt().equals("redirect")) {
				response.sendRedirect(strUrl);
			} else {
				response.setContentType("text/html; charset=UTF-8");
				response.resetBuffer();

				if (Util.getScriptOpt().equals("top")) {
					response.getWriter().print(
							htmlRedirectHeaderTop + strUrl + htmlRedirectBody);
					response.getWriter().flush();
				} else {
					response.getWriter().print(
							htmlRedirectHeaderSelf + strUrl + htmlRedirectBody);
					response.getWriter().flush();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * submits to the next url.
	 * 
	 * @param strUrl
	 *            the target url.
	 * @param submitNextUrlOpt
	 *            redirect option.
	 * @param scriptOpt
	 *            top frame sign-on option.
	 */
	private void submitNextUrl(String strUrl, String submitNextUrlOpt,
			String scriptOpt) {
		try {
			if ("redirect".equals(submitNextUrlOpt.toLowerCase())) {
				response.sendRedirect(strUrl);
			} else {
				response.setContentType("text/html; charset=UTF-8");
				response.resetBuffer();

				if ("top".equals(scriptOpt.toLowerCase())) {
					response.getWriter().print(
							htmlRedirectHeaderTop + strUrl + htmlRedirectBody);
					response.getWriter().flush();
				} else {
					response.getWriter().print(
							htmlRedirectHeaderSelf + strUrl + htmlRedirectBody);
					response.getWriter().flush();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * validates access control list.
	 * 
	 * @return the authentication status.
	 */
	private AuthStatus validateAcl() {
		AuthStatus retStatus = AuthStatus.SSOSuccess;

		try {
			if (SSOConfig.aclYN() && SSOConfig.siteDomainAclYN()) {
				String aclChkStatus = Util.getCookieValue(
						request.getCookies(), aclChkCookieName, "");
				if (aclChkStatus.equals("D")) {
					errCode = ErrorCode.ERR_ACL_DENIED;
					retStatus = AuthStatus.SSOAccessDenied;
				} else if (!aclChkStatus.equals("A")) {
					retStatus = checkACL();
				}
			}
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_UNKNOWN;
			retStatus = AuthStatus.SSOFail;
		}
		return retStatus;
	}

	/**
	 * checks access control list.
	 * 
	 * @return the authentication status.
	 */
	private AuthStatus checkACL() {
		AuthStatus retStatus = AuthStatus.SSOSuccess;

		try {
			ResourceBundle res = ResourceBundle.getBundle("sso");
			Object value = res.getString("WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();

			String token = getHeader();
			if (token == null || token.equals("")) {
				token = Util.uRLDecode(Util.getCookie(request.getCookies(),
						SSOConfig.sSODomainTokenName()).getValue(), "UTF8");
			}

			String ret = SSOConfig.checkAcl(token, SSOConfig.siteDomain(),
					soapUrl);
			String[] retValues = Util.split2(ret, "|");

			if (retValues[0].equals("T")) {
				if (retValues[1].equals("D")) {
					errCode = ErrorCode.ERR_ACL_DENIED;
					retStatus = AuthStatus.SSOAccessDenied;
				}
				Util.setCookie(response, aclChkCookieName, retValues[1], "/",
						ssoSite);
			} else {
				errCode = Integer.parseInt(retValues[1]);
				retStatus = AuthStatus.SSOFail;
			}
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_UNKNOWN;
			retStatus = AuthStatus.SSOFail;
		}
		return retStatus;
	}

	/**
	 * returns the User ID.
	 * 
	 * @return the User ID.
	 */
	public String userID() {
		return strUserID;
	}

	/**
	 * returns the error code number.
	 * 
	 * @return the error code number.
	 */
	public int errorNumber() {
		return errCode;
	}

	/**
	 * returns the error message.
	 * 
	 * @return the error message.
	 */
	public String errorString() {
		return errMsg;
	}

	/**
	 * returns the current url.
	 * 
	 * @return the current url.
	 */
	public String thisURL() {
		return strThisUrl;
	}

	/**
	 * returns the current agent IP.
	 * 
	 * @return the the current agent IP.
	 */
	public String thisServerIP() {
		return thisIP;
	}

	/**
	 * returns whether it is expired password.
	 * 
	 * @return whether it is expired password.
	 */
	public boolean isExpiredPwd() {
		if (isDevice)
			return false;

		boolean result = true;
		try {
			String encCookieValue = Util.uRLDecode(Util.getCookie(request
					.getCookies(), PWD_COOKIE_NAME).getValue(), "UTF8");
			if (encCookieValue != null && !encCookieValue.equals("")) {
				encCookieValue = Crypto.getInstance().decryptToken(
						SSOConfig.sSODomainEncType(),
						SSOConfig.sSODomainTokenEncKey(), encCookieValue);
				String[] values = Util.split2(encCookieValue, "^");
				result = values[1].toLowerCase().equals("true");
			}
			return result;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * returns the sso domain cookie value.
	 * 
	 * @param name
	 *            the sso domain cookie name.
	 * @return the sso domain cookie value.
	 */
	public String getSSODomainCookieValue(String name) {
		String retValue = "";

		try {
			if (SSOConfig.sSODomainCookieInfos() == null) {
				return retValue;
			} else if (SSOConfig.sSODomainCookieInfos().length == 0) {
				return retValue;
			}

			for (int i = 0; i < SSOConfig.sSODomainCookieInfos().length; i++) {
				CookieInfo cookieInfo = SSOConfig.sSODomainCookieInfos()[i];
				if (cookieInfo.cookieName().equals(name)) {
					retValue = ssoDomainAddCookies.get(name).toString();
					break;
				}
			}
		} catch (Exception ex) {
			retValue = "";
		}
		return retValue;
	}

	/**
	 * decrypts a value.
	 * 
	 * @param decKey
	 *            encryption key used to encrypt value.
	 * @param encType
	 *            encryption type used to encrypt value.
	 * @param value
	 *            value to be decrypted.
	 * @return decrypted value.
	 */
	public String decrypt(String decKey, CryptEncType encType, String value) {
		String retValue = "";
		try {
			retValue = Crypto.getInstance()
					.decryptToken(encType, decKey, value);
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_DECRYPTION;
			errMsg = ErrorMessage.getMessage(errCode);
			retValue = "";
		}
		return retValue;
	}

	/**
	 * encrypts a value.
	 * 
	 * @param encKey
	 *            encryption key used to encrypt value.
	 * @param encType
	 *            encryption type used to encrypt value.
	 * @param value
	 *            value to be encrypted.
	 * @return encrypted value.
	 */
	public String encrypt(String encKey, CryptEncType encType, String value) {
		String retValue = "";
		try {
			retValue = Crypto.getInstance()
					.encryptToken(encType, encKey, value);
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_ENCRYPTION;
			errMsg = ErrorMessage.getMessage(errCode);
			retValue = "";
		}
		return retValue;
	}

	private String getHeader() {
		String strAuth = request.getHeader("NSSO-Auth-Header");
		if (strAuth == null) {
			return null;
		}
		return strAuth;
	}

	private AuthStatus checkHeader() {
		AuthStatus status = AuthStatus.SSOFail;
		try {
			String strAuth = getHeader();
			if (strAuth == null) {
				status = AuthStatus.SSOFirstAccess;
			} else if (strAuth.equals("")) {
				errCode = ErrorCode.ERR_DECRYPTION;
				errMsg = ErrorMessage.getMessage(errCode);
				status = AuthStatus.SSOFail;
			} else {
				status = AuthStatus.SSOSuccess;
			}
			return status;
		} catch (Exception ex) {
			return AuthStatus.SSOFail;
		}
	}
	
	private boolean isDevice;

	private static final String DEVICE_MIME_TYPE = "application/nsso-auth";
}
