/*
 * Decrypts an encrypted web service reply and reads status fields from its root element's
 * attributes and from TimeCheckSession and DuplicatedInfo child elements. All the work happens in
 * the constructor. The getters then return the stored strings, and each one stays empty when its
 * attribute or element is absent.
 */
package com.quamera.sso.common.webservices;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WSResult {
	private String statusCode = "";
	private String serverErrorCode = "";
	private String configRevision = "";
	private String timeCheckSession = "";
	private String duplicationIP = "";
	private String duplicationTime = "";

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getServerErrorCode() {
		return this.serverErrorCode;
	}

	public String getConfigRevision() {
		return this.configRevision;
	}
	
	public String getTimeCheckSession() {
		return this.timeCheckSession;
	}
	
	public String getDuplicationIP() {
		return this.duplicationIP;
	}
	
	public String getDuplicationTime() {
		return this.duplicationTime;
	}

	public WSResult(String docString, CryptEncType encType, String encKey)
			throws AgentException, SAXException, ParserConfigurationException {
		try {
			try {
				SSOCrypt ssoCrypt = SSOCrypt.getInstance();
				// Any decryption failure is replaced by a FailedToDecrypt AgentException, so the
				// original cause is not carried.
				docString = ssoCrypt.Decrypt(encType, encKey, docString);
			} catch (Exception e) {
				throw new AgentException(AgentExceptionCode.FailedToDecrypt,
						"Failed decrypt webservice result.");
			}

			// An XML declaration is prepended, so the decrypted text must begin with its root
			// element. A declaration of its own would make parse throw a SAXException, which
			// propagates to the caller.
			docString = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>").append(docString).toString();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory
					.newDocumentBuilder()
					.parse(new InputSource(new StringReader(docString)));
			Element root = doc.getDocumentElement();
			// DOM getAttribute returns an empty string for a missing attribute, so these fields do
			// not become null.
			this.statusCode = root.getAttribute("statusCode");
			this.serverErrorCode = root.getAttribute("serverErrorCode");
			this.configRevision = root.getAttribute("configRevision");
			
			try{
				NodeList nodelist = root.getElementsByTagName("TimeCheckSession");
	            int nodeSize = nodelist.getLength();
	            // When several TimeCheckSession elements exist, the last one's value wins. Errors
	            // in this loop are swallowed, which keeps the empty default.
	            for(int i=0;i<nodeSize;i++){
	            Element section = (Element) nodelist.item(i);
	            this.timeCheckSession = section.getAttribute("value");
	            }
			}catch(Exception e){}
			
			try{
				NodeList nodelist = root.getElementsByTagName("DuplicatedInfo");
	            int nodeSize = nodelist.getLength();
	            // As above, the last DuplicatedInfo element supplies both userIP and logonTime, so
	            // the two values always come from the same element.
	            for(int i=0;i<nodeSize;i++){
	            Element section = (Element) nodelist.item(i);
	            this.duplicationIP = section.getAttribute("userIP");
	            this.duplicationTime = section.getAttribute("logonTime");
	            }
			}catch(Exception e){}
			
		} catch (UnsupportedEncodingException e1) {
			// An IOException only prints its trace, leaving the object with whatever fields were
			// already set.
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
