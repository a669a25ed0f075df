/*
 * Works out the request scheme, either from the servlet request itself or, when proxyHttps is set,
 * from a configured request header.
 */
package com.quamera.sso.agent.configuration.common;

import com.quamera.sso.common.Utility;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public class RequestProto {

	private boolean proxyHttps = false;
	private String proxyProtoHeader = Utility.EMPTY_STRING;
	
	public RequestProto(){}
	
	/**
	 * Both the proxyHttps and proxyProtoHeader attributes must exist on a non-null node, since
	 * getNamedItem returns null for a missing attribute.
	 */
	public RequestProto(Node proxyNode) {
		if (proxyNode == null)
			return;
		this.proxyHttps = Boolean.parseBoolean(proxyNode.getAttributes().getNamedItem("proxyHttps").getNodeValue());
		this.proxyProtoHeader = proxyNode.getAttributes().getNamedItem("proxyProtoHeader").getNodeValue();
	}
	
	public String getProto(HttpServletRequest request) {
		if (!this.proxyHttps) 
			return request.getScheme();
		if (Utility.isNotEmpty(this.proxyProtoHeader)) {
			String redirectProto = request.getHeader(this.proxyProtoHeader);
			if (Utility.isNotEmpty(redirectProto))
				return redirectProto;
		}
		// With proxyHttps on but no header name configured or no header value sent, an empty
		// string is returned, not the request scheme.
		return Utility.EMPTY_STRING;
	}

}
