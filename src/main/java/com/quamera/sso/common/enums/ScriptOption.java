/*
 * Defines the two script options Top and Self, whose toString returns that same name.
 */
package com.quamera.sso.common.enums;

public class ScriptOption {
	public static final ScriptOption Top = new ScriptOption("Top");
	public static final ScriptOption Self = new ScriptOption("Self");
	
	private final String opt;
	private ScriptOption(String opt)
	{
		this.opt = opt;
	}
	@Override
	public String toString()
	{
		return this.opt;
	}
}
