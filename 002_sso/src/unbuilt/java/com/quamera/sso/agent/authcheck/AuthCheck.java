package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOProxyServer;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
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

/**
 * this class is main class of authentication(SSO) and Authorization(ACL) for web-application
 * this class take care of access to application, try to authenticate and restrict access to resource according to grant or denied
 */
public class AuthCheck 
{
    // 멤버변수
	private String thisUrl = Utility.EMPTY_STRING;
    private String userIP = Utility.EMPTY_STRING;
    private String serverName = Utility.EMPTY_STRING;

    /**
     * user identification
     */
    private String userID = Utility.EMPTY_STRING;
	
    /**
     * ip-address of duplication-login-session
     */
    private String duplicationIP = Utility.EMPTY_STRING;
    
    /**
     * date-time string of duplication-login-session
     */
    private String duplicationTime = Utility.EMPTY_STRING;
    
    /**
     * value of session
     */
    private String sessionValue = Utility.EMPTY_STRING;

    /**
     * the collection of ssoSite user information
     */
    private Dictionary<String, String> userInfoCollection = null;
    
    /**
     * httpServletRequest
     */
    private HttpServletRequest request = null;
    
    /**
     * httpServletResponse
     */
    private HttpServletResponse response = null;
    
    /**
     * ExceptionCode when failed to looging-in
     */
    private int errCode = AgentExceptionCode.NoException.getValue();
    
    /**
     * ssoSite information instance
     */
    private SSOSite ssoSite = null;
    
    /**
     * ssoProvider information instance
     */
    private SSOProvider ssoProvider = null;
    
    /**
     * constructor of AuthCheck
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @throws AgentException 
     */
    public AuthCheck(HttpServletRequest req, HttpServletResponse resp) throws AgentException
    {
    	// 멤버변수 경로 설정
        request = req;
        response = resp;
        
        // 멤버변수 설정
        setInfos();
        // Must run after setInfos, because setThisUrl reads ssoSite to detect a proxy and rewrite
        // the URL.
        setThisUrl();
    } 
    
    /**
     * set basic infos
     * @throws AgentException 
     */
    private void setInfos() throws AgentException
    {
    	// server host 정보 확인
        serverName = request.getServerName();

        // ssoProvider 
        ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(serverName);
        // Without a provider for this host nothing else can be resolved, so the constructor fails
        // rather than leaving a half-built object.
        if(ssoProvider == null)
        	throw new AgentException(AgentExceptionCode.MissingConfig, "Can't find configuration of SSO-PROVIDER corresponding '" + serverName  + "'");
        
        // ssositeInfo
        ssoSite = ssoProvider.getCurrentSSOSite(serverName);
        if (ssoSite == null)
            throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE corresponding '" + serverName  + "'");
        
        // ip정보 확인
        userIP = ssoSite.getProxyUserIp(request);        
        // A proxy-forwarded user IP takes precedence; the socket-level client IP is only the
        // fallback when no proxy header is present.
        if(Utility.isNullOrEmpty(userIP))
        	userIP = Utility.getClientIP(request, Utility.EMPTY_STRING);
    }
    
    /**
     * set current url
     * @throws AgentException 
     */
    private void setThisUrl() throws AgentException
    {
    	thisUrl = getRequestURL(request);

    	/* Proxy 현재페이지 URL 변경 */
    	String proxyHeader = ssoSite.getProxyUserIp(request); // 프록시 IP가 있다면 프록시 서버를 사용중인것으로 판단
		// A non-empty proxy user-IP header is taken to mean the request came through a proxy, so
		// the URL seen by the browser is rebuilt from the proxy settings.
		if (false == Utility.isNullOrEmpty(proxyHeader)) 
		{
		    SSOProxyServer proxy = ssoSite.getProxyServer(request);
			
			// URL 조합
			String proxySiteDNS = proxy.getProxyServerDNS();
			proxySiteDNS = proxySiteDNS + (proxy.getProxyServerPort().equals("80") ? "" : (":"+proxy.getProxyServerPort()));

			// The path comes from a request header named in the proxy config; if that header is
			// absent, getHeader returns null and "null" is appended to the URL.
			if (proxy.getProxyUseSSL().equalsIgnoreCase("true"))
				thisUrl = "https://" + proxySiteDNS + request.getHeader(proxy.getProxyRootURLHeader());
			else
				thisUrl = "http://" + proxySiteDNS + request.getHeader(proxy.getProxyRootURLHeader());
			
			String queryString = request.getQueryString();
			if (queryString != null && !queryString.equals(""))
			{
				thisUrl += "?" + queryString;
			}
		}  	
    }
     
