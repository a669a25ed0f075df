/*
 * Contract for chained exclusion checks: a handler loads conditions from an XML node, tests
 * requests, and can forward to another.
 */
package com.quamera.sso.agent.configuration.filter.exclude;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

public abstract interface ExcludeHandler
{
    public abstract void initHandler(Node node);
    public abstract boolean isExclude(HttpServletRequest request);
    public abstract void setNextHandler(ExcludeHandler handler);
}
