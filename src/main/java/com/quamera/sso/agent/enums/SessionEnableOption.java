package com.quamera.sso.agent.enums;

public enum SessionEnableOption {
	/**
	* 서버에서 세션 사용.
	*/		
	SessionEnabled("SessionEnabled"), 		
	/**
	* 서버에서 세션 미 사용.
	*/		
	SessionDisabled("SessionDisabled"),
	/**
	* 잘못된 정보.
	*/		
	Invalid("Invalid");
	
	private final String strSessionEnableOption;
	private SessionEnableOption(String sessionEnableOption){
		this.strSessionEnableOption = sessionEnableOption;
	}
	/**
	 * Returns the same text as the constant name, including "Invalid".
	 */
	public String toString(){
		return this.strSessionEnableOption;
	}
}
