/*
 * Builds the JSON text sent back to single-page-app clients after an SSO check, and holds the
 * parameter, cookie and request-attribute names the agent uses. Both JSON builders turn the auth
 * status into text through one private helper and escape supplied strings with
 * Utility.escapeJavaScript. The logon builder reads the user ID, session value, error code and
 * user attributes from an AuthCheck that has already run its logon check.
 */
package com.quamera.sso.agent;

import com.quamera.sso.agent.authcheck.AuthCheck;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.enums.AuthStatus;

import java.util.Enumeration;

public class AuthUtil {

	/**
	 * REQ_ATTR_AUTH_STATUS is the request attribute under which AuthCheck.checkLogon caches its
	 * result, so a second check in the same request can reuse it.
	 */
	public final class ParamInfo{
		public static final String USER_ID = "UserID";
		public static final String USER_PW = "UserPW";
		public static final String CRED_TYPE = "CredType";
		public static final String RETURN_URL = "ReturnURL";
		public static final String SITE_ID = "SSOSite";
		public static final String KEY_ID = "KeyID";
		public static final String TFA_ID = "TFAID";
		public static final String TARGET_YN = "TargetYN";
		public static final String DEVICE = "Device";
		public static final String CODE = "Code";
		public static final String METHOD = "Method";
		public static final String MISCELLANEOUS = "Misc";
		public static final String APP_ID = "AppID";
		public static final String APP_TOKEN = "AppToken";
		public static final String SAML_PW = "SAMLPW";
		public static final String ARTIFACT_ID = "artifactID";
		public static final String ARTIFACT_BODY = "artifactBody";
		public static final String ARTIFACT_PARAM = "artifactParam";
		public static final String ARTIFACT_USER_ID = "userID";
		public static final String ARTIFACT_SOURCE_ID = "sourceID";
		public static final String ARTIFACT_TARGET_ID = "targetID";
		public static final String SSO_RESPONSE = "ssoResponse";
		public static final String ERROR_CODE = "errorCode";  
		public static final String ERROR_MESSAGE = "errorMessage";  
		public static final String POLICY_VERSION = "policyVersion";
		public static final String NA_AUTH_CHECK = "AUTHCHK";
		public static final String NA_AUTH_ERROR = "AUTHERR";
		public static final String ACCESS_COOKIE = "ACSLOG";
		public static final String ACL_COOKIE = "ACLCHK";
		public static final String ACL_GRANT = "A";
		public static final String ACL_DENIED = "D";
		public static final String REQ_ATTR_AUTH_STATUS = "NSSO-AUTH-STATUS";
		public static final String REQ_ATTR_RESPONDED = "NSSO-RESPONDED";
	}

	/**
	 * Writes result false. The authStatus member is left out when status is null, because the
	 * helper then returns an empty string. errorCode is written unquoted as a JSON number, and
	 * only the message is escaped.
	 */
	public static String setSpaJsonError(final String errorCode, final String errorMessage, final AuthStatus status) {
		String statusString = getAuthStatusString(status);
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"result\": false,");
		if (!Utility.isNullOrEmpty(statusString)) sb.append("\"authStatus\": \"").append(statusString).append("\",");
		sb.append("\"errorCode\": ").append(errorCode).append(",");
		sb.append("\"errorMessage\": \"").append(Utility.escapeJavaScript(errorMessage)).append("\"");
		sb.append("}");
		return sb.toString(); 
	}
	
	/**
	 * Writes result true for every status; when status is not SSOSuccess, only authStatus,
	 * errorCode and an empty errorMessage follow. On success the session value is added only when
	 * isLogon is set, and each user-info entry becomes one key/value object.
	 */
	public static String setSpaJsonLogon(final AuthCheck authCheck, final AuthStatus status, final boolean isLogon) {
		
		String statusString = getAuthStatusString(status);
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"result\": true,");
		sb.append("\"authStatus\": \"").append(statusString).append("\",");
		sb.append("\"errorCode\": ").append(authCheck.getErrCode()).append(",");
		if (status == AuthStatus.SSOSuccess){
			if (isLogon) sb.append("\"sessionValue\": \"").append(authCheck.getSessionValue()).append("\",");
			sb.append("\"userId\": \"").append(Utility.escapeJavaScript(authCheck.getUserID())).append("\",");
			sb.append("\"userAttribute\": [");
			int i = 0;
			// The dictionary must be non-null here; AuthCheck fills it only after decoding an
			// attribute cookie whose session ID matches.
			Enumeration<String> e = authCheck.getUserInfoCollection().keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				// A comma goes before every entry after the first, so three keys give three
				// objects separated by two commas.
				if (i > 0) sb.append(",");
				sb.append("{\"key\":\"").append(Utility.escapeJavaScript(key)).append("\", \"value\":\"").append(Utility.escapeJavaScript(authCheck.getUserInfoCollection().get(key))).append("\"}");					 
				i++;
			}
			sb.append("]");
		} else {
			sb.append("\"errorMessage\": \"").append(Utility.EMPTY_STRING).append("\"");
		}
		sb.append("}");
		
		return sb.toString(); 
	}
	
	/**
	 * Null maps to the empty string, and any status not matched here falls through to
	 * SSOFirstAccess.
	 */
	private static String getAuthStatusString(AuthStatus status) {
		if (null == status) return Utility.EMPTY_STRING;
		else if (status == AuthStatus.SSOSuccess) return "SSOSuccess";
		else if (status == AuthStatus.SSOFail) return "SSOFail";
		else if (status == AuthStatus.SSOUnAvailable) return "SSOUnAvailable";
		else if (status == AuthStatus.SSOAccessDenied) return "SSOAccessDenied";
		else return "SSOFirstAccess";
	}
	
	/**
	 * If reading the java.version property throws, for example under a security manager, the empty
	 * string is returned instead.
	 */
	public static String getJavaVersion() {
		String version = Utility.EMPTY_STRING;
		try {
			version = System.getProperty("java.version");
		} catch (Exception ex) {;}
		return version;
	}	
}
