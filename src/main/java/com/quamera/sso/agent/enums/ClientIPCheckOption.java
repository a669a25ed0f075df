package com.quamera.sso.agent.enums;

public enum ClientIPCheckOption {
	/**
	* IP검사 수행.
	*/		
	IPChecking("IPChecking"), 
	/**
	* Mobile 제외한 IP검사 수행.
	*/		
	IPCheckingSkipMobile("IPCheckingSkipMobile"), 
	/**
	* IP검사를 수행하지 않음.
	*/		
	IPNoChecking("IPNoChecking"), 
	/**
	* 잘못된 정보.
	*/		
	Invalid("Invalid");
	
	private final String strIPCheckOption;
	private ClientIPCheckOption(String option){
		this.strIPCheckOption = option;
	}
	/**
	 * Returns the same text as the constant name, so name() and toString() agree for every option.
	 */
	public String toString(){
		return this.strIPCheckOption;
	}
}
