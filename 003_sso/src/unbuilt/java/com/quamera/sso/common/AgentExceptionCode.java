package com.quamera.sso.common;

/**
 * @brief  Agent exception code type.
 */
public class AgentExceptionCode
{
	/**
	 * No exception. Success.
	 */
	public static final AgentExceptionCode NoException = new AgentExceptionCode(0);
	
	/**
	 * Unknown or undefined exception.
	 */
	public static final AgentExceptionCode NotDefinedException = new AgentExceptionCode(1);
	
	// System Exception
	/**
	 * You pass an invalid parameter. Check if you pass a null value to required parameter.
	 */
	public static final AgentExceptionCode InvalidParameter = new AgentExceptionCode(10000001);
	
	/**
	 * You may not use eLiteAgent correctly. Check if inputs are all set well or try again later.
	 */
	public static final AgentExceptionCode RaisedJava = new AgentExceptionCode(10000002);
	
	/**
	 * Provider value is null or empty.
	 */
	public static final AgentExceptionCode MissingSSOProvider = new AgentExceptionCode(10000003);
	
	/**
	 * SSO domain ID value is null or empty.
	 */
	public static final AgentExceptionCode MissingSSODomain = new AgentExceptionCode(10000004);
	
	/**
	 * User ID value is null or empty.
	 */
	public static final AgentExceptionCode MissingUserID = new AgentExceptionCode(10000006);
	
	/**
	 * User password value is null or empty.
	 */
	public static final AgentExceptionCode MissingPwd = new AgentExceptionCode(10000007);
	
	/**
	 * Credential type value of the request is null or empty.
	 */
	public static final AgentExceptionCode MissingCredType = new AgentExceptionCode(10000009);
	
	/**
	 * The user IP value is null or empty.
	 */
	public static final AgentExceptionCode MissingIP = new AgentExceptionCode(10000010);
	
	/**
	 * Web SSO Token value is null or empty. Without the value, SSO checking will take place.
	 */
	public static final AgentExceptionCode MissingWebToken = new AgentExceptionCode(10000011);
	
	/**
	 * Application id value is null or empty.
	 */
	public static final AgentExceptionCode MissingAppID = new AgentExceptionCode(10000012);
	
	/**
	 * Device ID value is null or empty.
	 */
	public static final AgentExceptionCode MissingDeviceID = new AgentExceptionCode(10000013);
	
	/**
	 * Application SSO Token value is null or empty. Without the value, SSO checking will take place.
	 */
	public static final AgentExceptionCode MissingAppToken = new AgentExceptionCode(10000014);
	
	/**
	 * The missing cookie name is null or empty. Without the value, nCookie generation is not processed.
	 */
	public static final AgentExceptionCode MissingUserCookie = new AgentExceptionCode(10000015);
	
	/**
	 * You get something wrong during decryption. You may not get user's IP or user's cookie value after resume this session.
	 */
	public static final AgentExceptionCode DecryptError = new AgentExceptionCode(10000016);
	
	/**
	 * You get something wrong during encryption. The result value of encryption is null.
	 */
	public static final AgentExceptionCode EncryptError = new AgentExceptionCode(10000017);
	
	/**
	 * Can't get request credential data.
	 */
	public static final AgentExceptionCode MissingRequestCredential = new AgentExceptionCode(10000018);
	
	/**
	 * Policy rule instance doesn't exist.
	 */
	public static final AgentExceptionCode NullPolicyRule = new AgentExceptionCode(10000019);

	/**
	 * LogOnCallSource value is null or empty.
	 */
	public static final AgentExceptionCode MissingLogonCallSource = new AgentExceptionCode(10000020);
	
	/**
	 * NACookieProcessOption value is null or empty.
	 */
	public static final AgentExceptionCode MissingNACookieProcessOption = new AgentExceptionCode(10000021);
	
	// Validation Exception	
	/**
	 * You pass an invalid SSO provider value to SsoHub or the SSO provider may not exist.
	 */
	public static final AgentExceptionCode InvalidSSOProvider = new AgentExceptionCode(11010001);
	
	/**
	 * You pass an invalid application ID value to SsoHub or the application ID may not exist.
	 */
	public static final AgentExceptionCode InvalidAppID = new AgentExceptionCode(11010002);
	
	/**
	 * You pass an invalid SSO domain ID value to SsoHub or the SSO domain ID may not exist.
	 */
	public static final AgentExceptionCode InvalidSSODomain = new AgentExceptionCode(11010003);
	
	/**
	 * You pass an invalid site name to SsoHub.
	 */
	public static final AgentExceptionCode InvalidSSOSite = new AgentExceptionCode(11010004);
	
	/**
	 * You pass an invalid IP of site server to SsoHub.
	 */
	public static final AgentExceptionCode InvalidSSOSiteServerIP = new AgentExceptionCode(11010005);
	
