package com.quamera.sso.agent.enums;

public enum SSOJoinOption {
	/**
	* SSO 에 등록된 사이트.
	*/		
	SSOJoin("SSOJoin"), 
	/**
	* SSO 에 등록되지 않은 사이트.
	*/		
	SSONoJoin("SSONoJoin"), 
	/**
	* 잘못된 정보.
	*/		
	Invalid("Invalid");
	
	private final String joinOption;
	private SSOJoinOption(String joinOption){
		this.joinOption = joinOption;
	}
	/**
	 * Returns the same text as the constant name, including "Invalid".
	 */
	public String toString(){
		return this.joinOption;
	}
}
