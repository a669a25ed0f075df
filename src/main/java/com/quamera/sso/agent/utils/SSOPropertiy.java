package com.quamera.sso.agent.utils;

import com.quamera.sso.agent.enums.CryptEncType;
import com.quamera.sso.agent.exception.AgentException;
import com.quamera.sso.agent.exception.ErrorCode;

import java.util.ResourceBundle;

/**
 * Static holder for settings read from the "sso" resource bundle. Every getter calls init() while
 * initalized is false.
 */
public class SSOPropertiy {
	/**
	* SSOService 를 호출하기 위한 주소.
	*/	
	private static String webServiceUrl = "";
	/**
	* 정보 암복호화 키값.
	*/	
	private static String encKey = "";
	/**
	* 정보 암복호화 암호화 알고리즘.
	*/	
	private static String encType = "";
	/**
	* SSOServer 가 사이트 로그온 여부를 확인하는 기준 COOKIE(또는 매개변수) 키값.
	*/	
	private static String checkLogonValue = "";
	/**
	* 사이트서버의 IP
	*/	
	private static String serverIp = "";
	/**
	* 사이트서버의 DNS 정보
	*/	
	private static String serverDns = "";
	/**
	* SSO COOKIE 의 DOMAIN 옵션(.domain.com).
	*/	
	private static String providerDomain = "";
	/**
	* Client IP 정보 검사 등급.
	*/	
	private static String ipCheckLevel = "";
	/**
	* 이동통신사 IP Pools 를 검사 제외할지 여부.
	*/	
	private static String skipMobileIpcheck = "";
	/**
	* Client AgentInfo(User-Agent) 검사에서 제외할 구문.
	*/	
	private static String skipMobileAgentInfo = "";
	/**
	* SSOServer 와 통신 대기 시간.
	*/	
	private static String timeout = "";
	/**
	* Token Idle Timeout 버퍼 시간.<br/>
	* 인증토큰의 Idle Timeout 까지 설정하지 않을 경우의 버퍼 시간.
	*/	
	private static String bufferTime = "";
	/**
	* 페이지 이동 옵션.
	*/	
	private static String pageMoveOption = "";
	/**
	* 페이지 이동 시 사용할 javascript 대상.
	*/	
	private static String scriptTargetOption = "";
	/**
	* SSOServer 에서 사용자가 해당시스템에 접근불가 상태인 경우 사용자에게 보여지는 페이지.
	*/	
	private static String denyUrl = "";
	/**
	* 프락시 사용여부.
	*/	
	private static String proxyUse = "";
	/**
	* 프락시 접근 정보.
	*/	
	private static String proxyInfo = "";
	/**
	* 설정 파일 로딩 여부.
	*/	
	private static boolean initalized = false;
	
