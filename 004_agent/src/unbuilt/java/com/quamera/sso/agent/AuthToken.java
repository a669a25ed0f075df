package com.quamera.sso.agent;

import java.util.Calendar;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Token to hold user access rights.
 * 
 * This class holds the credential parsed from the SSO domain token. It is used to verify the parsed cookie. It holds the user-id of the user, the date the cookie was issued and the user IP,
 * the session and role values.
 */
public class AuthToken {

	private String strUserID;

	private final String strUserIP;
	
	private final String cookieIP;

	private String whenSession;

	private String strValidateTime;

	private String strSessionValue = "";

	/**
	 * The error code. This value is used by the applications to track the cause of the failure. This is zero if the credential is valid.
	 */
	private int errCode;

	/**
	 * The access role for the credential.
	 */

	private String strRoleListValue = "";

	private static String cookieValueSeq = "|";

	/**
	 * Field positions in the decrypted token split on "|": 0 auth time, 1 user id, 2 user IP, 3
	 * session time, 4 validate time, 5 role list, 6 session value.
	 */
	private static int userIDIndex = 1;

	private static int whenAuthIndex = 0;

	private static int userIPIndex = 2;

	private static int whenSessionIndex = 3;

	private static int validateIndex = 4;

	private static final int ACL_VALUE_INDEX = 5;

	private static final int SESSION_VALUE_INDEX = 6;

	/**
	 * The last 24 characters of the site credential are kept apart and are not decrypted; they are
	 * cut off before decryption and added back after re-encryption.
	 */
	private static final int SESSION_DECRYPT_LENGTH = 24;

	private static final int MIN_CHECK_SESSION_MINUTE = 1;

	private static final int CHECK_SESSION_DIVISION = 3;

	private boolean isDevice;

	public void setIsDevice(boolean isDevice) {
		this.isDevice = isDevice;
	}

	/**
	 * Method to get the error when token processing has failed, any errors encountered will be recorded here.
	 * 
	 **/
	public int errorNumber() {
		return this.errCode;
	}

	/**
	 * Method to get UserID of the authenticated user.
	 * 
	 **/
	public String userID() {
		return strUserID;
	}

	/**
	 * Method to get the user-IP of the user being hosted.
	 * 
	 **/
	public String userIP() {
		return strUserIP;
	}

	/**
	 * Method to get the signing time of the cookie.
	 * 
	 **/
	public String validateTime() {
		return strValidateTime;
	}

	/**
	 * This constructor sets the user IP address from the current HTTP Request;
	 * 
	 */
	public AuthToken(String ip) {
		this.cookieIP = "";
		this.strUserIP = ip;
	}

	/**
	 * Checks whether the given token is valid. With delegation the token is checked by the SSO service, otherwise it is checked locally.
	 */
	public boolean isValid(String encryptedToken, String domain, boolean delegation, CryptEncType encType) {
		boolean isValue = false;

		try {
			if (delegation)
				isValue = verifyByServer(encryptedToken, domain, encType);
			else
				isValue = verify(encryptedToken, domain, encType);
			
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_DECRYPTION;
		}
		return isValue;
	}

