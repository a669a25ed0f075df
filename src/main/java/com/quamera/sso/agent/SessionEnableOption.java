package com.quamera.sso.agent;

/**
 * 중복 로그인 처리 시, 인증 API에서 인증 서버로부터 응답값에 대한 결과를 
 * 처리여부를 결정한다 .
 */
public class SessionEnableOption {
	/**
	 * With a private constructor these three are the only instances. Equality by == holds, and
	 * Invalid marks an unset or unrecognised option.
	 */
	public final static SessionEnableOption SessionEnabled = new SessionEnableOption("SessionEnabled");
	public final static SessionEnableOption SessionDisabled 	= new SessionEnableOption("SessionDisabled");
	/**
	 * 유효하지 않음.
	 */
	public final static SessionEnableOption Invalid 	= new SessionEnableOption("Invalid");

	/**
	 * Holds the name that toString returns, e.g. "SessionDisabled".
	 */
	final private String strSessionEnableOption;

	private SessionEnableOption(String strSessionEnableOption){
		this.strSessionEnableOption = strSessionEnableOption;
	}
	public String toString(){
		return strSessionEnableOption;
	}
}
