package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;
import com.quamera.sso.common.enums.IPCheckLevel;

/**
 * <pre>
 * The IP Check Rule is used to check for IP tampering of tokens.
 * 1. Get IP check level
 * 2. Get the User-Agent header, check if the request came from a precautionary listed device.
 * 3. Check the request IP against the token IP to prevent tampering
 * </pre>
 */
public class IPCheckRule{

	// region - level -
	/**
	 * <pre>
	 * 0 = NoCheck
	 * 1 = Check first level match (e.g. 127)
	 * 2 = Check two level match (e.g. 127.0)
	 * 3 = Check three level match (e.g. 127.0.0)
	 * 4 = Check all level match (e.g. 127.0.0.1)
	 * </pre>
	 */
	private IPCheckLevel checkLevel = IPCheckLevel.NoCheck;
	// endregion - level -

	// region - Mobile User Agent List -
	private String[] mobileUserAgentList = null;
	/**
	 * Gets the list of Mobile user agents to check for
	 * 
	 * @return the USER-AGENT list
	 */
	public String[] getMobileUserAgentList(){
		return mobileUserAgentList;
	}

	/**
	 * Sets the list of Mobile user agents to check for
	 * 
	 * @param userAgentList
	 *            the list of Mobile user agents
	 */
	public void setMobileUserAgentList(String[] userAgentList){
		if(userAgentList != null){
			mobileUserAgentList = null;
		}
		
		mobileUserAgentList = userAgentList;
		
	}
	// endregion - Mobile User Agent List -
	
	/**
	 * Sets the check level enum from the configured int
	 * 
	 * @param checkLevel
	 *	 the level configured by user
	 */
	public void setCheckLevel(int checkLevel) {
		// Values outside 0 to 4 are ignored and the previous level is kept, which is NoCheck by
		// default.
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

	/**
	 * Check whether the client IP matched to the one included in the token or its device is mobile type
	 * 
	 * @param userIP
	 *            The client request-ip
	 * @param tokenIP
	 *            The IP get from the token-value
	 * @param userAgent
	 *            The value of the request "User-Agent" http-header
	 * @return the flag to indicate the IP is matched to each other or not
	 */
	public boolean check(String userIP, String tokenIP, String userAgent) {
		if (checkLevel == IPCheckLevel.NoCheck) {
			return true;
		}
		
		// A user agent containing any listed substring bypasses the IP comparison completely. The
		// match is case-sensitive, and userAgent must be non-null here.
		if (mobileUserAgentList != null) {
			for(int i=0; i < mobileUserAgentList.length; i++){
				if(userAgent.indexOf(mobileUserAgentList[i]) >= 0){
					return true;
				}
			}
		}

		boolean ok = true;
		String[] userIPs = Utility.split(userIP,".");
		String[] tokenIPs = Utility.split(tokenIP,".");
		
		int endIndex = checkLevel.getValue();
		if (userIPs.length < endIndex || tokenIPs.length < endIndex) {
			// An address with fewer dot-separated parts than the level, such as IPv6, must match as a whole.
			return userIP.equals(tokenIP);
		}
		for (int startIndex=0; startIndex < endIndex; startIndex++) {
			if (!userIPs[startIndex].equals( tokenIPs[startIndex])) {
				ok = false;
				break;
			}
		}
		return ok;
	}
}