	private boolean verifyByServer(String sitecredential, String domainName, CryptEncType encType) {
		String returnValue = "";
		final String updateTime = Util.dateToString(Util.DATE_STRING_YYYYMMDDHHMMSS, Util.nowDateTime());
		try {
			ResourceBundle res = ResourceBundle.getBundle("sso");
			Object value = res.getString("WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();
			returnValue = SSOConfig.isValidAuthCookie(sitecredential, domainName, strUserIP, updateTime, soapUrl);
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_SERVER_CONNECT;
			return false;
		}
		// The service reply must be a number; a non-numeric reply throws NumberFormatException out
		// of this method, which isValid reports as -24.
		errCode = Integer.parseInt(returnValue);
		if (errCode == 0) {
			String domainToken = "";
			String sessionValue = "";
			try {
				int encryptedTokenLength = sitecredential.length();
				// A credential shorter than 24 characters makes substring throw, which ends as
				// -24.
				sessionValue = sitecredential.substring(encryptedTokenLength - SESSION_DECRYPT_LENGTH, encryptedTokenLength);
				String encryptedTokenValue = sitecredential.substring(0, encryptedTokenLength - SESSION_DECRYPT_LENGTH);
				domainToken = Crypto.getInstance().decryptToken(encType, encryptedTokenValue);
			} catch (Exception ex) {
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}

			String[] values = Util.split(domainToken, cookieValueSeq);
			// Only three fields are required here, but indexes 4 to 6 are read below; a shorter
			// token throws and isValid turns that into -24.
			if (values == null || values.length < userIPIndex + 1) {
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				return false;
			} else {
				strUserID = values[userIDIndex];
				strValidateTime = values[validateIndex];
				// The session time becomes the request time sent to the service, not the value
				// held in the token.
				this.whenSession = updateTime;
				strRoleListValue = values[ACL_VALUE_INDEX];
				strSessionValue = values[SESSION_VALUE_INDEX] + sessionValue;
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean verify(String sitecredential, String domainName, CryptEncType encType) {
		boolean result = false;
		try {
			result = verify2(sitecredential, domainName, encType);
		} catch (Exception ex) {
			errCode = ErrorCode.ERR_DECRYPTION;
			result = false;
		}
		return result;
	}

	private boolean verify2(String sitecredential, String domainName, CryptEncType encType) {
		boolean result = false;
		try {
			String domainToken = "";
			String sessionValue = "";
			try {
				int encryptedTokenLength = sitecredential.length();
				sessionValue = sitecredential.substring(encryptedTokenLength - SESSION_DECRYPT_LENGTH, encryptedTokenLength);
				String encryptedTokenValue = sitecredential.substring(0, encryptedTokenLength - SESSION_DECRYPT_LENGTH);
				domainToken = Crypto.getInstance().decryptToken(encType, encryptedTokenValue);
			} catch (Exception ex) {
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}
			String[] values = Util.split(domainToken, cookieValueSeq);

			if (values == null || values.length < userIPIndex + 1) {
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				return false;
			}

			// Device tokens skip every time, IP and session check and only need to decrypt and
			// split.
			if (!isDevice) {
				int timeOut = SSOConfig.timeOut();
				if (timeOut > 0) {
					if (!checkTimeOut(values[whenAuthIndex])) {
						errCode = ErrorCode.ERR_LOGIN_TIMEOUT;
						return false;
					}
				}

				if (SSOConfig.isClientIPCheck().equals(ClientIPCheckOption.IPChecking))
					if (!Util.isMatchIP(strUserIP, values[userIPIndex])) {
						errCode = ErrorCode.ERR_IP_NOT_MATCH;
						return false;
					}

				int checkTime = SSOConfig.sesstionTimeOut();
				if (!SSOConfig.isSession().equals(SessionEnableOption.SessionEnabled)) {
					// Without server sessions the refresh interval is a third of the login
					// timeout, at least one minute: timeout 10 gives 3, timeout 2 gives 1.
					checkTime = timeOut / CHECK_SESSION_DIVISION;
					if (checkTime < MIN_CHECK_SESSION_MINUTE)
						checkTime = MIN_CHECK_SESSION_MINUTE;
				}

				// This may call the SSO service to move the session time forward; a non-zero code
				// from the service is returned to the caller unchanged.
				this.errCode = checkSessionTimeOut(sitecredential, domainName, values[whenSessionIndex], checkTime);
				if (errCode != 0) {
					return false;
				}

				if (SSOConfig.expireEnabled().equalsIgnoreCase("True")) {
					if (!checkExpireTimeOut(values[validateIndex])) {
						errCode = ErrorCode.ERR_EXPIRE_TIMEOUT;
						return false;
					}
				}
			}
			strUserID = values[userIDIndex];
			strValidateTime = values[validateIndex];
			strSessionValue = values[SESSION_VALUE_INDEX] + sessionValue;
			strRoleListValue = values[ACL_VALUE_INDEX];
			result = true;

		} catch (Exception ex) {
			// Missing fields at index 3 or above throw here; the token is then reported as -24.
			errCode = ErrorCode.ERR_DECRYPTION;
			result = false;
		}
		return result;


	}

	/**
	 * This method checks whether the difference between the latest session time and now() is within the allowed session timeout period. If it is not, the session time is
	 * updated to now() through the SSO service.
	 * 
	 * @throws Exception
	 */
	private int checkSessionTimeOut(String sitecredential, String domainName, String timeStr, int checkTime) throws Exception {
		try {

			java.util.Calendar sessionTime = java.util.Calendar.getInstance();
			// timeStr must be yyyyMMddHHmmss with at least 14 digits; the month is stored
			// zero-based, so "20240105..." sets January. Calendar.getInstance keeps the current
			// milliseconds.
			sessionTime.set(Integer.parseInt(timeStr.substring(0, 4)), Integer.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr.substring(6, 8)),
					Integer.parseInt(timeStr.substring(8, 10)), Integer.parseInt(timeStr.substring(10, 12)), Integer.parseInt(timeStr.substring(12, 14)));

			sessionTime.add(java.util.Calendar.MINUTE, checkTime);

			// Now is shifted by the configured buffer minutes before the comparison, so a window
			// can close before the exact boundary.
			java.util.Date nowDateTime = Util.nowDateTime(java.util.Calendar.MINUTE, Util.getBufferTime());
			if (nowDateTime.before(sessionTime.getTime())) {
				this.whenSession = timeStr;
				return 0;
			}

			else {
				nowDateTime = Util.nowDateTime();
				String updateTime = Util.dateToString(Util.DATE_STRING_YYYYMMDDHHMMSS, nowDateTime);
				String retSvc = updateSessionTime(sitecredential, domainName, updateTime);
				// The service replies "T" on success, otherwise a code at index 1 that is returned
				// as the error.
				String[] results = Util.split(retSvc, "|");

				if (results[0].equals("T")) {
					this.whenSession = updateTime;
					return 0;
				} else {
					int errorCode = Integer.parseInt(results[1]);
					return errorCode;
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * This method reads the SSO service URL from the sso bundle and calls SSOConfig's updateLoginSessionTime method to update the session time
	 * 
	 * @throws Exception
	 */

	public String updateSessionTime(String encryptedToken, String domain, String updateTime) throws Exception {

		try {

			ResourceBundle res = ResourceBundle.getBundle("sso");
			Object value = res.getString("WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();
			return SSOConfig.updateLoginSessionTime(encryptedToken, domain, updateTime, soapUrl);

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * This method checks whether the difference between when Authenticated and now() is within the allowed timeout period.
	 */
	private boolean checkTimeOut(String timeStr) {
		try {

			java.util.Calendar authenticatedTime = java.util.Calendar.getInstance();
			authenticatedTime.set(Integer.parseInt(timeStr.substring(0, 4)), Integer.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr.substring(6, 8)),
					Integer.parseInt(timeStr.substring(8, 10)), Integer.parseInt(timeStr.substring(10, 12)), Integer.parseInt(timeStr.substring(12, 14)));

			// Auth time plus the timeout in minutes must still be after the buffered now; a parse
			// failure is counted as timed out.
			authenticatedTime.add(java.util.Calendar.MINUTE, SSOConfig.timeOut());

			return (Util.nowDateTime(java.util.Calendar.MINUTE, Util.getBufferTime()).before(authenticatedTime.getTime()));

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * This method checks whether the validate time plus the configured expiry time (in hours) is still after now().
	 */
	private boolean checkExpireTimeOut(String timeStr) {
		java.util.Calendar FirstLoginTime = java.util.Calendar.getInstance();
		// A malformed time throws out of this method, unlike the expiry setting, which returns
		// false.
		FirstLoginTime.set(Integer.parseInt(timeStr.substring(0, 4)), Integer.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr.substring(6, 8)),
				Integer.parseInt(timeStr.substring(8, 10)), Integer.parseInt(timeStr.substring(10, 12)), Integer.parseInt(timeStr.substring(12, 14)));
		try {
			FirstLoginTime.add(Calendar.HOUR, Integer.parseInt(SSOConfig.expireTime()));
		} catch (Exception exx) {
			return false;
		}
		java.util.Calendar now = java.util.Calendar.getInstance();
		if (FirstLoginTime.before(now))
			return false;
		else
			return true;
	}

	/**
	 * This method replaces the cookie in the supplied HTTP response with one that has the last access time set as at now().
	 * If the request carries the auth header, the new credential is returned in the response header instead.
	 */
	public boolean update(HttpServletResponse res, HttpServletRequest req) {
		boolean bRet = false;

		try {
			String decrypteSessionValue = "";
			// The session value is 8 characters from the token plus the 24-character tail, so only
			// a length of 32 is accepted.
			if (!(strSessionValue.length() == 32)) {
				errCode = ErrorCode.ERR_DECRYPTION;
				bRet = false;
			} else {
				// Split back into the encrypted 8 and the 24 plain characters; this changes
				// strSessionValue, so a second update call on the same instance fails with -24.
				decrypteSessionValue = strSessionValue.substring(8, 32);
				strSessionValue = strSessionValue.substring(0, 8);

				// cookieIP is always "" from the constructor, so the request IP is written.
				String newIP = ("".equals(this.cookieIP)) ? strUserIP : cookieIP;
				String nowDateString = Util.dateToString(Util.DATE_STRING_YYYYMMDDHHMMSS, Util.nowDateTime());

				// The field order must match the index constants used in parsing; only the first
				// field is reset to now.
				String newSiteCredential = Crypto.getInstance().encryptToken(
						(nowDateString + cookieValueSeq + this.strUserID + cookieValueSeq + newIP + cookieValueSeq + this.whenSession + cookieValueSeq + this.strValidateTime + cookieValueSeq
								+ this.strRoleListValue + cookieValueSeq + this.strSessionValue));
				newSiteCredential = newSiteCredential + decrypteSessionValue;

				if (!isExistHeader(req))
				{
					// The existing domain cookie is reused; if the request has none this throws
					// and update returns -23.
					Cookie scookie = Util.getCookie(req.getCookies(), SSOConfig.sSODomainTokenName());
					scookie.setValue(newSiteCredential);
					scookie.setPath("/");
					scookie.setDomain(("." + SSOConfig.sSODomain()));
					scookie.setHttpOnly(true);
					res.addCookie(scookie);
				} 
				else{
					Cookie scookie =new Cookie(SSOConfig.sSODomainTokenName(),newSiteCredential);
					scookie.setPath("/");
					scookie.setDomain("." + SSOConfig.sSODomain());
					// For header clients the credential goes back in the header; the cookie built
					// above is never added.
					res.addHeader ("NSSO-Auth-Header", newSiteCredential);
					
				}
				bRet = true;
			}

		} catch (Exception ex) {
			errCode = ErrorCode.ERR_ENCRYPTION;
			bRet = false;
		}
		return bRet;
	}
	private boolean isExistHeader(HttpServletRequest request)
	{
	    final String strAuth = request.getHeader("NSSO-Auth-Header");
		// An empty header counts as absent.
		if((strAuth!=null)&&!(strAuth.equals("")))
			return true;
		return false;
	}

}
