package com.quamera.sso.common.webservices;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.Calendar;
import java.util.UUID;

/**
 * A request envelope the agent sends; the layout is described in SSOFormat. The id is "SSOREQ"
 * followed by a random UUID in hex, and the request may be received until 5 minutes (UTC) after
 * it was made.
 */
public class SendRequest {
	/** Minutes a request stays valid */
	private static final int VALID_MINUTES = 5;

	/**
	 * The id is "SSOREQ" followed by 32 hex characters. substring(6) in toXml strips the prefix,
	 * so the signature salt is the UUID hex alone, which is what ReceiveRequest recomputes.
	 */
	private final String id = "SSOREQ" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * endTime is fixed when the object is created, so the 5-minute window runs from construction,
	 * not from toXml or the send.
	 */
	private final String endTime = Utility.dateFormat("yyyyMMddHHmmss", Utility.dateAdd(Utility.getUTCNow(), Calendar.MINUTE, VALID_MINUTES));
	private String method = Utility.EMPTY_STRING;
	private String version = Utility.EMPTY_STRING;
	private final StringBuilder data = new StringBuilder();

	/**
	 * @param ssoProvider
	 * 		provider the request goes to
	 */
	public SendRequest(SSOProvider ssoProvider) {
	}

	/**
	 * @param ssoSite
	 * 		site the request is made for
	 */
	public SendRequest(SSOSite ssoSite) {
	}

	public String getId() {
		return id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Adds key=URL-encoded value to the data, in call order.
	 * 
	 * @param key
	 * @param value
	 * @throws AgentException
	 */
	public void addData(String key, String value) throws AgentException {
		if (data.length() > 0) {
			data.append(',');
		}
		// Values are URL-encoded so that ',' or '=' inside a value cannot break the key=value
		// list. Keys are appended as given and must not contain either character.
		data.append(key).append('=').append(Utility.encodeUrl(value, "UTF-8"));
	}

	/**
	 * The signed envelope as XML (not yet encrypted).
	 * 
	 * @return String
	 * @throws AgentException
	 */
	public String toXml() throws AgentException {
		// The signature is taken over the encoded data text, exactly as it appears in the data
		// element.
		String signature = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, id.substring(6), data.toString());
		return "<ssoFormat>"
				+ "<id>" + id + "</id>"
				+ "<method>" + method + "</method>"
				+ "<version>" + version + "</version>"
				+ "<responseTo></responseTo>"
				+ "<endTime>" + endTime + "</endTime>"
				+ "<data>" + data + "</data>"
				+ "<signature>" + signature + "</signature>"
				+ "</ssoFormat>";
	}
}