	/**
	 * IP or system ID of site is not registered in SSO Hub Provider DB.
	 */
	public static final AgentExceptionCode InvalidSSOIPSiteSystemID = new AgentExceptionCode(11010006);
	
	/**
	 * Server address for registering on the console is invalid.
	 */
	public static final AgentExceptionCode InvalidSSOProviderServerIP = new AgentExceptionCode(11010007);
		
	/**
	 * The option of using nCookie is incorrect.
	 */
	public static final AgentExceptionCode InvalidNACookieOption = new AgentExceptionCode(11020001);
	
	/**
	 * Not found the user data in SSO credential repository.
	 */
	public static final AgentExceptionCode NotExistUserID = new AgentExceptionCode(11020003);
	
	/**
	 * The password doesn't match with password stored in SSO credential repository.
	 */
	public static final AgentExceptionCode NotSamePwd = new AgentExceptionCode(11020004);
	
	/**
	 * Processing elapsed time from first page request to credential validation handling is out of authentication timeout.
	 */
	public static final AgentExceptionCode TimeoutBetweenPages = new AgentExceptionCode(11020005);
	
	/**
	 * The IP address for current session doesn't match with IP address for first page request.
	 */
	public static final AgentExceptionCode NotSameUserIP = new AgentExceptionCode(11020006);
	
	/**
	 * You must set custom credential validation handler.
	 */
	public static final AgentExceptionCode NotSetCredentialHandler = new AgentExceptionCode(11020007);
	
	/**
	 * Not found the PKI user data in SSO credential repository.
	 */
	public static final AgentExceptionCode NotExistPKIUserID = new AgentExceptionCode(11020008);
	
	/**
	 * You pass an invalid OTP value to SsoHub or the user may not exist in OTP repository.
	 */
	public static final AgentExceptionCode InvalidOTP = new AgentExceptionCode(11020009);
	
	/**
	 * OTP doesn't send SMS.
	 */
	public static final AgentExceptionCode NotSendOTP = new AgentExceptionCode(11020010);
	
	/**
	 * mobileNo does not match.
	 */
	public static final AgentExceptionCode MismatchMobileNo = new AgentExceptionCode(11020011);
	
	/**
	 * OTP has expired.
	 */
	public static final AgentExceptionCode ExpiredOTP = new AgentExceptionCode(11020012);
	
	/**
	 * Not found the user data in SSO credential repository. access denied.
	 */
	public static final AgentExceptionCode AccessDeniedRepository = new AgentExceptionCode(11020013);
	
	/**
	 * You pass an invalid domainID_UserID value to SsoHub.
	 */
	public static final AgentExceptionCode InvalidDomainUserID = new AgentExceptionCode(11020014);
	
	/**
	 * User status is not Enabled.
	 */
	public static final AgentExceptionCode UserDisabled = new AgentExceptionCode(11020015);
	
	
	/**
	 * Access to the OTP repository failed.
	 */
	public static final AgentExceptionCode AccessFailedOTPRepository = new AgentExceptionCode(11020016);
	
	/**
	 * Provider authentication token is invalid.
	 */
	public static final AgentExceptionCode InvalidProviderAuthToken = new AgentExceptionCode(11030001);
	
	/**
	 * Can't do user session authentication after OSAA login.
	 */
	public static final AgentExceptionCode FailToSSODomainAuthToken = new AgentExceptionCode(11030002);
	
	/**
	 * Can't get user session information in cookie handler.
	 */
	public static final AgentExceptionCode FailToSSODomainCustomCookie = new AgentExceptionCode(11030003);
	
	/**
	 * You must set custom token provider handler.
	 */
	public static final AgentExceptionCode NotSetTokenHandler = new AgentExceptionCode(11030004);
	
	/**
	 * Middleware Session idle timeout of SSO Authentication Token.
	 */
	public static final AgentExceptionCode TokenIdleTimeout = new AgentExceptionCode(11030005);
	
	/**
	 * Application session expired time of SSO Authentication Token
	 */
	public static final AgentExceptionCode TokenExpired = new AgentExceptionCode(11030006);
	
	/**
	 * The IP in application session doesn't match with the IP in SSO Authentication Token.
	 */
	public static final AgentExceptionCode MismatchIP = new AgentExceptionCode(11030007);
	
	/**
	 * Application session authentication token is invalid.
	 */
	public static final AgentExceptionCode InvalidAppAuthToken = new AgentExceptionCode(11030008);

	/**
	 * You can't make a new main application session.
	 */
	public static final AgentExceptionCode FailCreateMainAppSession = new AgentExceptionCode(11040001);
	
	/**
	 * You can't update a main application session.
	 */
	public static final AgentExceptionCode FailUpdateMainAppSession = new AgentExceptionCode(11040002);
	
