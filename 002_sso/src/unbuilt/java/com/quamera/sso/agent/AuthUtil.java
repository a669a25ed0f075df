package com.quamera.sso.agent;

import javax.servlet.http.HttpServletRequest;

/**
 * this class is a collection of common static methods and members
 */
public class AuthUtil 
{
    // 쿠키정보
    /**
     * the cookie-name for hold auth-check result value
     */
    public final static String AuthCheckCookieName = "AUTHCHK";

    /**
     * the cookie-name for hold auth-error code
     */
    public final static String AuthErrorCookieName = "AUTHERR";

    /**
     * the cookie-name for access-log-check 
     * Agent sends the access-log of that user to sso-server if this cookie doesn't hold the current session value
     */
    public final static String SiteAccessLogCookieName = "ACSLOG";

    /**
     * the cookie-name for acl check
     */
    public final static String AclCheckCookieName = "ACLCHK";    
    
    /**
     * this constant means value to use the verification for a cookie-value of AuthCheckCookieName
     */
    public final static String AuthCheckFailValue = "F";
    
    /**
     * this constant means that this user is granted
     */
    public final static String AccessGrant = "A";
    
    /**
     * this constant means that this user is denied
     */
    public final static String AccessDenied = "D";
    
    // 파라미터 정보

    /**
     * the collection of parameter-name for put to the posting-page
     * 
     */
    public final class ParamInfo
    {
        /**
         * is userAccount of user
         */
        public static final String USER_ID = "UserID";
        
        /**
         * is passWord of user
         */
        public static final String USER_PW = "UserPW";
        
        /**
         * is credential-type of user
         */
        public static final String CRED_TYPE = "CredType";
        
        /**
         * is next URL to follow for redirect after login is processed
         */
        public static final String RETURN_URL = "ReturnURL";
        
        /**
         * is SITE_DNS of this hosting web application on SSO
         */
        public static final String SITE_ID = "SSOSite";
        
        /**
         * is key-identifier from hardware token
         */
        public static final String KEY_ID = "KeyID";
        
        /**
         * is one-time-passWord from hardware token
         */
        public static final String TFA_ID  = "TFAID";
        
        /**
         * is string value of BOOL for check notice to target, 'Y' or 'N'
         */
        public static final String TARGET_YN = "TargetYN";
        
        /**
         * is identifier of device
         */
        public static final String DEVICE = "Device";
        
        /**
         * is authentication code
         */
        public static final String CODE = "Code";
        
        /**
         * is authenticate-method
         */
        public static final String METHOD = "Method";
        
        /**
         * is miscellaneous value
         */
        public static final String MISCELLANEOUS = "Misc";
        
        /**
         * is defined AppID
         */
        public static final String APP_ID = "AppID";
        
        /**
         * is value of app-Token
         */
        public static final String APP_TOKEN = "AppToken";
        
        /**
         * is value of SAML-Password
         */
        public static final String SAML_PW = "SAMLPW";
    }

    /**
     * get site-identifier from httpServletRequest
     * @param httpRequest HttpServletRequest-object
     * @return site-identifier
     */
    public static String getSiteID(HttpServletRequest httpRequest)
    {
    	// The site identifier is the host name the request was addressed to, so each virtual host
    	// served by one application gets its own site entry.
    	return httpRequest.getServerName();
    }    

    public static String getJavaVersion()
    {
    	// Starts empty so callers get "" rather than null when the property cannot be read, for
    	// example when a security manager refuses access.
    	String version = "";
    	try
    	{
    		version = System.getProperty("java.version");
    	}
    	catch(Exception ex)
    	{}
    	
		// Returns "" on failure; callers must not treat an empty result as a real version string.
		return version;
    }
}
