package com.quamera.sso.agent;

import com.quamera.sso.agent.crypto.Crypto;
import com.quamera.sso.agent.enums.AuthCheckLevel;
import com.quamera.sso.agent.enums.AuthStatus;
import com.quamera.sso.agent.enums.CryptEncType;
import com.quamera.sso.agent.enums.SSOJoinOption;
import com.quamera.sso.agent.exception.AgentException;
import com.quamera.sso.agent.exception.ErrorCode;
import com.quamera.sso.agent.exception.ErrorMessage;
import com.quamera.sso.agent.utils.DateUtil;
import com.quamera.sso.agent.utils.SSOPropertiy;
import com.quamera.sso.agent.utils.StrUtil;
import com.quamera.sso.agent.utils.Util;
import com.quamera.sso.agent.webservice.WSProxy;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Dictionary;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is a class that provides interface for checking user is loged on the 
 * domain specified in sso-site.xml.
 * 
 */
public class AuthCheck {
	private int errCode = 0;
	private String errMsg = "";
	private String domain = "";
	private String ssoSite;


	private String userID;
	
	private String thisUrl = "";
	private String thisIP = "";

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	private Dictionary<String, String> ssoDomainAddCookies;

	private String duplicationIP = "";
	private Date duplicationTime;
	
	private static String htmlRedirectHeaderTop = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){top.document.location='";
	private static String htmlRedirectHeaderSelf = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){document.location='";
	private static String htmlRedirectBody = "';}</script></script></head><body onload='OnSubmit();'></body></html>";
	// Cookie name that add to the specified domain
	private static String logCookieName = "SiteLog";
	private static String aclChkCookieName = "ACLChk";
	private static String currSiteDnsCookieName = "SiteDns";

	private AuthCheckLevel checkLevel = AuthCheckLevel.Basic;
	private String addCookieValue = "";

	/**
	 * Returns the user id.
	 * 
	 * @examples
	 * <pre>
	String uid = mAuthChk.userID();
	 * </pre>
	 */
	public String userID() {
		return userID;
	}

	/**
	 * Returns the error code when previous action failed.
	 */
	public int errorNumber() {
		return errCode;
	}

	/**
	 * Returns the message of the error which occurred while previous action. 
	 * @return Returns the message of exception.
	 */
	
	public String errorString() {
		return this.errMsg;
	}

	public String thisURL() {
		return thisUrl;
	}

	public String thisServerIP() {
		return thisIP;
	}

	public String getDuplicationIP() {
		return this.duplicationIP;
	}

	public Date getDuplicationTime()
	{
		return this.duplicationTime;
	}
	
	/**
	 * Initialize a new instance of the AuthCheck class.  
	 * The constructor extracts the URL and client IP address from the request.
	 * 
	 * @param req HttpServletRequest object
	 * @param res HttpServletResponse object
	 * @throws AgentException Unhandled agent / security exception.
	 *         
	 * @examples
	<pre>
	AuthCheck mAuthChk = new AuthCheck(req, res);
	AuthStatus status = mAuthChk.checkLogon();
	* </pre>
	*/
	public AuthCheck(HttpServletRequest req, HttpServletResponse res) throws AgentException {
		request = req;
		response = res;
		userID = "";
		this.errCode = ErrorCode.NoException.getValue();

		this.ssoSite = req.getServerName();
		thisUrl = this.getThisUrl();
		thisIP = this.getUserIP();
		
		String strCheckLevel = SSOPropertiy.getCheckLogonValue();
		
		// Matching is case-insensitive. Any unrecognised value, "MEDIUM" included, selects Medium.
		if (strCheckLevel.equalsIgnoreCase("EXTREME")) {
			this.checkLevel = AuthCheckLevel.Extreme;
		} else if (strCheckLevel.equalsIgnoreCase("HIGH")) {
			this.checkLevel = AuthCheckLevel.High;
		} else if (strCheckLevel.equalsIgnoreCase("BASIC")) {
			this.checkLevel = AuthCheckLevel.Basic;
		} else {
			this.checkLevel = AuthCheckLevel.Medium;
		}
	
		domain = SSOConfig.sSODomain(request);
	}

	/**
	 * Sets checkLevel to the specified value and calls checkLogon method.
	 * 
	 * @param inputCheckLevel The verification level to use.
	 * @return Returns the status of SSO.
	 * @throws AgentException Unhandled agent excpetion with an specified error message 
	 * @examples 
	<pre>
	AuthStatus status = mAuthChk.checkLogon(AuthCheckLevel.High);
	if (status == AuthStatus.SSOSuccess)
	    break;
	if (status == AuthStatus.SSOFirstAccess)
	    mAuthChk.trySSO();
	if (status == AuthStatus.SSOFail)
	    break;
	if (status == AuthStatus.SSOAccessDenied ||
	    status == AuthStatus.SSOUnAvaliable) {
	    //Handle this error
	}
	</pre>
	 */
	public AuthStatus checkLogon(AuthCheckLevel inputCheckLevel) throws AgentException {
		// The given level replaces the configured one for all later calls on this instance.
		checkLevel = inputCheckLevel;
		return this.checkLogon();
	}

	/**
	 * Checks that the user is logged on or not. When the user is logged off, 
	 * will return AuthStatus.SSOFirstAccess.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException Unhandled agent / security exception.
	 * @examples
	* <pre>
			AuthStatus status = mAuthChk.checkLogon();
			if (status==AuthStatus.SSOSuccess)
			{
			        mAuthChk.getSSODomainCookieValue(name);
			        
			 }
	* </pre>
	*/
	public AuthStatus checkLogon() throws AgentException {
		// Stops caches from reusing a response that depends on the caller's login state.
		response.setHeader("Cache-control", "no-cache");

		AuthStatus status = AuthStatus.SSOFail;
		
		try {
			status = validateToken(checkLevel);

			SSOJoinOption ssoJoinOption = SSOConfig.isSSO(request);
			if (ssoJoinOption == SSOJoinOption.SSONoJoin) {
				throw new AgentException(ErrorCode.NoJoinSSO);	
			} else if (ssoJoinOption == SSOJoinOption.Invalid) {
				throw new AgentException(ErrorCode.MissingConfig, "Can not define the status of SSO-Join for this site.");					
			}

			if (status == AuthStatus.SSOFirstAccess) {
				// Health Check SSO
				if (WSProxy.isAliveSSO() != true) {
					throw new AgentException(ErrorCode.FailedToCallSSOService, "Checking SSO-Health");
				}
				
				// AUTHCHK "F" means the central check failed. An AUTHERR value naming an ErrorCode
				// (case-insensitive) is rethrown. Any other value is parsed as a numeric error
				// code, and a non-numeric one ends in the generic NotDefined path.
				if (Util.getCookieValue(this.request.getCookies(), "AUTHCHK", "").equals("F")) {
					String cookieAUTHERR = Util.getCookieValue(this.request.getCookies(), "AUTHERR", ErrorCode.NoException.toString());
					ErrorCode cookieErrorCode = getCookieErrorCode(cookieAUTHERR);
					Util.delCookie(this.request, this.response, "AUTHERR", "/", this.domain);
					
					if (cookieErrorCode != ErrorCode.NoException) {
						throw new AgentException(cookieErrorCode);					
					} else {
						this.errCode = Integer.parseInt(cookieAUTHERR);
						this.errMsg = ErrorMessage.getMessage(this.errCode);			
						status = AuthStatus.SSOFail;
					}
				}
				
				// The per-site flags are cleared, so the next successful logon logs the site
				// connection again, rechecks the ACL and reverifies the provider token.
				Util.delCookie(this.request, this.response, logCookieName, "/", this.ssoSite);
				Util.delCookie(this.request, this.response, aclChkCookieName, "/", this.ssoSite);
				Util.delCookie(this.request, this.response, currSiteDnsCookieName, "/", this.domain);
			} else if (status == AuthStatus.SSOSuccess) {
				// This must run after validateToken, because at Extreme level it reads
				// addCookieValue, which checkAuthTokenServer fills.
				setCookieValues();

				// SiteLog is set after the first logging, so logSSOSiteConnect runs once per site
				// host as long as the cookie lasts.
				String logStatus = Util.getCookieValue(this.request.getCookies(), logCookieName, "F");

				if ("F".equals(logStatus)) {
					String token = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainTokenName(this.request)).getValue(), "UTF-8");
					WSProxy.logSSOSiteConnect(token, this.domain, this.ssoSite);
					Util.setCookie(this.response, logCookieName, "T", "/", this.ssoSite, SSOConfig.isHttpOnly(), SSOConfig.sSODomainSecureOpt(this.request));
				}
				
				status = validateAcl();
				this.checkDuplicationCookie();
			}
		} catch (AgentException e) {
			status = AuthStatus.SSOFail;
			this.errCode = e.getErrorCode().getValue();
			// For Duplication_Last_Priority, checkAuthToken has already built errMsg with the
			// other login's IP and time, so the exception text must not replace it.
			if (!e.getErrorCode().equals(ErrorCode.Duplication_Last_Priority))
			{				
				this.errMsg = e.toString();
			}
			
			Util.delCookie(this.request, this.response, "AUTHERR", "/", Util.extractDotDomain(request.getServerName()));
			Util.delCookie(this.request, this.response, logCookieName, "/", this.ssoSite);
			Util.delCookie(this.request, this.response, aclChkCookieName, "/", this.ssoSite);
			Util.delCookie(this.request, this.response, currSiteDnsCookieName, "/", this.domain);	
			
			// The IP and time for the message come from the duplication cookie, so it has to be
			// read before formatting. checkDuplicationCookie also deletes that cookie.
			if (e.getErrorCode().equals(ErrorCode.Duplication_First_Priority))
			{
				this.checkDuplicationCookie();
				this.errMsg = String.format(ErrorMessage.getMessage(this.errCode),	this.duplicationIP, DateUtil.format("yyyy-MM-dd HH:mm:ss", this.duplicationTime));
				this.errMsg = this.errMsg + "(" + e.getErrorCode().toString() + ")";
			}
			
			if (e.getErrorCode().equals(ErrorCode.MissingConfig)) {
				status = AuthStatus.SSOUnAvaliable;
			}

			if (e.getErrorCode().equals(ErrorCode.UserAccessDenied)) {
				status = AuthStatus.SSOAccessDenied;
			}
		} catch (Exception ex) {
			status = AuthStatus.SSOFail;
			throw new AgentException(ErrorCode.NotDefined, ex.toString());
		}

		return status;
	}
	
	/**
	 * Matches enum names case-insensitively. An unmatched or empty value maps to NoException.
	 */
	private ErrorCode getCookieErrorCode(String cookieErrCode)
	{
		ErrorCode retCode = ErrorCode.NoException;
		
		for (ErrorCode item : ErrorCode.values())
	    {
			if (item.toString().equalsIgnoreCase(cookieErrCode))
			{
				retCode = item;
				break;
			}
	    }
		
		return retCode;
	}

	/**
	 * Redirects the user to login page in the SSO domain. If the user login successfully, 
	 * the user returns to the current URL.
	 * 
	 * @throws AgentException Unhandled agent / security exception.
	 * 
	 * @examples
	<pre>
	* AuthCheck mAuthChk = new AuthCheck(Request, Response);
	AuthStatus status = mAuthChk.checkLogon(AuthCheckLevel.Medium);
	if (status == AuthStatus.SSOFirstAccess)
	{
	    mAuthChk.trySSO();
	}
	* </pre>	
	*/
	public void trySSO() throws AgentException {
		trySSO(null);
	}

	/**
	 * Redirects the user to login page in the SSO domain. If the user login successfully, 
	 * the user browses the given url, or the current URL when it is null.
	 * 
	 * @param url URL
	 * @throws AgentException Unhandled agent / security exception.
	 * @examples
	<pre>
	* AuthCheck mAuthChk = new AuthCheck(Request, Response);
	AuthStatus status = mAuthChk.checkLogon(AuthCheckLevel.Medium);
	if (status == AuthStatus.SSOFirstAccess)
	{
	    mAuthChk.trySSO(url);
	}
	* </pre>
	*/
	public void trySSO(String url) throws AgentException {
		// Only the return URL is encoded. ssosite is appended as the raw server name.
		String authCheckUrl = SSOConfig.authCheckPage(this.request) + "?" + SSOConfig.returnURLTagName() + "=" + 
				Util.uRLEncode(((url != null) ? url : this.thisUrl), "UTF-8") + "&" + "ssosite" + "=" + this.ssoSite;
		this.submitNextUrl(authCheckUrl);
	}
	
	/**
	 * Moves to the SSO login page, either by redirect or by javascript.
	 * 
	 * @param submitNextUrlOpt  "redirect" : sends an HTTP redirect to the login page.
	 *                        	any other value : writes a page whose javascript moves to the login page.
	 * @param scriptOpt         "top" : the javascript moves the top document.
	 *                          any other value : the javascript moves the current document.
	 * @throws AgentException
	 */
	public void trySSO(String submitNextUrlOpt, String scriptOpt) throws AgentException {
		trySSO(null, submitNextUrlOpt, scriptOpt);
	}
	
	/**
	 * Moves to the SSO login page, either by redirect or by javascript.
	 * 
	 * @param url               URL to return to after SSO login
	 * @param submitNextUrlOpt  "redirect" : sends an HTTP redirect to the login page.
	 *                        	any other value : writes a page whose javascript moves to the login page.
	 * @param scriptOpt         "top" : the javascript moves the top document.
	 *                          any other value : the javascript moves the current document.
	 * @throws AgentException
	 */
	public void trySSO(String url, String submitNextUrlOpt, String scriptOpt) throws AgentException {
		String authCheckUrl = SSOConfig.authCheckPage(this.request) + "?" + SSOConfig.returnURLTagName() + "=" + 
				Util.uRLEncode(((url != null) ? url : this.thisUrl), "UTF-8") + "&" + "ssosite" + "=" + this.ssoSite;
		this.submitNextUrl(authCheckUrl, submitNextUrlOpt, scriptOpt);
		
	}

	/**
	 * Reads Cookie values from the requested Cookie collection. This method is called inside checkLogon method.
	 * 
	 * @throws AgentException Unhandled agent exception.
	 */
	private void setCookieValues() throws AgentException {
		// At Extreme level, the additional cookies come from the server's reply. At other levels
		// they are read from request cookies named in the site configuration.
		if (this.checkLevel == AuthCheckLevel.Extreme) {
			this.ssoDomainAddCookies = Util.getNameCollection(this.addCookieValue);
		} else {
			this.ssoDomainAddCookies = Util.getCookieNameCollection(this.request, this.request.getCookies(), SSOConfig.sSODomainAddCookie(this.request));
		}
	}

	/**
	 * Returns the client IP address, taken from the proxy header when present.
	 * 
	 */
	private String getUserIP() {
		try {

			String proxyValue = SSOConfig.getProxyHeaderValue(this.request);

			// A non-empty proxy header value is returned as the client IP in place of the socket
			// address.
			if (proxyValue != null && !proxyValue.equals("")) {
				return proxyValue;
			} else {
				return this.request.getRemoteAddr();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns the URL of the current page, rebuilt from the proxy settings when behind a proxy.
	 * 
	 */
	private String getThisUrl() throws AgentException {

		String queryString = this.request.getQueryString();
		String realUrl = "";
		
		if (queryString!=null && !queryString.equals("")) {
			realUrl = HttpUtils.getRequestURL(this.request).toString() + "?" + queryString;
		} else {
			realUrl = HttpUtils.getRequestURL(this.request).toString();
		}
 		
 		String proxyHeader = "";
 		
 		proxyHeader = SSOConfig.getProxyHeaderValue(this.request);
 		if (proxyHeader != null && !proxyHeader.equals("")) {
 			// Port "80" is left out and any other port is appended. For example, host "a.example"
 			// with port "8443" gives "a.example:8443". "443" is appended as well.
 			String proxySiteDNS = 
 					String.format("%s%s", 
	 												        		 SSOConfig.getSiteDomainOfProxy(this.request), 
	 												        		 SSOConfig.getSiteDomainPortOfProxy(this.request).equals("80") ? "" : ":" + SSOConfig.getSiteDomainPortOfProxy(this.request));
 			
 			// The scheme is taken from the first five characters of the rebuilt request URL, so
 			// only "https" selects https.
 			if (realUrl.substring(0, 5).equalsIgnoreCase("https")) {
 				// Behind the proxy, the path comes from the request header named in the site
 				// configuration, not from the servlet request.
 				realUrl = "https://" + proxySiteDNS + this.request.getHeader(SSOConfig.getSiteDomainUriNameOfProxy(this.request));
 			} else {
 				realUrl = "http://" + proxySiteDNS + this.request.getHeader(SSOConfig.getSiteDomainUriNameOfProxy(this.request));
 			}
 			
 			if (queryString!=null && !queryString.equals("")) {
 				realUrl = realUrl + "?" + queryString;
 			}
 		}
 		
		return realUrl;
	}

	public String getProxySiteDomainRedirectUrl(String page, boolean isSSL) throws AgentException {

		String redirectUrl = "";
		String[] urls = Util.split(this.request.getHeader("URL"), "/");
		
 		String proxyHeader = "";
 		
 		proxyHeader = SSOConfig.getProxyHeaderValue(this.request);
 		if (proxyHeader != null && !proxyHeader.equals("")) {
 			String proxySiteDNS = 
 					String.format("%s%s", 
 					        		 SSOConfig.getSiteDomainOfProxy(this.request), 
 					        		 SSOConfig.getSiteDomainPortOfProxy(this.request).equals("80") ? "" : ":" + SSOConfig.getSiteDomainPortOfProxy(this.request));

 			urls = Util.split(this.request.getHeader(SSOConfig.getSiteDomainUriNameOfProxy(this.request)), "/");

 			redirectUrl = String.format("%s%s", isSSL ? "https://" : "http://", proxySiteDNS);
 		} else {
 			urls = Util.split(this.request.getHeader("URL"), "/");
			redirectUrl = String.format("%s%s", isSSL ? "https://" : "http://", this.request.getHeader("Host"));
 		}
 		
		// The first and last elements are skipped. If the split gives ["", "app", "sub", "x.jsp"],
		// the result is the host plus "/app/sub/" plus page.
		for (int i=1; i<=urls.length-2; i++) {
			redirectUrl += "/" + urls[i];
		}

		redirectUrl += "/" + page;
		return redirectUrl;
	}
	/**
	 * Calls the appropriate verification method according to the checkLevel value.
	 * 
	 * @param checkLevel The verification level to use.
	 * @return Returns the status of SSO / SSO Domain.
	 * @throws AgentException Unhandled agent exception when token value is invalid or raised by individual functions
	 */
	private AuthStatus validateToken(AuthCheckLevel checkLevel) throws AgentException {
		AuthStatus status = AuthStatus.SSOFail;

		if (checkLevel == AuthCheckLevel.Basic) {
			status = checkSimple();
		} else if (checkLevel == AuthCheckLevel.Medium) {
			status = checkAuthToken(false);
		} else if (checkLevel == AuthCheckLevel.High) {
			status = checkAuthToken(true);
		} else if (checkLevel == AuthCheckLevel.Extreme) {
			status = checkAuthTokenServer();
		}else {
			throw new AgentException(ErrorCode.MissingConfig, "CHECKLOGON_VALUE");
		}
	return status;

	}

	/**
	 * Verifies the token locally.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException Unhandled agent exception.
	 */
	private AuthStatus checkSimple() throws AgentException {
		checkSnapshotBuildno();

		AuthStatus retStatus = AuthStatus.SSOFail;
		Cookie c = Util.getCookie(request.getCookies(), SSOConfig.sSODomainTokenName(request));

		if (c!=null && c.getValue()!=null) {
			retStatus = AuthStatus.SSOSuccess;
		} else {
			retStatus = AuthStatus.SSOFirstAccess;
		}
		return retStatus;
	}

	/*
	 * Compares the revision number in the revision cookie with the local configuration revision.
	 * If the cookie value is bigger, the configuration has been updated on the server,
	 * so SSOConfig is reloaded here.
	 */
	private void checkSnapshotBuildno() throws AgentException {
		Cookie c = Util.getCookie(this.request.getCookies(), SSOConfig.getRevisionCookieName());

		if (c == null || c.getValue() == null) {
			return;
		}

		// An unparsable value stays -1, and only a positive revision newer than the local one
		// triggers a reload.
		int cookieBuilNo = -1;

		try {
			cookieBuilNo = Integer.parseInt(c.getValue());
		} catch(Exception e) {
		}

		if (cookieBuilNo > 0 && cookieBuilNo > SSOConfig.getUpdateRevision()) {
			// The initialized flag is cleared first so that updateSSOConfig re-reads the
			// configuration.
			SSOConfig.initialized = false;
			SSOConfig.updateSSOConfig();
		}
	}
	
	/*
	 * Checking the server of "Duplication Login" cookie
	 */
	private void checkDuplicationCookie()
	{
		Cookie c = Util.getCookie(this.request.getCookies(), SSOConfig.getDuplicationCookieName());
		
		if (c == null || StrUtil.isNullOrEmpty((c.getValue()))) {
			return;
		}
		
		try
		{
			// The cookie holds "IP|yyyyMMddHHmmss" encrypted with the domain token key. If
			// decryption or parsing fails, the duplication fields keep their earlier values.
			String decDupInfo = this.decrypt(SSOConfig.sSODomainTokenEncKey(this.request), SSOConfig.sSODomainEncType(this.request), c.getValue());
			String[] arrDupInfo = StrUtil.split(decDupInfo, "|");
			this.duplicationIP = arrDupInfo[0];
			this.duplicationTime = DateUtil.parse("yyyyMMddHHmmss", arrDupInfo[1]);
		}
		catch (Exception ex)
		{
			// Token invalid
		}
		// The cookie is deleted whether or not it decoded, so each duplication is reported once.
		Util.delCookie(this.request, this.response, SSOConfig.getDuplicationCookieName(), "/", this.domain);

		return;		
	}

	/**
	 * Verifies the token locally. When delegateProvider is set, the provider token is 
	 * also verified in the central server once per site.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException Unhandled agent exception when token value is invalid or the server call fails
	 */
	private AuthStatus checkAuthToken(boolean delegateProvider) throws AgentException {
		if (checkSimple() == AuthStatus.SSOFirstAccess) {
			return AuthStatus.SSOFirstAccess;
		}

		AuthToken token = new AuthToken(this.request, this.getUserIP());
		token.setUserAgent(this.request.getHeader("user-agent"));

		if (delegateProvider) {
			String siteDnsCookie = "";

			// SiteDns records the site host for which the provider token was last verified. It is
			// stored on the shared domain, so moving to another site host triggers server
			// verification once more.
			if (Util.getCookie(this.request.getCookies(), currSiteDnsCookieName) == null) {
				siteDnsCookie = "";
			} else {
				siteDnsCookie = Util.uRLDecode(Util.getCookie(this.request.getCookies(), currSiteDnsCookieName).getValue(), "UTF-8");			
			}

			if (siteDnsCookie.equals("") || !siteDnsCookie.equalsIgnoreCase(this.ssoSite)) {
				String providerToken = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.providerTokenName()).getValue(), "UTF-8");
				
				if (token.verifyByServerHigh(providerToken)) {
					token.updateByServer(this.response, this.request);
					Util.setCookie(this.response, currSiteDnsCookieName, this.ssoSite, "/", this.domain, SSOConfig.isHttpOnly(), SSOConfig.sSODomainSecureOpt(this.request));
				} else {
					// This returns SSOFail without throwing, so the token's error code reaches the
					// caller and checkLogon skips the cookie, logging and ACL steps.
					this.errCode = token.getErrCode();
					this.errMsg = ErrorMessage.getMessage(this.errCode); 
					return AuthStatus.SSOFail;
				}
			}
		}

		String siteToken = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainTokenName(this.request)).getValue(), "UTF-8");
			
		if (!StrUtil.isNullOrEmpty(siteToken)) {
			try {
				token.verify(siteToken, this.domain, SSOConfig.sSODomainEncType(this.request));
			} catch (AgentException e) 
			{
				// The duplication details are held only by this token, so they are copied into
				// errMsg and the fields before rethrowing.
				if (e.getErrorCode().equals(ErrorCode.Duplication_Last_Priority)) 
				{
					this.errMsg = String.format(ErrorMessage.getMessage(e.getErrorCode().getValue()), token.getDuplicationIP(), DateUtil.format("yyyy-MM-dd HH:mm:ss", token.getDuplicationTime()));
					this.errMsg = this.errMsg + "(" + e.getErrorCode().toString() + ")";
					this.duplicationIP = token.getDuplicationIP();
					this.duplicationTime = token.getDuplicationTime();					
				}
				throw e;
			}
		} else {
			// A present but empty token cookie is rejected here. An absent cookie already returned
			// SSOFirstAccess in checkSimple.
			throw new AgentException(ErrorCode.InvalidTokenFormat, "SSO-Token is empty.");			
		}

		this.userID = token.userID();			
		// The token is refreshed only after verify has passed.
		token.update(this.response, this.request);
		return AuthStatus.SSOSuccess;
	}

	/**
	 * Authentication for security level extreme. The token and additional cookie 
	 * are verified by the central server.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException Unhandled agent exception when token value is invalid or the server call fails
	 */
	private AuthStatus checkAuthTokenServer() throws AgentException {
		
		if (checkSimple() == AuthStatus.SSOFirstAccess) {
			return AuthStatus.SSOFirstAccess;
		}
		
		String siteToken = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainTokenName(this.request)).getValue(), "UTF-8");
		if (siteToken.equals("")) {
			throw new AgentException(ErrorCode.InvalidTokenFormat, "The token returned from server is empty.");
		}

		String addCookie = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainAddCookie(this.request)).getValue(), "UTF-8");
		AuthToken token = new AuthToken(this.request, this.getUserIP());

		try {
			token.verifyByServerExtreme(siteToken, addCookie, this.domain);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new AgentException(ErrorCode.NotDefined, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new AgentException(ErrorCode.NotDefined, e.toString());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new AgentException(ErrorCode.NotDefined, e.toString());
		}

		this.userID = token.userID();			

		token.updateByServer(response, request);
		// Kept for setCookieValues, which checkLogon calls after this method returns.
		this.addCookieValue = token.addCookieValue();			

		return AuthStatus.SSOSuccess;
	}
	
	/**
	 * Moves the user to the given url. Depending on the page move option it either 
	 * sends a redirect or writes a page whose javascript moves the top or current document.
	 * 
	 * @param url Url
	 * @throws AgentException 
	*/
	private void submitNextUrl(String url) throws AgentException {
		try {
			if (SSOPropertiy.getPageMoveOption().equals("redirect")) {
				response.sendRedirect(url);
			} else { 
				response.setContentType("text/html; charset=UTF-8");
				// Drops any buffered output so the page holds only the redirect script. The
				// servlet API throws IllegalStateException if the response is already committed.
				response.resetBuffer();

				if (SSOPropertiy.getScriptTargetOption().equals("top")) {
					response.getWriter().print(htmlRedirectHeaderTop + url + htmlRedirectBody);
					response.getWriter().flush();
				} else {
					response.getWriter().print(htmlRedirectHeaderSelf + url + htmlRedirectBody);
					response.getWriter().flush();
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
			throw new AgentException(ErrorCode.NotDefined, e.toString());
		}
	}
	
	private void submitNextUrl(String url, String submitNextUrlOpt, String scriptOpt) throws AgentException {
		try {
			// Both options must be non-null. They are compared case-insensitively through
			// toLowerCase.
			if ("redirect".equals(submitNextUrlOpt.toLowerCase())) {
				response.sendRedirect(url);
			} else { 
				response.setContentType("text/html; charset=UTF-8");
				response.resetBuffer();

				if ("top".equals(scriptOpt.toLowerCase())) {
					response.getWriter().print(htmlRedirectHeaderTop + url + htmlRedirectBody);
					response.getWriter().flush();
				} else {
					response.getWriter().print(htmlRedirectHeaderSelf + url + htmlRedirectBody);
					response.getWriter().flush();
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
			throw new AgentException(ErrorCode.NotDefined, e.toString());
		}
	}
	
	/**
	 * It is to verify access control in the service site.
	 * When ACL is enabled globally and for the site, the result cached in the ACLChk cookie 
	 * is used; otherwise the ACL is checked in the central server.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException 
	 */
	private AuthStatus validateAcl() throws AgentException {
		AuthStatus retStatus = AuthStatus.SSOSuccess;

		if (SSOConfig.aclYN() && SSOConfig.siteDomainAclYN(this.request)) {
			String token = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainTokenName(this.request)).getValue(), "UTF-8");
			String aclChkStatus = this.getAclChkStatus(token);

			// "D" denies access without a server call. "A" is accepted as cached. Any other value,
			// including "" for a missing, malformed or badly signed cookie, goes to the central
			// check.
			if (aclChkStatus.equals("D")) {
				throw new AgentException(ErrorCode.UserAccessDenied);
			}

			if (!aclChkStatus.equals("A")) {
				retStatus = checkACL();
			}
		}

		return retStatus;
	}

	private String getAclChkStatus(String token) {
		String cookieValue = Util.getCookieValue(this.request.getCookies(), aclChkCookieName, "");
		// A cookie without "|" is treated as having no cached status.
		int idx = (cookieValue != null) ? cookieValue.indexOf('|') : -1;
		if (idx < 0) {
			return "";
		}
		String status = cookieValue.substring(0, idx);
		String expected = this.aclChkSignature(token, status);
		// MessageDigest.isEqual compares the whole byte arrays, so the time taken does not depend
		// on where the first mismatch is. Any mismatch, or a null signature, yields "", which
		// makes validateAcl fall through to a central checkACL call.
		if (expected == null || !MessageDigest.isEqual(expected.getBytes(), cookieValue.substring(idx + 1).getBytes())) {
			return "";
		}
		return status;
	}

	/**
	 * Signs "token|status" with HmacSHA256, keyed by the domain token encryption key. This binds a
	 * cached ACL status to the current token, so a status cookie copied from another session fails
	 * the check. The result is lowercase hex, 64 characters for the 32-byte digest. It returns
	 * null on any failure.
	 */
	private String aclChkSignature(String token, String status) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SSOConfig.sSODomainTokenEncKey(this.request).getBytes("UTF-8"), "HmacSHA256"));
			byte[] digest = mac.doFinal((token + "|" + status).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask gives two hex digits per byte. For example, byte -1 becomes "ff" and
				// byte 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Verifies ACL in the SSO central server. The result is stored in the ACLChk cookie; 
	 * on a failed call the returned error code is kept.
	 * 
	 * @return Returns the status of SSO.
	 * @throws AgentException 
	 */
	private AuthStatus checkACL() throws AgentException {
		AuthStatus retStatus = AuthStatus.SSOSuccess;

		String token = Util.uRLDecode(Util.getCookie(this.request.getCookies(), SSOConfig.sSODomainTokenName(this.request)).getValue(), "UTF-8");
		String ret = WSProxy.checkAcl(token, SSOConfig.siteDomain(request));
		String[] retValues = Util.split2(ret, "|");

		// The reply is split on "|". When the first field is "T", the second is the ACL status.
		// Otherwise the second field must be a numeric error code, and a non-numeric one raises
		// NumberFormatException, which checkLogon turns into NotDefined.
		if (retValues[0].equals("T")) {
			if (retValues[1].equals("D")) {
				throw new AgentException(ErrorCode.UserAccessDenied);
			} else {
				String signature = this.aclChkSignature(token, retValues[1]);
				// The cookie value is stored as "status|signature", for example "A|3f9c…" with 64
				// hex characters. When signing fails, the signature part is empty, and
				// getAclChkStatus will then never accept the cookie.
				Util.setCookie(this.response, aclChkCookieName, retValues[1] + "|" + ((signature != null) ? signature : ""), "/", this.ssoSite, SSOConfig.isHttpOnly(), SSOConfig.sSODomainSecureOpt(this.request));
			}
		} else {
			this.errCode = Integer.parseInt(retValues[1]);
			retStatus = AuthStatus.SSOFail;
		}
		return retStatus;
	}

	/**
	 * After login success, it returns the cookie value of the service site saved.  
	 * The cookies are configured for the service site.
	 * 
	 * @param name Service domain cookie name
	 * @return Returns the Service domain cookie value, or an empty string when not found. 
	 * @throws AgentException 
	<pre>
		AuthCheck mAuthChk = new AuthCheck(request, response);
		AuthStatus status = mAuthChk.checkLogon(AuthCheckLevel.Medium);
		String value = mAuthChk.getSSODomainCookieValue("GUID");
	* </pre>
	*/
	public String getSSODomainCookieValue(String name) throws AgentException {
		String retValue = "";

		// With no service-domain cookies configured, "" is returned before anything is loaded.
		if (SSOConfig.sSODomainCookieInfos(request) == null || SSOConfig.sSODomainCookieInfos(request).length == 0) return retValue;
		// Loads the additional cookies on first use, for example when checkLogon did not reach
		// setCookieValues.
		if (this.ssoDomainAddCookies == null || this.ssoDomainAddCookies.size() == 0) this.setCookieValues();

		for (int i = 0; i < SSOConfig.sSODomainCookieInfos(request).length; i++) {
			CookieInfo cookieInfo = SSOConfig.sSODomainCookieInfos(request)[i];
			
			// Only names declared in the configuration are looked up. Other names give "".
			if (cookieInfo.cookieName().equals(name))
			{
				String getValue = this.ssoDomainAddCookies.get(name);
				retValue = (getValue != null) ? getValue : "";
				break;
			}
		}

		return retValue;
	}
	
	public String decrypt(String decKey, CryptEncType encType, String value) throws AgentException
	{
		return Crypto.getInstance().decryptToken(encType, decKey, value);
	}

	public String encrypt(String encKey, CryptEncType encType, String value) throws AgentException
	{
		return Crypto.getInstance().encryptToken(encType, encKey, value);
	}
}
