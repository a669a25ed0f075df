/*
 * Reads an SSO token cookie value, checks it in several ways for the current request, and can
 * write a refreshed token back as a cookie. initialize takes a 24-character postfix off the end,
 * decrypts the rest with the site's token key and parses seven pipe-separated fields into this
 * object. Validate calls initialize and then runs the idle, IP, duplicate-logon, expiry and ACL
 * checks in that order; a check rejects the request by throwing AgentException. The idle and
 * duplicate checks may call the SSO web service and move their stored check times forward, and
 * Update writes those times back in the same field order.
 */
package com.quamera.sso.agent.authcheck;

import static com.quamera.sso.common.AgentExceptionCode.EncryptError;
import static com.quamera.sso.common.AgentExceptionCode.FailedToCallSSOService;
import static com.quamera.sso.common.AgentExceptionCode.FailedToDecrypt;
import static com.quamera.sso.common.AgentExceptionCode.InvalidTokenFormat;
import static com.quamera.sso.common.AgentExceptionCode.MismatchIP;
import static com.quamera.sso.common.Utility.EMPTY_STRING;
import static com.quamera.sso.common.Utility.dateAdd;
import static com.quamera.sso.common.Utility.dateFormat;
import static com.quamera.sso.common.Utility.dateParse;
import static com.quamera.sso.common.Utility.getCookieValue;
import static com.quamera.sso.common.Utility.isNullOrEmpty;
import static com.quamera.sso.common.Utility.remove;
import static com.quamera.sso.common.Utility.setCookie;
import static com.quamera.sso.common.Utility.split;

import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.webservices.WSProxy;
import com.quamera.sso.common.webservices.WSResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.FactoryConfigurationError;

/**
 * Holds one token's decoded fields between Validate and Update. The provider supplies the service
 * URL, timeouts, crypto settings and which checks are on; the site supplies the token key, cookie
 * names and domains.
 */
class AuthToken {
	protected AuthToken(SSOProvider ssoProvider, SSOSite ssoSite) {
		_ssoProvider = ssoProvider;
		_ssoSite = ssoSite;
	}

	SSOProvider _ssoProvider = null;
	SSOSite _ssoSite = null;

	/**
	 * Positions of the fields in the decrypted pipe-separated token. Update writes the fields in
	 * this same order, so moving an index here means changing Update too.
	 */
	private final int indexOfwhenIdleCheck = 0;
	private final int indexOfuserID = 1;
	private final int indexOfuserIP = 2;
	private final int indexOfwhenCheckDuplication = 3;
	private final int indexOfwhenSSO = 4;
	private final int indexOfAclRole = 5;
	private final int indexOfSessionPrefix = 6;

	private Date _whenIdleCheck = new Date();
	private String _userID = EMPTY_STRING;
	private String _userIP = EMPTY_STRING;
	private Date _whenCheckDuplication = new Date();
	private Date _whenSSO = new Date();
	/**
	 * Stays null when the token's role field is empty; otherwise holds the comma-split roles,
	 * while _aclRole keeps the raw string so Update can write it back unchanged.
	 */
	private String[] _aclRoleList = null;
	private String _aclRole = EMPTY_STRING;
	/**
	 * Prefix plus postfix form the session identifier that the ACL cookie is tied to and that
	 * getSesionValue encrypts.
	 */
	private String _sessionIDPostfix = EMPTY_STRING;
	private String _sessionIDPrefix = EMPTY_STRING;
	/**
	 * Set only when the server rejects a duplicate-logon check, so callers can report where the
	 * other logon came from.
	 */
	private String _duplicationIP = EMPTY_STRING;
	private String _duplicationTime = EMPTY_STRING;

	protected String getUserID() {
		return _userID;
	}

	protected String getDuplicationIP() {
		return _duplicationIP;
	}

	protected String getDuplicationTime() {
		return _duplicationTime;
	}

