/*
 * Holds the settings of one proxy server: its DNS name from the node's dns attribute, plus its
 * port, SSL flag, and header names and values from named child elements. An SSOProviderProxy child
 * builds a nested SSOProxyProvider, so getProxyProvider stays null when that child is absent. All
 * settings are kept as raw strings, the SSL flag included.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Storing the providerProxyServer setting.
 */
public class SSOProxyServer {

	private String serverDNS = Utility.EMPTY_STRING;
	private String proxyUseSSL = Utility.EMPTY_STRING;
	private String port = Utility.EMPTY_STRING;
	private String ipHeaderName = Utility.EMPTY_STRING;
	private String ipHeaderValue = Utility.EMPTY_STRING;
	private String dnsHeaderName = Utility.EMPTY_STRING;
	private String rootURLHeader = Utility.EMPTY_STRING;
	private SSOProxyProvider proxyProvider = null;

	/**
     * get proxy server DNS
	 * 
	 * @return
	 */
	public String getProxyServerDNS() {
		return this.serverDNS;
	}

	/**
     *get proxy server Port
	 * 
	 * @return
	 */
	public String getProxyServerPort() {
		return this.port;
	}

	/**
     *get proxy server UseSSL
	 * 
	 * @return
	 */
	public String getProxyUseSSL() {
		// Returns the raw configured text, empty by default; unlike SSOProxyProvider, no boolean
		// conversion happens here.
		return this.proxyUseSSL;
	}

	/**
     *get proxy server Header Name
	 * 
	 * @return
	 */
	public String getProxyIPHeaderName() {
		return this.ipHeaderName;
	}

	/**
     *get proxy server Header Value
	 * 
	 * @return
	 */
	protected String getProxyIPHeaderValue() {
		return this.ipHeaderValue;
	}

	/**
     *get proxy server DNSHeaderName
	 * 
	 * @return
	 */
	protected String getProxyDNSHeaderName() {
		return this.dnsHeaderName;
	}

	/**
     *get proxy server RootURLHeader
	 * 
	 * @return
	 */
	public String getProxyRootURLHeader() {
		return this.rootURLHeader;
	}

	/**
     *get proxy server Provider
	 * 
	 * @return
	 */
	protected SSOProxyProvider getProxyProvider() {
		return this.proxyProvider;
	}

	/**
     *load agent proxy config
	 * 
	 * @param node
	 */
	protected void loadAgentProxyConfig(Node node) {
		// The dns attribute is required; without it, getNamedItem returns null and the chained
		// call throws before any child is read.
		this.serverDNS = node.getAttributes().getNamedItem("dns").getNodeValue();

		NodeList nodeList = node.getChildNodes();

		// Child names match case-insensitively, and non-matching children such as whitespace text
		// are skipped. A repeated element overwrites the earlier values.
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ProxyPort")) {
				this.port = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ProxyUseSSL")) {
				this.proxyUseSSL = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ProxyIPHeader")) {
				// ProxyIPHeader carries both a name and a value attribute, while the DNS and root
				// URL headers below keep only their name.
				NamedNodeMap namedNodeMap = nodeList.item(i).getAttributes();
				this.ipHeaderName = namedNodeMap.getNamedItem("name")
						.getNodeValue();
				this.ipHeaderValue = namedNodeMap.getNamedItem("value")
						.getNodeValue();
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ProxyDNSHeader")) {
				this.dnsHeaderName = nodeList.item(i).getAttributes()
						.getNamedItem("name").getNodeValue();
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ProxyRootURLHeader")) {
				this.rootURLHeader = nodeList.item(i).getAttributes()
						.getNamedItem("name").getNodeValue();
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("SSOProviderProxy")) {
				// A repeated SSOProviderProxy element replaces the earlier provider object with a
				// fresh one.
				this.proxyProvider = new SSOProxyProvider();
				proxyProvider.loadAgentProxyConfig(nodeList.item(i));
			}
		}
	}

}
