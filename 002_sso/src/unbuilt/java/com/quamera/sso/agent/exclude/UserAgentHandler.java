/*
 * Excludes a request whose User-Agent header contains any configured fragment, and otherwise
 * defers to the next handler. Fragments come from the 'value' attribute of each child element.
 */
package com.quamera.sso.agent.exclude;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserAgentHandler extends AbstractExcludeHandler{
	private ExcludeHandler nextHandler;
	private List<String> conditionList=new ArrayList<String>();

	@Override
	public void initHandler(Node node)
	{ 
		NodeList nodeList=node.getChildNodes();
		if (null==nodeList || 0==nodeList.getLength())
		{
			return;
		}

		for(int i=0;i<nodeList.getLength();i++)
		{
			if(nodeList.item(i).getNodeType()==Node.ELEMENT_NODE)
			{
				Node conditionElement=nodeList.item(i);
				conditionList.add(conditionElement.getAttributes().getNamedItem("value").getNodeValue());
			}
		}
	}

	@Override
	public boolean isExclude(HttpServletRequest request) {
		// Servlet header lookup ignores the case of the name, so the upper-case name still finds
		// 'User-Agent'.
		String userAgent=request.getHeader("USER-AGENT");
		// requests without a User-Agent header skip this rule
		if(null!=userAgent){
			userAgent=userAgent.toLowerCase();
			for(String condition:conditionList)
			{ 
				// This is a case-insensitive substring test: fragment 'bot' matches 'SomeBot/1.0'.
				if(userAgent.indexOf(condition.toLowerCase())>=0){
					return true;
				}
			}
		}

		if(null==nextHandler)
			return false;

		return nextHandler.isExclude(request);
	}

	@Override
	public void setNextHandler(ExcludeHandler handler) {
		nextHandler=handler;
	}
}
