package com.quamera.sso.agent.enums;

public enum LogoutType {
	/**
	* SSO 시스템 로그아웃. - 다른 사이트에서도 로그아웃 됨.
	*/		
	AllLogout("AllLogout"), 
	/**
	* Site 만 로그아웃.
	*/		
	SiteLogout("SiteLogout"), 
	/**
	* 잘못된 정보.
	*/		
	Invalid("Invalid");
	
	private final String strLogoutType;
	private LogoutType(String logoutType){
		this.strLogoutType = logoutType;
	}
	/**
	 * Returns the same text as the constant name, including "Invalid".
	 */
	public String toString(){
		return this.strLogoutType;
	}
}