	/**
	 * You can't make a new application session.
	 */
	public static final AgentExceptionCode FailCreateAppSession = new AgentExceptionCode(11040003);
	
	/**
	 * You can't update an application session.
	 */
	public static final AgentExceptionCode FailUpdateAppSession = new AgentExceptionCode(11040004);
	
	/**
	 * You can't delete a main application session.
	 */
	public static final AgentExceptionCode FailDeleteMainAppSession = new AgentExceptionCode(11040005);
	
	/**
	 * You can't delete an application session.
	 */
	public static final AgentExceptionCode FailDeleteAppSession = new AgentExceptionCode(11040006);
	
	/**
	 * Can't retrieve user's ID from main application session.
	 */
	public static final AgentExceptionCode NoExistUserIDSessionValue = new AgentExceptionCode(11040007);
	
	/**
	 * Device ID which is HttpSessionId doesn't exist anymore.
	 */
	public static final AgentExceptionCode NoExistDeviceID = new AgentExceptionCode(11040008);
	
	/**
	 * IDs of session and submitted credential are not the same.
	 */
	public static final AgentExceptionCode SameDeviceIDNotSameUserID = new AgentExceptionCode(11040009);
	
	/**
	 * You must set custom user lock handler.
	 */
	public static final AgentExceptionCode NotSetUserLockHandler = new AgentExceptionCode(11050001);
	
	/**
	 * User is locked.
	 */
	public static final AgentExceptionCode UserLocked = new AgentExceptionCode(11050002);
	
	
	/**
	 * user session is duplicated. login session is not checked.
	 */
	public static final AgentExceptionCode SessionDuplicationCheckedFirstPriority = new AgentExceptionCode(11060001);
	/**
	 * Sits beside SessionDuplicationCheckedFirstPriority in the 1106xxxx session duplication
	 * group, with the next number in that group.
	 */
	public static final AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(11060002);
	
	
	/**
	 * You must set user password expiration handler.
	 */
	public static final AgentExceptionCode NotSetPwdExpireHandler = new AgentExceptionCode(11070001);
	

	
	/**
	 * User password has expired.
	 */
	public static final AgentExceptionCode UserPwdExpired = new AgentExceptionCode(11070002);
	

	/**
	 * Follows UserPwdExpired in the 1107xxxx password expiration group, with the next number in
	 * that group.
	 */
	public static final AgentExceptionCode UserPwdExpiredNotify = new AgentExceptionCode(11070003);
	
	
	/**
	 * You must set access control handler.
	 */
	public static final AgentExceptionCode NotSetAclHandler = new AgentExceptionCode(11080001);
	
	
	
	
	/**
	 * User can't access the target resource URL.
	 */
	public static final AgentExceptionCode UserAccessDenied = new AgentExceptionCode(11080002);
	 
	
	/**
	 * 기등록 유져
	 */
	public static final AgentExceptionCode LGMMAinitializationUser = new AgentExceptionCode(11090001);
	
	/**
	 * 패스워드만료
	 */
	public static final AgentExceptionCode LGMMAPwdExpire = new AgentExceptionCode(11090002);  
	
	/**
	 * 유효하지 않은 계정
	 */
	public static final AgentExceptionCode LGMMAInVaildaccont = new AgentExceptionCode(11090003);  

	
	// Config Error
	/**
	 * Failed to get crypt instance.
	 */
	public static final AgentExceptionCode FailedGetCrypt = new AgentExceptionCode(13000000);
	
	/**
	 * It fails to encrypt the value.
	 */
	public static final AgentExceptionCode FailedToEncrypt = new AgentExceptionCode(13000001);
	
	/**
	 * It fails to decrypt the value.
	 */
	public static final AgentExceptionCode FailedToDecrypt = new AgentExceptionCode(13000002);
	
	/**
	 * Failed to handle CallSsoService.
	 */
	public static final AgentExceptionCode FailedToCallSSOService = new AgentExceptionCode(13000003);
	
	/**
	 * Invalid cookie name.
	 */
	public static final AgentExceptionCode InvalidCookieName = new AgentExceptionCode(13000004);
	
	/**
	 * Invalid cookie value.
	 */
	public static final AgentExceptionCode InvalidCookieValue = new AgentExceptionCode(13000005);
	
	/**
	 * Value of LogonReturnUrl attribute of ElsaSsoFormAuth module is required.
	 */
	public static final AgentExceptionCode MissingReturnURL = new AgentExceptionCode(13000006);
		
	/**
	 * Not the same site specified by SsoDomainEntity for site validation.
	 */
	public static final AgentExceptionCode MismatchSSOSite = new AgentExceptionCode(13000007);
	
	/**
	 * Not join sso server
	 */
	public static final AgentExceptionCode NoJoinSSO = new AgentExceptionCode(13000008);
	
	
	
