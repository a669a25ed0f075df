package com.quamera.sso.agent;

import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Description: Authorize Cookie encapsulation
 * </p>
 */

public class AuthToken {

	/**
	 * This request is the one passed to the constructor. Crypto and SSOConfig use it, not the
	 * request given to update().
	 */
	private HttpServletRequest request;

	private String strUserID;

	private final String strUserIP;
    //store the ip in the cookie before.
    private final String cookieIP="";

	private String whenSession;

	private String strValidateTime;

	private String strSessionValue = "";

	private int errCode; // error number

	private String strRoleListValue = "";

	/**
	 * Field separator inside the decrypted token. The positions below index the split fields.
	 */
	private static String cookieValueSeq = "|";

	private static int userIDIndex = 1;

	private static int whenAuthIndex = 0;

	private static int userIPIndex = 2;
    
	private static int whenSessionIndex = 3;
    
	private static int validateIndex = 4;
    
	private static final int ACL_VALUE_INDEX = 5;

	private static final int SESSION_VALUE_INDEX = 6;

	private static final int SESSION_DECRYPT_LENGTH = 24;

	private static final int MIN_CHECK_SESSION_MINUTE = 1;

	private static final int CHECK_SESSION_DIVISION = 3;
	
	// default value is false.
	private boolean isDevice;	

	/**
	 * Check the client is a local device or not.
	 * @param isDevice
	 * When isDevice is truth, no need to check session.
	 * When it is false means the client is a person on the web page, it has to check session.
	 */
	public void setIsDevice(boolean isDevice)
	{
		this.isDevice = isDevice;
	}

	public int errorNumber() {
		return errCode;
	}

	public String userID() {
		return strUserID;
	}

	public String userIP() {
		return strUserIP;
	}

	public String validateTime() {
		return strValidateTime;
	}

	/**
	 * AuthToken constructor
	 * 
	 * @param req
	 *            The servlet request
	 * @param ip
	 *            This is must be client IP address, String
	 */
	public AuthToken(HttpServletRequest req, String ip) {
		strUserIP = ip;
		request = req;
	}

	/**
	 * isValid
	 * 
	 * @param encryptedToken
	 *            The token in cookie.
	 * @param domain
	 * @param delegation
	 *            if true, the token is checked by the server, otherwise locally.
	 * @param encType
	 * @return true: Success false: Failure
	 */
	public boolean isValid(String encryptedToken, String domain,
			boolean delegation, CryptEncType encType) {
		// The result stays false if either path throws, and errCode is then -24.
		boolean valid = false;
		try {
			// With delegation, the SSO service judges the token and refreshes the session.
			// Otherwise every check runs locally with SSOConfig settings.
			if (delegation) // check by server
			{
				valid = verifyByServer(encryptedToken, domain, encType);
			} else // check by client
			{
				valid = verify(encryptedToken, domain, encType);
			}
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			errCode = ErrorCode.ERR_DECRYPTION;
		}
		return valid;
	}

