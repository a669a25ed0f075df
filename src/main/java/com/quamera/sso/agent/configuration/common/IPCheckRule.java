/*
 * Decides whether a request's client IP is close enough to the IP recorded in a token, under a
 * configurable level. The level is set from an int, and the mobile user-agent fragments are set
 * from an array. check lets a pair through when checking is off, when either address is not dotted
 * IPv4, or when the user agent contains a listed fragment. Otherwise it compares the leading
 * address parts.
 */
package com.quamera.sso.agent.configuration.common;

import com.quamera.sso.common.Utility;
import com.quamera.sso.common.enums.IPCheckLevel;

import java.util.regex.Pattern;

public class IPCheckRule {
	
	private static String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	
	private IPCheckLevel checkLevel = IPCheckLevel.NoCheck;
	private String[] mobileUserAgentList = null;

	public void setMobileUserAgentList(String[] userAgentList) {
		if (userAgentList != null) {
			this.mobileUserAgentList = null;
		}
		this.mobileUserAgentList = userAgentList;
	}

	/**
	 * Only 0 to 4 are mapped; any other value leaves the current level unchanged, and that level
	 * starts as NoCheck.
	 */
	public void setCheckLevel(int checkLevel) {
		if (checkLevel == 0) {
			this.checkLevel = IPCheckLevel.NoCheck;
		} else if (checkLevel == 1) {
			this.checkLevel = IPCheckLevel.CheckFirst;
		} else if (checkLevel == 2) {
			this.checkLevel = IPCheckLevel.CheckSecond;
		} else if (checkLevel == 3) {
			this.checkLevel = IPCheckLevel.CheckThird;
		} else if (checkLevel == 4) {
			this.checkLevel = IPCheckLevel.CheckAll;
		}
	}

	public boolean check(String userIP, String tokenIP, String userAgent) {
		// check if need not to verify
		if (this.checkLevel == IPCheckLevel.NoCheck) {
			return true;
		}
		// check if IP is not V4
		if (!Pattern.matches(ipv4Pattern, userIP)) {
			return true;
		}
		if (!Pattern.matches(ipv4Pattern, tokenIP)) {
			return true;
		}
		// by user agent
		if (mobileUserAgentList != null && mobileUserAgentList.length > 0) {
			for (int i = 0; i < mobileUserAgentList.length; i++) {
				if (userAgent.contains(mobileUserAgentList[i])) {
					return true;
				}
			}
		}
		// by IP level
		String[] userIPs = Utility.split(userIP, ".");
		String[] tokenIPs = Utility.split(tokenIP, ".");
		int endIndex = this.checkLevel.getValue();
		for (int startIndex = 0; startIndex < endIndex; startIndex++) {
			if (!userIPs[startIndex].equals(tokenIPs[startIndex])) {
				return false;
			}
		}
		return true;
	}

}
