/*
 * Checked exception that carries an AgentExceptionCode and appends that code's number to the
 * message it reports.
 */
package com.quamera.sso.common;

public class AgentException extends Exception {
	
	private static final long serialVersionUID = 6359535911503014918L;
	private AgentExceptionCode exceptionCode=AgentExceptionCode.NoException;
	
	public AgentException(AgentExceptionCode exceptCode, Throwable t){
		super(t);
		exceptionCode = exceptCode;
	}
	
	public AgentException(AgentExceptionCode exceptCode, String msg){
		super(msg);
		exceptionCode = exceptCode;
	}
	
	public AgentException(AgentExceptionCode exCode){
		exceptionCode=exCode;
	}
	
	/**
	 * Reads the base Throwable message rather than the override, which avoids recursion. Example:
	 * message 'bad cookie' with InvalidCookieValue gives 'bad cookie, Exception Code = 13000005'.
	 */
	public String ToString(){
		String msg=Utility.EMPTY_STRING;
		
		if(!Utility.isNullOrEmpty(super.getMessage()))
		{
			msg=super.getMessage() + ", ";
		}
		
		msg += "Exception Code = " + exceptionCode.toString();
		
		return msg;
	}
	
	@Override
	public String getMessage()
	{
		return ToString();
	}
	
	public AgentExceptionCode getExceptionCode(){
		return exceptionCode;
	}
}
