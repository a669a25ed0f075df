/*
 * Defines the two submit URL options ToRedirect and ToHtml, whose toString returns that same name.
 */
package com.quamera.sso.common.enums;

public class SubmitUrlOption {
	public static final SubmitUrlOption ToRedirect = new SubmitUrlOption("ToRedirect");
	public static final SubmitUrlOption ToHtml = new SubmitUrlOption("ToHtml");
	private final String opt;
	/**
	 * The constructor is private, so these two are the only instances, and the inherited equals
	 * compares by reference.
	 */
	private SubmitUrlOption(String opt)
	{
		this.opt = opt;
	}
	@Override
	public String toString()
	{
		return this.opt;
	}
}
