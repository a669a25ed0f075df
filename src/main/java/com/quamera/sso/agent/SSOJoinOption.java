package com.quamera.sso.agent;

/**
 * 인증 요청한 WAS가 중앙 인증 서비스를 이용할 것인지 하지 않을 것인지에 대한 정보.
 */
public class SSOJoinOption {
	/**
	 * Only these three instances exist, since the constructor is private, so == comparison is
	 * reliable.
	 */
	public final static SSOJoinOption SSOJoin = new SSOJoinOption("SSOJoin");
	public final static SSOJoinOption SSONoJoin = new SSOJoinOption("SSONoJoin");
	
	/**
	 * 유효하지 않음.
	 */
	public final static SSOJoinOption Invalid 	= new SSOJoinOption("Invalid");

	/**
	 * Holds the name that toString returns, e.g. "SSOJoin".
	 */
	final private String joinOption;

	private SSOJoinOption(String joinOption){
		this.joinOption = joinOption;
	}
	public String toString(){
		return joinOption;
	}
}
