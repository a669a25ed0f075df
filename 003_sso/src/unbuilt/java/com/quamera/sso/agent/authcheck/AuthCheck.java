/*
 * Performs the per-request SSO check for a protected site. The constructor resolves the SSOSite
 * from the request's server name, records the public and user IPs, and rebuilds the full request
 * URL, rewriting it to the proxy host when the site's proxy header is present. checkLogon comes
 * next: it picks the provider by public IP, reloads configuration if a cookie carries a newer
 * policy version, and validates the token cookie at the site's check level. It then runs the
 * first-access, failure or success follow-up, which reads and clears agent cookies and may call
 * the SSO web service. The results stay in fields for the getters, and trySSO redirects the
 * browser to the provider's auth-check URL.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.configuration.AgentCommonConfig;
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
import com.quamera.sso.common.webservices.WSProxy;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.FactoryConfigurationError;

public class AuthCheck {

    /**
     * Full URL of the current request, set by setThisUrl; trySSO sends it as the return URL, and
     * trySSO(String) overwrites it first.
     */
    private String thisUrl = Utility.EMPTY_STRING;
    /*
     * 메소드명: getThisUrl() 설명 :- 사용자 요청 전체 URL을 반환한다. 매개변수: 없음 반환값: thisUrl
     */
    public String getThisUrl() {
        return thisUrl;
    }

    /**
     * Client address passed to token validation: taken from the configured user-IP header when
     * that header has a value, else the socket's remote address.
     */
    private String userIP = Utility.EMPTY_STRING;
    /**
     * Key that checkLogon and reloadSSOPolicy use to look up the SSOProvider and SSOSite: the
     * server name, or an IP address when the host is given as an IP.
     */
    private String publicIP = Utility.EMPTY_STRING;
    
    private String userID = Utility.EMPTY_STRING;
    /*
     * 메소드명: 1. getUserID() 설명 :- 인증 후 사용자ID를 반환한다.(AuthCheckBasic모드는 빈문자열 반환)
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Filled when a duplicate login is detected, either from token validation or from the
     * decrypted duplication cookie.
     */
    private String duplicationIP = Utility.EMPTY_STRING;
    private String duplicationTime = Utility.EMPTY_STRING;
    /**
     * Session value from the token; doSuccess compares it with the access-log cookie, so the
     * site-connect log is sent only when the cookie does not already hold it.
     */
    private String sessionValue = Utility.EMPTY_STRING;
    private Dictionary<String, String> userInfoCollection = null;
    /*
     * 메소드명: getUserInfoCollection() 설명 :- 인증 후 사용자 User Information들을 Dictionary로 반환한다.
     */
    public Dictionary<String, String> getUserInfoCollection() {
        return userInfoCollection;
    }

    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private AgentExceptionCode errCode = AgentExceptionCode.NoException;
    /*
     * 메소드명: getErrCode() 설명 :- 인증에러 발생 시 에러코드를 반환한다. 에러가 없으면 NoException
     */
    public AgentExceptionCode getErrCode() {
        return errCode;
    }

    private SSOSite ssoSite = null;
    /*
     * 메소드명: getSsoSite() 설명 :- 사용자 요청 site에 대한 SSOSite객체를 반환한다.
     */
    public SSOSite getSsoSite() {
        return ssoSite;
    }

    private SSOProvider ssoProvider = null;
    /*
     * 메소드명: getSsoProvider() 설명 :- 사용자 요청 site에 대한 SSOSite객체의 상위인 SSOProvider객체를 반환한다.
     */
    public SSOProvider getSsoProvider() {
        return ssoProvider;
    }

    /*
     * 메소드명: getUserInfo(String infoName) 설명 :- 인증 후 사용자 정보 중 지정한 이름의 값을 반환한다. 매개변수: infoName
     * 사용자 정보 이름 반환값: userInfoValue 사용자 정보 값
     */
    public String getUserInfo(String infoName) throws AgentException {
        // Throws NotSupportUserInfo when the collection is null or empty, as it is before a
        // successful checkLogon or when the user-info cookie could not be read. Hashtable.get
        // throws NullPointerException for a null name, which becomes NoSupplyUserInfoName. An
        // unknown name returns null instead.
        if (userInfoCollection != null && userInfoCollection.size() > 0) {
            String userInfo = Utility.EMPTY_STRING;
            try{
                userInfo = userInfoCollection.get(infoName);
            }catch (Exception e) {
                e.printStackTrace();
                throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName, "There is no user-info named'" + infoName + "' at this site.");
            }
           
            return userInfo;
        } else {
            throw new AgentException(AgentExceptionCode.NotSupportUserInfo, "There is no user-info at this site.");
        }
    }

    /*
     * 메소드명: getDuplicationIP() 설명 :- 중복로그인한 사용자IP를 반환한다.
     */
    public String getDuplicationIP() {
        return duplicationIP;
    }

    /*
     * 메소드명: getDuplicationTime() 설명 :- 중복로그인한 사용자의 중복로그인한 시간을 반환한다.
     */
    public String getDuplicationTime() {
        return duplicationTime;
    }

    public AuthCheck(HttpServletRequest req, HttpServletResponse resp) throws FactoryConfigurationError, Exception {
        this.request = req;
        this.response = resp;
        // Throws MissingSSOSite when no site is configured for the server name. ssoProvider stays
        // null until checkLogon runs, so trySSO needs checkLogon first.
        ssoSite = SSOConfig.getInstance().getCurrentSSOSite(req.getServerName());
        if (ssoSite == null) {
            throw new AgentException(AgentExceptionCode.MissingSSOSite);
        }
        setIPInfos();
        setThisUrl();
    }

    private void setThisUrl() throws FactoryConfigurationError, Exception {
        String queryString = request.getQueryString();
        String realUrl = "";
        // An empty query string is treated like a missing one, so no trailing '?' is added.
        if (queryString != null && !queryString.equals("")) {
            this.thisUrl = realUrl = getRequestURL(this.request).toString() + "?" + queryString;
        } else {
            this.thisUrl = realUrl = getRequestURL(this.request).toString();
        }
        String proxyHeader = "";
        proxyHeader = this.ssoSite.getProxyHeaderValue(this.request);
        // When the site reports a proxy header, the URL is rebuilt from the proxy server's DNS
        // name and port plus the path carried in the proxy's root-URL header.
        if (proxyHeader != null && !proxyHeader.equals("")) {
            SSOProxyServer proxy = this.ssoSite.getCurrentSSOProxyServer(this.request);
            String proxySiteDNS = proxy.getProxyServerDNS();
            // Port 80 is omitted and any other port, including 443, is appended; DNS name host
            // with port 8080 gives host:8080.
            proxySiteDNS += proxy.getProxyServerPort().equals("80") == true ? "" : ":" + proxy.getProxyServerPort();
            // The first five characters of the direct URL decide the scheme: "https" in any case
            // keeps https, and anything else becomes http.
            if (realUrl.substring(0, 5).equalsIgnoreCase("https")) {
                this.thisUrl = realUrl = "https://" + proxySiteDNS + this.request.getHeader(proxy.getProxyRootURLHeader());
            } else {
                this.thisUrl = realUrl = "http://" + proxySiteDNS + this.request.getHeader(proxy.getProxyRootURLHeader());
            }
            // The original query string is added back, because the rebuilt URL holds only host and
            // path.
            if (queryString != null && !queryString.equals(""))
                this.thisUrl = realUrl = realUrl + "?" + queryString;
        }
    }

    // 쿼리스트링을 제외한 요청 URL을 만든다.
    private String getRequestURL(HttpServletRequest req) {
        StringBuffer url = new StringBuffer();
        String scheme = req.getScheme();
        int port = req.getServerPort();
        String urlPath = req.getRequestURI();
        
        url.append(scheme);
        url.append("://");
        url.append(req.getServerName());
        if ((scheme.equalsIgnoreCase("http") && port != 80) ||
            (scheme.equalsIgnoreCase("https") && port != 443)) {
            url.append(':');
            url.append(req.getServerPort());
        }
        url.append(urlPath);

        return url.toString();
    }

    private void setIPInfos() throws FactoryConfigurationError, Exception {
        AgentCommonConfig agentCfg = SSOConfig.getInstance().getAgentCnf();
        String serverName = request.getServerName();

        // When the host is an IP address, the public IP is the remote address if the agent is
        // configured for an L4 switch, otherwise the local address the request arrived on; a host
        // name is used as it is.
        if (Utility.isIPFormat(serverName)) {
            if (agentCfg.getUsingL4()) {
                request.getRemoteAddr();
                this.publicIP = request.getRemoteAddr();
            }
            else {
                request.getLocalAddr();
                this.publicIP = request.getLocalAddr();
            }
        } else {
            this.publicIP = serverName;
        }
        // The header is used only when its name is configured and the request carries a non-empty
        // value for it.
        if (!Utility.isNullOrEmpty(agentCfg.getUserIPHeaderName()) && !Utility.isNullOrEmpty(request.getHeader(agentCfg.getUserIPHeaderName()))) {
            this.userIP = request.getHeader(agentCfg.getUserIPHeaderName());
        } else {
            this.userIP = request.getRemoteAddr();
        }
    }

    /*
     * 메소드명: trySSO() 설명 :- 인증 작업을 시도한다. (UI작업이 필요한 부분) 인증체크 URL로 이동시킨다.
     */
    public void trySSO() throws FactoryConfigurationError, Exception {
        // Builds authCheckUrl?returnTag=encoded thisUrl&siteParam=siteDNS, with the return URL
        // UTF-8 URL-encoded; ssoProvider must already be set by checkLogon.
        String authCheckUrl = ssoProvider.getAuthCheckUrl(this.request, ssoSite.getSiteDNS()) + "?"
                + ssoProvider.getReturnUrlTagName() + "=" + Utility.uRLEncode(this.thisUrl, "UTF-8") + "&"
                + ssoProvider.getRequestSSOSiteParam() + "=" + ssoSite.getSiteDNS();
        // The agent configuration's submit and script options decide how the redirect is written
        // to the response.
        Utility.submitNextUrl(this.response, authCheckUrl, SSOConfig.getInstance().getAgentCnf().getSubmitOption(),
                SSOConfig.getInstance().getAgentCnf().getScriptOption());
    }


    /*
     * 메소드명: trySSO(String returnUrl) 설명 :- 인증 작업을 시도한다. (UI작업이 필요한 부분)
     * 인증체크 URL로 이동시킨다. 매개변수: returnUrl 인증 후 돌아올 URL 반환값: 없음
     */
    public void trySSO(String returnUrl) {
        try {
            // The given URL replaces thisUrl before the redirect, so getThisUrl returns it
            // afterwards; exceptions are printed and not rethrown.
            this.thisUrl = returnUrl;
            trySSO();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 메소드명: checkLogon() 설명 :- 인증 상태를 확인한다. 반환값: status 인증 상태(
     * AuthStatus.SSOFirstAccess / AuthStatus.SSOSuccess / AuthStatus.SSOAccessDenied
     * / AuthStatus.SSOFail / AuthStatus.SSOUnAvailable )
     */
    public AuthStatus checkLogon() throws Exception {
    	// No-cache and a P3P compact policy header are added on every call, before any check.
    	this.response.addHeader("Cache-Control", "no-cache");
        this.response
                .addHeader(
                        "P3P",
                        "CP='ALL IND DSP COR ADM CONo CUR CUSo IVAo IVDo PSA PSD TAI TELo OUR SAMo CNT COM INT NAV ONL PHY PRE PUR UNI'");
        // The provider is resolved by public IP, and the site found by the constructor is then
        // replaced by that provider's site for the same IP.
        this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(publicIP);
        
        if (this.errCode.equals(AgentExceptionCode.NoException) && this.ssoProvider == null) {
            this.errCode = AgentExceptionCode.NotSupportAccessDNSType;
            return AuthStatus.SSOFail;
        }
        this.ssoSite = this.ssoProvider.getCurrentSSOSite(publicIP);

        // A policy reload can replace both provider and site, so it runs before the site's SSO
        // flag and check level are read.
        reloadSSOPolicy();

        if (!this.ssoSite.getSsoYN()) {
            this.errCode = AgentExceptionCode.NoJoinSSO;
            return AuthStatus.SSOFail;
        }
        AuthStatus status = AuthStatus.SSOFail;
        // The check level picks the validation: Basic only parses the token, while Medium, High
        // and Extreme all validate it fully. An unmatched level yields SSOFail.
        status = checkLogon(this.ssoSite.getCheckLevel());

        // SSOAccessDenied gets no follow-up; doFirstAccess can change the status to SSOUnAvailable
        // or SSOFail.
        if (status == AuthStatus.SSOFirstAccess) {
            status = doFirstAccess();
        } else if (status == AuthStatus.SSOFail) {
            doFail();
        } else if (status == AuthStatus.SSOSuccess) {
            doSuccess();
        }

        return status;
    }

    private void doSuccess() throws Exception {
        String logStatus = Utility.EMPTY_STRING;
        try {
            // Any exception reading the access-log cookie counts as empty, so the log call is
            // made.
            logStatus = Utility.getCookieValue(request.getCookies(), ssoSite.getSiteAccessLogCookieName());
        } catch (Exception ex) {
            logStatus = "";
        }

        // The comparison is case-insensitive. When the cookie already holds this session value,
        // the web-service log and the cookie write are skipped.
        if (!logStatus.equalsIgnoreCase(this.sessionValue)) {
            WSProxy ssoSvc = new WSProxy();
            ssoSvc.setSoapUrl(ssoProvider.getSsoServiceUrl());
            ssoSvc.setTimeout(ssoProvider.getConnectTimeout());
            // Logs the site connection with the raw token cookie and the SSO and site domains. It
            // then stores the session value in the access-log cookie, using the provider's
            // file-cookie setting and expiry hours.
            ssoSvc.logSSOSiteConnect(Utility.getCookieValue(request.getCookies(), ssoSite.getTokenName()), ssoSite.getSsoDomain(), ssoSite.getSiteDomain());
            Utility.setCookie(response, ssoSite.getSiteAccessLogCookieName(), this.sessionValue, "/", ssoSite.getSiteDomain(), ssoSite.getSecureYN(), ssoSite.getHttpOnlyYN(), ssoProvider.isFileCookieUse(), ssoProvider.getFileCookieexpireHour());
        }
        setUserInfoCollection();

        checkDuplicationCookie();
    }

    private void setUserInfoCollection() throws Exception {
        try {
            // Reset first, so a failed read leaves the collection null, which getUserInfo reports
            // as NotSupportUserInfo.
            this.userInfoCollection = null;
            String encUserInfo = Utility.getCookieValue(request.getCookies(), ssoSite.getCookieName());
            String decUserInfo = SSOCrypt.getInstance().Decrypt(ssoSite.getTokenCryptoType(), ssoSite.getCookieKey(),
                    encUserInfo);
            // The decrypted value is a list such as a=1╋b=2. It is split on the cookie separator,
            // then each pair on '=', with the first part as key and the second as value. A later
            // duplicate key overwrites an earlier one.
            String[] cookies = Utility.split(decUserInfo, AuthUtil.CookieSplitter);
            Hashtable<String, String> dic = new Hashtable<String, String>();
            for (int i = 0; i < cookies.length; i++) {
                String[] eachCookie = Utility.split(cookies[i], AuthUtil.EqualSplitter);
                dic.put(eachCookie[0], eachCookie[1]);
            }
            this.userInfoCollection = dic;
        } catch (AgentException aex) {
            // Any AgentException ends the method without a rethrow, and the collection stays null.
            if (aex.getExceptionCode().equals(AgentExceptionCode.InvalidCookieName)
                    || aex.getExceptionCode().equals(AgentExceptionCode.InvalidCookieValue))
                return;
        }

    }

    private void doFail() {
        clearAgentCookie();
    }

    private AuthStatus doFirstAccess() throws Exception {
        AuthStatus status = AuthStatus.SSOFirstAccess;
        // SSO 실시간체크
        if (!checkSSOLive()) {
            status = AuthStatus.SSOUnAvailable;
            return status;
        }
        try {
            String authCheckValue = Utility.EMPTY_STRING;
            // A missing auth-check cookie leaves the value empty, which is treated as not failed;
            // other agent errors propagate.
            try {
                authCheckValue = Utility.getCookieValue(request.getCookies(), ssoSite.getAuthCheckCookieName());
            } catch (AgentException aex) {
                if (aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
                        || aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue) {

                } else {
                    throw aex;
                }

            }
            // authCheck Cookie값 판단 Success의 경우는 반환없음.
            if (authCheckValue.equalsIgnoreCase(ssoSite.getAuthCheckFailValue())) {
                // errcode cookie 읽기 : 실패사유 직접 반환시 직접체크
                try {
                    // The auth-check cookie holds the site's fail value. The error code comes from
                    // the error-code cookie, duplicate details are read, agent cookies are
                    // cleared, and the status becomes SSOFail.
                    this.errCode = Utility.ConvertClientCode(Utility.getCookieValue(request.getCookies(),
                            ssoSite.getAuthErrorCodeCookieName()));
                    checkDuplicationCookie();
                    clearAgentCookie();
                } catch (AgentException aex) {
                    if (aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
                            || aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue) {
                    } else {
                        throw aex;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    // A non-agent exception here resets errCode to NoException, while the status
                    // still becomes SSOFail.
                    this.errCode = AgentExceptionCode.NoException;
                }

                // fail설정
                status = AuthStatus.SSOFail;

            } else {
                // Otherwise the ACL-check cookie is deleted and the status stays SSOFirstAccess,
                // which tells the caller to start SSO.
                Utility.delCookie(request, response, AuthUtil.AclCheckCookieName, "/", ssoSite.getSiteDomain());
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void checkDuplicationCookie() {

        String dupCookie = Utility.EMPTY_STRING;
        try {
            // A missing duplication cookie leaves the value empty and ends the method.
            dupCookie = Utility.getCookieValue(request.getCookies(), ssoProvider.getDuplicationCookieName());
        } catch (AgentException aex) {

        }

        if (Utility.isNullOrEmpty(dupCookie))
            return;
        try {
            // The decrypted value is ip|time, IP first. Any decrypt or split failure is ignored
            // and leaves the duplicate fields unchanged.
            String decDupInfo = SSOCrypt.getInstance().Decrypt(ssoSite.getTokenCryptoType(), ssoSite.getTokenKey(), dupCookie);
            String[] arrDupInfo = Utility.split(decDupInfo, AuthUtil.PipeSplitter);
            this.duplicationIP = arrDupInfo[0];
            this.duplicationTime = arrDupInfo[1];

            // The duplication cookie is deleted on the SSO domain once it has been read.
            Utility.delCookie(request, response, ssoProvider.getDuplicationCookieName(), "/", ssoSite.getSsoDomain());

        } catch (Exception ex) {
            // 복호화 오류시 치명적오류 아니기때문에 무시한다.
        }

    }

    private void clearAgentCookie() {
        // The error-code cookie is on the SSO domain and the access-log cookie is on the site
        // domain, so each is deleted with its own domain.
        Utility.delCookie(request, response, ssoSite.getAuthErrorCodeCookieName(), "/", ssoSite.getSsoDomain());
        Utility.delCookie(request, response, ssoSite.getSiteAccessLogCookieName(), "/", ssoSite.getSiteDomain());
    }

    private boolean checkSSOLive() {
        boolean bLive = false;
        try {
            WSProxy ssoSvc = new WSProxy();
            ssoSvc.setSoapUrl(ssoProvider.getSsoServiceUrl());
            ssoSvc.setTimeout(ssoProvider.getConnectTimeout());
            // Any exception while building or calling the proxy counts as not live.
            bLive = ssoSvc.checkAvailable();
        } catch (Exception ex) {
            // 연결 실패 시 false
        }
        return bLive;
    }

    private void reloadSSOPolicy() throws FactoryConfigurationError, Exception {
        try {
            // A reload happens only when the policy cookie holds a larger integer than the
            // provider's loaded version: cookie 7 against loaded 5 reloads, while 5 or less does
            // nothing.
            String curPolicyVer = Utility.getCookieValue(request.getCookies(), ssoProvider.getPolicyCookieName());
            if (!Utility.isNullOrEmpty(curPolicyVer)) {
                if (!Utility.isIntegerParseInt(curPolicyVer)) {
                    // A non-numeric version is an error that propagates to the caller.
                    throw new AgentException(AgentExceptionCode.InvalidSSOPolicyVerFormat, "'" + curPolicyVer + "' is invalid policy format.");
                }
                int iCurPolicyVer = Integer.parseInt(curPolicyVer);
                if (iCurPolicyVer > this.ssoProvider.getPolicyVer()) {
                    // The reloading flag is cleared before reLoad. Provider and site are then
                    // looked up again by public IP, so the fields come from SSOConfig after the
                    // reload.
                    SSOConfig.setReloading(false);
                    SSOConfig.getInstance().reLoad();
                    this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(publicIP);
                    this.ssoSite = ssoProvider.getCurrentSSOSite(publicIP);
                }
            }

        } catch (AgentException aex) {
            // A missing or empty policy cookie is not an error; other agent errors propagate.
            if (aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
                    || aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue) {
                return;
            } else {
                throw aex;
            }
        }

    }

    private AuthStatus checkLogon(AuthCheckLevel authCheckLevel) throws Exception {

        AuthStatus status = AuthStatus.SSOFail;

        if (authCheckLevel.equals(AuthCheckLevel.Basic)) {
            status = checkBasic();
        } else if (authCheckLevel.equals(AuthCheckLevel.Medium)) {
            status = checkMedium();
        } else if (authCheckLevel.equals(AuthCheckLevel.High)) {
            status = checkMedium();
        } else if (authCheckLevel.equals(AuthCheckLevel.Extreme)) {
            status = checkMedium();
        }
        return status;
    }

    private AuthStatus checkMedium() throws Exception {


        // Token쿠키 읽기
        String tokenString = Utility.EMPTY_STRING;
        try {
            tokenString = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenName());
        } catch (AgentException aex) {
            // No token cookie means the user has not been through SSO yet, so the result is
            // SSOFirstAccess.
            if (aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
                    || aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue) {
                return AuthStatus.SSOFirstAccess;
            }
        }

        AuthToken token = new AuthToken(ssoProvider, ssoSite);
        AuthStatus status = AuthStatus.SSOSuccess;
        try {
            // Validation uses the user IP and the User-Agent header. On success, the user ID and
            // session value are copied and the token is updated on the response.
            token.Validate(tokenString, this.userIP, request.getHeader("User-Agent"), this.request, this.response);
            this.userID = token.getUserID();
            this.sessionValue = token.getSesionValue();
            token.Update(this.response);
        } catch (AgentException aex) {
            this.errCode = aex.getExceptionCode();

            // UserAccessDenied maps to SSOAccessDenied and every other agent error maps to
            // SSOFail; errCode keeps the code for the caller.
            if (this.errCode == AgentExceptionCode.UserAccessDenied) {
                status = AuthStatus.SSOAccessDenied;
            } else {
                status = AuthStatus.SSOFail;
            }

            // For either duplicate-session priority, the token's duplicate IP and time are copied
            // so the getters can report them.
            if (this.errCode.equals(AgentExceptionCode.SessionDuplicationCheckedFirstPriority)
                    || this.errCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority)) {
                this.duplicationIP = token.getDuplicationIP();
                this.duplicationTime = token.getDuplicationTime();
            }
        } catch (Exception e) {
            // Non-agent errors set NotDefinedException and are rethrown.
            this.errCode = AgentExceptionCode.NotDefinedException;
            status = AuthStatus.SSOFail;
            throw e;
        }
        return status;
    }

    /**
     * Only parses the token cookie, with no IP or User-Agent validation, so userID stays empty at
     * this level.
     */
    private AuthStatus checkBasic() throws Exception {
        AuthStatus status = AuthStatus.SSOFail;
        try {
            // Token쿠키 읽기
            String tokenString = Utility.getCookieValue(request.getCookies(), ssoSite.getTokenName());
            AuthToken token = new AuthToken(ssoProvider, ssoSite);

            token.initialize(tokenString);
            this.sessionValue = token.getSesionValue();

            status = AuthStatus.SSOSuccess;
        } catch (AgentException aex) {
            // A missing or empty token means first access; other errors propagate.
            if (aex.getExceptionCode() == AgentExceptionCode.InvalidCookieName
                    || aex.getExceptionCode() == AgentExceptionCode.InvalidCookieValue) {
                return AuthStatus.SSOFirstAccess;
            } else {
                throw aex;
            }
        } catch (Exception e) {
            throw e;
        }
        return status;
    }

}
