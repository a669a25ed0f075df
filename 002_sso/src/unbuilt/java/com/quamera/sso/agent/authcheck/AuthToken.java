/*
 * Decrypts an SSO cookie into token fields and runs a fixed chain of checks on them against
 * provider and site settings, calling the auth server only when a local time window has lapsed or
 * no usable ACL cookie is present. validate calls initialize first, which fills the date, user,
 * session and policy fields that the later checks read. A check signals failure by throwing
 * AgentException, which skips every later check. The idle and duplicate checks may refresh whenIdl
 * and whenDup, checkACL may write an ACLCHK cookie, and update hands the session halves to
 * CompatibleToken once per token config of the site.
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

class AuthToken {
	SSOProvider ssoProvider = null;
	SSOSite ssoSite = null;

	/**
	 * The four dates come from the prv, idl, dup and sso entries of the decrypted token, all in
	 * yyyyMMddHHmmss form, and stay null until initialize runs.
	 */
	private Date whenPrv;
	private Date whenIdl;
	private String userID = Utility.EMPTY_STRING;
	private String userIP = Utility.EMPTY_STRING;
	private Date whenDup;
	private Date whenSSO;
	private PersonalPolicy personalPolicy;
	private String aclRole = Utility.EMPTY_STRING;
	/**
	 * sessionPrev is the token's "session" entry and sessionPost the 24 plain characters cut from
	 * the cookie; checkACL and checkACLServer compare and store the two joined.
	 */
	private String sessionPrev = Utility.EMPTY_STRING;
	private String sessionPost = Utility.EMPTY_STRING;
	/**
	 * Set only when the server reports a duplicate logon, just before the exception is thrown, so
	 * a caller catching it can still read them.
	 */
	private String duplicationIP = Utility.EMPTY_STRING;
	private String duplicationTime = Utility.EMPTY_STRING;
	
	protected AuthToken(SSOProvider ssoProvider, SSOSite ssoSite) {
		this.ssoProvider = ssoProvider;
		this.ssoSite = ssoSite;
	}
	protected PersonalPolicy getPersonalPolicy() {
		return this.personalPolicy;
	}
	protected Date getWhenPrv() { 
		return this.whenPrv; 
	}
	protected Date getWhenIdl() { 
		return this.whenIdl; 
	}
	protected String getUserID() { 
		return this.userID; 
	}
	protected String getUserIP() { 
		return this.userIP; 
	}
	protected Date getWhenDup() { 
		return this.whenDup; 
	}
	protected Date getWhenSSO() { 
		return this.whenSSO; 
	}
	protected String getAclRole() { 
		return this.aclRole; 
	}
	protected String getDuplicationIP() { 
		return this.duplicationIP; 
	}
	protected String getDuplicationTime() { 
		return this.duplicationTime; 
	}
	protected String getSesionValue() {
		return this.sessionPrev + this.sessionPost;
	}
	/**
	 * The order matters: initialize must run first because every check reads the fields it fills,
	 * and because checks throw, a failing cheap local check spares the later server calls.
	 */
	protected void validate(String encryptedToken, String currentUserIP, String userAgent,	
			HttpServletRequest request,
			HttpServletResponse response) throws AgentException {
		
		initialize(encryptedToken);
		
		checkIdleTime(encryptedToken);
		
		checkIP(currentUserIP, userAgent);
		
		checkDuplicateLogon(encryptedToken);
		
		checkTokenExpired();
		
		checkACL(request, response, encryptedToken);
	}
	protected void initialize(String cookieValue) throws AgentException {
		int versionSize;
		String version = "";
		try {
			// The cookie ends in a single digit giving the length of the version text just before
			// it, e.g. "...<token><session>18" means versionSize 1 and version "8". An empty value,
			// or a length longer than the text before it, also ends here as InvalidTokenFormat.
			versionSize = Integer.valueOf(cookieValue.substring(cookieValue.length() - 1));
			// For "...8" with a final digit 1, the length-two suffix is removed below, leaving the
			// encrypted text plus the session part.
			version = cookieValue.substring(cookieValue.length() - versionSize - 1, cookieValue.length() - 1);
		} catch(NumberFormatException | IndexOutOfBoundsException e) {
			throw new AgentException(
					AgentExceptionCode.InvalidTokenFormat,
					e);
		}
		// A final digit 0 gives an empty version, so it is rejected before the substring
		// arithmetic below uses it.
		if(0 == versionSize){
			throw new AgentException(
					AgentExceptionCode.InvalidTokenFormat,
					"The value of version is invalid.");
		}
		
		// Get Encrypted Token
		String tokenEnc = cookieValue.substring(0, cookieValue.length() - (versionSize + 1));
		String sessionValue;
		try {
			// Get Session Value
			int sessionIndex = tokenEnc.length() - 24;
			// The last 24 characters before the suffix are the plain session part; if the text is
			// shorter, the negative index makes substring throw, which the catch turns into
			// InvalidTokenFormat.
			sessionValue = tokenEnc.substring(sessionIndex);
			tokenEnc = Utility.remove(cookieValue, sessionIndex);
			
			// decrypt
			cookieValue = SSOCrypt.getInstance()
					.decrypt(this.ssoSite.getTokenConfig().getEncType(), 
							this.ssoSite.getTokenConfig().getEncKey(), tokenEnc);
		} catch(Exception e) {
			throw new AgentException(
					AgentExceptionCode.InvalidTokenFormat,
					e);
		}
		
		// Check the version value of token against the supported token version (8).
		Map<String, String> dicToken = Utility.toMap(cookieValue, ",", "=");
		// The suffix version must equal both the "ver" entry inside the decrypted token and 8; a
		// token without "ver" fails here as InvalidTokenFormat.
		if( false == version.equals(dicToken.get("ver")) 
				|| false == version.equals(
						String.valueOf(8))) {
			throw new AgentException(
					AgentExceptionCode.InvalidTokenFormat,
					"The value of version is different.");
		}

		try {
			// Any one of the four dates failing to parse rejects the whole token as
			// InvalidTokenFormat.
			this.whenPrv = Utility.dateParse("yyyyMMddHHmmss", 
					dicToken.get("prv"));
			this.whenIdl = Utility.dateParse("yyyyMMddHHmmss", 
					dicToken.get("idl"));
			this.whenDup = Utility.dateParse("yyyyMMddHHmmss", 
					dicToken.get("dup"));			
			this.whenSSO = Utility.dateParse("yyyyMMddHHmmss", 
					dicToken.get("sso"));
		} catch (ParseException e) {
			throw new AgentException(
					AgentExceptionCode.InvalidTokenFormat,
					"Invalid date format.");
		}		
		this.userID = dicToken.get("id");
		this.userIP = dicToken.get("ip");
		this.sessionPrev = dicToken.get("session");
		this.sessionPost = sessionValue;
		this.aclRole = dicToken.get("acl");

		// Set Personal Policy from Token
		if(dicToken.containsKey("pp"))
		{
			// Without a "pp" entry personalPolicy stays null, and every check then falls back to
			// the provider settings alone.
			this.personalPolicy = new PersonalPolicy(dicToken.get("pp"));
		}
	}
	private void checkIdleTime(String encryptedToken) throws AgentException {
		boolean isOver1hrWhenIdleCheck = false;

		if(0 == ssoProvider.getIdleTimeout()){
			// Idle Time 이 없는 도메인의 경우 1시간에 한번씩은 해당 SSOProvider 에 Idle Time 이 생겼는지 확인함.  
			// WhenIdL Time 이 1시간이 지났으면 Idle Time Check 로 진행 
			isOver1hrWhenIdleCheck = isTimeOut(this.whenIdl, 
					Calendar.MINUTE, 
					60, 
					Calendar.MINUTE, 
					SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer());
		}
		
		// Local work runs only when the provider has an idle timeout, or the hourly recheck above
		// fired for a provider without one.
		if( isOver1hrWhenIdleCheck || ssoProvider.getIdleTimeout() > 0) {
			int limitMinute = this.ssoProvider.getIdleTimeoutInterval();
			// if Personal Policy has idle policy, apply this policy.
			if( null != personalPolicy && null != personalPolicy.getPolicy("idl") ){
				int ppIdleTimeout = Integer.parseInt(personalPolicy.getPolicy("idl"));
				// The personal "idl" value can only shorten the limit: with a provider interval of
				// 30, a policy of 20 gives 20, while 45 leaves 30.
				if(ppIdleTimeout < ssoProvider.getIdleTimeoutInterval()){
					limitMinute = ppIdleTimeout; 
				}
			}

			// When the hourly recheck fired, the server is asked without testing the idle limit,
			// so it can report a timeout the provider settings now require.
			if( isOver1hrWhenIdleCheck ||
					isTimeOut(this.whenIdl, 
							Calendar.MINUTE, 
							limitMinute, 
							Calendar.MINUTE, 
							SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer())) {
				// Call auth.CheckTimeout
				ReceiveResponse receiveResponse = new AgentServiceProxy(ssoProvider)
						.checkTimeout(
								encryptedToken, 
								this.ssoSite.getSiteDNS());
				
				// Only a NoException reply lets the request through; the three known codes are
				// rethrown as themselves and any other becomes FailedToCallSSOService.
				String errorCode = receiveResponse.getData("errorCode");
				if(false == errorCode.equals(AgentExceptionCode.NoException.toString())) {
					if(errorCode.equals(AgentExceptionCode.TokenIdleTimeout.toString())) {
						throw new AgentException(
								AgentExceptionCode.TokenIdleTimeout);
					} else if(errorCode.equals(AgentExceptionCode.TokenExpired.toString())) {
						throw new AgentException(
								AgentExceptionCode.TokenExpired);
					} else if(errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
						throw new AgentException(
								AgentExceptionCode.NoExistUserIDSessionValue);
					} else {
						throw new AgentException(
								AgentExceptionCode.FailedToCallSSOService,
								"Received error code ('" + errorCode + "') from auth server.");
					}
				}
				// After a successful reply the idle window restarts from now, and this value is
				// what getWhenIdl returns afterwards.
				this.whenIdl = Utility.getUTCNow();
			}
		}
	}
	private void checkIP(String curUserIp, String userAgent) throws AgentException {
		if (ssoProvider.getClientIPCheck()) {
			// The configured rule compares the request IP with the IP stored in the token, and may
			// take the user agent into account.
			if (false == SSOConfig.getInstance().getAgentCnf().getIpChekRule().check(curUserIp, this.userIP, userAgent)) {
				throw new AgentException(
						AgentExceptionCode.MismatchIP);
			}
		}		
	}
	private void checkDuplicateLogon(String encryptedToken) throws AgentException {
		// If Provider DuplicationYN is false or Personal Policy disables duplication check, Duplication is not checked.
		// Personal Policy has priority over SSO Provider Information.
		if(false == ssoProvider.getDuplicationYN())
			return;
		// Only a personal "dup" value other than "1" turns checking off: "0" returns here, while
		// "1" or no entry keeps the provider's check.
		boolean duplicationPolicy =	null != personalPolicy 
				&& null != personalPolicy.getPolicy("dup") 
				&& false == personalPolicy.getPolicy("dup").equals("1")
				? false 
				: true;
		if(false == duplicationPolicy)
			return;
			
		// The server is asked only once whenDup plus the provider's interval in minutes has
		// passed; inside that window the token passes locally.
		if(isTimeOut(this.whenDup, 
				Calendar.MINUTE, 
				this.ssoProvider.getDuplicationCheckIntervalMinutes(), 
				Calendar.MINUTE, 
				SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer())) {
			// Call auth.CheckDuplication
			ReceiveResponse receiveResponse = new AgentServiceProxy(ssoProvider)
					.checkDuplication(
							encryptedToken, 
							this.ssoSite.getSiteDNS());

			String errorCode = receiveResponse.getData("errorCode");
			if(false == errorCode.equals(AgentExceptionCode.NoException.toString())) {
				if(errorCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString())) {
					// Duplicate logon detected.
					duplicationIP = receiveResponse.getData("duplicationIP");
					duplicationTime = receiveResponse.getData("duplicationTime");
					throw new AgentException(
							AgentExceptionCode.SessionDuplicationCheckedLastPriority);
				} else if(errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
					throw new AgentException(
							AgentExceptionCode.NoExistUserIDSessionValue);
				} else {
					throw new AgentException(
							AgentExceptionCode.FailedToCallSSOService,
							"Received error code ('" + errorCode + "') from auth server.");
				}
			}
			try {
				// Replacing whenDup with the server's check time starts a new full interval before
				// the next server call.
				whenDup = Utility.dateParse("yyyyMMddHHmmss", 
						receiveResponse.getData("checkTime"));
			} catch (ParseException e) {
				throw new AgentException(
						AgentExceptionCode.FailedToCallSSOService,
						"The check time value is invalid format from auth server.");
			}						
		}		
	}
	private void checkTokenExpired() throws AgentException {
		int limitHour;
		
		// if ProviderInfo is false, token expired is not checked.
		if( false == ssoProvider.getTokenExpiredYN())
			return;
		
		// If Personal Policy has expiry policy, apply this time.
		if(null != personalPolicy && null != personalPolicy.getPolicy("exp") ) {
			// The policy value is in hours and, unlike the idle limit, replaces the provider value
			// even when longer; "8" gives 480 minutes after whenSSO.
			limitHour = Integer.parseInt(personalPolicy.getPolicy("exp"));
		} else {
			// Otherwise use the SSOProvider expired timeout.
			limitHour = ssoProvider.getTokenExpiredTimeout();
		}
		
		if(isTimeOut(this.whenSSO, 
				Calendar.MINUTE, 
				limitHour * 60, 
				Calendar.MINUTE, 
				SSOConfig.getInstance().getAgentCnf().getServerTimeSyncBuffer())) {
			// Check time of token issue is valid.
			throw new AgentException(
					AgentExceptionCode.TokenExpired);
		}		
	}
	private void checkACL(HttpServletRequest request, 
			HttpServletResponse response, 
			String encryptedToken) throws AgentException {
		
		String aclCookieValue = Utility.EMPTY_STRING;
		String aclDecCookieValue = Utility.EMPTY_STRING;
		
		// if SiteInfo ACLJoin is non, ACL is not checked.
		if( false == ssoSite.getAclJoinYN() )
			return;
		
		// check ACL Cookie Value
		try {
			// Get ACL Cookie Value
			aclCookieValue = Utility.getCookieValue(request.getCookies(), "ACLCHK");					
			
			//ACL Cookie Decryption
			aclDecCookieValue = SSOCrypt.getInstance().getDefaultConfigValue(false, aclCookieValue);

		} catch(Exception e) {
			// A missing, unreadable or undecryptable ACLCHK cookie is not an error; the decision
			// is fetched from the server instead.
			checkACLServer(response, encryptedToken);
			return;
		}
		
		// Check ACL Cookie Value
		String[] arrAclDecCookieValue = Utility.split(aclDecCookieValue, "|");

		// A valid cookie decrypts to "result|session", so any other number of parts sends the
		// check to the server.
		if(arrAclDecCookieValue.length != 2){
			checkACLServer(response, encryptedToken);
			return;
		}
		
		// Check Session Value
		if(false == arrAclDecCookieValue[1].equalsIgnoreCase(this.sessionPrev + this.sessionPost)){
			checkACLServer(response, encryptedToken);
			return;
		}
			
		// Check Cookie Value
		if(arrAclDecCookieValue[0].equalsIgnoreCase("D")){
			throw new AgentException(
					AgentExceptionCode.UserAccessDenied);
		}
	}	
	/**
	 * Returns true when now plus the buffer is at or after checkedTime plus addAmount: with
	 * whenIdl 10:00, 30 minutes and a buffer of 5, a check at 10:25 compares 10:30 with 10:30 and
	 * times out, so a positive buffer ends windows early.
	 */
	private boolean isTimeOut(Date checkedTime, 
			int addCalendarType, 
			int addAmount, 
			int bufferCalendarType, 
			int bufferAmount) {
		try {
			checkedTime = Utility.dateAdd(checkedTime, addCalendarType, addAmount);
			Date dtNow = Utility.dateAdd(Utility.getUTCNow(), bufferCalendarType, bufferAmount);
			if (false == dtNow.before(checkedTime))
				return true;
			else
				return false;
		} catch (Exception e) {
			// Any failure, for example from date arithmetic, is printed and then counted as timed
			// out by the return below, so the caller goes on to its server check.
			e.printStackTrace();
		}
		return true;
	}
	private void checkACLServer(HttpServletResponse response, String encryptedToken) throws AgentException {
		// Call auth.CheckAcl
		ReceiveResponse receiveResponse = new AgentServiceProxy(ssoProvider)
				.checkAcl(
						encryptedToken, 
						this.ssoSite.getSiteDNS());

		if(receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())){
			String result = receiveResponse.getData("result");
			// Only "A" or "D" can be stored, since checkACL treats the first cookie part as
			// allow-or-deny.
			if(!result.equals("A") && !result.equals("D")){
				throw new AgentException(
						AgentExceptionCode.FailedToCallSSOService,
						"Invalid ACL response data");
			}
			
			// Setting Cookie
			String cookieValue;
			try {
				// [Allow|Denied]|[SessionValue]
				cookieValue = result.toUpperCase() 
						+ "|" 
						+ this.sessionPrev + this.sessionPost;
				
				// Encrypt ACL Cookie Value 
				cookieValue = SSOCrypt.getInstance().getDefaultConfigValue(true, cookieValue);
			} catch (Exception ex) {
				throw new AgentException(
						AgentExceptionCode.FailedToEncrypt,
						"Failed to encrypt acl cookie value");
			}
			
			// The cookie is written before a denial is thrown, so both allow and deny results are
			// reused by later requests of the same session without asking the server.
			Utility.setCookie(response, 
					"ACLCHK", 
					cookieValue, 
					"/", 
					this.ssoSite.getSiteDomain(), 
					this.ssoSite.getTokenConfig().getSecure(), 
					this.ssoSite.getTokenConfig().getHttpOnly(), 
					this.ssoProvider.isFileCookieUse(), 
					this.ssoProvider.getFileCookieExpireHour());
			
			if(result.equals("D")){
				throw new AgentException(
							AgentExceptionCode.UserAccessDenied);				
			}
			return;
		}
		// Reached for any error code other than NoException, including the codes that the other
		// checks map to their own exceptions.
		throw new AgentException(
				AgentExceptionCode.FailedToCallSSOService,
				"Received error code ('" + receiveResponse.getData("errorCode") + "') from auth server.");
	}
	/**
	 * A site with no token configs gets no cookies written; otherwise each config, in list order,
	 * is handed to CompatibleToken.update with this token and both session halves.
	 */
	protected void update(HttpServletResponse httpServletResponse) throws AgentException {
		if(null == this.ssoSite.getTokenConfigs() 
				|| this.ssoSite.getTokenConfigs().size() == 0){
			return;
		}

		for(int i = 0; i < this.ssoSite.getTokenConfigs().size(); i++){				
			CompatibleToken.update(this, 
					httpServletResponse, 
					this.ssoSite.getTokenConfigs().get(i), 
					this.ssoSite.getSsoDomain(), 
					this.sessionPrev, 
					this.sessionPost);
		}
	}	
	
	/**
	 * Holds the key=value pairs of the URL-decoded "pp" entry, split on commas and equals signs;
	 * the checks read the keys idl, dup and exp.
	 */
	public class PersonalPolicy {
		private Map<String, String> policies = null;
		
		public PersonalPolicy() {}
		public PersonalPolicy(String tokenString) throws AgentException {
			policies = Utility.toMap( 
					Utility.decodeUrl(tokenString, "UTF-8"), 
					",", 
					"=");
		}
		/**
		 * Returns null both when no pairs were ever set and when the name is absent, which the
		 * checks read as "no personal override".
		 */
		public String getPolicy(String policyName){
			if(null == policies){
				return null;
			}
			
			if(false == policies.containsKey(policyName)){
				return null;
			}
			
			return policies.get(policyName);
		}
		/**
		 * The map is created on first use, so a policy built with the empty constructor can be
		 * filled later.
		 */
		public void setPolicy(String policyName, String policyValue){
			if(null == policies){
				policies = new HashMap<String, String>();			
			}
			policies.put(policyName, policyValue);
		}
		/**
		 * Reverses the constructor by joining the pairs and URL-encoding them, falling back to an
		 * empty string when no pairs exist or encoding throws.
		 */
		public String toString(){
			if(null == policies){
				return Utility.EMPTY_STRING;
			} else {
				try {
					return Utility.encodeUrl(
							Utility.join(
									policies, 
									",",
									"="), "UTF-8");
				} catch(AgentException e){
				}
				return "";				
			}
		}
	}

}
