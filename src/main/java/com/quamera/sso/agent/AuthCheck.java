/*
 * Decides for one servlet request whether the caller holds a valid single sign-on session, and
 * otherwise sends the browser to the central auth-check page. The constructor records the request
 * URL, client address and SSO domain. checkLogon then validates the token at the chosen level,
 * taking it from the NSSO-Auth-Header header or the domain token cookie. It applies the domain's
 * join option, turns a first access into a failure when the AUTHCHK cookie says the check already
 * ran, logs the site connection while the SiteLog cookie is unset, and checks access rights,
 * caching the verdict in the ACLChk cookie. The error code, message and user ID set on the way are
 * read through the accessors afterwards, and trySSO emits either an HTTP redirect or a small
 * script page.
 */
package com.quamera.sso.agent;

import java.util.Dictionary;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Holds one request and response pair in final fields, so an instance serves a single request;
 * checkLogon fills the error and user fields that the accessor methods return.
 */
public class AuthCheck
{
    /**
     * Zero means no error; validation steps overwrite it and errorNumber returns it.
     */
    private int errCode = 0;
    private String errMsg = "";
    private String domain;
    /**
     * Full request URL with its query string, used by trySSO as the default return URL; left empty
     * when building it threw.
     */
    private String strThisUrl = "";
    private String thisIP = "";
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String ssoSite;
    private String strUserID;
    /**
     * Filled only by setCookieValues on the success path of checkLogon. Until then it is null, so
     * getSSODomainCookieValue's lookup throws and that method returns an empty string.
     */
    private Dictionary<String, String> ssoDomainAddCookies;

    /**
     * The target URL is placed between one of these headers and htmlRedirectBody after
     * escapeJavaScript; the Top variant navigates the topmost window, the Self variant the current
     * document.
     */
    private static String htmlRedirectHeaderTop = "<html><head><script language='javascript' type='text/javascript'>" +
                      "function OnSubmit(){top.document.location='";

    private static String htmlRedirectHeaderSelf = "<html><head><script language='javascript' type='text/javascript'>" +
                      "function OnSubmit(){document.location='";

    private static String htmlRedirectBody = "';}</script></script></head><body onload='OnSubmit();'></body></html>";

    /**
     * SiteLog set to "T" marks the connection as already logged for this site; ACLChk holds the
     * verdict text that checkACL got from the service.
     */
    private static String logCookieName = "SiteLog";
    private static String aclChkCookieName = "ACLChk";
    private static final String PWD_COOKIE_NAME = "PLS";
    /**
     * Set from the request's Accept header against DEVICE_MIME_TYPE; it is passed to AuthToken and
     * makes isExpiredPwd return false.
     */
    private boolean isDevice;
    private static final String DEVICE_MIME_TYPE = "application/nsso-auth";

    //~ Constructors ------------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param req
     * @param res
     */
    public AuthCheck(HttpServletRequest req, HttpServletResponse res) {
        request     = req;
        response    = res;
        strUserID   = "";
        errCode     = 0;
        
        isDevice = Util.getRequestHeader(req, "Accept", DEVICE_MIME_TYPE);

        ssoSite = Util.getHttpServletRequestServerName(request);

        String queryString = request.getQueryString();

        // A null or empty query string gives the bare URL, so no trailing "?" is added.
        if (queryString == null || queryString.equals("")) {
            strThisUrl = HttpUtils.getRequestURL(req).toString();
        } else if (!queryString.equals("")) {
            try {
                strThisUrl = HttpUtils.getRequestURL(req).toString() + "?" + queryString;
            } catch (Exception ex) {
                System.out.println(Util.getStackTrace(ex));
                strThisUrl = "";
            }
        }

        //-- Get Server ip --//
        if(request.getHeader("X-Forwarded-For") == null) {
            thisIP = getHostAddress();
        } else {
            thisIP = request.getHeader("X-Forwarded-For");
        }

        try
        {
            // On failure the domain becomes empty; it is later used as the validation domain for
            // AuthToken and as the cookie domain when deleting BUILDNO.
            domain = SSOConfig.sSODomain(request);
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            domain = "";
        }
    }

