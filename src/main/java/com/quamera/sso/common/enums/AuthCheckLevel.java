/*
 * Defines a fixed set of four authentication check levels, Basic through Extreme, numbered 1 to 4.
 */
package com.quamera.sso.common.enums;

public class AuthCheckLevel {
	public static final AuthCheckLevel Basic = new AuthCheckLevel(1);
	public static final AuthCheckLevel Medium = new AuthCheckLevel(2);
	public static final AuthCheckLevel High = new AuthCheckLevel(3);
	public static final AuthCheckLevel Extreme = new AuthCheckLevel(4);
	
	private final int level;
	
	/**
	 * The constructor is private, so only these four exist; toString gives the number as text, and
	 * High becomes "3".
	 */
	private AuthCheckLevel(int level)
	{
		this.level = level;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(level);
	}
	
	public int getValue()
	{
		return this.level;
	}
}
