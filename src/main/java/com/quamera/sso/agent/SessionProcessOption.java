package com.quamera.sso.agent;

/**
 * 중복 로그인 처리 시, 인증 API에서 응답값에 대한 결과 결과를 
 * 처리할 때 진행 절차 결정에 대한 플래그이다.
 */
public class SessionProcessOption {
	/**
	 * 세션 정보를 확인하지 않음.
	 */
	public final static SessionProcessOption UnusedSession = new SessionProcessOption("UnusedSession");
	/**
	 * 우선 연결 유지. 기존의 로그인 세션 만료
	 */
	public final static SessionProcessOption FirstPriority = new SessionProcessOption("FirstPriority");
	/**
	 * 마지막에 연결한 세션 유지. 현재 연결 로그아웃시킴.
	 */
	public final static SessionProcessOption LastPriority = new SessionProcessOption("LastPriority");

	/**
	 * Unlike the other option types, this one has no Invalid instance, so every value names a real
	 * policy. A missing setting must be represented some other way, such as null.
	 */
	final private String strSessionProcessOption;

	private SessionProcessOption(String strSessionProcessOption){
		this.strSessionProcessOption = strSessionProcessOption;
	}
	/**
	 * Returns the constant's own name, e.g. "LastPriority".
	 */
	public String toString(){
		return strSessionProcessOption;
	}
}