    /**
     * Check whether the user logs on or not, Validate the ssotoken
     * @param checkLevel
     * @return
     */
    public AuthStatus checkLogon(AuthCheckLevel checkLevel) throws Exception
    {
        // Set before any check so that every outcome, including failures, carries the no-cache
        // header.
        response.setHeader("Cache-control", "no-cache");

        AuthStatus status = AuthStatus.SSOFail;

        // Any exception in the steps below is caught at the end and yields SSOUnAvaliable rather
        // than propagating.
        try {
            //-- Validate SSOToken --//
            status = validateToken(checkLevel);

            // The join option is applied after token validation and overrides its result:
            // SSONoJoin forces SSOFail with NO_SERVICE_SSO, Invalid forces SSOUnAvaliable, and any
            // other option keeps the validation status.
            SSOJoinOption ssoJoinOption = SSOConfig.isSSO(request);

            //-- check domain config in ssoconfig --//
            if (ssoJoinOption == SSOJoinOption.SSONoJoin) {
                status = AuthStatus.SSOFail;
                errCode = ErrorCode.NO_SERVICE_SSO;
            } else if (ssoJoinOption == SSOJoinOption.Invalid) {
                status = AuthStatus.SSOUnAvaliable;
            }

            // 첫 번째 요청
            if (status == AuthStatus.SSOFirstAccess) {
                String authChkValue = Util.getCookieValue(request.getCookies(), "AUTHCHK", "");

                // AUTHCHK "F" on a first access means the auth-check page has already been tried,
                // so the request becomes a failure instead of another redirect. For example
                // AUTHERR "12" sets errCode 12 with its message and deletes the cookie; a missing
                // AUTHERR gives 0; a non-numeric value throws and ends as SSOUnAvaliable.
                if (authChkValue.equals("F"))
                {
                    //-- Check SSO Error Cookie Exist --//
                    int errCode = Integer.parseInt(Util.getCookieValue(request.getCookies(), "AUTHERR", String.valueOf(0)));

                    if (errCode != 0)
                    {
                        this.errCode = errCode;
                        errMsg = ErrorMessage.getMessage(errCode);

                        // Deleted on the dot domain derived from the server name, the scope where
                        // the cookie is expected to have been written.
                        Util.delCookie(request, response, "AUTHERR", "/", Util.extractDotDomain(Util.getHttpServletRequestServerName(request)));
                    }
                    else
                    {
                        this.errCode = errCode;
                        errMsg = ErrorMessage.getMessage(errCode);
                    }

                    status = AuthStatus.SSOFail;
                }
            }

            // 첫 번째 요청이고 SSO 서버가 응답하지 않는 경우
            if (status == AuthStatus.SSOFirstAccess && !CheckServer.isAlive())
            {
                status = AuthStatus.SSOUnAvaliable;
            }

            if (status == AuthStatus.SSOSuccess) {
                // Loads the domain's extra cookies before logging and the ACL step, which may
                // still lower the result to SSOAccessDenied or SSOFail.
                setCookieValues();

                // 로그 쿠키값
                String logStatus = Util.getCookieValue(request.getCookies(), logCookieName, "F");

                if ("F".equals(logStatus)) {
                    ResourceBundle res = ResourceBundle.getBundle("sso");
                    String soapUrl = res.getString("WEBSSO_SSOSERVICE_URL");

                    // 토큰값
                    String token = getHeader();
                    // The header token is preferred and the domain token cookie is the fallback;
                    // if that cookie is missing, getValue throws and the outcome is
                    // SSOUnAvaliable.
                    if ((token == null) || (token.equals("")))
                    {
                        token = Util.uRLDecode(Util.getCookie(request.getCookies(), SSOConfig.sSODomainTokenName(request)).getValue(), "UTF-8");
                    }

                    SSOConfig.logSSOSiteConnect(token, domain, ssoSite, soapUrl);

                    // Marking SiteLog as "T" makes later successful requests skip the logging call
                    // until the cookie is cleared.
                    Util.setCookie(response, logCookieName, "T", "/", ssoSite);
                }

                status = validateAcl();
            }

            // Clearing both cookies on failure or first access makes the next successful login log
            // again and recheck rights; SSOAccessDenied and SSOUnAvaliable keep them.
            if (status.equals(AuthStatus.SSOFail) || status.equals(AuthStatus.SSOFirstAccess))
            {
                Util.delCookie(request, response, this.logCookieName, "/", ssoSite);
                Util.delCookie(request, response, this.aclChkCookieName, "/", ssoSite);
            }
        }
        catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
            status = AuthStatus.SSOUnAvaliable;
        }