    /**
     * get Full RequestUrl
     * @param req HttpServletRequest
     * @return full-request-url
     */
    private String getRequestURL(HttpServletRequest req)
    {
    	StringBuffer url = new StringBuffer();
    	String scheme = req.getScheme();
        int port = req.getServerPort();
        String urlPath = req.getRequestURI();
        
        url.append(scheme);
        url.append("://");               
        url.append(req.getServerName());
        
        if ((scheme.equalsIgnoreCase("http") && port != 80) || (scheme.equalsIgnoreCase("https") && port != 443))
        {
            url.append(':');
            url.append(req.getServerPort());
        }
        url.append(urlPath);
        if( !Utility.isNullOrEmpty(req.getQueryString()))
        {
            url.append("?" + req.getQueryString());
        }
        
        return url.toString();
    }

    /**
     * get this(current) url of this-application
     * @return this(current) url of this-application
     */
    public String getThisUrl()
    {
    	return thisUrl;
    }
    
    /**
     * get user-identification
     * @return String user-identification
     */
    public String getUserID()
    {
        return userID;
    }
    
    
    /**
     * get user-information-collection.
     * @return Dictionary of user information(key/value collection)
     */
    public Dictionary<String, String> getUserInfoCollection()
    {
        return userInfoCollection;
    }     
    
    /**
     * get HttpServletRequest
     * @return request
     */
    public HttpServletRequest getRequest()
    {
        return request;
    }
    
    /**
     * get ExceptionCode
     * @return ExceptionCode
     */
    public int getErrCode()
    {
        return this.errCode;
    }
    
    
    // 프로퍼티들
    
    public SSOSite getSsoSite() 
    {
		return ssoSite;
	}
    
    public SSOProvider getSsoProvider()
    {
    	return ssoProvider;
    }

    /**
     * get the user-information-value of specified name
     * @param infoName user-information-name
     * @return user-information-value of specified name
     * @throws AgentException 
     */
    public String getUserInfo(String infoName) throws AgentException
    {
        // An empty string is returned both when no collection was loaded and when it is empty; a
        // missing key in a loaded collection returns null instead.
        if(userInfoCollection != null &&  userInfoCollection.size() > 0)
        {
            try
            {
                return userInfoCollection.get(infoName);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName,"There is no user-info named'" + infoName + "' at this site.");
            }                
        }
        
