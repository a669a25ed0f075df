/*
 * Decrypts an SSO token cookie and checks it against one provider's and site's rules. initialize
 * splits the cookie, decrypts it and fills the per-user fields that every later check reads, so it
 * must run first. validate then runs the IP check. When the request passes the mobile web view
 * rule, it also runs the idle, duplicate-logon, expiry and ACL checks in that order, each either
 * returning or throwing AgentException. The idle, duplicate and ACL checks ask the auth server
 * through AgentServiceProxy only when their local shortcut does not settle the answer. update
 * hands the result to CompatibleToken once per token configuration.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.webservices.AgentServiceProxy;
import com.quamera.sso.common.webservices.ReceiveResponse;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the values decoded from one token cookie, along with the cookie path and domain used when
 * the ACL cookie or updated cookies are written.
 */
class AuthToken {
    private SSOProvider ssoProvider;
    private SSOSite ssoSite;
    private String cookiePath;
    private String cookieDomain;

    protected AuthToken ( SSOProvider ssoProvider, SSOSite ssoSite, String cookiePath, String cookieDomain ) {
        this.ssoProvider = ssoProvider;
        this.ssoSite = ssoSite;
        this.cookiePath = cookiePath;
        this.cookieDomain = cookieDomain;
    }

    protected AuthToken.PersonalPolicy getPersonalPolicy () {
        return this.personalPolicy;
    }

    protected Date getWhenPrv () {
        return this.whenPrv;
    }

    protected Date getWhenIdl () {
        return this.whenIdl;
    }

    protected String getUserID () {
        return this.userID;
    }

    protected String getUserIP () {
        return this.userIP;
    }

    protected Date getWhenDup () {
        return this.whenDup;
    }

    protected Date getWhenSSO () {
        return this.whenSSO;
    }

    protected String getAclRole () {
        return this.aclRole;
    }

    protected String getDuplicationIP () {
        return this.duplicationIP;
    }

    protected String getDuplicationTime () {
        return this.duplicationTime;
    }

    /**
     * Joins the session field from the decrypted text with the 24 clear characters taken from the
     * cookie's tail. The ACL cookie is bound to this combined value.
     */
    protected String getSessionValue () {
        return this.sessionPrev + this.sessionPost;
    }

    /**
     * A thrown AgentException ends validation, so the later checks run only if the earlier ones
     * pass. checkIP sits before the mobile gate, so it applies even when the remaining checks are
     * skipped.
     */
    protected void validate ( HttpServletRequest request, HttpServletResponse response, String tokenCookie, String currentUserIP ) throws AgentException {
        this.initialize(tokenCookie);
        this.checkIP(currentUserIP, request.getHeader("User-Agent"));
        //조건에 맞지 않으면 아래 부분 Skip (token idle, dup, expired, acl check)
        if (!SSOConfig.getInstance().getAgentCnf().getMethodExecution().checkMobileWebView(request))
            return;

        this.checkIdleTime(tokenCookie);
        this.checkDuplicateLogon(tokenCookie);
        this.checkTokenExpired();
        this.checkAcl(request, response, tokenCookie);
    }

