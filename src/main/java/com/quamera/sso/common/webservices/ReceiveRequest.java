package com.quamera.sso.common.webservices;

import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Map;

/**
 * ReceiveRequest
 * After receiving a request, validate its expiry and signature, then URL-decode its data
 */
public class ReceiveRequest extends SSOFormat {
	/**
	 * Key value map for parameters
	 */
	private Map<String,String> dataMap = null;

	/**
	 * Constructor for ReceiveRequest
	 *
	 * @param ssoSite
	 * @param encString
	 * @throws AgentException
	 */
	public ReceiveRequest(SSOSite ssoSite, String encString) throws AgentException {
		// The superclass decrypts and parses the envelope first; the expiry and signature checks
		// then run before any values are decoded, so a rejected envelope never fills the map.
		super(ssoSite.getSsoProvider(), encString);
		validateData();
		doSuccess();
	}

	/**
	 * Validating data is correct and not expired, by checking validity of timestamp, and standard hash
	 *
	 * @throws AgentException
	 */
	private void validateData() throws AgentException {
		// Validate
		// 1. time check endTime > now
		if(getEndTime().before(Utility.getUTCNow())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The request was expired('" + getMethod() + "').");
		}
		// 2. check sign
		String hash = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, getId().substring(6), super.getData());
		// The salt is the id without its first six characters, as SendRequest builds it. Hex is
		// compared ignoring case, so the two sides may differ in letter case.
		if(false == hash.equalsIgnoreCase(getSignature())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The sign value is different('" + getMethod() + "').");
		}
	}

	/**
	 * Successfully got the data from the sender and make hashmap data
	 *
	 * @throws AgentException
	 */
	private void doSuccess() throws AgentException {
		if(Utility.isNullOrEmpty(super.getData())) {
			return;
		}

		// The signature covers the URL-encoded text, so values are decoded only after it has been
		// checked. Splitting on ',' and '=' works because encoded values contain neither
		// character.
		dataMap = Utility.toMap(super.getData(), ",", "=");
		for(Map.Entry<String, String> entry : dataMap.entrySet()) {
				String decodeValue = Utility.decodeUrl(entry.getValue(), "UTF-8");
				dataMap.put(entry.getKey(), decodeValue);
		}
	}

	/**
	 * Return data in the map if the given key exists
	 *
	 * @param key the unique key to search for in key-value map
	 * @return String the value for the key
	 */
	public String getData(String key) {
		// An absent key, empty data and an empty value all give "", never null, so callers cannot
		// tell these cases apart.
		if(null == dataMap || dataMap.isEmpty()) {
			return "";
		}
		if(false == dataMap.containsKey(key)) {
			return "";
		}
		return dataMap.get(key);
	}
}