	/**
	 * Encrypts the full session identifier, prefix then postfix, with the same true flag that
	 * checkACLServer passes when it encrypts cookie data.
	 */
	protected String getSesionValue() throws Exception {
		return SSOCrypt.getInstance().getDefaultConfigValue(true, _sessionIDPrefix + _sessionIDPostfix);
	}

	protected void initialize(String encryptedToken) throws ParseException, AgentException {
		String siteToken = EMPTY_STRING;

		// Every failure in this block becomes FailedToDecrypt, including a token shorter than 24
		// characters, where the negative index makes substring throw. For a 100-character token,
		// postfixPos is 76: characters 76 to 99 become the postfix, and remove at position 76
		// gives the encrypted part.
		try {
			// the last 24 characters are the session id postfix
			int postfixPos = encryptedToken.length() - 24;

			// SessionIDPostfix
			_sessionIDPostfix = encryptedToken.substring(postfixPos);
			siteToken = remove(encryptedToken, postfixPos);

			// decrypt site-token.
			siteToken = SSOCrypt.getInstance().Decrypt(_ssoSite.getTokenCryptoType(), _ssoSite.getTokenKey(), siteToken);

		} catch (Exception e) {
			throw new AgentException(FailedToDecrypt, "Failed decrypt sso-token.");
		}

		// A null split result or any count other than seven fields is rejected. The three date
		// fields must match yyyyMMddHHmmss; a ParseException from them is thrown as it is, not
		// wrapped in AgentException.
		String[] tokenArray = split(siteToken, "|");
		if (tokenArray == null || tokenArray.length != 7) {
			throw new AgentException(InvalidTokenFormat, "Invalid sso-token format.");
		}

		// whenIdleCheck
		_whenIdleCheck = new SimpleDateFormat("yyyyMMddHHmmss").parse(tokenArray[indexOfwhenIdleCheck]);

		// userID
		_userID = tokenArray[indexOfuserID];

		// userIP
		_userIP = tokenArray[indexOfuserIP];

		// whenCheckDuplication
		_whenCheckDuplication = new SimpleDateFormat("yyyyMMddHHmmss").parse(tokenArray[indexOfwhenCheckDuplication]);

		// whenSSO
		_whenSSO = new SimpleDateFormat("yyyyMMddHHmmss").parse(tokenArray[indexOfwhenSSO]);

		// for using by checkAcl(); & agent
		_sessionIDPrefix = tokenArray[indexOfSessionPrefix];

		// aclRoleList
		_aclRoleList = null;
		// An empty role field leaves _aclRoleList null and _aclRole at its earlier value. A field
		// of "A,B" gives the list {"A", "B"}.
		if (isNullOrEmpty(tokenArray[indexOfAclRole]) == false) {
			_aclRole = tokenArray[indexOfAclRole];

			String[] aclArray = split(tokenArray[indexOfAclRole], ",");

			_aclRoleList = new String[aclArray.length];

			for (int i = 0; i < aclArray.length; i++) {
				// set role
				_aclRoleList[i] = aclArray[i];
			}
		}
	}

	/**
	 * initialize must run first because every check reads its fields. The first failing check
	 * throws, and the checks after it don't run.
	 */
	protected void Validate(String encryptedToken, String curUserIp, String userAgent, HttpServletRequest request, HttpServletResponse response) throws FactoryConfigurationError, Exception {
		initialize(encryptedToken);

		// validate user data.
		checkIdleTime(encryptedToken);
		// The rule object decides the match from the current IP, the IP stored in the token and
		// the user agent.
		checkIP(curUserIp, userAgent);
		checkDuplicateLogon(encryptedToken);
		checkTokenExpired();
		checkACL(request, response, encryptedToken);
	}

