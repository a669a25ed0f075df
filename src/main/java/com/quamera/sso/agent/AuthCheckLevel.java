package com.quamera.sso.agent;

/**
 * AuthCheckLevel enables user to select authentication level.
 */
public class AuthCheckLevel {
	/**
	 * constructor.
	 * 
	 * @param checkLevel the authentication level.
	 */
	AuthCheckLevel(String checkLevel)
	{
		this.authCheckLevel = checkLevel;
	}
	
	/**
	 * returns the string representation of this authentication level.
	 *  
	 * @return the string representation of this authentication level.
	 */
	public String toString()
	{
		return authCheckLevel;
	}
	
	/**
	 * Levels are compared by reference because equals is not overridden; toString gives the code,
	 * from 1 for Basic up to 3 for High.
	 */
	public static final AuthCheckLevel Basic = new AuthCheckLevel("1");
	
	public static final AuthCheckLevel Medium = new AuthCheckLevel("2");
	
	public static final AuthCheckLevel High = new AuthCheckLevel("3");
	
	private final String authCheckLevel;
}