	/**
	 * verify the token or cookie by Server. After check the token, it will
	 * return the token to client
	 * 
	 * @param encryptedToken
	 *            The token in cookie.
	 * @param domain
	 * @return true: Success false: Failure
	 */
	private boolean verifyByServer(String encryptedToken, String domain,
			CryptEncType encType) {
		String returnValue = "";
		String updateTime = Util.dateToString(Util.DATE_STRING_YYYYMMDDHHMMSS, Util
				.nowDateTime());
		try {
			ResourceBundle res;
			res = ResourceBundle.getBundle( "sso" );
			String soapUrl = res.getString("WEBSSO_SSOSERVICE_URL");
			returnValue = SSOConfig.isValidAuthCookie(encryptedToken,
					domain, strUserIP, updateTime,soapUrl); // error code from the service
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			errCode = ErrorCode.ERR_SERVER_CONNECT;
			return false;
		}

		// The service reply must be a numeric error code, where 0 means valid. Non-numeric text
		// throws here and is turned into -24 by isValid.
		errCode = Integer.parseInt(returnValue);
		// Check result
		if (errCode == 0) {
			String domainToken = "";
			String sessionValue = "";
			try {
				int encryptedTokenLength = encryptedToken.length();
				// The last 24 characters of the token sit outside the encrypted part and are split
				// off before decryption. A token shorter than 24 characters throws here and ends
				// as -24.
				sessionValue = encryptedToken.substring((encryptedTokenLength - SESSION_DECRYPT_LENGTH), encryptedTokenLength);
				String encryptedTokenValue = encryptedToken.substring(0,(encryptedTokenLength - SESSION_DECRYPT_LENGTH));
				domainToken = Crypto.getInstance().decryptToken(request,encType, encryptedTokenValue);
			} catch (Exception ex) {
				System.out.println( Util.getStackTrace(ex)  );
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}
			// Field order in the decrypted token is auth time, user ID, IP, session time, validate
			// time, ACL and session value, joined by "|". update() writes them in the same order.
			String[] values = Util.split(domainToken, cookieValueSeq);
			if (values == null || values.length < userIPIndex + 1) {
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				return false;
			}

			strUserID = values[userIDIndex];
			strValidateTime = values[validateIndex];
			// The service has just refreshed the session, so the session time becomes the time
			// sent with the request, not the time stored in the token.
			whenSession = updateTime;
			strRoleListValue = values[ACL_VALUE_INDEX];
			// The session value is decrypted field 6 followed by the 24-character tail. update()
			// requires exactly 32 characters in total, so field 6 must be 8 characters long.
			strSessionValue = values[SESSION_VALUE_INDEX] + sessionValue;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * verify the cookie
	 * 
	 * @param encryptedToken
	 *            The token in cookie.
	 * @param domain
	 * @return true: Success false: Failure
	 */
	private boolean verify(String encryptedToken, String domain,
			CryptEncType encType) {
		boolean result = false;
		try {
			result = verify2(encryptedToken, domain, encType);
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			errCode = ErrorCode.ERR_DECRYPTION;
			result = false;
		}
		return result;
	}

	/**
	 * Decrypts the token and, unless the client is a device, checks timeout,
	 * client IP, session and expiry.
	 */
	private boolean verify2(String encryptedToken, String domain,
			CryptEncType encType) {
		boolean result = false;
		try {
			String domainToken = "";
			String sessionValue = "";
			try {
				int encryptedTokenLength = encryptedToken.length();
				sessionValue = encryptedToken.substring(
						(encryptedTokenLength - SESSION_DECRYPT_LENGTH),
						encryptedTokenLength);
				String encryptedTokenValue = encryptedToken.substring(0,
						(encryptedTokenLength - SESSION_DECRYPT_LENGTH));
				domainToken = Crypto.getInstance().decryptToken(request,
						encType, encryptedTokenValue);
			} catch (Exception ex) {
				System.out.println( Util.getStackTrace(ex)  );
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}
			String[] values = Util.split(domainToken, cookieValueSeq);
			if (values == null || values.length < userIPIndex + 1) {
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				result = false;
				return false;
			}
			// Devices skip the timeout, IP, session and expiry checks but still get their user,
			// ACL and session fields filled below.
			if(!isDevice) // is not a device, check session.
			{
				int timeOut = SSOConfig.timeOut();
				// check authentication time out
				if( timeOut > 0 ){
					boolean checkTimeOut = checkTimeOut(values[whenAuthIndex]);
					if (!checkTimeOut) {
						errCode = ErrorCode.ERR_LOGIN_TIMEOUT;
						result = false;
						return false;
					}
				}
	
				// if check client IP
				if (SSOConfig.isClientIPCheck().equals( ClientIPCheckOption.IPChecking ) ) {
					if (!Util.isMatchIP(strUserIP, values[userIPIndex])) {
						errCode = ErrorCode.ERR_IP_NOT_MATCH;
						return false;
					}
				}
	
				// check session time out.
				int checkTime = SSOConfig.sesstionTimeOut();
				if( !SSOConfig.isSession().equals( SessionEnableOption.SessionEnabled ) ){
					// If session is disabled, check every third of the timeout, at least one minute.
					checkTime = timeOut / CHECK_SESSION_DIVISION;
					if (checkTime < MIN_CHECK_SESSION_MINUTE) {
						checkTime = MIN_CHECK_SESSION_MINUTE;
					}
				}
	
				// Any non-zero code from the session check is kept in errCode and rejects the
				// token.
				errCode = checkSessionTimeOut(encryptedToken, domain,
						values[whenSessionIndex], checkTime);
				if (errCode != 0) {
					return false;
				}
	
				// Expiry is checked only when the setting is the text "True", in any letter case.
				if( SSOConfig.expireEnabled().equalsIgnoreCase( "True" ) ){
					boolean checkExpireTimeOut = checkExpireTimeOut(values[validateIndex]);
	
					if (!checkExpireTimeOut) {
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
			System.out.println( Util.getStackTrace(ex)  );
			errCode = ErrorCode.ERR_DECRYPTION;
			result = false;
		}
		return result;
	}

	/**
	 * check the session time out
	 * 
	 * @param encryptedToken
	 *            The token in cookie which was encrypted before.
	 * @param domain
	 * @param timeStr
	 *            The session time of latest login.
	 * @param checkTime
	 *            The minute
	 * @return The error code
	 */
	private int checkSessionTimeOut(final String encryptedToken,
			final String domain, final String timeStr, final int checkTime) throws Exception{
		try {
			Calendar sessionTime = Calendar.getInstance();
			// The time string is yyyyMMddHHmmss. One is subtracted from the month because Calendar
			// months start at zero, so "07" becomes 6. A string shorter than 14 characters throws.
			sessionTime.set(Integer.parseInt(timeStr.substring(0, 4)), Integer
					.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr
					.substring(6, 8)), Integer.parseInt(timeStr.substring(8, 10)),
					Integer.parseInt(timeStr.substring(10, 12)), Integer
							.parseInt(timeStr.substring(12, 14)));
			// The session stays good for checkTime minutes after the stored session time.
			sessionTime.add( Calendar.MINUTE, checkTime );
			Date nowDateTime = Util.nowDateTime( Calendar.MINUTE, Util
					.getBufferTime() );
			// Now is shifted by the buffer minutes from Util.getBufferTime(). Inside the window
			// nothing is sent to the service and the stored session time is kept.
			if (nowDateTime.before(sessionTime.getTime())) {
				whenSession = timeStr;
				return 0;
			}
			nowDateTime = Util.nowDateTime();
			String updateTime = Util.dateToString( Util.DATE_STRING_YYYYMMDDHHMMSS, nowDateTime);
			// Outside the window the SSO service is asked to move the session time to now. A
			// failure here is rethrown and ends as a false result from verify2.
			String retSvc = updateSessionTime(encryptedToken, domain, updateTime);
			String[] results = Util.split(retSvc, "|");
			// The service answers "T|..." on success. Otherwise the second field holds the error
			// code, which becomes errCode.
			if( results[0].equals( "T" ) )
			{
				whenSession = updateTime;
				return 0;
			}
			return Integer.parseInt(results[1]);
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			throw ex;
		}
	}

	/**
	 * update session time
	 * 
	 * @param encryptedToken
	 *            The token in cookie which was encrypted before.
	 * @param domain
	 * @param updateTime
	 *            The session time of latest login.
	 * @return the result returned by the SSO service
	 */
	public String updateSessionTime(String encryptedToken,
			String domain, String updateTime) throws Exception {
		try {
			ResourceBundle res;
			res = ResourceBundle.getBundle( "sso" );
			String soapUrl = res.getString( "WEBSSO_SSOSERVICE_URL" );			
			return SSOConfig.updateLoginSessionTime( encryptedToken,
					domain, updateTime,soapUrl);

		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			throw ex;
		}
	}

	/**
	 * checkTimeOut
	 * 
	 * @param timeStr
	 *            The authentication time.
	 * @return true if the authentication has not timed out
	 */
	private boolean checkTimeOut(String timeStr) {
		try {
			Calendar authenticatedTime = Calendar.getInstance();
			authenticatedTime.set( Integer.parseInt(timeStr.substring(0, 4)), Integer
					.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr
					.substring(6, 8)), Integer.parseInt(timeStr.substring(8, 10)),
					Integer.parseInt(timeStr.substring(10, 12)), Integer
							.parseInt(timeStr.substring(12, 14)));
			authenticatedTime.add( Calendar.MINUTE, SSOConfig.timeOut());
			return Util.nowDateTime( Calendar.MINUTE, Util.getBufferTime()).before(
					authenticatedTime.getTime());
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			return false;
		}
	}

	private boolean checkExpireTimeOut(String timeStr) {
		Calendar FirstLoginTime = Calendar.getInstance();
		FirstLoginTime.set( Integer.parseInt(timeStr.substring(0, 4)), Integer
				.parseInt(timeStr.substring(4, 6)) - 1, Integer.parseInt(timeStr
				.substring(6, 8)), Integer.parseInt(timeStr.substring(8, 10)),
				Integer.parseInt(timeStr.substring(10, 12)), Integer.parseInt(timeStr
						.substring(12, 14)));
		try {
			// The expire time is read as whole hours counted from the validate time. A non-numeric
			// setting rejects the token.
			FirstLoginTime.add( Calendar.HOUR, Integer.parseInt(SSOConfig
					.expireTime()));
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			return false;
		}
		Calendar now = Calendar.getInstance();

		if (FirstLoginTime.before(now)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Update Authorize Cookie
	 * 
	 * @param res
	 *            This is response of servlet request.
	 * @param req
	 *            The servlet request.
	 * @return boolean if sucess return true(1) else false(0)
	 */
	public boolean update(HttpServletResponse res, HttpServletRequest req) {
		try {
			String decrypteSessionValue = "";
			// The session value must be the 32-character form built during verification: 8
			// characters that go back into the encrypted payload and 24 that are appended in
			// clear. update() therefore only works after a successful isValid.
			if (strSessionValue.length() != 32) {
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}
			// The 24-character tail is appended after encryption, which keeps the layout that
			// verifyByServer and verify2 split off.
			decrypteSessionValue = strSessionValue.substring(8, 32);
			strSessionValue = strSessionValue.substring(0, 8);
			//If  client's IP has been stored in the cookie before, get the ip and stored it in the new cookie. 
			String newIP="".equals(cookieIP)?strUserIP:cookieIP;
			// The first field is rewritten with the current time, so the authentication timeout
			// counts from this update.
			String nowDateString = Util.dateToString( Util.DATE_STRING_YYYYMMDDHHMMSS,
					Util.nowDateTime());
			String newSiteCredential = Crypto.getInstance().encryptToken(request,
					nowDateString + cookieValueSeq + strUserID + cookieValueSeq
							+ newIP + cookieValueSeq + whenSession
							+ cookieValueSeq + strValidateTime + cookieValueSeq
							+ strRoleListValue + cookieValueSeq + strSessionValue)
					+ decrypteSessionValue;
			// When the request carries no NSSO-Auth-Header, the new token is sent as a domain-wide
			// HttpOnly cookie on the parent domain. Otherwise it is returned in that header.
			if (!isExistHeader(req)) {
				res.addHeader("SET-COOKIE", SSOConfig.sSODomainTokenName(request) + "="
						+ newSiteCredential + ";Path=/;Domain=" + "."
						+ SSOConfig.sSODomain(request) + ";HttpOnly");
			} else {
				Cookie cookie = new Cookie( SSOConfig.sSODomainTokenName(request),
						newSiteCredential);
				cookie.setPath("/");
				cookie.setDomain("." + SSOConfig.sSODomain(request));
				res.addHeader("NSSO-Auth-Header", newSiteCredential );
			}
			return true;
		} catch (Exception ex) {
			System.out.println( Util.getStackTrace(ex)  );
			errCode = ErrorCode.ERR_ENCRYPTION;
			return false;
		}
	}

	private boolean isExistHeader(HttpServletRequest request) {
		String strAuth = request.getHeader( "NSSO-Auth-Header");
		// An empty header value counts as absent.
		if ( strAuth != null && !strAuth.equals("")) {
			return true;
		}
		return false;
	}
}