	/**
	 * The ACL cookie caches the last verdict as encrypted "verdict|sessionID". The cached verdict
	 * is used only when the cookie decrypts into two parts and its session matches this token's
	 * prefix and postfix, ignoring case; then "D" denies and any other verdict allows. A missing
	 * or unreadable cookie, a wrong part count or another session all fall through to
	 * checkACLServer.
	 */
	private void checkACL(HttpServletRequest request, HttpServletResponse response, String encryptedToken) throws AgentException {
		// 1. if isAclJoin, then cookie check. (crypto)
		// 2. if cookie is missing, unreadable or for another session, then call server checkACL
		// cookie value : CrypToData['granted_or_denied'|'session']
		if (_ssoSite.getAclJoinYN() == false) {
			return;
		}

		String aclCookieValue = EMPTY_STRING;
		String aclDecCookieValue = EMPTY_STRING;

		try {
			aclCookieValue = getCookieValue(request.getCookies(), _ssoSite.getAclCheckCookieName());
		} catch (Exception e) {
			// call server
			checkACLServer(request, response, encryptedToken);
			return;
		}

		try {
			aclDecCookieValue = SSOCrypt.getInstance().getDefaultConfigValue(false, aclCookieValue);
		} catch (Exception e) {
			// call server
			checkACLServer(request, response, encryptedToken);
			return;
		}

		String[] arrAclDecCookieValue = split(aclDecCookieValue, "|");
		if (arrAclDecCookieValue.length != 2) {
			// call server
			checkACLServer(request, response, encryptedToken);
			return;
		}

		if (arrAclDecCookieValue[1].equalsIgnoreCase(_sessionIDPrefix + _sessionIDPostfix) == false) {
			// if session id changed.
			// call server
			checkACLServer(request, response, encryptedToken);
			return;
		}

		if (arrAclDecCookieValue[0].equalsIgnoreCase("D")) {
			throw new AgentException(AgentExceptionCode.UserAccessDenied);
		}
	}

	/**
	 * A result whose first field is "T" caches its second field with the session in the cookie and
	 * denies only when that field is "D". Any other first field caches "D" for this session and
	 * denies. Both cookies use the site domain, its secure and httpOnly flags and the provider's
	 * file-cookie settings.
	 */
	private void checkACLServer(HttpServletRequest request, HttpServletResponse response, String encryptedToken) throws AgentException {
		String result = EMPTY_STRING;

		try {
			WSProxy ssoSvc = new WSProxy();

			ssoSvc.setSoapUrl(_ssoProvider.getSsoServiceUrl());
			ssoSvc.setTimeout(_ssoProvider.getConnectTimeout());
			result = ssoSvc.checkACL(encryptedToken, _ssoSite.getSiteDNS());

		} catch (Exception ex) {
			throw new AgentException(FailedToCallSSOService, "Failed call sso-webservice method 'checkACL'.");
		}

		// set cookie
		String[] resultArray = split(result, "|");
		String aclValue = EMPTY_STRING;
		if (resultArray[0].equalsIgnoreCase("T")) {
			aclValue = resultArray[1] + "|" + _sessionIDPrefix + _sessionIDPostfix;
			try {
				aclValue = SSOCrypt.getInstance().getDefaultConfigValue(true, aclValue);
			} catch (Exception ex) {
				throw new AgentException(EncryptError, "Error : encrypt acl grant data");
			}

			setCookie(response, _ssoSite.getAclCheckCookieName(), aclValue, "/", _ssoSite.getSiteDomain(), _ssoSite.getSecureYN(), _ssoSite.getHttpOnlyYN(),
					_ssoProvider.isFileCookieUse(), _ssoProvider.getFileCookieexpireHour());
			if (resultArray[1].equalsIgnoreCase("D")) {
				throw new AgentException(AgentExceptionCode.UserAccessDenied);
			}
		} else {
			try {
				aclValue = SSOCrypt.getInstance().getDefaultConfigValue(true, "D|" + _sessionIDPrefix + _sessionIDPostfix);
			} catch (Exception ex) {
				throw new AgentException(EncryptError, "Error : encrypt acl deny data");
			}

			setCookie(response, _ssoSite.getAclCheckCookieName(), aclValue, "/", _ssoSite.getSiteDomain(), _ssoSite.getSecureYN(), _ssoSite.getHttpOnlyYN(),
					_ssoProvider.isFileCookieUse(), _ssoProvider.getFileCookieexpireHour());

			throw new AgentException(AgentExceptionCode.UserAccessDenied);
		}
	}

