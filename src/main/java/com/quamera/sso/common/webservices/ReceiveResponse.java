/*
 * Checks and unpacks a response from the agent service. The SSOFormat constructor receives the
 * provider and the encrypted text. The response is then rejected if its end time has passed, if it
 * answers a different request id, or if its signature does not match. Only after those checks is
 * the data turned into a key-value map with URL-decoded values, which getData reads.
 */
package com.quamera.sso.common.webservices;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Map;

public class ReceiveResponse extends SSOFormat {
	private Map<String,String> dataMap = null;

    /**
     * constructor
     * @param ssoProvider
     * @param encString
     * @param requestID
     * @throws AgentException
     */
	public ReceiveResponse(SSOProvider ssoProvider, String encString, String requestID) throws AgentException {
		super(ssoProvider, encString);
		// Validation runs before doSuccess, so a rejected response throws from the constructor and
		// no map is ever built for it.
		validateData(requestID);
		doSuccess();
	}

    /**
     * validate the data
     * @param requestID
     * @throws AgentException
     */
	private void validateData(String requestID) throws AgentException {
		// Validate
		// 1. time check getEndTime() > now
		if(getEndTime().before(Utility.getUTCNow())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The response was expired('" + getMethod() + "').");
		}
		// 2. check requestID = getResponseTo()
		if(false == requestID.equals(getResponseTo())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The responseTo value is different from requestID.");
		}
		// 3. check sign
		String hash = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, getId().substring(6), super.getData());
		// The expected signature is a SHA256 value over the raw data, keyed by the id from its
		// seventh character on, and the comparison ignores case.
		if(false == hash.equalsIgnoreCase(getSignature())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The sign value is different('" + getMethod() + "').");
		}
	}

    /**
     * decoding the dataMap
     * @throws AgentException
     */
	private void doSuccess() throws AgentException {
		if(Utility.isNullOrEmpty(super.getData())) {
			return;
		}
		dataMap = Utility.toMap(super.getData(), ",", "=");
		for ( Map.Entry<String, String> entry : dataMap.entrySet() ) {
			String decodeValue = "";
			decodeValue = Utility.decodeUrl(entry.getValue(), "UTF-8");

			// Each value is replaced in place by its UTF-8 URL-decoded form.
			dataMap.put(entry.getKey(), decodeValue);
		}
	}

    /**
     * get the data value for the given key
     * @param key
     * @return String
     * @throws AgentException
     */
	public String getData(String key) throws AgentException {
		// A missing map, an empty map and an unknown key all give an empty string rather than
		// null.
		if(null == dataMap || dataMap.isEmpty()) {
			return "";
		}
		if(false == dataMap.containsKey(key)) {
			return "";
		}
		return dataMap.get(key);
	}
}
