/*
 * Holds one proxy server's settings from the agent configuration. load takes the DNS name from the
 * node's required dns attribute, then copies the port, header names and URLs from matching child
 * elements. An SSOProviderProxy child is loaded into a new SSOProxyProvider, which
 * getProxyProvider later returns. Fields that no child sets keep their empty defaults.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSOProxyServer {

	// --- Variables ----------------------------------------------------------
	private String serverDNS = Utility.EMPTY_STRING;
	private String port = Utility.EMPTY_STRING;
	private String ipHeaderName = Utility.EMPTY_STRING;
	private String ipHeaderValue = Utility.EMPTY_STRING;
	private String dnsHeaderName = Utility.EMPTY_STRING;
	private String rootURLHeader = Utility.EMPTY_STRING;	// Name of the root URL header
	private String proxyLogonURL = Utility.EMPTY_STRING;
	private String proxyAccessDeniedURL = Utility.EMPTY_STRING;
	/**
	 * Null unless load met an SSOProviderProxy child, so getProxyProvider returns null for servers
	 * without one.
	 */
	private SSOProxyProvider proxyProvider = null;

	// --- Methods ------------------------------------------------------------
	public String getProxyServerDNS() {
		return serverDNS;
	}

	public String getProxyServerPort() {
		return port;
	}

	protected String getProxyIPHeaderName() {
		return ipHeaderName;
	}

	protected String getProxyIPHeaderValue() {
		return ipHeaderValue;
	}

	protected String getProxyDNSHeaderName() {
		return dnsHeaderName;
	}

	public String getProxyRootURLHeader() {
		return rootURLHeader;
	}

	protected String getProxyLogonURL() {
		return proxyLogonURL;
	}

	protected String getProxyAccessDeniedURL() {
		return proxyAccessDeniedURL;
	}

	protected SSOProxyProvider getProxyProvider() {
		return proxyProvider;
	}

	/**
	 * Load information about SSOProxyServer
	 * 
	 * @param node
	 * @throws Exception
	 */
	protected void load(final Node node) throws Exception {
		// getNamedItem returns null for a missing dns attribute, so this throws before any child
		// is read.
		serverDNS = node.getAttributes().getNamedItem("dns").getNodeValue();

		final NodeList childlist = node.getChildNodes();
		// Names match ignoring case and a repeated child replaces the earlier value; each repeated
		// SSOProviderProxy builds a fresh SSOProxyProvider and drops the previous one.
		for (int i = 0; i < childlist.getLength(); i++) {

			if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyPort")) {
				port = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyIPHeader")) {
				// ProxyIPHeader needs both a name and a value attribute. If value is missing, the
				// name is already stored when the exception is thrown.
				ipHeaderName = childlist.item(i).getAttributes().getNamedItem("name").getNodeValue();
				ipHeaderValue = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyDNSHeader")) {
				dnsHeaderName = childlist.item(i).getAttributes().getNamedItem("name").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyRootURLHeader")) {
				rootURLHeader = childlist.item(i).getAttributes().getNamedItem("name").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("SSOProviderProxy")) {
				proxyProvider = new SSOProxyProvider();
				proxyProvider.load(childlist.item(i));
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyLogonURL")) {
				proxyLogonURL = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ProxyAccessDeniedURL")) {
				proxyAccessDeniedURL = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
			}
		}
	}
}
