/*
 * Checked exception pairing an ErrorCode with a message looked up in the ssomessage resource
 * bundle under the code's numeric string. Constructors take the code directly or find it by number
 * or string, and toString prints the message followed by the code in parentheses, e.g.
 * "text(13010002)".
 */
package com.quamera.sso.agent.exception;

import com.quamera.sso.agent.utils.StrUtil;

import java.util.ResourceBundle;

public class AgentException extends Exception {	
	private static final long serialVersionUID = 6359535911503014918L;	
	private ErrorCode errorCode = ErrorCode.NoException;
	private String errroMsg = "";
	public AgentException(ErrorCode exceptCode, String msg){
		super(msg);		
		this.errorCode = exceptCode;
		// With extra text, the message is the bundle text followed by that text; without it, the
		// message stays empty instead of falling back to the bundle text.
		if(!StrUtil.isNullOrEmpty(msg)){
			this.errroMsg = getBundleMessage() + msg;
		}
	}
	public AgentException(ErrorCode code){		
		this.errorCode = code;
		this.errroMsg = getBundleMessage();
	}
	/**
	 * Matches the number against each code's decimal string; an unknown number keeps NoException
	 * with an empty message.
	 */
	public AgentException(int code){
		for(ErrorCode type : ErrorCode.values()){
			if(type.toString().equalsIgnoreCase(String.valueOf(code))){
				this.errorCode = type;
				this.errroMsg = getBundleMessage();
				break;
			}
		}
	}
	public AgentException(String code){
		for(ErrorCode type : ErrorCode.values()){
			if(type.toString().equalsIgnoreCase(code)){
				this.errorCode = type;
				this.errroMsg = getBundleMessage();
				break;
			}
		}
	}

	@Override
	public String toString() {
		return this.errroMsg + "(" + this.errorCode.toString() + ")";
	}
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public String getErrroMsg() {
		return errroMsg;
	}
	public void setErrroMsg(String errroMsg) {
		this.errroMsg = errroMsg;
	}
    /**
     * A missing bundle or key yields an empty string, because every exception here is swallowed.
     */
    public String getBundleMessage(){
        String msg = "";
        try{
	        ResourceBundle resource = ResourceBundle.getBundle("ssomessage");	        
	        msg = new String(resource.getString(this.errorCode.toString()));
        }catch(Exception e){

        }
        return msg;
    }
}
