package com.quamera.sso.agent.enums;

public enum AuthStatus {
	/**
	* SSO 인증 성공.
	*/		
	SSOSuccess("0"), 
	/**
	* SSO 초회 접속.
	*/		
	SSOFirstAccess("-1"), 
	/**
	* SSO 인증 실패.
	*/		
	SSOFail("-2"), 
	/**
	* SSO WAS 접근 불가.
	*/		
	SSOUnAvaliable("-3"), 
	/**
	* SSO 접근 거부.
	*/		
	SSOAccessDenied("-4");
	
	private final String aStatus;
	private AuthStatus(String aStatus){
		this.aStatus = aStatus;
	}
	/**
	 * Returns the status code, zero for success and negative for the rest, not the constant name.
	 */
	public String toString(){
		return this.aStatus;
	}
}
