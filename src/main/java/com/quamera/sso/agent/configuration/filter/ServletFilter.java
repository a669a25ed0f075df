/*
 * Reads servlet filter settings from XML: a required forceLogoffWhenError attribute and any
 * ssoExclude child elements. The exclusion rules from those children are loaded into one shared
 * ExcludeManager, which isExclude consults.
 */
package com.quamera.sso.agent.configuration.filter;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServletFilter {
	private boolean forceLogoffWhenError = false;
	
	private ExcludeManager excludeManager = new ExcludeManager();
	
	public boolean getForceLogoffWhenError(){
		return this.forceLogoffWhenError;
	}
	
	public boolean isExclude(HttpServletRequest request) {
		return this.excludeManager.isExclude(request);
	}
	
	public void loadAgentConfig(Node servletFilterNode) {
		this.forceLogoffWhenError = Boolean.parseBoolean(servletFilterNode.getAttributes().getNamedItem("forceLogoffWhenError").getNodeValue());
		
		NodeList nodes = servletFilterNode.getChildNodes();
		if(null == nodes || 0 == nodes.getLength()){
			return;
		}
		for(int i = 0; i < nodes.getLength(); i++){
			if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			// Every ssoExclude child, matched ignoring case, feeds the same manager, so handlers
			// from several such elements join one priority-ordered chain.
			if(nodes.item(i).getNodeName().equalsIgnoreCase("ssoExclude") ) {
				this.excludeManager.loadAgentConfig(nodes.item(i));
			}
		}
	}
}
