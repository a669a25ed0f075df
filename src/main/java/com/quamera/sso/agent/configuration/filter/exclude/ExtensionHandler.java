/*
 * Decides whether a request path ends with one of a configured list of suffixes, compared without
 * regard to case. initHandler fills the list from the child elements' value attributes and must
 * run before isExclude. isExclude returns true on the first match; otherwise it passes the request
 * to the next handler, or returns false when none was set.
 */
package com.quamera.sso.agent.configuration.filter.exclude;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionHandler extends AbstractExcludeHandler
{
    private ExcludeHandler nextHandler;
    private List<String> conditionList = new ArrayList<String>();

    @Override
    public void initHandler(Node node)
    {
        NodeList nodeList = node.getChildNodes();
        if(null != nodeList && nodeList.getLength()!= 0)
        {
            for(int i = 0; i < nodeList.getLength(); ++i)
            {
                if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    // Every element child must have a value attribute, because the lookup result
                    // is dereferenced directly; text and comment nodes are skipped.
                    conditionList.add(nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue());
                }
            }
        }
    }

    @Override
    public boolean isExclude(HttpServletRequest request)
    {
        boolean excluded = false;
        String url = requestPath(request).trim();
        for (String condition : conditionList)
        {
            // Both sides are upper-cased, so condition ".JPG" matches "/app/img/logo.jpg"; an
            // empty condition would match every path.
            if(url.toUpperCase().endsWith(condition.toUpperCase()))
            {
                return true;
            }
        }
        if(null == nextHandler)
        {
            return excluded;
        }
        return nextHandler.isExclude(request);
    }

    @Override
    public void setNextHandler(ExcludeHandler handler)
    {
        this.nextHandler = handler;
    }

    private static String requestPath(HttpServletRequest request)
    {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // The result is context path, then servlet path, then path info, with null parts dropped,
        // so "/app" + "/img" + null gives "/app/img"; the query string is never included.
        return request.getContextPath() + (null == servletPath ? "" : servletPath) + (null == pathInfo ? "" : pathInfo);
    }
}
