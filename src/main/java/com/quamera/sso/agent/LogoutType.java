/*
 * Type-safe enumeration of logout kinds: the private constructor limits instances to the three
 * static constants, and toString returns each constant's name.
 */
package com.quamera.sso.agent;

/**
 * 로그아웃 종류.
 */
public class LogoutType {
	public final static LogoutType AllLogout 	= new LogoutType("AllLogout");
	public final static LogoutType SiteLogout 	= new LogoutType("SiteLogout");

	/**
	 * 유효하지 않음.
	 */
	public final static LogoutType Invalid		= new LogoutType("Invalid");
	
	private final String strLogoutType;
	
	private LogoutType(String strLogoutType){
		this.strLogoutType = strLogoutType;
	}
	
	public String toString(){
		return strLogoutType;
	}
	
}
