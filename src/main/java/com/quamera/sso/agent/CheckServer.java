/*
 * Asks the SSO service over SOAP whether it is available, using the URL from the "sso" resource
 * bundle.
 */
package com.quamera.sso.agent;

import java.util.ResourceBundle;

public class CheckServer {

	public static boolean isAlive() {
		ResourceBundle res = null;
		String result = null;
		boolean bResult = false;
		// This lookup sits outside the try, so a missing bundle throws to the caller instead of
		// returning false.
		res = ResourceBundle.getBundle("sso");
		try {
			result = Util.callSoapWS("<CheckAvailable xmlns='http://ws.sso-vendor.example/'/>", "CheckAvailableResult", res.getString("WEBSSO_SSOSERVICE_URL"));
			if(result != null) {
				// Only the exact reply "true" counts as alive.
				bResult = "true".equals(result);
			}			
		} catch (Exception ex) {
			System.out.println(Util.getStackTrace(ex));
		}

		return bResult;
	}

	
}
