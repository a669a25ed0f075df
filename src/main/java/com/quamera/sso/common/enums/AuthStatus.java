/*
 * Defines a fixed set of SSO result codes, 0 for success and -1 to -4 for first access, failure,
 * unavailable and access denied.
 */
package com.quamera.sso.common.enums;

public class AuthStatus {
	public static final AuthStatus SSOSuccess = new AuthStatus(0);
	public static final AuthStatus SSOFirstAccess = new AuthStatus(-1);
	public static final AuthStatus SSOFail = new AuthStatus(-2);
	public static final AuthStatus SSOUnAvailable = new AuthStatus(-3);
	public static final AuthStatus SSOAccessDenied = new AuthStatus(-4);

	private final int status;
	
	private AuthStatus(int status)
	{
		this.status = status;
	}
	
	@Override
	public String toString()
	{
		// Returns the code as text, so SSOFail gives "-2".
		return String.valueOf(status);
	}
	
	public int getValue()
	{
		return this.status;
	}
}
