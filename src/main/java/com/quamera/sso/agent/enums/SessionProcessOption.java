package com.quamera.sso.agent.enums;

public enum SessionProcessOption {
	/**
	* 미사용 Session 허용.
	*/		
	UnusedSession("UnusedSession"), 		
	/**
	* 앞에서부터 설정된 프로세스 실행.
	*/		
	FirstPriority("FirstPriority"),
	/**
	* 뒤에서부터 설정된 프로세스 실행.
	*/		
	LastPriority("LastPriority");
	
	private final String strSessionProcessOption;
	private SessionProcessOption(String sessionProcessOption){
		this.strSessionProcessOption = sessionProcessOption;
	}
	/**
	 * Returns the same text as the constant name. Unlike the sibling option enums, this one has no
	 * Invalid value.
	 */
	public String toString(){
		return this.strSessionProcessOption;
	}
}