	/**
	 * Every key is mandatory, and keys are read in order. The first missing key aborts with
	 * MissingConfig naming that key, leaving earlier fields already assigned.
	 */
	private static void init() throws AgentException{
		ResourceBundle res = null;
		try{
		    res = ResourceBundle.getBundle("sso");    
		}catch(Exception e){
			// Raised when sso.properties cannot be found on the classpath at all.
			throw new AgentException(ErrorCode.MissingConfig, e.toString());
		}
		
		try{ webServiceUrl			= res.getString("WEBSSO_SSOSERVICE_URL");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "WEBSSO_SSOSERVICE_URL");}
		try{ encKey					= res.getString("WEBSSO_ENC_KEY");		}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "WEBSSO_ENC_KEY");		}
		try{ encType				= res.getString("WEBSSO_ENC_TYPE");		}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "WEBSSO_ENC_TYPE");		}
		try{ checkLogonValue 		= res.getString("CHECKLOGON_VALUE");	}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "CHECKLOGON_VALUE");		}
		try{ serverIp				= res.getString("SITESERVER_IP");		}catch(Exception e){    throw new AgentException(ErrorCode.MissingConfig, "SITESERVER_IP");			}
		try{ serverDns				= res.getString("SITESERVER_DNS");		}catch(Exception e){    throw new AgentException(ErrorCode.MissingConfig, "SITESERVER_DNS");		}
		try{ providerDomain			= res.getString("SSO_PROVIDER_DOMAIN");	}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "SSO_PROVIDER_DOMAIN");	}
		try{ ipCheckLevel 			= res.getString("CLIENT_IP_CHECK_LEVEL");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "CLIENT_IP_CHECK_LEVEL");	}
		try{ skipMobileIpcheck		= res.getString("SKIP_MOBILE_IP_CHECK");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "SKIP_MOBILE_IP_CHECK");	}
		try{ skipMobileAgentInfo	= res.getString("SKIP_MOBILE_AGENT_VALUE");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "SKIP_MOBILE_AGENT_VALUE");}
		try{ timeout				= res.getString("SITESERVER_TIMEOUT");	}catch(Exception e){    throw new AgentException(ErrorCode.MissingConfig, "SITESERVER_TIMEOUT");	}
		try{ bufferTime				= res.getString("DEFAULT_BUFFER_TIME");	}catch(Exception e){    throw new AgentException(ErrorCode.MissingConfig, "DEFAULT_BUFFER_TIME");	}
		try{ pageMoveOption			= res.getString("SUBMITNEXTURL_OPTION");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "SUBMITNEXTURL_OPTION");	}
		try{ scriptTargetOption		= res.getString("SCRIPT_OPTION"); }catch(Exception e){    		throw new AgentException(ErrorCode.MissingConfig, "SCRIPT_OPTION");         }
		try{ denyUrl				= res.getString("SITE_ACCESS_DENIED_PAGE");}catch(Exception e){	throw new AgentException(ErrorCode.MissingConfig, "SITE_ACCESS_DENIED_PAGE");}
		// PROXYPOLICY_INFO is required even when PROXYPOLICY_USE is false. The inner
		// AgentException is rethrown unchanged so its longer message survives.
		try{ 
			proxyUse				= res.getString("PROXYPOLICY_USE"); 
            try{
                proxyInfo			= res.getString("PROXYPOLICY_INFO");
            }catch(Exception e){
                throw new AgentException(ErrorCode.MissingConfig, "PROXYPOLICY_INFO is not set. Turn off 'PROXYPOLICY_USE' if you do not use proxy, or set proxy information.");
            }
		}catch(AgentException e){
		    // keep the PROXYPOLICY_INFO message instead of reporting PROXYPOLICY_USE
		    throw e;
		}catch(Exception e){
		    // Reached only when PROXYPOLICY_USE itself is missing.
		    throw new AgentException(ErrorCode.MissingConfig, "PROXYPOLICY_USE");
		}
	}
	
	/**
	 * SSOService 를 호출하기 위한 주소.
	 * @return the webServiceUrl
	 * @throws AgentException
	 */
	public static String getWebServiceUrl() throws AgentException {
		if(!initalized)
			init();
		return webServiceUrl;
	}
	/**
	 * 정보 암복호화 키값.
	 * @return the encKey
	 * @throws AgentException
	 */
	public static String getEncKey() throws AgentException {
		if(!initalized)
			init();
		return encKey;
	}
	/**
	 * 정보 암복호화 암호화 알고리즘.
	 * @return the encType
	 * @throws AgentException
	 */
	public static CryptEncType getEncType() throws AgentException {
		if(!initalized)
			init();
		// Only DES, TDES, SEED128 and the three AES sizes are recognised, case-insensitively.
		// ARIA256, the digest names and any other text map to Invalid.
		CryptEncType ret = CryptEncType.Invalid;
		if(encType.equalsIgnoreCase("DES")){
			ret = CryptEncType.DES;
		}else if(encType.equalsIgnoreCase("TDES")){
			ret = CryptEncType.TDES;
		}else if(encType.equalsIgnoreCase("SEED128")){
			ret = CryptEncType.SEED128;
		}else if(encType.equalsIgnoreCase("AES128")){
			ret = CryptEncType.AES128;
		}else if(encType.equalsIgnoreCase("AES192")){
			ret = CryptEncType.AES192;
		}else if(encType.equalsIgnoreCase("AES256")){
			ret = CryptEncType.AES256;
		}else {
			ret = CryptEncType.Invalid;
		}
		return ret;
	}
	/**
	 * SSOServer 가 사이트 로그온 여부를 확인하는 기준 COOKIE(또는 매개변수) 키값.
	 * @return the checkLogonValue
	 * @throws AgentException
	 */
	public static String getCheckLogonValue() throws AgentException {
		if(!initalized)
			init();
		return checkLogonValue;
	}
	/**
	 * 사이트서버의 IP
	 * @return the serverIp
	 * @throws AgentException
	 */
	public static String getServerIp() throws AgentException {
		if(!initalized)
			init();
		return serverIp;
	}
	/**
	 * 사이트서버의 DNS 정보
	 * @return the serverDns
	 * @throws AgentException
	 */
	public static String getServerDns() throws AgentException {
		if(!initalized)
			init();
		return serverDns;
	}
	/**
	 * SSO COOKIE 의 DOMAIN 옵션(.domain.com).
	 * @return the providerDomain
	 * @throws AgentException
	 */
	public static String getProviderDomain() throws AgentException {
		if(!initalized)
			init();
		return providerDomain;
	}
	/**
	 * Client IP 정보 검사 등급.
	 * @return the ipCheckLevel
	 * @throws AgentException
	 */
	public static int getIpCheckLevel() throws AgentException {
		if(!initalized)
			init();
		// A non-numeric value throws NumberFormatException, not AgentException.
		return Integer.parseInt(ipCheckLevel);
	}
	/**
	 * 이동통신사 IP Pools 를 검사 제외할지 여부.
	 * @return the skipMobileIpcheck
	 * @throws AgentException
	 */
	public static boolean getSkipMobileIpcheck() throws AgentException {
		if(!initalized)
			init();
		// Any value other than "true" (case-insensitive), including a typo, means false.
		return skipMobileIpcheck.equalsIgnoreCase("true");
	}
	/**
	 * Client AgentInfo(User-Agent) 검사에서 제외할 구문.
	 * @return the skipMobileAgentInfo
	 * @throws AgentException
	 */
	public static String getSkipMobileAgentInfo() throws AgentException {
		if(!initalized)
			init();
		return skipMobileAgentInfo;
	}
	/**
	 * SSOServer 와 통신 대기 시간.
	 * @return the timeout
	 * @throws AgentException
	 */
	public static int getTimeout() throws AgentException {
		if(!initalized)
			init();
		// This value is passed to setConnectTimeout, so it is milliseconds. A non-numeric value
		// throws NumberFormatException, and a negative value makes setConnectTimeout throw.
		return Integer.parseInt(timeout);
	}
	/**
	 * Token Idle Timeout 버퍼 시간.<br/>
	 * 인증토큰의 Idle Timeout 까지 설정하지 않을 경우의 버퍼 시간.
	 * @return the bufferTime
	 * @throws AgentException
	 */
	public static int getBufferTime() throws AgentException {
		if(!initalized)
			init();
		// A non-numeric value throws NumberFormatException, not AgentException.
		return Integer.parseInt(bufferTime);
	}
	/**
	 * 페이지 이동 옵션.
	 * @return the pageMoveOption
	 * @throws AgentException
	 */
	public static String getPageMoveOption() throws AgentException {
		if(!initalized)
			init();
		return pageMoveOption;
	}
	/**
	 * 페이지 이동 시 사용할 javascript 대상.
	 * @return the scriptTargetOption
	 * @throws AgentException
	 */
	public static String getScriptTargetOption() throws AgentException {
		if(!initalized)
			init();
		return scriptTargetOption;
	}
	/**
	 * SSOServer 에서 사용자가 해당시스템에 접근불가 상태인 경우 사용자에게 보여지는 페이지.
	 * @return the denyUrl
	 * @throws AgentException
	 */
	public static String getDenyUrl() throws AgentException {
		if(!initalized)
			init();
		return denyUrl;
	}
	/**
	 * 프락시 사용여부.
	 * @return the proxyUse
	 * @throws AgentException
	 */
	public static boolean getProxyUse() throws AgentException {
		if(!initalized)
			init();
		// Any value other than "true" (case-insensitive) means proxy off.
		return proxyUse.equalsIgnoreCase("true");
	}
	/**
	 * 프락시 접근 정보.
	 * @return the proxyInfo
	 * @throws AgentException
	 */
	public static String getProxyInfo() throws AgentException {
		if(!initalized)
			init();
		return proxyInfo;
	}
	
}
