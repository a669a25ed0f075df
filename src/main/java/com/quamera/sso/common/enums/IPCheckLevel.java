/*
 * Defines five IP check levels, each a single shared instance, from NoCheck (0) to CheckAll (4).
 */
package com.quamera.sso.common.enums;

public class IPCheckLevel {
	public static final IPCheckLevel NoCheck = new IPCheckLevel(0);
	public static final IPCheckLevel CheckFirst = new IPCheckLevel(1);
	public static final IPCheckLevel CheckSecond = new IPCheckLevel(2);
	public static final IPCheckLevel CheckThird = new IPCheckLevel(3);
	public static final IPCheckLevel CheckAll = new IPCheckLevel(4);
	
	private final int level;
	
	/**
	 * The constructor is private, so no other levels can be made; toString of CheckSecond gives
	 * "2".
	 */
	private IPCheckLevel(int level)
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