	/**
	 * The timeout is multiplied by 60 and added in minutes, so the configured value counts as
	 * hours: 8 gives a deadline 480 minutes after _whenSSO.
	 */
	private void checkTokenExpired() throws FactoryConfigurationError, AgentException, Exception {
		if (_ssoProvider.getTokenExpiredYN() == false) {
			return;
		}
		if (isTimeOut(this._whenSSO, Calendar.MINUTE, _ssoProvider.getTokenExpiredTimeout() * 60, Calendar.MINUTE, SSOConfig.getInstance().getAgentCnf()
				.getServerTimeSyncBuffer())) {
			throw new AgentException(AgentExceptionCode.TokenExpired);
		}
	}

	/**
	 * The server is asked only after the configured number of minutes has passed since
	 * _whenCheckDuplication. The token and site DNS are encrypted with the provider key, and
	 * WSResult decodes the reply with the same key. On success, the stored check time becomes the
	 * server's reported time, so the next remote call waits another full interval.
	 */
	private void checkDuplicateLogon(String encryptedToken) throws FactoryConfigurationError, AgentException, Exception {
		if (_ssoProvider.getDuplicateLogonYN() == false) {
			return;
		}

		// if timeout, call server checkDuplication.
		if (isTimeOut(_whenCheckDuplication, Calendar.MINUTE, _ssoProvider.getDuplicateLogonCheckTimeout(), Calendar.MINUTE, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer())) {
			WSProxy ssoSvc = new WSProxy();
			ssoSvc.setSoapUrl(_ssoProvider.getSsoServiceUrl());
			ssoSvc.setTimeout(_ssoProvider.getConnectTimeout());
			String encToken = SSOCrypt.getInstance().Encrypt(_ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey(), encryptedToken);
			String encSite = SSOCrypt.getInstance().Encrypt(_ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey(), _ssoSite.getSiteDNS());
			String encResult = ssoSvc.checkDuplication(encToken, encSite); // remote call
			WSResult retSvc = new WSResult(encResult, _ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey());
			if (retSvc.getStatusCode().equalsIgnoreCase("true") == false) {
				_duplicationIP = retSvc.getDuplicationIP();
				_duplicationTime = retSvc.getDuplicationTime();

				// Any status other than "true" fails. The server error code picks which of three
				// exceptions is thrown, and NoExistUserIDSessionValue covers every unmatched code.
				if (retSvc.getServerErrorCode().equals(AgentExceptionCode.SessionDuplicationCheckedFirstPriority.toString())) {
					throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedFirstPriority);
				} else if (retSvc.getServerErrorCode().equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString())) {
					throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedLastPriority);
				} else {
					throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
				}
			}
			_whenCheckDuplication = dateParse("yyyyMMddHHmmss", retSvc.getTimeCheckSession());
		}
	}

	private void checkIP(String curUserIp, String userAgent) throws FactoryConfigurationError, AgentException, Exception {

		if (_ssoProvider.getClientIPCheck()) // IP
		{
			// The rule object from the agent configuration decides the match; it runs only when
			// the provider turns on the client IP check.
			boolean isOK = SSOConfig.getInstance().getAgentCnf().getIpChekRule().check(curUserIp, _userIP, userAgent);

			if (isOK == false) {
				throw new AgentException(MismatchIP);
			}
		}

	}

	/**
	 * With an idle timeout T above zero, the server is asked once T*60/2 seconds have passed since
	 * the last idle check; T = 30 gives 900 seconds, half the timeout. A negative T never calls
	 * the server.
	 */
	private void checkIdleTime(String encryptedToken) throws FactoryConfigurationError, Exception {
		// with no idle timeout configured, the server is still asked once the last check is an hour old
		boolean isOver1hrWhenIdleCheck = false;
		if (_ssoProvider.getIdleTimeout() == 0) {
			isOver1hrWhenIdleCheck = isTimeOut(_whenIdleCheck, Calendar.MINUTE, 60, Calendar.MINUTE, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer());
		}

		if (isOver1hrWhenIdleCheck || _ssoProvider.getIdleTimeout() > 0) {
			if (isOver1hrWhenIdleCheck
					|| (isTimeOut(_whenIdleCheck, Calendar.SECOND, _ssoProvider.getIdleTimeout() * 60 / 2, Calendar.MINUTE, SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer()))) {
				WSProxy ssoSvc = new WSProxy();
				ssoSvc.setSoapUrl(_ssoProvider.getSsoServiceUrl());
				ssoSvc.setTimeout(_ssoProvider.getConnectTimeout());

				String encToken = SSOCrypt.getInstance().Encrypt(_ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey(), encryptedToken);
				String encSite = SSOCrypt.getInstance().Encrypt(_ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey(), _ssoSite.getSiteDNS());

				String encResult = ssoSvc.checkIdleTimeout(encToken, encSite);
				WSResult retSvc = new WSResult(encResult, _ssoProvider.getCryptoType(), _ssoProvider.getCryptoKey());

				// Only a status of "false", ignoring case, fails. A missing user session gets its
				// own code, and every other failure counts as an idle timeout.
				if (retSvc.getStatusCode().equalsIgnoreCase("false")) {
					if (retSvc.getServerErrorCode().equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
						throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
					}
					throw new AgentException(AgentExceptionCode.TokenIdleTimeout);
				}

				// Local time is stored here, while the duplicate check stores the server's time.
				_whenIdleCheck = new Date(); // local now
			}
		}
	}

	/**
	 * Adds addAmount to checkedTime and bufferAmount to now, and reports a timeout when the
	 * shifted now is not before the deadline, so equal times count as timed out. Example: a check
	 * at 10:00 plus 30 minutes gives 10:30; now at 10:28 plus a 2-minute buffer is also 10:30, so
	 * the result is true. A positive buffer makes timeouts come earlier. Any exception is printed
	 * and gives true, so callers treat it as timed out.
	 */
	private boolean isTimeOut(Date checkedTime, int addCalendarType, int addAmount, int bufferCalendarType, int bufferAmount) {
		try {
			checkedTime = dateAdd(checkedTime, addCalendarType, addAmount);
			Date dtNow = dateAdd(new Date(), bufferCalendarType, bufferAmount);

			// timeout exist
			if (dtNow.before(checkedTime) == false) {
				return true;
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Rebuilds the plaintext in index order, encrypts it with the site token key and appends the
	 * unencrypted postfix, so that initialize can split it off again. The cookie goes on the SSO
	 * domain, unlike the ACL cookie, which uses the site domain. An encryption failure becomes
	 * FailedToEncrypt.
	 */
	protected void Update(HttpServletResponse _response) throws AgentException {

		String newToken = dateFormat(this._whenIdleCheck, "yyyyMMddHHmmss") + "|" + this._userID + "|" + this._userIP + "|" + dateFormat(this._whenCheckDuplication, "yyyyMMddHHmmss")
				+ "|" + dateFormat(this._whenSSO, "yyyyMMddHHmmss") + "|" + this._aclRole + "|" + this._sessionIDPrefix;
		try {
			newToken = SSOCrypt.getInstance().Encrypt(_ssoSite.getTokenCryptoType(), _ssoSite.getTokenKey(), newToken);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedToEncrypt);
		}
		newToken = newToken + this._sessionIDPostfix;
		setCookie(_response, _ssoSite.getTokenName(), newToken, "/", _ssoSite.getSsoDomain(), _ssoSite.getSecureYN(), _ssoSite.getHttpOnlyYN(), _ssoProvider.isFileCookieUse(), _ssoProvider.getFileCookieexpireHour());
	}

}
