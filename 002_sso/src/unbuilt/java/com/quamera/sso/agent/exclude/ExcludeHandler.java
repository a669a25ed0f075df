/*
 * Contract for one link in a chain of request-exclusion rules configured from XML nodes.
 */
package com.quamera.sso.agent.exclude;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public interface ExcludeHandler {
	public void initHandler(Node node);
	public boolean isExclude(HttpServletRequest request);
	public void setNextHandler(ExcludeHandler handler);
}