	// Local Configuration Error
	
	/**
	 * Config file path does not exist.
	 */
	public static final AgentExceptionCode IncorrectConfigFilePath = new AgentExceptionCode(13010001);
	
	/**
	 * eLiteAgent config file does not exist.
	 */
	public static final AgentExceptionCode MissingConfig = new AgentExceptionCode(13010002);
	
	/**
	 * eLiteAgent can not be parsed since the config is not written in json.
	 */
	public static final AgentExceptionCode InvalidConfigFileFormat = new AgentExceptionCode(13010003);
	
	/**
	 * The format of ones SSO version does not follow that of policySite.
	 */
	public static final AgentExceptionCode InvalidSSOPolicyVerFormat = new AgentExceptionCode(13010004);
	
	/**
	 * The value of AccessDNSType in eLiteAgent config is not supported.
	 */
	public static final AgentExceptionCode NotSupportAccessDNSType = new AgentExceptionCode(13010005);
	
	
	
	// Resource Config Error	
	
	/**
	 * Not found the value of NACookieMode in eLiteAgent config file.
	 */
	public static final AgentExceptionCode MissingNACookieMode = new AgentExceptionCode(13020001);
	
	/**
	 * The value of NACookieMode of eLiteAgent config can't be recognized.
	 */
	public static final AgentExceptionCode InvalidNACookieModeValue = new AgentExceptionCode(13020002);
	
	/**
	 * Not found the value of site in policySite of eLiteAgent config file.
	 */
	public static final AgentExceptionCode MissingSSOSite = new AgentExceptionCode(13020003);
	
	/**
	 * Not found the policySite value in eLiteAgent config file or the value is wrong.
	 */
	public static final AgentExceptionCode MissingSSOPolicyVer = new AgentExceptionCode(13020004);
	
	
	
	// Resource Error
	
	/**
	 * Not found the auth data of authAction in eLiteAgent config file.
	 */
	public static final AgentExceptionCode MissingAuthData = new AgentExceptionCode(13030001);
	
	
	
	
	// Token Error
	
	/**
	 * SSO token that is being processed has invalid format.
	 */
	public static final AgentExceptionCode InvalidTokenFormat = new AgentExceptionCode(13040001);
	
	/**
	 * Time format of SSO token that is being processed is invalid, thus can't be converted to decimal value.
	 */
	public static final AgentExceptionCode InvalidTimeFormatInToken = new AgentExceptionCode(13040002);
	
	/**
	 * Not supported type of user information.
	 */
	public static final AgentExceptionCode NotSupportUserInfo = new AgentExceptionCode(13040003);
	
	
	/**
	 * Not found a name of user information in eLiteAgent config.
	 */
	public static final AgentExceptionCode NoSupplyUserInfoName = new AgentExceptionCode(13040004);
	
	/**
	 * Internal error number of exception
	 */
	private final int errCode;
	
	/**
	 * a description of the exception code, kept per thread because the codes are shared instances
	 */
	private final ThreadLocal<String> extMessage = ThreadLocal.withInitial(() -> Utility.EMPTY_STRING);
	
	/**
	 * Constructor
	 * @param errCode	error code number
	 */
	private AgentExceptionCode(int errCode)
	{
		// Only the static constants call this private constructor, so the set of codes is fixed at
		// class load and two codes can be compared by reference. The number itself is not checked
		// for uniqueness, so a new constant must use a value no other constant has.
		this.errCode = errCode;
	}
	
	/**
	 * @return	Get string value of error code number.
	 */
	@Override
	public String toString()
	{
		// Returns only the number, not the constant's name, so AgentException messages show codes
		// like 11020004 rather than NotSamePwd.
		return String.valueOf(this.errCode);
	}
	
	/**
	 * Get int value of this error code number.
	 * @return	A value of this error code number.
	 */
	public int getValue()
	{
		// The value carries its group in the leading digits: 1000xxxx for input and system errors,
		// 110xxxxx for validation results from SsoHub, 130xxxxx for configuration, resource and
		// token errors. For example, 11030006 falls in the 1103xxxx authentication token group.
		return this.errCode;
	}
	
	/**
	 * Get the description of the exception code.
	 * @return	A description of the exception code.
	 */
	public String getExtMessage()
	{
		// Starts as Utility.EMPTY_STRING on each thread and is never null unless setExtMessage is
		// given null.
		return this.extMessage.get();
	}
	
	/**
	 * Set the description of the exception code.
	 * @param extMessage	A description of the exception code.
	 */
	public void setExtMessage(String extMessage)
	{
		// Every code is a shared static instance, so the description is kept for the calling thread
		// only: a request that sets it reads its own value, not one set by a concurrent request.
		this.extMessage.set(extMessage);
	}
}
