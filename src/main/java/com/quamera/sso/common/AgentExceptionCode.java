package com.quamera.sso.common;

/**
 * Closed set of error codes. The constructor is private, so only the constants below exist. No
 * equals() is defined, so codes compare by reference, and getValue() gives the raw number.
 */
public class AgentExceptionCode {

	/**
	 * No exception occurs
	 * 
	 */
	public final static AgentExceptionCode NoException = new AgentExceptionCode(
			0);
	/**
	 * Not defined exception
	 * 
	 */
	public final static AgentExceptionCode NotDefinedException = new AgentExceptionCode(
			1);

	/**
	 * Invalid SSO Site in SSO Site table of SSO Web Agent
	 * 
	 */
	public final static AgentExceptionCode InvalidSSOSite = new AgentExceptionCode(
			11010004);

	/**
	 * Idle Timeout
	 * 
	 */
	public final static AgentExceptionCode TokenIdleTimeout = new AgentExceptionCode(
			11030005);

	/**
	 * Expired Token
	 * 
	 */
	public final static AgentExceptionCode TokenExpired = new AgentExceptionCode(
			11030006);

	/**
	 * Cookie and Current IP is Mismatched
	 * 
	 */
	public final static AgentExceptionCode MismatchIP = new AgentExceptionCode(
			11030007);

	/**
	 * No exist UserID session value
	 * 
	 */
	public final static AgentExceptionCode NoExistUserIDSessionValue = new AgentExceptionCode(
			11040007);

	/**
	 * The priority of SSO Web Agent that has checked last session duplication
	 * is highest
	 * 
	 */
	public final static AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(
			11060002);

	/**
	 * User access denied
	 * 
	 */
	public final static AgentExceptionCode UserAccessDenied = new AgentExceptionCode(
			11080002);

	/**
	 * Failed to get a crypto instance
	 * 
	 */
	public final static AgentExceptionCode FailedGetCrypt = new AgentExceptionCode(
			13000000);
	/**
	 * Failed to encrypt.
	 * 
	 */
	public final static AgentExceptionCode FailedToEncrypt = new AgentExceptionCode(
			13000001);

	/**
	 * Failed to decrypt.
	 * 
	 */
	public final static AgentExceptionCode FailedToDecrypt = new AgentExceptionCode(
			13000002);

	/**
	 * Failed to call a SSO service.
	 * 
	 */
	public final static AgentExceptionCode FailedToCallSSOService = new AgentExceptionCode(
			13000003);

	/**
	 * Invalid cookie name in client request
	 * 
	 */
	public final static AgentExceptionCode InvalidCookieName = new AgentExceptionCode(
			13000004);

	/**
	 * Invalid cookie value in client request
	 * 
	 */
	public final static AgentExceptionCode InvalidCookieValue = new AgentExceptionCode(
			13000005);

	/**
	 * Not join the SSO Site
	 * 
	 */
	public final static AgentExceptionCode NoJoinSSO = new AgentExceptionCode(
			13000008);

	/**
	 * Failed the binding information for http in the token file
	 * 
	 */
	public final static AgentExceptionCode FailedBindingHttp = new AgentExceptionCode(
			13000009);

	/**
	 * Incorrect config file path
	 * 
	 */
	public final static AgentExceptionCode IncorrectConfigFilePath = new AgentExceptionCode(
			13010001);

	/**
	 * Missing config item
	 * 
	 */
	public final static AgentExceptionCode MissingConfig = new AgentExceptionCode(
			13010002);

	/**
	 * Invalid config file format
	 * 
	 */
	public final static AgentExceptionCode InvalidConfigFileFormat = new AgentExceptionCode(
			13010003);

	/**
	 * Invalid SSO Policy Version format
	 * 
	 */
	public final static AgentExceptionCode InvalidSSOPolicyVerFormat = new AgentExceptionCode(
			13010004);

	/**
	 * Not support to access policy server using domain name
	 * 
	 */
	public final static AgentExceptionCode NotSupportAccessDNSType = new AgentExceptionCode(
			13010005);

	/**
	 * No exist site info
	 * 
	 */
	public final static AgentExceptionCode MissingSSOSite = new AgentExceptionCode(
			13020003);

	/**
	 * Invalid token format
	 * 
	 */
	public final static AgentExceptionCode InvalidTokenFormat = new AgentExceptionCode(
			13040001);

	/**
	 * Not support user-defined info
	 * 
	 */
	public final static AgentExceptionCode NotSupportUserInfo = new AgentExceptionCode(
			13040003);

	/**
	 * Not supply the name for the user-defined info
	 * 
	 */
	public final static AgentExceptionCode NoSupplyUserInfoName = new AgentExceptionCode(
			13040004);

	/**
	 * Corrupted cookies
	 * 
	 */
	public final static AgentExceptionCode CorruptedCookies = new AgentExceptionCode(
			13040005);

	/**
	 * TFA cookie is not present
	 * 
	 */
	public final static AgentExceptionCode tfaNotExistCookie = new AgentExceptionCode(
			13100001);

	/**
	 * Failed Validation
	 * 
	 */
	public final static AgentExceptionCode tfaFailedValidate = new AgentExceptionCode(
			13100002);

	/**
	 * Required postformat:tfa value
	 * 
	 */
	public final static AgentExceptionCode tfaMissingTFA = new AgentExceptionCode(
			13100003);

	/**
	 * Required postformat:signature value
	 * 
	 */
	public final static AgentExceptionCode tfaMissingSignature = new AgentExceptionCode(
			13100004);

	/**
	 * Failed validate Signature/digest
	 * 
	 */
	public final static AgentExceptionCode tfaFailedValidateSignature = new AgentExceptionCode(
			13100005);

	/**
	 * Missed target id value for artifact
	 * 
	 */
	public final static AgentExceptionCode ArtifactMissingTargetID = new AgentExceptionCode(
			13110001);

	/**
	 * Required artifact id for logon
	 * 
	 */
	public final static AgentExceptionCode ArtifactRequiredLogon = new AgentExceptionCode(
			13110002);

	/**
	 * Missed artifact id value for logon
	 * 
	 */
	public final static AgentExceptionCode LogonMissingArtifactID = new AgentExceptionCode(
			13120001);

	/**
	 * Missed web application id value for logon
	 * 
	 */
	public final static AgentExceptionCode LogonMissingWebAppID = new AgentExceptionCode(
			13120002);

	/**
	 * Missed sso response value for logon
	 * 
	 */
	public final static AgentExceptionCode LogonMissingSSOResponse = new AgentExceptionCode(
			13120003);

	private final int errCode;

	/**
	 * Held on a shared static constant, so a value stored here is seen by every later use of that
	 * same code until it is replaced. It starts as Utility.EMPTY_STRING.
	 */
	private String extMessage = Utility.EMPTY_STRING;

	/**
	 * Two constants given the same number would still be distinct objects and would not compare
	 * equal.
	 */
	private AgentExceptionCode(final int errCode) {
		this.errCode = errCode;
	}

	/**
	 * Returns only the digits, e.g. TokenExpired gives "11030006". AgentException.toString() puts
	 * this after "Exception Code = ", and extMessage is not included.
	 */
	@Override
	public String toString() {
		return String.valueOf(errCode);
	}

	public int getValue() {
		return this.errCode;
	}

	public String getExtMessage() {
		return extMessage;
	}

	/**
	 * Writes to the constant itself, not a per-exception copy. Two callers raising the same code
	 * overwrite each other's text. A null argument is stored as is, and getExtMessage then returns
	 * null.
	 */
	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}

}
