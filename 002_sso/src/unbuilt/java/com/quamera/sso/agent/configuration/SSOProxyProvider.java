/*
 * Holds the proxy settings for reaching the SSO provider. loadAgentProxyConfig reads each one from
 * the value attribute of a named child element, and package getters return them. Every value stays
 * a string with an empty default, except that getProxyUseSSL turns its text into a boolean.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.Utility;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Storing the providerProxyHeader setting.
 */
public class SSOProxyProvider {
	
	private String proxyDNS = Utility.EMPTY_STRING;
	private String port = Utility.EMPTY_STRING;
	private String virtualPath = Utility.EMPTY_STRING;
	private String removeVirtualPath = Utility.EMPTY_STRING;
	private String proxyUseSSL = Utility.EMPTY_STRING;
	
	/**
     * get proxy Provider DNS
	 * 
	 * @return
	 */
	protected String getProxyProviderDNS(){
		return this.proxyDNS;
	}
	
	/**
     * get proxy Provider Port
	 * 
	 * @return
	 */
	protected String getProxyProviderPort(){
		return this.port;
	}
	
	/**
     * get proxy Provider VirtualPath
	 * 
	 * @return
	 */
	protected String getProxyProviderVirtualPath(){
		return this.virtualPath;
	}
	
	/**
     * get proxy Provider RemoveVirtualPath
	 * 
	 * @return
	 */
	protected String getProxyProviderRemoveVirtualPath(){
		return this.removeVirtualPath;
	}
	
	/**
     * get proxy UseSSL
	 * 
	 * @return
	 */
	protected boolean getProxyUseSSL(){
		// True only for "true" in any case; the empty default and any other text give false.
		return this.proxyUseSSL.equalsIgnoreCase("true");
	}
	
	/**
     * load agent proxy config
	 * 
	 * @param node
	 */
	protected void loadAgentProxyConfig(Node node) {
		NodeList nodeList =  node.getChildNodes();
		// Names match case-insensitively, other children such as text nodes are ignored, and a
		// repeated element overwrites the earlier value. Each matched element must carry a value
		// attribute, because a missing one makes getNamedItem return null before getNodeValue is
		// called.
		for(int i=0;i<nodeList.getLength();i++){
			if(nodeList.item(i).getNodeName().equalsIgnoreCase("ProxyDNS")){
				this.proxyDNS = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			}
			else if(nodeList.item(i).getNodeName().equalsIgnoreCase("ProxyPort")){
				this.port = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			}
			else if(nodeList.item(i).getNodeName().equalsIgnoreCase("ProxyVirtualPath")){
				this.virtualPath = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			}
			else if(nodeList.item(i).getNodeName().equalsIgnoreCase("ProxyRemoveVirtualPath")){
				this.removeVirtualPath = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			}
			else if(nodeList.item(i).getNodeName().equalsIgnoreCase("ProxyUseSSL")){
				this.proxyUseSSL = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
			}
		}
		
	}

}
