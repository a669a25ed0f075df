/*
 * Maps integer result codes to user-facing Korean messages and defines the success and failure
 * flags and a message separator. HSTERRMESSAGE is filled once, in the instance initializer of an
 * anonymous Hashtable subclass. getMessage uses that table only to check whether a code is known,
 * then returns one of three fixed messages instead of the stored text.
 */
package com.quamera.sso.agent;

import java.util.Hashtable;

public class ErrorMessage
{
    /**
     * OK:성공
     */
    public static final String SUCCESSFLAG = "OK";

    /**
     * FAIL:실패
     */
    public static final String FAILFLAG = "FAIL";

    /**
     * 메시지구분자
     */
    public static final String  MSGSEP = "^";

    /**
     * 에러 메시지
     */

    public static final Hashtable<Integer, String> HSTERRMESSAGE = new Hashtable<Integer, String>(){
        // The anonymous subclass inherits Hashtable's Serializable, so it declares its own
        // serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // Keys combine positive codes (configuration, agent and user-status errors) with
            // negative codes reported by the central server. Insertion order has no effect, so -18
            // placed before -17 is harmless, but a repeated key would silently overwrite the
            // earlier text.
            put(  0, "오류가 발생하지 않았습니다.");

            put(100, "중앙 인증 도메인 파라메터가 전달되지 않았거나 올바르지 않습니다.");
            put(101, "환경설정 캐시 변경 통보 형식 파라메터가 전달되지 않았거나 올바르지 않습니다.");
            put(102, "중앙 인증 서버에 SSO 환경설정 정보를 요청하는데 실패했습니다.");

            /* SSO서버 인증오류 */
            put(-30, "중앙 인증 서버에서 해당 요청이 인증되지 않았음을 반환했습니다.");

            put( -1, "사용자 ID가 존재하지 않습니다.");
            put( -2, "입력된 사용자 비밀번호가 올바르지 않습니다.");
            put( -3, "사용자 계정이 잠겨있습니다.");
            put( -4, "14세 미만 사용자로 부모 동의를 받지 않았습니다.");
            put( -5, "PKI인증을 위한 사용자 ID가 존재하지 않습니다.");
            put( -6, "14세 미만 사용자로 부모 동의를 기다리는 중입니다.");
            put( -7, "통합 동의한 사이트가 아닙니다.");
            put( -8, "인증 확인 요청을 하였지만, 요청된 사이트의 사용자 정보에 존재하지 않습니다.");
            put( -9, "실명인증을 수행하지 않았습니다.");
            put(-10, "외국인 가입자로서 가입 확인 절차를 기다리는 중입니다.");
            put(-12, "로그인 확인에 실패했습니다. 로그인 정보 중 IP가 일치하지 않습니다.");
            put(-15, "OTP 인증번호가 일치하지 않습니다.");
            put(-16, "OTP 인증 도중 OTP DB 조작에 실패하였습니다.");
            put(-18, "OTP 인증정보를 발송한 휴대전화 번호와 등록된 휴대전화 번호가 일치하지 않습니다.");
            put(-17, "OTP 인증정보를 발송한 내역이 없습니다.");
            put(-19, "OTP 인증를 검증하기 위해서 소요된 시간이 제한 시간을 초과했습니다.");
            put(-21, "사용자의 인증 유휴시간이 경과하여 강제로 로그아웃되었습니다.");
            put(-22, "인증데이터 형식이 잘못되었습니다.");
            put(-23, "암호화 과정에서 에러가 발생하였습니다");
            put(-24, "복호화 과정에서 에러가 발생하였습니다.");
            put(-25, "사이트 설정정보 참조중 에러가 발생하였습니다.");
            put(-26, "인증 서버와 연결할 수 없습니다.");
            put(-27, "인증 과정 중 정의되지 않은 오류가 발생하였습니다.");
            put(-28, "인증 서버에서 사용자의 인증을 확인하는데 실패했습니다.");
            put(-29, "정의되지 않은 오류 입니다.");
            put(-35, "인증 만료 시간이 지났습니다.");

            /* 웹에이전트 */
            put(600, "로그인 되어 있는 사용자 입니다. SESSION 정보가 일치하지 않습니다");
            put(601, "로그인 되어 있는 사용자입니다. IP가 일치하지 않습니다.");
            put(602, "로그온 SESSION 정보가 유효하지 않습니다.");
            put(458, "인증 토큰이 유효하지 않습니다.");
            put(455, "통합인증 정책 상 통합인증 미 참여로 설정되어 있어 통합 인증을 사용할 수 없습니다.");
            put(-36, "인증 요청한 사이트에 접근할 수 있는 권한이 없습니다.");
            put(-40, "TENANT 정보가 유효하지 않습니다.");

            put(1001, "휴직상태의 사용자입니다(1001).");
            put(1002, "퇴직상태의 사용자 입니다(1002).");
            put(1003, "휴직상태의 사용자입니다(1003).");
            put(1004, "사망으로 등록된 사용자입니다(1004).");
            put(1005, "사용자 상태를 확인 할 수 없습니다(1005).");
            put(1010, "휴가상태의 사용자입니다.(1010).");
			put(1020, "계정이 잠긴 사용자입니다.(1020).");
			put(1021, "비활성화 혹은 삭제된 사용자입니다.(1021).");
            put(1006, "사용자 입사일를 확인 할 수 없습니다(1006).");
            put(1007, "입사일 이전 로그인은 제한됩니다.(1007).");
			put(1022, "사용자 잠금 시도중 오류가 발생했습니다.(1022).");

            put(1030, "초기화된 비밀번호입니다. 비밀번호를 변경해주세요.(1030).");
            put(1031, "비밀번호 초기화 후 하루가 지나 폐기되었습니다. 비밀번호를 다시 초기화 해주세요.(1031).");
            put(1032, "비밀번호가 만료되었습니다. 비밀번호를 변경해주세요.(1032).");
        }
    };

    public static String getMessage (int errorCode){
        String msg = "";
        // The int is autoboxed to an Integer for the lookup, so an unknown code such as 9999 falls
        // through to the "undefined error" branch.
        if (HSTERRMESSAGE.containsKey(errorCode)){
            // The ErrorCode constants are checked only after containsKey succeeds, so they produce
            // their special messages only when their values are also keys in the table.
            if(errorCode==ErrorCode.ERR_LOGIN_TIMEOUT){
        	   msg = "인증유휴 제한시간을 초과하였습니다. 다시 로그인해주세요.";
            }else if (errorCode==ErrorCode.ERR_FAIL_LOGON_SESSION){
        	   msg = "중복로그인이 감지되었습니다. 다시 로그인해주세요.";
            }else{
        	   // Every other known code, for example -2 or 1032, gets this same generic message,
        	   // so the detailed table text is available only by reading HSTERRMESSAGE directly.
        	   msg = "입력하신 사용자 정보가 올바르지 않습니다";
            }
        }else{
            // This text is identical to the -29 entry, so an unknown code and code -29 cannot be
            // told apart by their message.
            msg = "정의되지 않은 오류 입니다.";
        }

        return msg;
    }
}