        return status;
    }

    /**
     * Send request for post request to AuthCheckPage
     */
    public void trySSO() throws Exception
    {
        trySSO(null);
    }

    /** 	
     * Send request for post request to AuthCheckPage
     * @param url
     */
    public void trySSO(String url) throws Exception
    {
        try
        {
            // Produces authCheckPage?{returnTag}={UTF-8 encoded url}&ssosite={server
            // name}{unRegisterParam}, with strThisUrl as the return URL when url is null; the
            // global options from Util choose redirect or script page.
            String authCheckUrl = SSOConfig.authCheckPage() + "?" +
                                      SSOConfig.returnURLTagName() + "=" + Util.uRLEncode((url != null ? url : strThisUrl), "UTF-8") + "&" +
                                      "ssosite" + "=" + ssoSite +
                                      SSOConfig.unRegisterParam();

            submitNextUrl(authCheckUrl);
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            // submitNextUrl catches its own errors, so what is rethrown here comes from building
            // the URL.
            throw ex;
        }
    }

    /**
     * Send request to AuthCheckPage
     * @param submitNextUrlOpt
     * @param scriptOpt
     */
    public void trySSO(String submitNextUrlOpt, String scriptOpt) throws Exception
    {
        // Same as the three-argument form with the current request URL as the return target; the
        // two options are matched case-insensitively.
        trySSO(null, submitNextUrlOpt, scriptOpt);
    }

    /**
     * Send request to AuthCheckPage
     * @param url
     * @param submitNextUrlOpt
     * @param scriptOpt
     */
    public void trySSO(String url, String submitNextUrlOpt, String scriptOpt) throws Exception
    {
        try
        {
            String authCheckUrl = SSOConfig.authCheckPage() + "?" +
                                      SSOConfig.returnURLTagName() + "=" + Util.uRLEncode((url != null ? url : strThisUrl), "UTF-8") + "&" +
                                      "ssosite" + "=" + ssoSite +
                                      SSOConfig.unRegisterParam();

            submitNextUrl(authCheckUrl, submitNextUrlOpt, scriptOpt);
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            throw ex;
        }
    }

    private void setCookieValues() throws Exception
    {
        try
        {
            // NSSO 쿠키 값
            ssoDomainAddCookies = Util.getCookieNameCollection(request, request.getCookies(), SSOConfig.sSODomainAddCookie(request));
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            throw ex;
        }
   }

     /**
      * Returns null instead of throwing, so callers must tolerate a null address.
      */
     private String getHostAddress()
     {
        try
        {
            return request.getRemoteAddr();
        }
        catch (Throwable t)
        {
            System.out.println(Util.getStackTrace(t));
            return null;
        }
     }

    /**
     * SSOToken Validate
     * @param checkLevel
     * @return
     */
    private AuthStatus validateToken(AuthCheckLevel checkLevel) {
        AuthStatus status = AuthStatus.SSOFail;

        //--  Check SSO User Info  --//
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

    /** 단순 체크 **/
    private AuthStatus checkSimple() {
        // Runs the build-number check first on every simple and token check.
        checkSnapshotBuildno();

        AuthStatus retValue = AuthStatus.SSOFail;
        
        try {
            retValue = checkHeader();

            // With no header, a token cookie with a non-null value counts as success without its
            // content being checked; an empty header was already turned into failure by
            // checkHeader.
            if (retValue == AuthStatus.SSOFirstAccess) {
                Cookie c = Util.getCookie(request.getCookies(), SSOConfig.sSODomainTokenName(request));
                
                if ((c != null) && (c.getValue() != null)) {
                    retValue = AuthStatus.SSOSuccess;
                } else {
                    retValue = AuthStatus.SSOFirstAccess;
                }
            }
        } catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
            retValue = AuthStatus.SSOFail;
        }

        return retValue;
    }

    private void checkSnapshotBuildno()
    {
        // Returns at once when no BUILDNO cookie exists, so the cookie is deleted only when it was
        // present.
        Cookie c = Util.getCookie(request.getCookies(), "BUILDNO");

        if ((c == null) || (c.getValue() == null)) {
            return;
        }

        try {
            // Reload the SSO configuration when the build number differs from the current revision
            if (!(c.getValue().equals(SSOConfig.getUpdateRevision()))) {
                // A build number different from the current revision forces a reload: availability
                // is set, initialized is cleared so updateSSOConfig reloads, then the cookie is
                // deleted even if the reload threw.
                SSOConfig.setSSOAvailable(true);

                SSOConfig.initialized = false;
                SSOConfig.updateSSOConfig();
            }
        } catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
        }

        Util.delCookie(request, response, "BUILDNO", "/", domain);
    }

    /**
     * Get SiteToken. Validate token and update token
     * @param delegateProvider
     * @return
     */
    private AuthStatus checkAuthToken(boolean delegateProvider)
    {
        //-- Simple check --//
        try
        {
            // checkSimple returns SSOFail for an empty header; control then reaches the else
            // branch, where getHeader yields "" and the empty-token test sets ERR_DECRYPTION.
            if (checkSimple() == AuthStatus.SSOFirstAccess) {
                return AuthStatus.SSOFirstAccess;
            } else {
                // Get SafeToken
                String siteToken = getHeader();
                // A null header here implies checkSimple found the token cookie, so the cookie
                // fallback has a value to decode.
                if (siteToken == null)
                {
                    siteToken = Util.uRLDecode(Util.getCookie(request.getCookies(), SSOConfig.sSODomainTokenName(request)).getValue(), "UTF-8");
                }

                if (siteToken.equals("")) {
                    errCode = ErrorCode.ERR_DECRYPTION;
                    errMsg = ErrorMessage.getMessage(errCode);

                    return AuthStatus.SSOFail;
                }

                // Validate
                AuthToken token = new AuthToken(request, getHostAddress());

                token.setIsDevice(isDevice);

                // On a failed validation the token's own error number and its message are copied
                // into this object's error fields.
                if (!token.isValid(siteToken, domain, delegateProvider, SSOConfig.sSODomainEncType(request))) {
                    this.errCode = token.errorNumber();
                    this.errMsg = ErrorMessage.getMessage(errCode);

                    return AuthStatus.SSOFail;
                }

                // Update SSOToken
                this.strUserID = token.userID();

                // Writes the refreshed token through the response; success is reported only if
                // that update succeeds.
                if (token.update(response, request)) {
                    return AuthStatus.SSOSuccess;
                } else {
                    this.errCode = token.errorNumber();
                    this.errMsg = ErrorMessage.getMessage(errCode);
                    return AuthStatus.SSOFail;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            this.strUserID = "";
            return AuthStatus.SSOFail;
        }
    }

    /**
     * Send request to SSO Enter/User Site
     * @param url
     */
     private void submitNextUrl(String url)
     {
        try
        {
            // Only the exact option "redirect" sends an HTTP redirect; any other value writes the
            // script page. resetBuffer drops buffered body content but keeps headers, and throws
            // once the response is committed, which is caught and printed here.
            if (Util.getSubmitNextUrlOpt().equals("redirect"))
            {
                response.sendRedirect(url);
            }
            else
            {
                response.setContentType("text/html; charset=UTF-8");
                response.resetBuffer();

                if (Util.getScriptOpt().equals("top"))
                {
                    response.getWriter().print(htmlRedirectHeaderTop + escapeJavaScript(url) + htmlRedirectBody);
                    response.getWriter().flush();
                }
                else
                {
                    response.getWriter().print(htmlRedirectHeaderSelf + escapeJavaScript(url) + htmlRedirectBody);
                    response.getWriter().flush();
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
        }
     }

    /**
     * Send request to SSO Enter/User Site
     * @param url
     * @param submitNextUrlOpt
     * @param scriptOpt
     */
     private void submitNextUrl(String url, String submitNextUrlOpt, String scriptOpt)
     {
        try
        {
            // Per-call options are lowercased, so "Redirect" matches; a null option throws, is
            // caught and printed, and nothing is sent.
            if ("redirect".equals(submitNextUrlOpt.toLowerCase()))
            {
                response.sendRedirect(url);
            }
            else
            {
                response.setContentType("text/html; charset=UTF-8");
                response.resetBuffer();

                if ("top".equals(scriptOpt.toLowerCase()))
                {
                    response.getWriter().print(htmlRedirectHeaderTop + escapeJavaScript(url) + htmlRedirectBody);
                    response.getWriter().flush();
                }
                else
                {
                    response.getWriter().print(htmlRedirectHeaderSelf + escapeJavaScript(url) + htmlRedirectBody);
                    response.getWriter().flush();
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
        }
     }

    /**
     * Check whether user has permission or not
     * @return
     */
     private AuthStatus validateAcl()
     {
        AuthStatus retStatus = AuthStatus.SSOSuccess;

        try
        {
            // Rights are checked only when both the global ACL flag and the site domain's ACL flag
            // are set; otherwise the result stays SSOSuccess.
            if (SSOConfig.aclYN() && SSOConfig.siteDomainAclYN(request))
            {
                String aclChkStatus = Util.getCookieValue(request.getCookies(), this.aclChkCookieName, "");

                // ACLChk "D" denies without a service call, "A" allows, and an empty or other
                // value queries the service through checkACL.
                if (aclChkStatus.equals("D"))
                {
                    errCode = ErrorCode.ERR_ACL_DENIED;
                    retStatus = AuthStatus.SSOAccessDenied;
                }
                else if (!aclChkStatus.equals("A"))
                {
                    retStatus = checkACL();
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            this.errCode = ErrorCode.ERR_UNKNOWN;
            retStatus = AuthStatus.SSOFail;
        }

        return retStatus;
     }

    /**
     * Get permission from SSOService
     * @return
     */
     private AuthStatus checkACL()
     {
        AuthStatus retStatus = AuthStatus.SSOSuccess;

        try
        {
            ResourceBundle res = ResourceBundle.getBundle("sso");
            String soapUrl = res.getString("WEBSSO_SSOSERVICE_URL");
            
            // Get SafeToken
            String token = getHeader();
            if (token == null || token.equals("")) {
                token = Util.uRLDecode(Util.getCookie(request.getCookies(), SSOConfig.sSODomainTokenName(request)).getValue(), "UTF-8");
            }

            // The service reply has the form flag|value: "T|A" succeeds and stores ACLChk=A; "T|D"
            // denies and stores ACLChk=D; "F|7" sets errCode 7 and fails. A non-numeric code or a
            // reply without "|" throws and ends as ERR_UNKNOWN.
            String ret = SSOConfig.checkAcl(token, SSOConfig.siteDomain(request), soapUrl);

            // split
            String[] retValues = Util.split2(ret, "|");

            if (retValues[0].equals("T"))
            {
                // 권한이 없을 경우, 쿠키에 기록
                if (retValues[1].equals("D"))
                {
                    this.errCode = ErrorCode.ERR_ACL_DENIED;
                    retStatus = AuthStatus.SSOAccessDenied;
                }

                // The verdict is cached for every "T" reply, so validateAcl can answer the next
                // requests from the cookie.
                Util.setCookie(response, aclChkCookieName, retValues[1], "/", ssoSite);
            }
            else
            {
                this.errCode = Integer.parseInt(retValues[1]);
                retStatus = AuthStatus.SSOFail;
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            this.errCode = ErrorCode.ERR_UNKNOWN;
            retStatus = AuthStatus.SSOFail;
        }

        return retStatus;
     }

    /**
     * Get UserID
     * @return
     */
    public String userID() {
        return strUserID;
    }

    /**
     * Get error code
     * @return
     */
    public int errorNumber() {
        return errCode;
    }

    /**
     * Get error message
     * @return
     */
    public String errorString() {
        return errMsg;
    }

    /**
     * Get url which user send request 
     * @return
     */
     public String thisURL() {
        return strThisUrl;
     }

    /**
     * Get local server ip
     * @return
     */
     public String thisServerIP() {
        return thisIP;
     }

    /**
     * True if the password-expired flag in the PLS cookie is "true";
     * also true when the cookie cannot be read. Always false for devices.
     * @return
     */
    public boolean isExpiredPwd()
    {
        // Default true means an empty PLS cookie counts as expired; a missing cookie makes
        // getValue throw, which also returns true.
        if (isDevice) return false;

        boolean result = true;

        try
        {
            String encCookieValue = Util.uRLDecode(Util.getCookie(request.getCookies(), PWD_COOKIE_NAME).getValue(), "UTF-8");

            if (encCookieValue != null && !encCookieValue.equals("")) {
                encCookieValue = Crypto.getInstance().decryptToken(SSOConfig.sSODomainEncType(request), SSOConfig.sSODomainTokenEncKey(request), encCookieValue);

                // After decryption the value is split on "^" and its second field is compared
                // case-insensitively with "true", e.g. "x^TRUE" gives true; a value without "^"
                // throws and returns true.
                String[] values = Util.split2(encCookieValue, "^");
                result = values[1].toLowerCase().equals("true");
            }

            return result;
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            
            return true;
        }
    }

    /**
     * Get value of CookieInfo Name
     * @param name
     * @return
     */
     public String getSSODomainCookieValue(String name)
     {
        String retValue = "";

        try
        {
            // A name must appear in the domain's configured cookie list before its value is read
            // from ssoDomainAddCookies; unlisted names, or listed names with no stored entry, give
            // an empty string.
            if (SSOConfig.sSODomainCookieInfos(request) == null || SSOConfig.sSODomainCookieInfos(request).length == 0) {
                return retValue;
            } else {
                for (int i = 0; i < SSOConfig.sSODomainCookieInfos(request).length; i++) {
                    CookieInfo cookieInfo = SSOConfig.sSODomainCookieInfos(request)[i];

                    if (cookieInfo.cookieName().equals(name)) {

                        // NSSO쿠키 값
                        retValue = ssoDomainAddCookies.get(name).toString();

                        return retValue;
                    }
                }

                return retValue;
            }
        }
        catch (Exception ex)
        {
            System.out.println(Util.getStackTrace(ex));
            retValue = "";
        }

        return retValue;
     }

    /**
     * Decrypt a string
     * @param decKey
     * @param encType
     * @param value
     * @return
     */
     public String decrypt(String decKey, CryptEncType encType, String value) {
        String retValue = "";

        try {
            // On failure the error fields are set to ERR_DECRYPTION and an empty string is
            // returned, so callers cannot tell a failure from an empty result except through
            // errorNumber.
            retValue = Crypto.getInstance().decryptToken(encType, decKey, value);
        } catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
            errCode = ErrorCode.ERR_DECRYPTION;
            errMsg = ErrorMessage.getMessage(errCode);
            retValue = "";
        }

        return retValue;
     }

    /**
     * Encrypt a string
     * @param encKey
     * @param encType
     * @param value
     * @return
     */
     public String encrypt(String encKey, CryptEncType encType, String value) {
        String retValue = "";

        try {
            // Mirrors decrypt: on failure it sets ERR_ENCRYPTION with its message and returns an
            // empty string.
            retValue = Crypto.getInstance().encryptToken(encType, encKey, value);
        } catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
            errCode = ErrorCode.ERR_ENCRYPTION;
            errMsg = ErrorMessage.getMessage(errCode);
            retValue = "";
        }

        return retValue;
     }

    private static String escapeJavaScript(String value) {
        if (value == null) { return ""; }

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

    /**
     * Returns the header value unchanged or null, keeping an absent header (null) distinct from an
     * empty one ("").
     */
    private String getHeader() {
        String strAuth = request.getHeader("NSSO-Auth-Header");

        if (strAuth == null) { return null; }

        return strAuth;
    }
    
    /**
     * Three outcomes: no header means first access, an empty header means ERR_DECRYPTION and
     * failure, and any other value means success without further validation.
     */
    private AuthStatus checkHeader() {
        AuthStatus status = AuthStatus.SSOFail;

        try {
            // Get SSO Header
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
        } catch (Exception ex) {
            System.out.println(Util.getStackTrace(ex));
            status = AuthStatus.SSOFail;
        }
        
        return status;        
    }
}