        return Utility.EMPTY_STRING;
    }
     
    /**
     * get the ip of duplication-login-session
     * @return duplication-login-ip
     */
    public String getDuplicationIP()
    {
        return duplicationIP;
    }
    
    /**
     * get the date-time string of duplication-login-session
     * @return date-time string of duplication-login-session
     */
    public String getDuplicationTime()
    {
        return duplicationTime;
    }
    
    /**
     * try start auth-check and redirect after login is success
     * @param returnUrl the URL for redirect after login is success
     * @throws AgentException 
     */
    public void trySSO(String returnUrl) throws AgentException
    {
        // Overrides the URL the provider returns to after login; this instance keeps the override
        // for its remaining calls.
        thisUrl = returnUrl;
        trySSO();
    } 
    
    /**
     * try start auth-check and redirect after login is success
     * @throws AgentException 
     */
    public void trySSO() throws AgentException
    {
    	// get AuthCheckUrl for posting of sso-provider
    	String authCheckUrl = null;
        // Only the return URL is URL-encoded; the site DNS is appended as is.
        authCheckUrl = ssoProvider.getAuthCheckUrl(request, ssoSite.getSiteDNS()) +
    		"?" + ssoProvider.getParamName("ReturnURL") + "=" + Utility.encodeUrl(thisUrl, "UTF-8") + "&" + ssoProvider.getParamName("SSOSite") + "=" + ssoSite.getSiteDNS();


        // redirect to sso-provider
        Utility.submitNextUrl(response, authCheckUrl, SSOConfig.getInstance().getAgentCnf().getSubmitOption(), SSOConfig.getInstance().getAgentCnf().getScriptOption());
    }
        
    /**
     * check login-status and get authentication result
     * @return authentication status
     * @throws AgentException 
     */
    public AuthStatus checkLogon() throws AgentException
    {
        // SSO contract status check
        reloadSSOPolicy();
        // A site not joined to SSO fails immediately with NoJoinSSO and never inspects cookies.
        if(ssoSite.getSsoYN() == false)
        {
            errCode = AgentExceptionCode.NoJoinSSO.getValue();
            return AuthStatus.SSOFail;
        }
                    
        AuthStatus status = AuthStatus.SSOFail;
        // The policy reload above must come first, so the check level and the site settings used
        // here reflect the newest policy version.
        status = checkLogon(ssoSite.getCheckLevel());
        if(status == AuthStatus.SSOFirstAccess)
        {
            status = doFirstAccess();
        }
        else if(status == AuthStatus.SSOFail)
        {
            doFail();
        }
        else if(status == AuthStatus.SSOSuccess)
        {
            doSuccess();
        }   

        return status;
    }
    
    /**
     * reload sso-policy
     */
    private void reloadSSOPolicy()
    {
		try
		{
			// The provider's policy cookie carries the current policy version; a version higher
			// than the loaded one triggers a reload of the whole config.
			String curPolicyVer = Utility.getCookieValue(request.getCookies(), ssoProvider.getPolicyCookieName());
			if(Utility.isNullOrEmpty(curPolicyVer) == false)
			{
				if(Utility.isIntegerParseInt(curPolicyVer) == false)
					throw new AgentException(AgentExceptionCode.InvalidSSOPolicyVerFormat, "'" + curPolicyVer + "' is invalid policy format.");
				
				int iCurPolicyVer = Integer.parseInt(curPolicyVer);
				if(iCurPolicyVer > ssoProvider.getPolicyVer())
				{
					SSOConfig.getInstance().reLoad();
					
					// sso-settingInfo
					ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(serverName);
					ssoSite = ssoProvider.getCurrentSSOSite(serverName);
				}
			}
		}
		catch(AgentException ex)
		{
			// A missing policy cookie is normal and ends the reload silently; other errors are
			// logged and the old config stays in use.
			if(ex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
            	|| ex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue)
            {
				return;
            }
			
			System.out.println("Fail to reload-SSOPolicy. [Caused]" + ex.getMessage());
		}        
    }
    
    /**
     * check login-status and get authentication result
     * @param authCheckLevel auth-check level
     * @return authentication status
     */
    private AuthStatus checkLogon(AuthCheckLevel authCheckLevel)
    {
    	AuthStatus status = AuthStatus.SSOFail;
    	// The High and Extreme levels currently run the same server-side validation as Medium; any
    	// unrecognised level stays SSOFail.
    	if(authCheckLevel.equals(AuthCheckLevel.Basic))
    		status = checkBasic();
    	else if(authCheckLevel.equals(AuthCheckLevel.Medium))
    		status = checkMedium();
    	else if(authCheckLevel.equals(AuthCheckLevel.High))
    		status = checkMedium();
    	else if(authCheckLevel.equals(AuthCheckLevel.Extreme))
    		status = checkMedium();        	
        return status;        
    }
    
    /**
     * first access to application after trySSO()
     * @return AuthCheckStatus
     */
    private AuthStatus doFirstAccess()
    {
        AuthStatus status = AuthStatus.SSOFirstAccess;
        
        // SSO가 열려있는지를 체크한다
        if(checkSSOLive() == false)
        {
            status = AuthStatus.SSOUnAvailable;
            return status; 
        }
        
        // authCheck-Cookie 존재여부를 체크한다
        String authCheckValue = Utility.EMPTY_STRING;
        try
        {
            authCheckValue = Utility.getCookieValue(request.getCookies(), ssoSite.getAuthCheckCookieName());
        }
        catch(AgentException ex) 
        {
        }               
        				       
		// authCheck-Cookie의 값이 Fail인지를 체크한다.
        if(authCheckValue.equalsIgnoreCase(AuthUtil.AuthCheckFailValue))
        {	
        	// authError-Cookie를 통해 errCode를 설정한다.
            try
            {
                String cookieValue = Utility.getCookieValue(request.getCookies(), AuthUtil.AuthErrorCookieName);
                // If the error cookie is not numeric, NumberFormatException escapes this catch,
                // because only AgentException is caught.
                errCode = Integer.parseInt(cookieValue);

                // if fail to authCheck by check duplication-login-session, create fail-info
                checkDuplicationCookie();
                
                // clear cookie
                clearAgentCookie();
            }
            catch(AgentException ex)
            {
            	// If the error cookie is missing, the error code is reset to no-exception while
            	// the status still becomes SSOFail.
            	errCode = AgentExceptionCode.NoException.getValue();
            }

            status = AuthStatus.SSOFail;
        }
        // authCheck-Cookie의 값이 Fail가 아닐땐 즉 공백이면 관련 쿠키를 삭제한다.
		else
		{
            // Any other value means a fresh first access, so the stale ACL result cookie is
            // dropped before logging in.
            Utility.delCookie(request, response, AuthUtil.AclCheckCookieName, "/", ssoSite.getSiteDomain());
		}        

        return status; 
    }
    
    /**
     * do when authCheck is fail
     */
    private void doFail()
    {
    	clearAgentCookie();
    }

    /**
     * do when authCheck is successed
     * @throws AgentException 
     */
    private void doSuccess() throws AgentException
    {
    	// 사용로그 처리 - sessionValue 쿠키값을 확인한다. 
    	doAccessLog(); // sessionValue 쿠키값(사용로그 처리값과) 일치 시 종료한다.
 
    	// userInfo 저장
        try    
        {
        	setUserInfoCollection();
        }
        catch(AgentException ex) 
        {
        	System.out.println("Fail to set user-info-collection. [Caused]" + ex.getMessage());
        }  
               
        // if auth is success, check session duplication-ip
        checkDuplicationCookie();
    }
    
    /**
     * check-basic - check specified token-name and session-expire-time in cookie
     * @return AuthCheckStatus
     */
    private AuthStatus checkBasic()
    {
    	AuthStatus status = AuthStatus.SSOFail;
    	
        try
        {
            String tokenString = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName());
            
            AuthToken token = new AuthToken(ssoProvider, ssoSite);
            token.initialize(tokenString);
            sessionValue = token.getSesionValue();
            userID = token.getUserID();
            
            status = AuthStatus.SSOSuccess;
        }
        catch(AgentException ex)
        {        
        	// In Basic mode a missing or empty token cookie means the user has not logged in yet;
        	// any other token error is a failure with its code kept.
        	if(ex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
            	|| ex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue)
            {
                status = AuthStatus.SSOFirstAccess;
            } 
        	else
        	{
	            errCode = ex.getExceptionCode().getValue();
        	}
        }
        
        return status;
    }
    
    /**
     * check-medium - check token and session-info by validating of sso-provider-side
     * @return AuthCheckStatus
     */
    private AuthStatus checkMedium()
    {
    	// get token
    	String tokenString = Utility.EMPTY_STRING;
        try
        {
            tokenString = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName());
        }
        catch(AgentException aex)
        {
            if(aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
	            	|| aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue)
	        {
                // Other cookie errors fall through with an empty token string, and validate then
                // decides the outcome.
                return AuthStatus.SSOFirstAccess;
	        }  
        }
                        
        // authCheck-status - default is success
        AuthToken token = new AuthToken(ssoProvider, ssoSite);
        // Success is the default; it stays only if validate and the two-factor check both pass.
        AuthStatus status = AuthStatus.SSOSuccess;
       
        try
        {
            token.validate(tokenString, userIP, request.getHeader("User-Agent"), request, response);
            userID = token.getUserID();
            sessionValue = token.getSesionValue();
            // The refreshed token is written back to the response only after a successful
            // validation.
            token.update(this.response);
        }
        catch(AgentException aex)
        {
        	errCode = aex.getExceptionCode().getValue();
        	
        	// map the error code to the auth-status
            if(errCode == AgentExceptionCode.UserAccessDenied.getValue())
                status = AuthStatus.SSOAccessDenied;
            else if(errCode == AgentExceptionCode.FailedToCallSSOService.getValue())
                status = AuthStatus.SSOUnAvailable;
            else
                status = AuthStatus.SSOFail;

            // check on duplication-login-session
            if(errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue())
            {
            	// The duplication IP and time are only available when the failure reason is a
            	// lower-priority duplicate session.
            	duplicationIP = token.getDuplicationIP();

            	Date localTime = Utility.convertLocalDateFromUtcString(token.getDuplicationTime());
            	// The server sends UTC; it is converted to local time and formatted as 14 digits,
            	// e.g. "20240102030405".
            	duplicationTime = Utility.dateFormat("yyyyMMddHHmmss", localTime); 
            }
        }
        
        // check twoFactorAuthentication if need
        try
        {
            // The two-factor check runs even after a token failure; its own failure overrides the
            // status with SSOFail.
            TFACheck tfaCheck = new TFACheck(this.ssoProvider, this.ssoSite, token, this.request);
            tfaCheck.validate();
        }
        catch(AgentException ex)
        {
            errCode = ex.getExceptionCode().getValue();
            status = AuthStatus.SSOFail;
        }
        
        return status;
    }
        
    /**
     * check sso-system is running on sso-server
     * @return true if sso-server is alive
     */
    private boolean checkSSOLive()
    {
        boolean bLive = false;
        try
        {
            // Any error, including network failures, counts as "not live".
            bLive = new AgentServiceProxy(this.ssoProvider).checkLive();
        }
        catch(Exception ex) {}
        
        return bLive;
    }
    
    /**
     * read duplication cookie and save information
     */
    private void checkDuplicationCookie()
    {
        // if auth is success, check session duplication-ip
        String dupCookie = Utility.EMPTY_STRING;
        try
        {
            dupCookie = Utility.getCookieValue(request.getCookies(), ssoProvider.getDuplicationCookieName());
        }
        catch(AgentException aex)
        {}
        
        if(Utility.isNullOrEmpty(dupCookie))
            return;

        try
        {
            String decDupInfo = SSOCrypt.getInstance().decrypt(ssoSite.getTokenConfig().getEncType(), ssoSite.getTokenConfig().getEncKey(), dupCookie);
            // The decrypted value is expected as "ip|utcTime"; a malformed value throws and is
            // only printed, leaving the fields partly set.
            String[] arrDupInfo = Utility.split(decDupInfo, "|");
            duplicationIP = arrDupInfo[0];
        	
            Date localTime = Utility.convertLocalDateFromUtcString(arrDupInfo[1]);
        	duplicationTime = Utility.dateFormat("yyyyMMddHHmmss", localTime);
            
            // The cookie is removed once read, so the duplicate notice is reported only once.
            Utility.delCookie(request, response, ssoProvider.getDuplicationCookieName(), "/", ssoSite.getSsoDomain());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * clear cookie of agent-internal parameter-value these names are defined 'INTERNAL-CONTRACT' of SSO
     */
    private void clearAgentCookie()
    {    
   		Utility.delCookie(request, response, AuthUtil.AuthErrorCookieName, "/", ssoSite.getSsoDomain());
    	
    	// ACSLOG 쿠키의 Domain 결정
   		String cookieDomain = ssoSite.getSiteDomain(); // 일반적인 상황
    	// Behind a proxy, ACSLOG was set on the proxy DNS, so it must be deleted on the same
    	// domain or the browser keeps it.
    	try
    	{
    		// Proxy 의 경우 추가 Proxy Domain을 지정시
    		String proxyHeader = ssoSite.getProxyUserIp(request); // 프록시 IP가 있다면 프록시 서버를 사용중인것으로 판단
    		if (false == Utility.isNullOrEmpty(proxyHeader)) 
    		{
    		    SSOProxyServer proxy = ssoSite.getProxyServer(request);
    		    cookieDomain = proxy.getProxyServerDNS();
    		}
    		else
    		{
    			cookieDomain = ssoSite.getSiteDomain();
    		}
    	}
    	catch(AgentException ex)
    	{
    	}
    	
    	Utility.delCookie(request, response, AuthUtil.SiteAccessLogCookieName, "/", cookieDomain);
    }
    
    /**
     * if logging page view then succeeded only job is this method.
     * post to log-api on sso-server
     * @throws AgentException 
     */
    private void doAccessLog() throws AgentException
    {
	    // get cookieValue
        String logStatus = Utility.EMPTY_STRING;
        try
        {
        	logStatus = Utility.getCookieValue(request.getCookies(), AuthUtil.SiteAccessLogCookieName);
        }
        catch(Exception ex) {
        	// exception처리 할만한 부분이 없어 우선 강제로 문자를 할당한다.
        	logStatus = "";
        }
        
        // check status 
        if(logStatus.equalsIgnoreCase(sessionValue) == false)
        {     
        	//get token for log
        	String token = null;
        	try
        	{
        		token = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName());
        	}
        	catch(AgentException ex)
            { 
        		System.out.println("Can not find cookie - token at 'doSuccess().");
            }  
                 
        	// post log into sso
            try
            {
                // If the token cookie was missing, token is still null and is passed to the server
                // as is.
                new AgentServiceProxy(ssoProvider).logConnect(token, ssoSite.getSiteDomain());
            }
            catch(AgentException ex)
            {
            	System.out.println("Fail to call log-ssoSiteConnect. [Caused]" + ex.getMessage());
            }            
            
            // Proxy의 경우 추가 Proxy Domain을 지정시
       		String cookieDomain = ssoSite.getSiteDomain(); // 일반적인 상황
        	try
        	{
        		String proxyHeader = ssoSite.getProxyUserIp(request); // 프록시 IP가 있다면 프록시 서버를 사용중인것으로 판단
        		if (false == Utility.isNullOrEmpty(proxyHeader)) 
        		{
        		    SSOProxyServer proxy = ssoSite.getProxyServer(request);
        		    cookieDomain = proxy.getProxyServerDNS();
        		}
        		else
        		{
        			cookieDomain = ssoSite.getSiteDomain();
        		}
        	}
        	catch(AgentException ex)
        	{}
            
            // FileCookieUse 사용시 쿠키는 생성과 함께 파일쿠키시간을 지정해 주어야 한다..  ACSLOG는 파일쿠키시간 설정 ON/OFF 와 상관없이 쿠키를 생성한다.. 
        	Utility.setCookie(this.response, AuthUtil.SiteAccessLogCookieName, sessionValue, "/", cookieDomain, ssoSite.getTokenConfig().getSecure(), ssoSite.getTokenConfig().getHttpOnly(), ssoProvider.isFileCookieUse(), ssoProvider.getFileCookieExpireHour());
        }
    }

    /**
     * set user-information-collection.
     * @throws AgentException 
     */
    private void setUserInfoCollection() throws AgentException
    {
        try
        {
            userInfoCollection = null;
            
            String encUserInfo = Utility.getCookieValue(request.getCookies(), ssoSite.getAttributeConfig().getName());
            if(Utility.isNullOrEmpty(encUserInfo))
                return;
            
            String decUserInfo = SSOCrypt.getInstance().decrypt(ssoSite.getAttributeConfig().getEncType(), ssoSite.getAttributeConfig().getEncKey(), encUserInfo);                                      	
            if(Utility.isNullOrEmpty(decUserInfo))
            	return;
            
            // Decrypted user info has the form "name=urlEncodedValue,...,sessionID=value";
            // sessionID is kept aside and not stored as a user attribute.
            String[] cookies = Utility.split(decUserInfo, ",");
            String sessionID = Utility.EMPTY_STRING;
            Hashtable dic = new Hashtable();
            for(int i=0,size=cookies.length;i<size;++i){
            	String[] eachCookie = Utility.split(cookies[i], "=");

            	if(eachCookie[0].equalsIgnoreCase("sessionID")){
            		sessionID = eachCookie[1];
            	}else{ 
            		dic.put(eachCookie[0], Utility.decodeUrl(eachCookie[1],"UTF-8"));
            	}
            }
            
            //다음것은 쿠키조작에 의한 공격시도를 방지, 쿠키를 사용하지 않으면 무조건 pass 된다.
            if(Utility.isNullOrEmpty(sessionID)
            	|| sessionID.equalsIgnoreCase(sessionValue) == false)
            {
            	throw new AgentException(AgentExceptionCode.CorruptedCookies);
            }
            
            // The collection is assigned only after the session check passes, so a mismatch leaves
            // it null.
            userInfoCollection = dic;
        }
        catch(AgentException ex)
        {
        	// A missing attribute cookie is not an error; the user simply has no attributes.
        	if(ex.getExceptionCode().equals(AgentExceptionCode.InvalidCookieName)
        			|| ex.getExceptionCode().equals(AgentExceptionCode.InvalidCookieValue))
        		return;
        	
        	throw ex;            
        }
    }      
    
    
    /**
     * request authentication artifact for using to logged-in-user.
     * @param targetID the domain-name of target
     * @param artifactParam the parameter of artifact  
     * @return ReceiveResponse. if success, you can get artifact from ReceiveResponse.RetArtifact.
     * @throws AgentException 
     */
    public ReceiveResponse requestArtifact(String targetID, String artifactParam) throws AgentException
    {
        // Uses the userID and sessionValue from the last checkLogon; before a successful check
        // both are empty strings.
        return new AgentServiceProxy(ssoProvider).requestArtifact(userID, sessionValue, artifactParam, ssoSite.getSiteDomain(), targetID);
    }
}
