package com.quamera.sso.agent;

/**
 * AuthStatus provides a set of status on authentication.
 */
public class AuthStatus {
	
	/**
	 * Constructor with a string value representation of the status.
	 * 
	 * @param aStatus the string value representation of the status.
	 */
	private AuthStatus(String aStatus)
	{
		this.aStatus = aStatus;
	}
	
	/**
	 * returns the string value representation of this authentication status.
	 *  
	 * @return the string value representation of this authentication status.
	 */
	public String toString()
	{
		return aStatus;
	}
	
	/**
	 * The constructor is private, so these five constants are the only instances and can be
	 * compared with ==; success is 0, every other status negative.
	 */
	public static final AuthStatus SSOSuccess = new AuthStatus("0");
	
	public static final AuthStatus SSOFirstAccess = new AuthStatus("-1");
	
	public static final AuthStatus SSOFail = new AuthStatus("-2");
	
	public static final AuthStatus SSOUnAvaliable = new AuthStatus("-3");
	
	public static final AuthStatus SSOAccessDenied = new AuthStatus("-4");
	
	private final String aStatus;
}
