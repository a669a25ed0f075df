/*
 * Decides, for one servlet request, whether the user holds a valid SSO session and keeps the data
 * the page needs afterwards. The constructor resolves the provider and site from the request's
 * server name and fills the cookie domain, cookie path, client IP and current URL. checkLogon then
 * reads the token cookie, or at Medium level an NSSO-TOKEN header exchanged with the SSO service,
 * and returns an AuthStatus. It stores the session value, user ID, error code and decrypted user
 * attributes in fields that the getters and AuthUtil's JSON builders read. The result is cached as
 * a request attribute, and the getTrySSO methods build the redirect to the SSO service.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.AuthUtil.ParamInfo;
import com.quamera.sso.agent.configuration.AttributeConfig;
import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.agent.configuration.TokenConfig;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Ref;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.enums.AuthCheckLevel;
import com.quamera.sso.common.enums.AuthStatus;
import com.quamera.sso.common.webservices.AgentServiceProxy;
import com.quamera.sso.common.webservices.ReceiveResponse;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthCheck {

	private String serverName;

	private HttpServletRequest request;

	private HttpServletResponse response;

	private SSOSite ssoSite;

	private SSOProvider ssoProvider;

	private String userID = Utility.EMPTY_STRING;

	private String duplicationIP = Utility.EMPTY_STRING;

	private String duplicationTime = Utility.EMPTY_STRING;

	private String sessionValue = Utility.EMPTY_STRING;

	/**
	 * These are Ref wrappers so that ssoSite.getRequestInfo can fill them as out-parameters; the
	 * path is set to "/" before that call.
	 */
	private Ref<String> cookieDomain = new Ref<String>(Utility.EMPTY_STRING);

	private Ref<String> cookiePath = new Ref<String>(Utility.EMPTY_STRING);

	private Ref<String> userIP = new Ref<String>(Utility.EMPTY_STRING);

	private Ref<String> thisUrl = new Ref<String>(Utility.EMPTY_STRING);

	/**
	 * Stays null until setUserInfoCollection decodes an attribute cookie whose sessionID matches
	 * sessionValue.
	 */
	private Dictionary<String, String> userInfoCollection = null;

	/**
	 * Any value other than NoException makes doSsoFail return SSOFail at once, without reading the
	 * error cookie.
	 */
	private int errCode = AgentExceptionCode.NoException.getValue();

	/**
	 * Configuration errors are not thrown here: their code goes into errCode, and the missing
	 * provider or site stays null, so checkLogon raises the exception later.
	 */
	public AuthCheck(final HttpServletRequest req, final HttpServletResponse resp) {
		try {
			this.request = req;
			this.response = resp;
			this.serverName = this.request.getServerName();
			cookiePath.set("/");
			ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(this.serverName);
			if (ssoProvider == null)
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
			ssoSite = ssoProvider.getCurrentSSOSite(serverName);
			if (ssoSite == null)
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");
			ssoSite.getRequestInfo(this.request, cookieDomain, cookiePath, userIP, thisUrl);
		} catch (AgentException e) {
			errCode =  e.getExceptionCode().getValue();
			System.out.println(e.getMessage());
		}
	}

	public String getUserID() {
		return this.userID;
	}

	public String getDuplicationIP() {
		return this.duplicationIP;
	}

	public String getDuplicationTime() {
		return this.duplicationTime;
	}

	public String getSessionValue() {
		return this.sessionValue;
	}

	public String getThisUrl() {
		return this.thisUrl.get();
	}

	public Dictionary<String, String> getUserInfoCollection() {
		return this.userInfoCollection;
	}

	/**
	 * Decrypts with the site's attribute key, splits on commas into name=value pairs and
	 * URL-decodes each value as UTF-8. The sessionID pair must equal sessionValue, ignoring case,
	 * so sessionValue has to be set first; otherwise CorruptedCookies is thrown and the old
	 * collection is kept. For example, "sessionID=ab12,dept=Sales%20Ops" with sessionValue "AB12"
	 * yields {dept=Sales Ops}.
	 */
	private void setUserInfoCollection(final String encUserInfo) throws AgentException {
		if (Utility.isNullOrEmpty(encUserInfo))
			return;

		String decUserInfo = SSOCrypt.getInstance().decrypt(
					ssoSite.getAttributeConfig().getEncType(),
					ssoSite.getAttributeConfig().getEncKey(), encUserInfo);

		if (Utility.isNullOrEmpty(decUserInfo))
			return;
		
		String[] cookies = Utility.split(decUserInfo, ",");
		String sessionID = "";
		Hashtable<String, String> dic = new Hashtable<String, String>();
		for (int i = 0; i < cookies.length; i++) {
			String[] eachCookie = Utility.split(cookies[i], "=");			
			// Each pair needs an '=' so that index 1 exists; a repeated name keeps its last value,
			// because Hashtable.put overwrites.
			if (eachCookie[0].equalsIgnoreCase("sessionID")) sessionID = eachCookie[1];
			else dic.put(eachCookie[0], Utility.decodeUrl(eachCookie[1], "UTF-8"));			
		}
		if (!Utility.isNullOrEmpty(sessionID) && sessionID.equalsIgnoreCase(this.sessionValue)) userInfoCollection = dic;
		else throw new AgentException(AgentExceptionCode.CorruptedCookies);
			
	}
	
	public HttpServletRequest getRequest() {
		return this.request;
	}
	
	public HttpServletResponse getResponse() {
		return this.response;
	}
	
	public String getCookieDomain() {
		return this.cookieDomain.get();
	}

	public String getCookiePath() {
		return this.cookiePath.get();
	}

	public int getErrCode() {
		return this.errCode;
	}

	public SSOSite getSsoSite() {
		return this.ssoSite;
	}

	public SSOProvider getSsoProvider() {
		return this.ssoProvider;
	}

	/**
	 * Stores the URL that getTrySSOUrl later sends as the return address, then runs the full
	 * check.
	 */
	public AuthStatus checkLogon(final String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return checkLogon();
	}

	/**
	 * A later call in the same request reads the cached status. For success it rebuilds the token
	 * fields from the cookie, and for failure it rereads the error cookie. The finally block
	 * caches the status last assigned even when an exception escapes, which is SSOFail if nothing
	 * was assigned yet.
	 */
	public AuthStatus checkLogon() throws AgentException {
		long start = System.currentTimeMillis(); 
        AuthStatus status = AuthStatus.SSOFail;
        try {
			Object checkLogonStatus = request.getAttribute(AuthUtil.ParamInfo.REQ_ATTR_AUTH_STATUS);
			if (checkLogonStatus != null) {
				status = (AuthStatus)checkLogonStatus;
				if (status == AuthStatus.SSOSuccess) return checkBasic();
				else if (status == AuthStatus.SSOFail) return doSsoFail();
				else return status;
			}

			// Raises the configuration errors that the constructor only recorded.
			if (ssoProvider == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
			}
			if (ssoSite == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");
			}
			response.addHeader("Cache-Control", "no-cache");
			
			// A provider without a domain, or a site not joined to SSO, fails with its own errCode
			// and without reading any token.
			if (Utility.isNullOrEmpty(ssoProvider.getProviderDomain())) {
				errCode = AgentExceptionCode.NotSupportAccessDNSType.getValue();
				status = AuthStatus.SSOFail;
				return status;
			}
			if (!ssoSite.getSsoYN()) {
				errCode = AgentExceptionCode.NoJoinSSO.getValue();
				status = AuthStatus.SSOFail;
				return status;
			}
				
			// The raw result is then refined. First access checks service liveness and the AUTHCHK
			// cookie, failure reads the error cookie, and success loads the attributes and logs
			// the access.
			status = this.checkLogon(ssoSite.getCheckLevel());
			if (status == AuthStatus.SSOFirstAccess) status = doSsoFirstAccess();
			else if (status == AuthStatus.SSOFail) status = doSsoFail();
			else if (status == AuthStatus.SSOSuccess) {
				doSsoSuccess();
				doAccessLog();
			}
			return status;
		} finally {
			request.setAttribute(AuthUtil.ParamInfo.REQ_ATTR_AUTH_STATUS, status);
			if (SSOConfig.getInstance().getAgentCnf().getMethodExecution().isLogTime()) {
				long time = System.currentTimeMillis() - start;
				System.out.println(String.format("[nsso-agent:checkLogon] took %d ms.", time));
			}
		}
	}

	/**
	 * Any level other than Basic or Medium yields SSOFail.
	 */
	private AuthStatus checkLogon(final AuthCheckLevel authCheckLevel) throws AgentException {
		AuthStatus status = AuthStatus.SSOFail;
		if (authCheckLevel.equals(AuthCheckLevel.Basic))
			status = checkBasic();
		else if (authCheckLevel.equals(AuthCheckLevel.Medium))
			status = checkMedium();

		return status;
	}

	public void trySSO(final String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		this.trySSO();
	}

	public void trySSO() throws AgentException {
		// Writes the redirect to the SSO service using the agent's configured submit and script
		// options.
		Utility.submitNextUrl(request, response, getTrySSOUrl(), SSOConfig.getInstance().getAgentCnf().getSubmitOption(),  SSOConfig.getInstance().getAgentCnf().getScriptOption());
	}
	
	public String getTrySSOUrl(final String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return getTrySSOUrl();
	}

	/**
	 * Builds "<service URL>?<return name>=<encoded URL>&<site name>=<site id>", taking the
	 * parameter names from the provider's mapping. For example, with service "/check", URL
	 * "/a?b=1" and site 7, the result is "/check?ReturnURL=%2Fa%3Fb%3D1&SSOSite=7".
	 */
	public String getTrySSOUrl() throws AgentException {
		String authCheckUrl = ssoSite.getSSOServiceUrl(request);

		authCheckUrl = String.format("%s?%s=%s&%s=%s",
				authCheckUrl, ssoProvider.getParamName("ReturnURL"), Utility.encodeUrl(thisUrl.get(), "UTF-8"), ssoProvider.getParamName("SSOSite"),	ssoSite.getId());

		return authCheckUrl;
	}
	
	public String getTrySSOScript(final String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return getTrySSOScript();
	}
	
	public String getTrySSOScript() throws AgentException {
		return String.format("<script type=\"text/javascript\">document.location.href=\"%s\";</script>", getTrySSOUrl());
	}

	/**
	 * Returns the empty string when no attributes were loaded. A name absent from a loaded
	 * collection returns null, while a null name makes Hashtable.get throw, which becomes
	 * NoSupplyUserInfoName.
	 */
	public String getUserInfo(final String infoName) throws AgentException {		
		if (userInfoCollection != null && userInfoCollection.size() > 0){
			try{
				 return userInfoCollection.get(infoName);
			} catch(Exception e) {
				e.printStackTrace();
				throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName, "There is no user-info named'" + infoName + "' at this site.");
			}
		} else {
			return Utility.EMPTY_STRING;
		}
	}

	/**
	 * Returns SSOUnAvailable when the liveness call fails. Otherwise an AUTHCHK cookie already
	 * present sends the request down the failure path instead of reporting first access again.
	 */
	private AuthStatus doSsoFirstAccess() throws AgentException {
		AuthStatus status = this.checkSsoAlive();
		if (status.equals(AuthStatus.SSOUnAvailable))
			return status;
		
		String naCookie = Utility.getCookieValue(request.getCookies(), ParamInfo.NA_AUTH_CHECK, Utility.EMPTY_STRING);
		
		if (Utility.isNotEmpty(naCookie)){			
			return doSsoFail();
		}
		return AuthStatus.SSOFirstAccess;
	}

	/**
	 * Keeps an errCode set earlier. Otherwise an absent AUTHERR cookie gives a plain failure. A
	 * numeric value becomes errCode, and UserAccessDenied returns SSOAccessDenied with the cookie
	 * left in place. Any other value deletes the cookie; a non-numeric one leaves errCode at
	 * NoException, because parseInt throws before the assignment.
	 */
	private AuthStatus doSsoFail() throws AgentException {
		if (errCode != AgentExceptionCode.NoException.getValue()) 
			return AuthStatus.SSOFail;

		String errCookie = Utility.getCookieValue(request.getCookies(), ParamInfo.NA_AUTH_ERROR, Utility.EMPTY_STRING);
		if (Utility.isNullOrEmpty(errCookie)) {
			errCode = AgentExceptionCode.NoException.getValue();
			return AuthStatus.SSOFail;
		}
		
		try {
			errCode = Integer.parseInt(errCookie);
	
			// in case user access denied
			if (errCode == AgentExceptionCode.UserAccessDenied.getValue())
				return AuthStatus.SSOAccessDenied;
		} catch (NumberFormatException e) { }
				
		Utility.delCookie(request, response, ParamInfo.NA_AUTH_ERROR, cookiePath.get(), cookieDomain.get());		
		return AuthStatus.SSOFail;
	}
	
	/**
	 * Reads the cookie named by the site's attribute config; sessionValue must already be set for
	 * the session match.
	 */
	private void doSsoSuccess() throws AgentException {
		String encUserInfo = Utility.getCookieValue(request.getCookies(), ssoSite.getAttributeConfig().getName(), Utility.EMPTY_STRING);
		// make userinfo collections
		this.setUserInfoCollection(encUserInfo);
	}
	
	/**
	 * Logs the connection once per session: ACSLOG holds the session value last logged, so a match
	 * skips the call. A failed log call is only printed, and the cookie is still set to the
	 * current session.
	 */
	private void doAccessLog() throws AgentException {
		String logStatus = Utility.getCookieValue(request.getCookies(), ParamInfo.ACCESS_COOKIE, Utility.EMPTY_STRING);
		if (logStatus.equalsIgnoreCase(this.sessionValue)) 
			return;
		
		String token = null;
		token = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);

		try {
			new AgentServiceProxy(ssoSite).logConnect(token, ssoSite.getId());
		} catch (AgentException e) {
			System.out.println("Fail to call log-ssoSiteConnect. [Caused]" + e.getMessage());
		}

		Utility.setCookie(request, response, ParamInfo.ACCESS_COOKIE, this.sessionValue, cookiePath.get(), cookieDomain.get(), ssoSite.getTokenConfig().getSecure(), ssoSite.getTokenConfig().getHttpOnly());		
	}

	/**
	 * Any exception from the liveness call counts as not alive, so the result is always
	 * SSOUnAvailable or SSOFirstAccess.
	 */
	private AuthStatus checkSsoAlive() {
		boolean bLive = false;
		try {
			bLive = new AgentServiceProxy(ssoSite, ssoProvider.isValidateSecureChannel()).checkLive();
		} catch (Exception e) {}
		if (!bLive)
			return AuthStatus.SSOUnAvailable;
		else
			return AuthStatus.SSOFirstAccess;
	}

	/**
	 * Basic level only parses the token cookie with AuthToken.initialize and never calls validate
	 * or update. A missing cookie means first access; otherwise the session value and user ID are
	 * copied before the attributes are loaded.
	 */
	private AuthStatus checkBasic() throws AgentException {
		String tokenString = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);
		if (Utility.isNullOrEmpty(tokenString)) {
			return AuthStatus.SSOFirstAccess;
		}
		
		AuthToken token = new AuthToken(ssoProvider, ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		token.initialize(tokenString);

		this.sessionValue = token.getSessionValue();
		this.userID = token.getUserID();

		this.doSsoSuccess();

		return AuthStatus.SSOSuccess;
	}

	/**
	 * Medium level prefers the token cookie and logs on through the NSSO-TOKEN header only when
	 * the cookie is missing and the header is present. With a cookie, it validates the token
	 * against the client IP and then updates it. A valid token still gives SSOFail if the
	 * two-factor check throws.
	 */
	private AuthStatus checkMedium() throws AgentException {
		// medium
		String tokenCookie = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);
		String tokenHeader = request.getHeader("NSSO-TOKEN");
		
		if (Utility.isNullOrEmpty(tokenCookie) && Utility.isNullOrEmpty(tokenHeader)){
			return AuthStatus.SSOFirstAccess;
		} else if (Utility.isNullOrEmpty(tokenCookie) && Utility.isNotEmpty(tokenHeader)){
			return logonTokenHeader(tokenHeader);
		}

		AuthToken token = new AuthToken(ssoProvider, ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		AuthStatus status = AuthStatus.SSOSuccess;
    	
    	try {
			token.validate(request, response, tokenCookie, userIP.toString());
			this.userID = token.getUserID();
			this.sessionValue = token.getSessionValue();
			token.update(request, response);

		} catch (AgentException aex) {
			// UserAccessDenied maps to SSOAccessDenied and FailedToCallSSOService to
			// SSOUnAvailable; every other code gives SSOFail.
			errCode = aex.getExceptionCode().getValue();
			if (errCode == AgentExceptionCode.UserAccessDenied.getValue()) status = AuthStatus.SSOAccessDenied;
			else if (errCode == AgentExceptionCode.FailedToCallSSOService.getValue()) status = AuthStatus.SSOUnAvailable;
			else status = AuthStatus.SSOFail;
			// For a duplicate-session rejection, keeps the other session's IP and its time,
			// converted from UTC to local time in yyyyMMddHHmmss format.
			if (errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
				this.duplicationIP = token.getDuplicationIP();
				Date localTime = Utility.convertLocalDateFromUtcString(token.getDuplicationTime());
				this.duplicationTime = Utility.dateFormat("yyyyMMddHHmmss", localTime);
			}
			System.out.println(aex.getMessage());
			return status;
		}

    	// do check TFA
        TFACheck tfaCheck = null;
        try {
            tfaCheck = new TFACheck(ssoProvider, ssoSite, token, request);
            tfaCheck.validate();
        } catch(AgentException e) {
            errCode = e.getExceptionCode().getValue();
            status = AuthStatus.SSOFail;
        }

    	return status;
	}

	/**
	 * Exchanges the header for a token through the SSO service and writes the returned cookies on
	 * this response, because the request carried no token cookie. Each returned string holds
	 * either one name=value pair or several joined by commas. A false status parses errCode from
	 * the response's errorCode and returns SSOFail.
	 */
	private AuthStatus logonTokenHeader(final String tokenHeader) throws AgentException {
		AgentServiceProxy service = new AgentServiceProxy(ssoSite, ssoProvider.isValidateSecureChannel());
		ReceiveResponse receiveResponse = service.logonWebApplicationUsingDeviceHeader(tokenHeader);

		if (!receiveResponse.getData("status").equalsIgnoreCase("true")){
			this.errCode = Integer.parseInt(receiveResponse.getData(ParamInfo.ERROR_CODE));
			return AuthStatus.SSOFail;
		}
		
		String tokenString = receiveResponse.getData("authToken");
		String attributeString = receiveResponse.getData("attribute");
		String domainAddCookie = receiveResponse.getData("domainAddCookie");
		String tfaCookie = receiveResponse.getData("tfaCookie");
		
		TokenConfig tokenConfig = ssoSite.getTokenConfig();
		
		// make token-cookie
		if (!tokenString.contains(",")) {
			String[] token = Utility.split(tokenString, "=");
			Utility.setCookie(request, response, token[0], token[1],
					this.cookiePath.toString(),
					this.cookieDomain.toString(),
					tokenConfig.getSecure(),
					tokenConfig.getHttpOnly());
			
			tokenString = token[1];
		} else {
			String[] tokens = Utility.split(tokenString, ",");			
			for (int i = 0; i < tokens.length; i++) {
				String[] token = Utility.split(tokens[i], "=");
										
				for (int j = 0; j < ssoSite.getTokenConfigs().size(); j++){
					TokenConfig tokenConf = ssoSite.getTokenConfigs().get(j);
					if (token[0].equalsIgnoreCase(tokenConf.getName())){
						Utility.setCookie(request, response, token[0], token[1],
										this.cookiePath.toString(),
										this.cookieDomain.toString(),
										tokenConf.getSecure(),
										tokenConf.getHttpOnly());
						
						if (tokenConf.getStandard())
							tokenString = token[1];
					}	
				}							
			}	
		}
	
		// make user-info-cookie
		AttributeConfig attributeConfig = ssoSite.getAttributeConfig();
		// Every pair is set as a cookie. The value to decrypt is the only pair's value, or else
		// the pair named like the attribute config.
		if (Utility.isNotEmpty(attributeString)) {
			if (!attributeString.contains(",")) {
				String[] attr = Utility.split(attributeString, "=");
				Utility.setCookie(request, response, attr[0], attr[1], this.cookiePath.toString(), this.cookieDomain.toString(),
								attributeConfig.getSecure(),
								attributeConfig.getHttpOnly());
				
				attributeString = attr[1];
			} else {
				String[] attrs = Utility.split(attributeString, ",");
				for (int i = 0; i < attrs.length; i++) {
					String[] attr = Utility.split(attrs[i], "=");
					Utility.setCookie(request, response, attr[0], attr[1], this.cookiePath.toString(), this.cookieDomain.toString(),
									attributeConfig.getSecure(),
									attributeConfig.getHttpOnly());
					if (attr[0].equalsIgnoreCase(attributeConfig.getName()))
						attributeString = attr[1];
				}
			}
		}
			
		
		// set domain additional cookies
		if (Utility.isNotEmpty(domainAddCookie)) {
			if (!domainAddCookie.contains(",")) {
				String[] attr = Utility.split(domainAddCookie, "=");
				Utility.setCookie(request, response, attr[0], attr[1], this.cookiePath.toString(), this.cookieDomain.toString(),
						attributeConfig.getSecure(),
						attributeConfig.getHttpOnly());
			} else {
				String[] addCookies = Utility.split(domainAddCookie, ",");
				for (int i = 0; i < addCookies.length; i++) {
					String[] addCookie = Utility.split(addCookies[i], "=");
					Utility.setCookie(request, response, addCookie[0], addCookie[1], this.cookiePath.toString(), this.cookieDomain.toString(),
							attributeConfig.getSecure(),
							attributeConfig.getHttpOnly());
				}
			}
		}
		
		// The two-factor cookie is written only when the provider enables two-factor and the
		// service returned a value.
		if (ssoProvider.getTfa().getEnable() && !Utility.isNullOrEmpty(tfaCookie))
			Utility.setCookie(request, response, ssoProvider.getTfa().getCookieName(), tfaCookie, this.cookiePath.toString(), this.cookieDomain.toString(),
								tokenConfig.getSecure(),
								tokenConfig.getHttpOnly());

		// Parses the value just received rather than a request cookie, so sessionValue is set
		// before setUserInfoCollection checks the attribute session ID against it.
		AuthToken authToken = new AuthToken(ssoProvider, ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		authToken.initialize(tokenString);
		this.sessionValue = authToken.getSessionValue();
		this.userID = authToken.getUserID();
		this.setUserInfoCollection(attributeString);
					
		return AuthStatus.SSOSuccess;
	}
	
	/**
	 * Sends the current user ID and session value with the target, so it is only meaningful after
	 * a successful checkLogon has filled them.
	 */
	public ReceiveResponse requestArtifact(final String targetID, final String artifactParam) throws AgentException {
		return new AgentServiceProxy(ssoSite, this.ssoProvider.isValidateSecureChannel()).requestArtifact(this.userID, this.sessionValue,
				artifactParam, ssoSite.getId(), targetID);
	}
}
