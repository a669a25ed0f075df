package com.quamera.sso.agent.exception;

/**
 * Codes are looked up by their decimal text as keys in the "ssomessage" bundle. Changing a number
 * orphans its message.
 */
public enum ErrorCode {
	/**
	* 에러 아님.
	*/
	NoException(0), 
	/**
	* 정의되지 않은 에러.
	*/
	NotDefined(1), 
	/**
	* SSO 에 조인하지 않음.
	*/
	NoJoinSSO(11020002), 
	/**
	* 인증 TOKEN 시간 초과.
	*/	
	TokenIdleTimeout(11030005), 
	/**
	* 인증 TOKEN 만료 시간.
	*/	
	TokenExpired(11030006), 
	/**
	* 전송된 Client IP 가 동일 하지 않음.
	*/	
	MismatchIP(11030007), 
	/**
	* 세션이 존재함. FirstPriority 옵션에서 처리.
	*/	
	Duplication_First_Priority(11060001), 
	/**
	* 세션이 존재함. LastPriority 옵션에서 처리.
	*/	
	Duplication_Last_Priority(11060002),
	/**
	* 사이트 접근 불가.
	*/		
	UserAccessDenied(11080002),
	/**
	* 암/복호화 실패.
	*/		
	FailedCrypt(13000000),
	/**
	* 암호화 실패.
	*/		
	FailedEncrypt(13000001),
	/**
	* 복호화 실패.
	*/		
	FailedDecrypt(13000002),
	/**
	* SSOServer 와 통신에 실패.
	*/		
	FailedToCallSSOService(13000003),
	/**
	* 필요한 설정을 설정파일(sso.properties)에서 설정하지 않음.
	*/		
	MissingConfig(13010002),	
	/**
	* 어플리케이션에서 접속모드에 맞는 처리를 구현하지 않음.
	*/		
	NotSupportAccessType(13010005),
	/**
	* 전송된 인증토큰을 처리하는데 인증토큰 구조에 문제가 있음.
	*/		
	InvalidTokenFormat(13040001);
	
	private final int errCode;
	private ErrorCode(int errCode){
		this.errCode = errCode;
	}
	/**
	 * Returns the numeric code as text, the form AgentException matches against and uses as the
	 * bundle key.
	 */
	public String toString(){
		return String.valueOf(this.errCode);
	}
	public int getValue(){
		return this.errCode;
	}	
}