    protected void initialize ( String cookieValue ) throws AgentException {
        int versionSize;
        String version;
        try {
            // The last character gives the length of the version text that sits just before it. A
            // cookie ending in "81" gives versionSize 1 and version "8". Anything past 9 can't be
            // expressed, and a non-digit or a length past the cookie ends here as InvalidTokenFormat.
            versionSize = Integer.valueOf(cookieValue.substring(cookieValue.length() - 1));
            version = cookieValue.substring(cookieValue.length() - versionSize - 1, cookieValue.length() - 1);
        } catch ( NumberFormatException | StringIndexOutOfBoundsException e ) {
            throw new AgentException(AgentExceptionCode.InvalidTokenFormat, e);
        }

        // A cookie ending in "0" would give an empty version, so it is rejected here.
        if ( versionSize == 0 )
            throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The value of version is invalid.");
        else {
            // Drops the version text and its length digit; for a cookie ending "81" the last two
            // characters go.
            String tokenEnc = cookieValue.substring(0, cookieValue.length() - (versionSize + 1));

            String sessionValue;
            try {
                // The last 24 characters left after the version is dropped are kept as the clear
                // session suffix. A remainder shorter than 24 makes substring throw, which is
                // reported as InvalidTokenFormat.
                int sessionIndex = tokenEnc.length() - 24;
                sessionValue = tokenEnc.substring(sessionIndex);
                // The text handed to decrypt comes from Utility.remove at sessionIndex, applied to
                // the full cookie. The decrypted text then replaces cookieValue.
                tokenEnc = Utility.remove(cookieValue, sessionIndex);
                cookieValue = SSOCrypt.getInstance().decrypt(this.ssoSite.getTokenConfig().getEncType(), this.ssoSite.getTokenConfig().getEncKey(), tokenEnc);
            } catch ( Exception e ) {
                throw new AgentException(AgentExceptionCode.InvalidTokenFormat, e);
            }

            // The decrypted text is read as comma-separated key=value pairs. All eight keys tested
            // next must be present, or the token is rejected before any value is parsed.
            Map<String, String> dicToken = Utility.toMap(cookieValue, ",", "=");
            if ( null == dicToken.get("ver") || null == dicToken.get("prv") || null == dicToken.get("idl") || null == dicToken.get("dup") || null == dicToken.get("sso") || null == dicToken.get("id") || null == dicToken.get("ip") || null == dicToken.get("session") ) {
                throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The required details of the token do not exist.");
            } else if ( !dicToken.get("ver").equals(version) ) {
                throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The value of token-version is different.");
            } else {
                // The version must match both the embedded ver value and the agent's configured
                // token version. Any other version fails even when the cookie decrypts and has
                // every key.
                if ( version.equals(String.valueOf(SSOConfig.getInstance().getAgentCnf().getTokenVersion)) ) {
                    try {
                        this.whenPrv = Utility.dateParse("yyyyMMddHHmmss", dicToken.get("prv"));
                        this.whenIdl = Utility.dateParse("yyyyMMddHHmmss", dicToken.get("idl"));
                        this.whenDup = Utility.dateParse("yyyyMMddHHmmss", dicToken.get("dup"));
                        this.whenSSO = Utility.dateParse("yyyyMMddHHmmss", dicToken.get("sso"));
                    } catch ( ParseException e ) {
                        throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "Invalid date format.");
                    }

                    this.userID = dicToken.get("id");
                    this.userIP = dicToken.get("ip");
                    this.sessionPrev = dicToken.get("session");
                    this.sessionPost = sessionValue;
                    // acl is optional. When it is absent the lookup yields null, which replaces
                    // the empty-string default.
                    this.aclRole = dicToken.get("acl");
                    // pp is optional. Without it personalPolicy stays null, and the checks fall
                    // back to the provider settings.
                    if ( dicToken.containsKey("pp") ) {
                        this.personalPolicy = new AuthToken.PersonalPolicy(dicToken.get("pp"));
                    }
                } else {
                    throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "The value of token-version is different.");
                }
            }
        }
    }

    private void checkIdleTime ( String encryptedToken ) throws AgentException {
        boolean isOver1hrWhenIdleCheck = false;
        // With an idle timeout of 0 the regular idle check is off, but a token idle for 60 minutes
        // or more is still sent to the server. A negative timeout skips both paths.
        if ( this.ssoProvider.getIdleTimeout() == 0 ) {
            isOver1hrWhenIdleCheck = this.isTimeOut(this.whenIdl, 60, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer());
        }

        if ( isOver1hrWhenIdleCheck || this.ssoProvider.getIdleTimeout() > 0 ) {
            int limitMinute = this.ssoProvider.getIdleTimeoutInterval();
            // A personal idl value can only shorten the limit. With an interval of 30, idl=20
            // gives 20 and idl=45 keeps 30. A non-numeric value throws NumberFormatException out
            // of validate.
            if ( null != this.personalPolicy && null != this.personalPolicy.getPolicy("idl") ) {
                int ppIdleTimeout = Integer.parseInt(this.personalPolicy.getPolicy("idl"));
                if ( ppIdleTimeout < this.ssoProvider.getIdleTimeoutInterval() ) {
                    limitMinute = ppIdleTimeout;
                }
            }

            if ( isOver1hrWhenIdleCheck || this.isTimeOut(this.whenIdl, limitMinute, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer()) ) {
                // The server has the final say on idle timeout. Its error codes are mapped to
                // matching AgentException codes, and any other code becomes
                // FailedToCallSSOService.
                ReceiveResponse receiveResponse = new AgentServiceProxy(this.ssoSite, this.ssoProvider.isValidateSecureChannel()).checkTimeout(encryptedToken, this.ssoSite.getId());
                String errorCode = receiveResponse.getData("errorCode");
                if ( !errorCode.equals(AgentExceptionCode.NoException.toString()) ) {
                    if ( errorCode.equals(AgentExceptionCode.TokenIdleTimeout.toString()) ) {
                        throw new AgentException(AgentExceptionCode.TokenIdleTimeout);
                    }

                    if ( errorCode.equals(AgentExceptionCode.TokenExpired.toString()) ) {
                        throw new AgentException(AgentExceptionCode.TokenExpired);
                    }

                    if ( errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString()) ) {
                        throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
                    }

                    throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code (\'" + errorCode + "\') from auth server.");
                }

                // After the server accepts the token, the idle clock restarts at the current UTC
                // time. The server is therefore not asked again until the limit passes anew.
                this.whenIdl = Utility.getUTCNow();
            }
        }

    }

    private void checkIP ( String curUserIp, String userAgent ) throws AgentException {
        // The comparison rule receives the User-Agent along with both addresses, so the rule
        // itself decides how strictly they must match.
        if ( this.ssoProvider.getClientIPCheck() && !SSOConfig.getInstance().getAgentCnf().getIpCheckRule().check(curUserIp, this.userIP, userAgent) ) {
            throw new AgentException(AgentExceptionCode.MismatchIP);
        }
    }

    private void checkDuplicateLogon ( String encryptedToken ) throws AgentException {
        if ( !this.ssoProvider.getDuplicationYN() ) {
            return;
        }

        // With no personal dup setting, or one equal to "1", the provider rule applies. Any other
        // value turns the duplicate check off for this user.
        if ( null == this.personalPolicy || null == this.personalPolicy.getPolicy("dup") || this.personalPolicy.getPolicy("dup").equals("1") ) {
            // The server is contacted only once the check interval since whenDup has passed, which
            // limits calls to one per interval.
            if ( this.isTimeOut(this.whenDup, this.ssoProvider.getDuplicationCheckIntervalMinutes(), SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer()) ) {
                ReceiveResponse receiveResponse = new AgentServiceProxy(this.ssoSite, this.ssoProvider.isValidateSecureChannel()).checkDuplication(encryptedToken, this.ssoSite.getId());
                String errorCode = receiveResponse.getData("errorCode");
                if ( !errorCode.equals(AgentExceptionCode.NoException.toString()) ) {
                    if ( errorCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString()) ) {
                        // The other session's IP and time are stored before the throw, so a caller
                        // catching the exception can read them through the getters.
                        this.duplicationIP = receiveResponse.getData("duplicationIP");
                        this.duplicationTime = receiveResponse.getData("duplicationTime");
                        throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedLastPriority);
                    }

                    if ( errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString()) ) {
                        throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
                    }

                    throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code (\'" + errorCode + "\') from auth server.");
                }

                try {
                    // On success whenDup takes the server's checkTime, which starts the next
                    // interval from the server's clock.
                    this.whenDup = Utility.dateParse("yyyyMMddHHmmss", receiveResponse.getData("checkTime"));
                } catch ( ParseException e ) {
                    throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The check time value is invalid format from auth server.");
                }
            }

        }
    }

    private void checkTokenExpired () throws AgentException {
        if ( !this.ssoProvider.getTokenExpiredYN() ) {
            return;
        }

        int limitHour;
        // The exp value is in hours, from the personal policy when present, otherwise from the
        // provider. For example, exp=8 becomes 480 minutes after whenSSO.
        if ( null != this.personalPolicy && null != this.personalPolicy.getPolicy("exp") ) {
            limitHour = Integer.parseInt(this.personalPolicy.getPolicy("exp"));
        } else {
            limitHour = this.ssoProvider.getTokenExpiredTimeout();
        }

        // This check is local only; no server call is made, and an expired token always throws.
        if ( this.isTimeOut(this.whenSSO, limitHour * 60, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer()) ) {
            throw new AgentException(AgentExceptionCode.TokenExpired);
        }

    }

    private void checkAcl ( HttpServletRequest request, HttpServletResponse response, String tokenString ) throws AgentException {
        if ( !this.ssoSite.getAclYn() ) {
            return;
        }

        // ACLCHK caches the last server decision. An empty, unreadable or mismatched cookie falls
        // back to asking the server.
        String aclCookie = Utility.getCookieValue(request.getCookies(), "ACLCHK", Utility.EMPTY_STRING);
        if ( Utility.isNullOrEmpty(aclCookie) ) {
            this.checkAclServer(request, response, tokenString);
        } else {
            String decCookie = Utility.EMPTY_STRING;

            try {
                // A decryption failure is not an error here. The server is asked instead, and its
                // answer rewrites the cookie.
                decCookie = SSOCrypt.getInstance().getDefaultConfigValue(false, aclCookie);
            } catch ( Exception e ) {
                this.checkAclServer(request, response, tokenString);
                return;
            }

            String[] arrAclDecCookieValue = Utility.split(decCookie, "|");
            // The cached value must be "result|session", and the session must equal this token's
            // session value, ignoring case. A cookie from another session is therefore not reused.
            if ( arrAclDecCookieValue.length != 2 ) {
                this.checkAclServer(request, response, tokenString);
            } else if ( !arrAclDecCookieValue[1].equalsIgnoreCase(this.sessionPrev + this.sessionPost) ) {
                this.checkAclServer(request, response, tokenString);
            } else if ( arrAclDecCookieValue[0].equalsIgnoreCase("D") ) {
                throw new AgentException(AgentExceptionCode.UserAccessDenied);
            }
        }

    }

    private void checkAclServer ( HttpServletRequest request, HttpServletResponse response, String encryptedToken ) throws AgentException {
        // The server answer must be A or D. Any other result, or a non-NoException error code,
        // throws FailedToCallSSOService.
        ReceiveResponse receiveResponse = new AgentServiceProxy(this.ssoSite).checkAcl(encryptedToken, this.ssoSite.getId());
        if ( !receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString()) ) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code (\'" + receiveResponse.getData("errorCode") + "\') from auth server.");
        } else {
            String result = receiveResponse.getData("result");
            if ( !result.equalsIgnoreCase("A") && !result.equalsIgnoreCase("D") ) {
                throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Invalid ACL response data");
            } else {
                String cookieValue;
                try {
                    // The decision is stored as "A|session" or "D|session" in the form checkAcl
                    // parses, encrypted with the same default configuration used there.
                    cookieValue = result.toUpperCase() + "|" + this.sessionPrev + this.sessionPost;
                    cookieValue = SSOCrypt.getInstance().getDefaultConfigValue(true, cookieValue);
                } catch ( Exception ex ) {
                    throw new AgentException(AgentExceptionCode.FailedToEncrypt, "Failed to encrypt acl cookie value");
                }

                // The cookie is scoped to the request's server name rather than cookieDomain. It
                // is written before a denial is thrown, so a D is cached too.
                Utility.setCookie(request, response, "ACLCHK", cookieValue, this.cookiePath, request.getServerName(), this.ssoSite.getTokenConfig().getSecure(), this.ssoSite.getTokenConfig().getHttpOnly());
                if ( result.equalsIgnoreCase("D") ) {
                    throw new AgentException(AgentExceptionCode.UserAccessDenied);
                }
            }
        }
    }

    /**
     * Returns true once now plus bufferAmount is at or past checkedTime plus addAmount. With
     * whenIdl 10:00, a 30-minute limit and a 5-minute buffer, it turns true at 10:25.
     */
    private boolean isTimeOut ( Date checkedTime, int addAmount, int bufferAmount ) {
        try {
            checkedTime = Utility.dateAdd(checkedTime, Calendar.MINUTE, addAmount);
            Date dtNow = Utility.dateAdd(Utility.getUTCNow(), Calendar.MINUTE, bufferAmount);
            return !dtNow.before(checkedTime);
        } catch ( Exception e ) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Passes this token to CompatibleToken so it can read the values, including times moved
     * forward by validate. Nothing is written when the site has no token configurations.
     */
    protected void update ( HttpServletRequest request, HttpServletResponse response ) throws AgentException {
        if ( null != this.ssoSite.getTokenConfigs() && this.ssoSite.getTokenConfigs().size() != 0 ) {
            for ( int i = 0; i < this.ssoSite.getTokenConfigs().size(); ++i ) {
                CompatibleToken.update(this, request, response, this.ssoSite.getTokenConfigs().get(i), this.cookiePath, this.cookieDomain, this.sessionPrev, this.sessionPost);
            }

        }
    }

    /**
     * Stays null unless the token carries a pp entry. Each check tests it for null before reading
     * a policy.
     */
    private PersonalPolicy personalPolicy;
    private Date whenPrv;
    /**
     * Set from the token, then moved to the current time by checkIdleTime after a successful
     * server check.
     */
    private Date whenIdl;
    private String userID = Utility.EMPTY_STRING;
    private String userIP = Utility.EMPTY_STRING;
    /**
     * Set from the token, then replaced by the server's check time after a successful duplicate
     * check.
     */
    private Date whenDup;
    private Date whenSSO;
    private String aclRole = Utility.EMPTY_STRING;
    private String sessionPrev = Utility.EMPTY_STRING;
    private String sessionPost = Utility.EMPTY_STRING;
    private String duplicationIP = Utility.EMPTY_STRING;
    private String duplicationTime = Utility.EMPTY_STRING;

    /**
     * Per-user overrides read from the token's pp entry. The keys used by the checks are idl, dup
     * and exp.
     */
    public class PersonalPolicy {
        private Map<String, String> policies = null;

        /**
         * The pp value is URL-decoded as UTF-8, then split on commas and equals signs into name
         * and value pairs.
         */
        public PersonalPolicy ( String tokenString ) throws AgentException {
            this.policies = Utility.toMap(Utility.decodeUrl(tokenString, "UTF-8"), ",", "=");
        }

        /**
         * Returns null both for a missing map and for a missing name, so callers need only one
         * null test.
         */
        public String getPolicy ( String policyName ) {
            if ( null == this.policies ) {
                return null;
            } else {
                return !this.policies.containsKey(policyName) ? null : this.policies.get(policyName);
            }
        }

        /**
         * Creates the map on first use, so a policy can be set even when no pp string was parsed.
         */
        public void setPolicy ( String policyName, String policyValue ) {
            if ( null == this.policies ) {
                this.policies = new HashMap<>();
            }

            this.policies.put(policyName, policyValue);
        }

        @Override
        public String toString () {
            if ( null == this.policies ) {
                return Utility.EMPTY_STRING;
            } else {
                try {
                    return Utility.encodeUrl(Utility.join(this.policies, ",", "="), "UTF-8");
                } catch ( AgentException e ) {
                    return "";
                }
            }
        }
    }
}
