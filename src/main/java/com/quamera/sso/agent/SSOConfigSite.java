/*
 * Holds one site's SSO configuration as a mutable bean: SSO domain, token and cookie names with
 * their encryption keys and type, join option, ACL flags, public IP, site domain and a cookie
 * list. Every field starts at a non-null default except the cookie list. Setters assign their
 * argument directly with no checks, and failure is carried in the fail flag and message instead of
 * by exceptions.
 */
package com.quamera.sso.agent;

/**
 * 중앙 인증 사용자로서 사용할 사이트에 대한 각종 설정 데이터 보관.
 */
public class SSOConfigSite {
    private String aclJoinYN ="";
    private String aclLogYN = "";
	
	/**
	 * Starts null, not empty, so readers must handle null until setCookieList runs; the array is
	 * stored and returned by reference, so changes by either side are shared.
	 */
	private CookieInfo cookieList[] = null;
		
	/**
	 * Changed only through setFail and setFailMessage; with these defaults a new instance reads as
	 * not failed with an empty message.
	 */
	private boolean fail = false;
	private String failMessage = "";

	private String publicIP = "";
	
	// 사이트 도메인
	private String siteDomain = "";
	
	private String ssoDomain = "";
	private String ssoDomainCookieEncKey = "";
	private String ssoDomainCookieName = "";
	/**
	 * Both enum-like fields default to their Invalid constant, marking the encryption type and
	 * join option as unset until their setters run.
	 */
	private CryptEncType ssoDomainEncType = CryptEncType.Invalid;
	private String ssoDomainTokenEncKey = "";
	private String ssoDomainTokenName = "";
	private SSOJoinOption ssoJoinOpt = SSOJoinOption.Invalid;
	
	public String getSSODomain(){
		return ssoDomain;
	}
	public void setSSODomain(String ssoDomain){
		this.ssoDomain = ssoDomain;
	}
	public String getSSODomainTokenName(){
		return ssoDomainTokenName;
	}
	public void setSSODomainTokenName(String ssoDomainTokenName){
		this.ssoDomainTokenName = ssoDomainTokenName;
	}
	
	public String getSSODomainTokenEncKey(){
		return ssoDomainTokenEncKey;
	}
	public void setSSODomainTokenEncKey(String ssoDomainTokenEncKey){
		this.ssoDomainTokenEncKey = ssoDomainTokenEncKey;
	}
	
	public CryptEncType getSSODomainEncType(){
		return ssoDomainEncType;
	}
	public void setSSODomainEncType(CryptEncType ssoDomainEncType){
		this.ssoDomainEncType = ssoDomainEncType;
	}
	public SSOJoinOption getSSOJoinOpt(){
		return ssoJoinOpt;
	}
	public void setSSOJoinOpt(SSOJoinOption ssoJoinOpt){
		this.ssoJoinOpt = ssoJoinOpt;
	}
	public String getSSODomainCookieName(){
		return ssoDomainCookieName;
	}
	public void setSSODomainCookieName(String ssoDomainCookieName){
		this.ssoDomainCookieName = ssoDomainCookieName;
	}
	public String getSSODomainCookieEncKey(){
		return ssoDomainCookieEncKey;
	}
	public void setSSODomainCookieEncKey(String ssoDomainCookieEncKey){
		this.ssoDomainCookieEncKey = ssoDomainCookieEncKey;
	}
	public CookieInfo[] getCookieList() {
		return cookieList;
	}
	public void setCookieList(CookieInfo[] cookieList) {
		this.cookieList = cookieList;
	}

	/**
	 * The site accessors read and write siteDomain, not the SSO domain held in ssoDomain.
	 */
	public String getSSOSite(){
		return siteDomain;
	}
	public void setSSOSite(String ssoSite){
		this.siteDomain = ssoSite;
	}
	
	public String getPublicIP(){
		return publicIP;
	}
	
	public String getACLJoinYN(){
        return this.aclJoinYN;
    }
	public void setACLJoinYN(String aclJoinYN){
	    this.aclJoinYN = aclJoinYN;
	}
    public String getACLLogYN(){
        return this.aclLogYN;
    }
    public void setACLLogYN(String aclLogYN){
        this.aclLogYN = aclLogYN;
    }
	public void setPublicIP(String sPublicIP){
		publicIP = sPublicIP;
	}

	public boolean isFail() {
		return fail;
	}
	public void setFail(boolean fail) {
		this.fail = fail;
	}

	public String getFailMessage() {
		return failMessage;
	}
	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}
}
