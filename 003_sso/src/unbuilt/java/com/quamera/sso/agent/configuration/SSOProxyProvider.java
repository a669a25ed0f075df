/*
 * Holds the provider settings of one proxy server. Each setting is read as a string from the value
 * attribute of a matching child element when SSOProxyServer.load meets an SSOProviderProxy
 * element.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSOProxyProvider {

	private String proxyDNS = Utility.EMPTY_STRING;
	private String port = Utility.EMPTY_STRING;
	private String virtualPath = Utility.EMPTY_STRING;
	private String removeVirtualPath = Utility.EMPTY_STRING;
	/**
	 * Kept as raw text; getProxyUseSSL turns it into a boolean.
	 */
	private String proxyUseSSL = Utility.EMPTY_STRING;


	// --- Methods ------------------------------------------------------------
	protected String getProxyProviderDNS() {
		return proxyDNS;
	}

	protected String getProxyProviderPort() {
		return port;
	}

	protected String getProxyProviderVirtualPath() {
		return virtualPath;
	}

	protected String getProxyProviderRemoveVirtualPath() {
		return removeVirtualPath;
	}

	protected boolean getProxyUseSSL() {
		// Converted on each call: true only for the text true in any case, so the empty default
		// and any other value give false.
		return proxyUseSSL.equalsIgnoreCase("true");
	}

	/**
	 * Load an SSOProxyProvider from an Agent Config File
	 * 
	 * @param node
	 * @throws Exception
	 */
	protected void load(final Node node) throws Exception {
		final NodeList childlist = node.getChildNodes();
		// Children are matched ignoring case. A matching child without a value attribute throws,
		// and a repeated child overwrites the earlier value.
		for (int i = 0; i < childlist.getLength(); i++) {

			if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyDNS")) {
				proxyDNS = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyPort")) {
				port = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyVirtualPath")) {
				virtualPath = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyRemoveVirtualPath")) {
				removeVirtualPath = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyUseSSL")) {
				proxyUseSSL = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			}
		}

	}
}
