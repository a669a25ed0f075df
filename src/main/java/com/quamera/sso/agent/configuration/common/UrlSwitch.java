/*
 * Carries URL switch settings read from optional attributes of one XML node: an on/off flag, a
 * scheme, a port, and a source and target path. Each getter returns the parsed value or its
 * default, and nothing here applies them to a URL.
 */
package com.quamera.sso.agent.configuration.common;

import com.quamera.sso.common.Utility;

import org.w3c.dom.Node;

public class UrlSwitch {

	private boolean using = false;
	private String scheme = Utility.EMPTY_STRING;
	/**
	 * -1 means no port was configured; a non-numeric port attribute makes the constructor throw
	 * NumberFormatException.
	 */
	private int port = -1;
	
	private String pathSource = Utility.EMPTY_STRING;
	private String pathTarget = Utility.EMPTY_STRING;
	
	public UrlSwitch(Node node){
		// A null node keeps every default: using false, empty strings and port -1.
		if(node == null)	return;
		
		if(node.getAttributes().getNamedItem("using") != null)
			this.using = Boolean.parseBoolean(node.getAttributes().getNamedItem("using").getNodeValue());
		if(node.getAttributes().getNamedItem("scheme") != null)
			this.scheme = node.getAttributes().getNamedItem("scheme").getNodeValue();
		if(node.getAttributes().getNamedItem("port") != null)
			this.port = Integer.parseInt(node.getAttributes().getNamedItem("port").getNodeValue());
		
		if(node.getAttributes().getNamedItem("pathSource") != null)
			this.pathSource = node.getAttributes().getNamedItem("pathSource").getNodeValue();
		if(node.getAttributes().getNamedItem("pathTarget") != null)
			this.pathTarget = node.getAttributes().getNamedItem("pathTarget").getNodeValue();
	}
	
	public boolean getUsing() {
		return this.using;
	}
	
	public String getScheme() {
		return this.scheme;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public String getPathSource() {
		return this.pathSource;
	}
	
	public String getPathTarget() {
		return this.pathTarget;
	}
}
