package com.quamera.sso.agent;

/**
 * 각종 오류 코드에 대한 상수 정의.
 */
public class ErrorCode {
	/**
	 * 에러 없는 정상 상태 
	 */
	public final static int NO_ERR 							= 	0;
	/**
	 * 아이디가 존재하지 않음. 
	 */
	public final static int ERR_NO_SUCH_ID					=	-1;
	/**
	 * 비밀번호가 틀림.
	 */
	public final static int ERR_WRONG_PASSWORD				=	-2;
	/**
	 * 계정이 잠김
	 */
	public final static int ERR_LOGIN_LOCK					=   -3;	
	/**
	 * 14세 미만 사용자 - 부모 동의 받지 않음
	 */
	public final static int ERR_NOT_AGREE_PARENT			=   -4;	
	/**
	 * PKI에 해당하는 id가 존재하지 않음
	 */
	public final static int ERR_NO_SUCH_PKIID				= 	-5;
	/**
	 * 14세 미만 사용자 - 부모 동의 대기 중
	 */
	public final static int ERR_WAIT_AGREE_PARENT			=   -6;
	/**
	 * 통합 동의 사이트가 아님
	 */
	public final static int ERR_UNIFY_AGREE_SITE			=   -7; 
	/**
	 * 요청한 사이트의 사용자 정보에 존재하지 않음
	 */
	public final static int ERR_NOT_EXIST_THISSITE_USERID	=   -8;
	/**
	 * 실명인증을 수행하지 않음
	 */
	public final static int ERR_NOT_CERTIFICATION_REALNAME	=   -9;
	/**
	 * 외국인 가입자로서 가입 확인 절차를 기다리는 중
	 */
	public final static int ERR_PENDINGFOREIGN				=   -10;
	/**
	 * 로그인 정보 중 IP가 일치하지 않음
	 */
	public final static int ERR_IP_NOT_MATCH                =   -12;
	/**
	 * OTP 요청 정보가 일치하지 않음
	 */
	public final static int ERR_OTP_INVALID                 =   -15;
	/**
	 * OTP 인증 정보 등록시 DB작업 오류
	 */
	public final static int ERR_OTP_DBHANDLE                =   -16;
	/**
	 * OTP 전송 정보가 없음.
	 */
	public final static int ERR_OTP_NOTSEND                 =   -17;
	/**
	 * OTP 발송 후 사용자 전화번호가 변경됨
	 */
	public final static int ERR_OTP_NOTMATCH_MOBILE         =   -18;
	/**
	 * OTP 발송 후 유효시간이 지남
	 */
	public final static int ERR_OTP_EXPIRED                 =   -19;
	/**
	 * 주어진 시간 동안 사용자가 로그인을 하지 않은 경우 강제 로그아웃
	 */
	public final static int ERR_LOGIN_TIMEOUT	            =	-21;
	/**
	 * 중앙 인증 서버 인증에 따른 응답 데이터 등 유입된 데이터 포맷 오류 및 위변조
	 */
	public final static int ERR_INVALID_CREDENTIAL	        =	-22;
	/**
	 * 웹 에이전트가 중앙 인증 서버 인증을 위한 데이터 암호화 처리 오류
	 */
	public final static int ERR_ENCRYPTION		            = 	-23;
	/**
	 * 중앙 인증 서버가 전달받은 데이터 복호화 오류
	 */
	public final static int ERR_DECRYPTION		            = 	-24;
	/**
	 * 중앙 인증 서버로부터 환경 설정 정보를 찾기 실패한 경우. 세부 에러는 로그 참조
	 */
	public final static int ERR_SITE_SETTING	            = 	-25;
	/**
	 * 중앙 인증 서버와 연결 오류
	 */
	public final static int ERR_SERVER_CONNECT	            = 	-26;	
	/**
	 * 웹 에이전트가 인증 요청시 권한이 없을 경우
	 */
	public final static int ERR_NO_PERMISSION		        = 	-27;
	/**
	 * 중앙 인증 서버로 부터 사용자 로그인 정보 확인하는데 오류 발생
	 */
	public final static int ERR_VERIFY_BY_SERVER	        = 	-28;
	/**
	 * 웹 에이전트에 정의되지 않은 오류. 로그 확인 필요
	 */
	public final static int ERR_UNKNOWN		                = 	-29;
	/**
	 * 중앙 인증 서버에서 해당 요청이 인증되지 않았음을 반환
	 */
	public final static int ERR_NOT_AUTHENTICATION	        = 	-30;	
	/**
	 * 인증 만료 시간이 지난 경우
	 */
	public final static int ERR_EXPIRE_TIMEOUT	            = 	-35;	
	/**
	 * 인증 요청한 WAS URL 에 대한 접근 권한 없음
	 */
	public final static int ERR_ACL_DENIED                  =   -36;
	/**
	 * TENANT 정보가 유효하지 않음
	 */
	public final static int ERR_INVALID_TENANT              =   -40;
	
