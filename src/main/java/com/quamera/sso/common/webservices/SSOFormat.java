package com.quamera.sso.common.webservices;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The envelope the agent and the SSO server exchange; this class reads one (ReceiveRequest and
 * ReceiveResponse check it), SendRequest writes one.
 * 
 * <pre>
 * &lt;ssoFormat&gt;
 *   &lt;id&gt;SSOREQ5f0c...&lt;/id&gt;              unique id; the text after its 6th character salts the signature
 *   &lt;method&gt;CheckTimeout&lt;/method&gt;      service method
 *   &lt;version&gt;1&lt;/version&gt;                method version
 *   &lt;responseTo&gt;SSOREQ5f0c...&lt;/responseTo&gt;  a response: the id of the request it answers (empty in a request)
 *   &lt;endTime&gt;20250101093000&lt;/endTime&gt;    UTC, yyyyMMddHHmmss; the receiver refuses the envelope after it
 *   &lt;data&gt;token=a%2Bb,ssoSite=x&lt;/data&gt;  key=URL-encoded(UTF-8) value, joined by ','
 *   &lt;signature&gt;3b1f...&lt;/signature&gt;      hex SHA-256 of the bytes of id.substring(6) followed by the
 *                                           UTF-8 bytes of the data text; empty when the data is empty
 * &lt;/ssoFormat&gt;
 * </pre>
 * 
 * Each field is a child element of the root (the root's name is not checked), with no XML
 * declaration. On the wire the XML is SSOCrypt.encrypt(provider crypto type, provider crypto key,
 * xml), a hex string: the agent posts it as the form field "ssorequest", the server answers with it
 * as the response body, and a request the server sends through the browser arrives in the request
 * parameter "ssoRequest".
 */
public class SSOFormat {
	private String id;
	private String method;
	private String responseTo;
	private Date endTime;
	private String data;
	private String signature;

	/**
	 * Decrypts and parses an envelope.
	 * 
	 * @param ssoProvider
	 * 		provider whose crypto type and key the envelope is encrypted with
	 * @param encString
	 * 		hex of the encrypted envelope
	 * @throws AgentException
	 */
	protected SSOFormat(SSOProvider ssoProvider, String encString) throws AgentException {
		// Decryption is outside the try, so its failures propagate as SSOCrypt throws them and are
		// not rewrapped as a format error.
		String xml = SSOCrypt.getInstance().decrypt(ssoProvider.getCryptoType(), ssoProvider.getCryptoKey(), encString);
		try {
			// The envelope comes from outside; refuse DTDs and external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes the parse fail. The catch below turns that into
			// FailedToCallSSOService.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();

			// Fields are looked up by name, so their order in the envelope does not matter. The
			// version element is not read.
			id = getText(root, "id");
			method = getText(root, "method");
			responseTo = getText(root, "responseTo");
			// An endTime that is missing or malformed fails dateParse and is reported as an
			// invalid format.
			endTime = Utility.dateParse("yyyyMMddHHmmss", getText(root, "endTime"));
			data = getText(root, "data");
			signature = getText(root, "signature");
		} catch (Exception ex) {
			// Parse and date errors all surface as this single code, with only the cause's message
			// kept.
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Invalid sso message format. Caused:" + ex.getMessage());
		}
	}

	/**
	 * A missing element gives an empty string, not null. getElementsByTagName searches all
	 * descendants, so the first match in document order wins even when it is nested.
	 */
	private static String getText(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			return Utility.EMPTY_STRING;
		}
		return nodes.item(0).getTextContent();
	}

	public String getId() {
		return id;
	}

	public String getMethod() {
		return method;
	}

	public String getResponseTo() {
		return responseTo;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * @return the data text as signed (key=URL-encoded value,...)
	 */
	public String getData() {
		return data;
	}

	public String getSignature() {
		return signature;
	}
}
