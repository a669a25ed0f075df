/*
 * Parses a decrypted service reply into read-only string fields. The constructor prepends an XML
 * declaration and parses with DOCTYPE declarations disallowed. It then reads three attributes from
 * the root element and scans for TimeCheckSession and DuplicatedInfo elements. Fields start as
 * empty strings, and DOM getAttribute returns an empty string for an absent attribute, so no
 * getter returns null.
 */
package com.quamera.sso.agent.webservice;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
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
		return statusCode;
	}

	public String getServerErrorCode() {
		return serverErrorCode;
	}

	public String getConfigRevision() {
		return configRevision;
	}

	public String getTimeCheckSession() {
		return timeCheckSession;
	}

	public String getDuplicationIP() {
		return duplicationIP;
	}

	public String getDuplicationTime() {
		return duplicationTime;
	}

	public WSResult(String docString) throws SAXException, ParserConfigurationException {
		Element root = null;

		try {
			// The declaration is added every time, so docString must not begin with its own XML
			// declaration, or the parse fails with a SAXException.
			docString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + docString;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc = parser.parse(new InputSource(new StringReader(docString)));
			root = doc.getDocumentElement();

			// A missing attribute leaves the field as an empty string, not null.
			statusCode = root.getAttribute("statusCode");
			serverErrorCode = root.getAttribute("serverErrorCode");
			configRevision = root.getAttribute("configRevision");

			// Any error in this block is swallowed, so timeCheckSession keeps its value and
			// construction goes on.
			try {
				// The search covers all descendants, and when several match, the last one wins;
				// for example, two elements with value 30 and then 60 leave 60.
				NodeList nodelist = root.getElementsByTagName("TimeCheckSession");

				int nodeSize = nodelist.getLength();

				for (int i = 0; i < nodeSize; i++) {
					Element section = (Element) nodelist.item(i);
					timeCheckSession = section.getAttribute("value");
				}
			} catch (Exception e) {
			}

			try {
				NodeList nodelist = root.getElementsByTagName("DuplicatedInfo");

				int nodeSize = nodelist.getLength();

				for (int i = 0; i < nodeSize; i++) {
					Element section = (Element) nodelist.item(i);
					// Both values come from the same element, so the IP and time always form a
					// pair from the last DuplicatedInfo found.
					this.duplicationIP = section.getAttribute("userIP");
					this.duplicationTime = section.getAttribute("logonTime");
				}

			} catch (Exception e)

			{
			}
		} catch (UnsupportedEncodingException e) {
			// I/O errors are only printed and the object is still built with whatever fields were
			// set, while SAXException and ParserConfigurationException reach the caller.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
