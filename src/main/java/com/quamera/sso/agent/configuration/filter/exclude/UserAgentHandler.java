/*
 * Excludes requests whose User-Agent header contains one of a configured list of fragments,
 * ignoring case. initHandler loads the fragments, lower-cased, from the child elements' value
 * attributes. isExclude checks for a substring and otherwise defers to the next handler or returns
 * false.
 */
package com.quamera.sso.agent.configuration.filter.exclude;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserAgentHandler extends AbstractExcludeHandler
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
					// Lower-casing here at load time means each request needs only its header
					// lowered before comparing.
					conditionList.add(nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue().toLowerCase());
				}
			}
		}
	}

	@Override
	public boolean isExclude(HttpServletRequest request)
	{
		String userAgentHeader = request.getHeader("USER-AGENT");
		// A request with no User-Agent header skips the checks and goes straight to the next
		// handler.
		if(null != userAgentHeader)
		{
			String userAgent = userAgentHeader.toLowerCase();
			for (String condition : conditionList)
			{
				// A substring match, so the fragment "bot" excludes "Googlebot/2.1" once both
				// sides are lower case.
				if(userAgent.indexOf(condition) >= 0)
				{
					return true;
				}
			}
		}
		if(null == nextHandler)
		{
			return false;
		}
		return nextHandler.isExclude(request);
	}

	@Override
	public void setNextHandler(ExcludeHandler handler)
	{
		this.nextHandler = handler;
	}
}
