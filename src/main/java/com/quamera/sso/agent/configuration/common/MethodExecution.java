/*
 * Holds per-method execution settings read from an XML node: whether to log time, whether to check
 * liveness, and how to recognise a mobile web view from request headers. The node constructor
 * reads two attributes, then walks child elements named trySSO, checkLive and checkMobileWebView.
 * checkMobileWebView later matches request headers against the header-to-fragments map built
 * there.
 */
package com.quamera.sso.agent.configuration.common;

import com.quamera.sso.common.Utility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MethodExecution {

	private boolean logTime = false;
	private boolean checkLive = true;
	
	private boolean checkMobileWebView = true;
	/**
	 * Maps a header name to substrings; checkMobileWebView treats a request whose header contains
	 * any of them as a match.
	 */
	private Map<String, List<String>> WebViewHeaders = new HashMap<String, List<String>>();
	
	/**
	 * The default setup uses only the User-Agent header with two app markers.
	 */
	public MethodExecution() {
		WebViewHeaders.put("User-Agent", Arrays.asList("os:ios_app", "os:android_app"));
	}
	
	public MethodExecution(Node methodExecutionNode) {
		// A null node leaves the map empty, so checkMobileWebView then returns true for any
		// request while its flag keeps the default of true.
		if(methodExecutionNode == null)	return;
		
		if(methodExecutionNode.getAttributes().getNamedItem("logTime") != null)
			this.logTime = Boolean.parseBoolean(methodExecutionNode.getAttributes().getNamedItem("logTime").getNodeValue());
		if(methodExecutionNode.getAttributes().getNamedItem("checkLive") != null)
			this.checkLive = Boolean.parseBoolean(methodExecutionNode.getAttributes().getNamedItem("checkLive").getNodeValue());
		
		NodeList nodeList = methodExecutionNode.getChildNodes();
		if(null == nodeList || 0 == nodeList.getLength())	return;
		
		for(int i = 0; i < nodeList.getLength(); i++){
			Node item = nodeList.item(i);
			if(item instanceof Element){
				if(item.getNodeName().equalsIgnoreCase("trySSO")){
					// trySSO is read but not applied
					String root = item.getAttributes().getNamedItem("value").getNodeValue();
					if(Utility.isNullOrEmpty(root)){
						continue;
					}
				}
				else if(item.getNodeName().equalsIgnoreCase("checkLive")){
	                // A checkLive child element overrides the checkLive attribute read above,
	                // because children are processed after attributes; its using attribute must be
	                // present.
	                String checkLive = item.getAttributes().getNamedItem("using").getNodeValue();
                    this.checkLive = Boolean.parseBoolean(checkLive);
				}
                else if(item.getNodeName().equalsIgnoreCase("checkMobileWebView")) {
                    this.checkMobileWebView = Boolean.parseBoolean(item.getAttributes().getNamedItem("using").getNodeValue());
                    NodeList headers = item.getChildNodes();
                    if(headers == null || headers.getLength() == 0) 
                        continue;
                    for(int j = 0; j < headers.getLength(); j++) {
                        Node header = headers.item(j);
                        if(header instanceof Element && header.getNodeName().equalsIgnoreCase("header")) {
                            String name = header.getAttributes().getNamedItem("name").getNodeValue();
                            String values = header.getAttributes().getNamedItem("value").getNodeValue();
                            if(Utility.isNullOrEmpty(name) || Utility.isNullOrEmpty(values))
                                continue;
                            // The value attribute is split on commas; a later header element with
                            // the same name replaces the earlier list because this is a map put.
                            WebViewHeaders.put(name, Utility.toList(values, ","));
                        }
                    }
                }
			}
		}
		// Reached only when the node has child nodes; the early return for a childless node skips
		// this fallback and leaves the map empty.
		if(this.WebViewHeaders.isEmpty())
			this.WebViewHeaders.put("User-Agent", Arrays.asList("os:ios_app", "os:android_app"));
	}
	
	public boolean isLogTime() {
		return this.logTime;
	}
	
	public boolean isCheckLive() {
		return this.checkLive;
	}
	
	/**
	 * Returns false when the check is disabled or when any configured header on the request
	 * contains one of its fragments, and true otherwise; under the defaults a User-Agent
	 * containing "os:ios_app" yields false.
	 */
	public boolean checkMobileWebView(HttpServletRequest request) {
	    if(!this.checkMobileWebView)
	        return false;
	    
	    for(String key : this.WebViewHeaders.keySet()) {
	        String header=request.getHeader(key);
	        // Absent or empty headers are skipped rather than counted as a match or a mismatch.
	        if(Utility.isNullOrEmpty(header))
	            continue;
	        
	        List<String> values = this.WebViewHeaders.get(key);
	        for(int i=0;i<values.size();i++) {
	            if(header.contains(values.get(i))) {
	                return false;
	            }
	        }
	    }
	    
	    return true;
	}
}