	/**
	 * SSO 연동 서비스가 아니므로 통합인증 정책에 따라 연동 인증 참여로 설정되지 않을때
	 */
	public final static int NO_SERVICE_SSO					= 455;
	/**
	 * 서비스업체 인증 토큰(추출키인증)시 토큰이 유효하지 않음.
	 */
	public final static int ERR_FAIL_PROVIDER_TOKEN			= 458;
	
	/**
	 * 로그인 되어 있는 사용자로 SESSION 정보가 일치하지 않는 경우
	 */
	public final static int ERR_INVALID_SESSION_LOGON 		= 600;
	/**
	 * 로그인 되어 있는 사용자로 IP가 일치하지 않는 경우
	 */
	public final static int ERR_INVALID_SESSION_LOGINIP 	= 601;
	/**
	 * 로그온 SESSION 정보가 유효하지 않은 경우
	 */
	public final static int ERR_FAIL_LOGON_SESSION 			= 602;
	/**
	 * 마지막 우선 연결 SESSION이 유효하지 않은 경우
	 */
	public final static int ERR_FAIL_SSESSION_PROCESS_LASTPRIORITY 	= 603;	
	
		
	/**
	 * SSO 연동 환경 설정 상태 통보 알림 중 SSO 연동 도메인 환경설정 정보 오류 에러
	 */
	public final static int ERR_INVALID_SSOPROVIDER_DOMAIN	= 100;	
	
	/**
	 * SSO 연동 환경 설정 상태 통보 알림 중 설정 변경에 따른 캐시 백 영역의 관리 형식 변경 시
	 * 형식 파라메터의 오류 에러 (A | R 형식으로 전달 이외를 예외처리)
	 */	
	public final static int ERR_INVALID_NOTIFY_TYPE	= 101;	
	
	/**
	 * SSO 연동 환경 설정 상태 통보 알림 중 중앙 인증 서버가 정상적으로 
	 * PP1 웹 에이전트에 환경 설정 정보 (SSO 설정) 요청 시 처리 실패
	 */
	public final static int ERR_REQUEST_SSOCONFIG = 102;
	
	
	
	
	// 1000 대의 오류 코드는 사용자의 현재 상태와 관련된 오류를 모아 정의
	// 휴직, 퇴직, 사망, 상태 확인 불가, 입사일 정보 확인 불가 등
	/**
     * 휴직 상태의 사용자(1001).
     */
	public final static int CitiAuthEmployeeStatusL = 1001;
	/**
	 * 퇴직 상태의 사용자(1002).
	 */
	public final static int CitiAuthEmployeeStatusT = 1002;
	/**
	 * 휴직 상태의 사용자(1003).
	 */
	public final static int CitiAuthEmployeeStatusP = 1003;
	/**
	 * 사망으로 등록된 사용자(1004).
	 */
	public final static int CitiAuthEmployeeStatusD = 1004;
	/**
	 * 사용자 상태를 확인 할 수 없습니다(1005).
	 */
	public final static int CitiAuthEmployeeStatus = 1005;
	/**
	 * 사용자 입사일을 확인 할 수 없습니다(1006).
	 */
	public final static int CitiAuthHiredDateNull = 1006;
	/**
	 * 입사일 이전 로그인은 제한됩니다.(1007).
	 */
	public final static int CitiAuthHiredDateBeforLogin = 1007;
	/**
	 * 휴가상태의 사용자입니다.(1010).
	 */
	public final static int CitiAuthVacation = 1010;
	
	
	// 실제 Login 단계에서의 User 인증관련 정보
	// 계정의 Lock, Disable, 등과 같은 정보로 로그인 할 수 없는 경우의 오류.
	// 유저의 초기화나 만료와 같이 로그인을 제한하는 유저의 속성
	/**
     * 계정이 잠긴 사용자입니다.(1020).
     */
	public final static int CitiAuthUserStatusLock = 1020;	
	/**
     * 비활성화 혹은 삭제된 사용자입니다.(1021).
     */
	public final static int CitiAuthUserStatusDisable = 1021;	
	/**
     * 사용자 잠김 시도중 오류가 발생했습니다.(1022).
     */
	public final static int CitiAuthUserLockIMApiCall = 1022;	
	/**
     * 초기화된 비밀번호입니다. 비밀번호를 변경해주세요.(1030).
     */
	public final static int CitiAuthUserResetPwd = 1030;
	/**
     * 비밀번호 초기화 후 하루가 지나 폐기되었습니다. 비밀번호를 다시 초기화 해주세요.(1031).
     */
	public final static int CitiAuthUserResetPwdNotUsedOneMoreDay = 1031;
	/**
     * 비밀번호가 만료되었습니다. 비밀번호를 변경해주세요.(1032).
     */
	public final static int CitiAuthUserExpiredPwd = 1032;
}
