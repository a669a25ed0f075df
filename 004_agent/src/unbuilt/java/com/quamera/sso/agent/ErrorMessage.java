package com.quamera.sso.agent;

/**
 * 각종 오류 메시지에 대한 메시지 제공.
 */
public class ErrorMessage {
    //SSO 에서 구분자.
    public final static String SUCCESSFLAG = "OK";
    /**
     * FAILFLAG and SUCCESSFLAG are the status words for an SSO result, and MSGSEP is the delimiter
     * placed between parts of a result string. Changing any of them breaks whatever splits or
     * compares those strings.
     */
    public final static String FAILFLAG = "FAIL";
    public final static String MSGSEP = "^";
	
	/**
	 * 주어진 오류코드에 해당하는 한글 오류 메시지를 제공한다.
	 * @param errorCode - 오류 코드 값
	 * @return 오류 메시지
	 */
	public static String getMessage(int errorCode){
		// An unknown code matches no case, so the method returns this empty string rather than
		// null or an exception.
		String msg = "";
		
		// Every ErrorCode value has its own case except ERR_FAIL_SSESSION_PROCESS_LASTPRIORITY
		// (603). That code therefore falls through to the empty message.
		switch(errorCode){
		// Case labels must be compile-time constants, so a new ErrorCode value has to stay a
		// static final int with a literal initializer to be usable here.
		case ErrorCode.NO_ERR:
			msg	= "오류가 발생하지 않았습니다.";
			break;
			//아이디가 존재하지 않음. 
		case ErrorCode.ERR_NO_SUCH_ID:
			msg	= "사용자 ID가 존재하지 않습니다.";
			break;
			//비밀번호가 틀림
		case ErrorCode.ERR_WRONG_PASSWORD:
			msg = "입력된 사용자 비밀번호가 올바르지 않습니다.";
			break;
			//계정이 잠김
		case ErrorCode.ERR_LOGIN_LOCK:
			msg	= "사용자 계정이 잠겨있습니다.";
			break;
			//14세 미만 사용자 - 부모 동의 받지 않음
		case ErrorCode.ERR_NOT_AGREE_PARENT:
			msg = "14세 미만 사용자로 부모 동의를 받지 않았습니다.";
			break;
			//PKI에 해당하는 id가 존재하지 않습니다.
		case ErrorCode.ERR_NO_SUCH_PKIID:
			msg	= "PKI인증을 위한 사용자 ID가 존재하지 않습니다.";
			break;
			//14세 미만 사용자 - 부모 동의 대기 중
		case ErrorCode.ERR_WAIT_AGREE_PARENT:
			msg	= "14세 미만 사용자로 부모 동의를 기다리는 중입니다.";
			break;
			//통합 동의 사이트가 아님
		case ErrorCode.ERR_UNIFY_AGREE_SITE:
			msg	= "통합 동의한 사이트가 아닙니다.";
			break;
			//요청한 사이트의 사용자 정보에 존재하지 않음
		case ErrorCode.ERR_NOT_EXIST_THISSITE_USERID:
			msg	= "인증 확인 요청을 하였지만, 요청된 사이트의 사용자 정보에 존재하지 않습니다.";
			break;
			//실명인증을 수행하지 않음
		case ErrorCode.ERR_NOT_CERTIFICATION_REALNAME:
			msg	= "실명인증을 수행하지 않았습니다.";
			break;
			//외국인 가입자로서 가입 확인 절차를 기다리는 중
		case ErrorCode.ERR_PENDINGFOREIGN:
			msg	= "외국인 가입자로서 가입 확인 절차를 기다리는 중입니다.";
			break;			
			//로그인 정보 중 IP가 일치하지 않음
		case ErrorCode.ERR_IP_NOT_MATCH:
			msg = "로그인 확인에 실패했습니다. 로그인 정보 중 IP가 일치하지 않습니다.";
			break;						
			//OTP 요청 정보가 일치하지 않음
		case ErrorCode.ERR_OTP_INVALID:
			msg = "OTP 인증번호가 일치하지 않습니다.";
			break;
			//OTP 인증 정보 등록시 DB작업 오류
		case ErrorCode.ERR_OTP_DBHANDLE:
			msg = "OTP 인증 도중 OTP DB 조작에 실패하였습니다.";
			break;	
			//OTP 전송 정보가 없음
		case ErrorCode.ERR_OTP_NOTSEND:
			msg = "OTP 인증정보를 발송한 내역이 없습니다.";
			break;	
			//OTP 발송 후 사용자 전화번호가 변경됨
		case ErrorCode.ERR_OTP_NOTMATCH_MOBILE:
			msg = "OTP 인증정보를 발송한 휴대전화 번호와 등록된 휴대전화 번호가 일치하지 않습니다.";
			break;	
			//OTP 발송 후 유효시간이 지남
		case ErrorCode.ERR_OTP_EXPIRED:
			msg = "OTP 인증를 검증하기 위해서 소요된 시간이 제한 시간을 초과했습니다.";
			break;					
			//주어진 시간 동안 사용자가 로그인을 하지 않은 경우 강제 로그아웃
		case ErrorCode.ERR_LOGIN_TIMEOUT:
			msg = "사용자의 인증 유휴시간이 경과하여 강제로 로그아웃되었습니다.";
			break;
			//중앙 인증 서버 인증에 따른 응답 데이터 등 유입된 데이터 포맷 오류 및 위변조
		case ErrorCode.ERR_INVALID_CREDENTIAL:
			msg = "인증데이터 형식이 잘못되었습니다.";
			break;
			//웹 에이전트가 중앙 인증 서버 인증을 위한 데이터 암호화 처리 오류
		case ErrorCode.ERR_ENCRYPTION:
			msg = "암호화 과정에서 에러가 발생하였습니다";
			break;
			//중앙 인증 서버가 전달받은 데이터 복호화 오류
		case ErrorCode.ERR_DECRYPTION:
			msg = "복호화 과정에서 에러가 발생하였습니다.";
			break;
			//중앙 인증 서버로부터 환경 설정 정보를 찾기 실패한 경우. 세부 에러는 로그 참조
		case ErrorCode.ERR_SITE_SETTING:
			msg = "사이트 설정정보 참조중 에러가 발생하였습니다.";
			break;			
			//중앙 인증 서버와 연결 오류
		case ErrorCode.ERR_SERVER_CONNECT:
			msg = "인증 서버와 연결할 수 없습니다.";
			break;	
			//웹 에이전트가 인증 요청시 권한이 없을 경우
		case ErrorCode.ERR_NO_PERMISSION:
			msg = "인증확인 작업에 실패했습니다.";
			break;
			//중앙 인증 서버로 부터 사용자 로그인 정보 확인하는데 오류 발생
		case ErrorCode.ERR_VERIFY_BY_SERVER:
			msg = "인증 서버에서 사용자의 인증을 확인하는데 실패했습니다.";
			break;
			//웹 에이전트에 정의되지 않은 오류. 로그 확인 필요
		case ErrorCode.ERR_UNKNOWN:
			msg = "정의되지 않은 오류 입니다.";
			break;
		// There is no Korean line comment above this case, but the message still mirrors the
		// ErrorCode description.
		case ErrorCode.ERR_NOT_AUTHENTICATION:
			msg = "중앙 인증 서버에서 해당 요청이 인증되지 않았음을 반환했습니다.";
			break; 
			//인증 만료 시간이 지난 경우
		case ErrorCode.ERR_EXPIRE_TIMEOUT:
			msg = "인증 만료 시간이 지났습니다.";
			break; 
			//인증 요청한 WAS URL 에 대한 접근 권한 없음
		case ErrorCode.ERR_ACL_DENIED:
			msg = "인증 요청한 사이트에 접근할 수 있는 권한이 없습니다.";
			break;
		case ErrorCode.ERR_INVALID_TENANT:
			msg = "TENANT 정보가 유효하지 않습니다.";
			break;
			
			//SSO 연동 서비스가 아니므로 통합인증 정책에 따라 연동 인증 참여로 설정되지 않을때
	    case ErrorCode.NO_SERVICE_SSO:
	    	msg = "통합인증 정책 상 통합인증 미 참여로 설정되어 있어 통합 인증을 사용할 수 없습니다.";
            break;	
	    // The 455 and 458 codes are positive, unlike the negative login errors, so callers cannot
	    // treat "negative means failure" as a complete rule.
	    case ErrorCode.ERR_FAIL_PROVIDER_TOKEN:
	    	msg = "인증 토큰이 유효하지 않습니다.";
            break;	
			
	    // The 600-range session codes share this switch, so each numeric value must stay unique
	    // across all groups; a duplicate case label would not compile.
	    case ErrorCode.ERR_INVALID_SESSION_LOGON:
	    	msg = "로그인 되어 있는 사용자 입니다. SESSION 정보가 일치하지 않습니다";
            break;	
	    case ErrorCode.ERR_INVALID_SESSION_LOGINIP:
	    	msg = "로그인 되어 있는 사용자입니다. IP가 일치하지 않습니다.";
            break;	
	    case ErrorCode.ERR_FAIL_LOGON_SESSION:
	    	msg = "로그온 SESSION 정보가 유효하지 않습니다.";
            break;	
	    // The 1000-range messages embed their own code in parentheses. Editing a code in ErrorCode
	    // means editing the matching text here too.
	    case ErrorCode.CitiAuthEmployeeStatusL:
	    	msg = "휴직상태의 사용자입니다(1001).";
            break;	
	    case ErrorCode.CitiAuthEmployeeStatusT:
	    	msg = "퇴직상태의 사용자 입니다(1002).";
            break;	
	    // P and L share the same leave-of-absence message, so a reader sees identical text for
	    // 1001 and 1003.
	    case ErrorCode.CitiAuthEmployeeStatusP:
	    	msg = "휴직상태의 사용자입니다(1003).";
            break;	
	    case ErrorCode.CitiAuthEmployeeStatusD:
	    	msg = "사망으로 등록된 사용자입니다(1004).";
            break;
	    case ErrorCode.CitiAuthEmployeeStatus:
	    	msg = "사용자 상태를 확인 할 수 없습니다(1005).";
            break;	
	    case ErrorCode.CitiAuthHiredDateNull:
	    	msg = "사용자 입사일를 확인 할 수 없습니다(1006).";
            break;	
	    case ErrorCode.CitiAuthHiredDateBeforLogin:
	    	msg = "입사일 이전 로그인은 제한됩니다.(1007).";
            break;
	    case ErrorCode.CitiAuthVacation:
	    	msg = "휴가상태의 사용자입니다.(1010).";
            break;
	    case ErrorCode.CitiAuthUserStatusLock:
	    	msg = "계정이 잠긴 사용자입니다.(1020).";
            break;
	    case ErrorCode.CitiAuthUserStatusDisable:
	    	msg = "비활성화 혹은 삭제된 사용자입니다.(1021).";
            break;
	    case ErrorCode.CitiAuthUserLockIMApiCall:
	    	msg = "사용자 잠김 시도중 오류가 발생했습니다.(1022).";
            break;
	    case ErrorCode.CitiAuthUserResetPwd:
	    	msg = "초기화된 비밀번호입니다. 비밀번호를 변경해주세요.(1030).";
            break;
	    case ErrorCode.CitiAuthUserResetPwdNotUsedOneMoreDay:
	    	msg = "비밀번호 초기화 후 하루가 지나 폐기되었습니다. 비밀번호를 다시 초기화 해주세요.(1031).";
            break;
	    case ErrorCode.CitiAuthUserExpiredPwd:
	    	msg = "비밀번호가 만료되었습니다. 비밀번호를 변경해주세요.(1032).";
            break;	
	    // The 100-range notification codes sit after the 1000-range ones; order does not matter in
	    // a switch.
	    case ErrorCode.ERR_INVALID_SSOPROVIDER_DOMAIN:
	    	msg = "중앙 인증 도메인 파라메터가 전달되지 않았거나 올바르지 않습니다.";
            break;
	    case ErrorCode.ERR_INVALID_NOTIFY_TYPE:
	    	msg = "환경설정 캐시 변경 통보 형식 파라메터가 전달되지 않았거나 올바르지 않습니다.";
            break;
	    case ErrorCode.ERR_REQUEST_SSOCONFIG:
	    	msg = "중앙 인증 서버에 SSO 환경설정 정보를 요청하는데 실패했습니다.";
            break;                        
		}
		
		return msg;
	}
}
