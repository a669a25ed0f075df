/*
 * Looks up user-facing text for a numeric error code in the ssomessage bundle, and holds
 * result-flag and separator constants.
 */
package com.quamera.sso.agent.exception;

import java.util.ResourceBundle;

public class ErrorMessage {
	public static final String SUCCESSFLAG = "OK";
	public static final String FAILFLAG = "FAIL";
	public static final String MSGSEP = "^";
	
	public static String getMessage(int errorCode) {
		String msg = "오류코드("+String.valueOf(errorCode)+")는 정의된 에러메시지가 없습니다.";
	    // A missing bundle throws out of this method; only a missing key is caught and returns the
	    // default text.
	    ResourceBundle resource = ResourceBundle.getBundle("ssomessage");
    	try{    		
        	msg = new String(resource.getString(String.valueOf(errorCode)));    
    	}catch(Exception ex){
        	ex.printStackTrace();
    	}
		return msg;
	}
}
