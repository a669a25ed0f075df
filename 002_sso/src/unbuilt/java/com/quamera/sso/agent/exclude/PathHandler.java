/*
 * Excludes a request whose normalized path lies in a configured directory or anywhere below it,
 * and otherwise defers to the next handler. Directory values come from the 'value' attribute of
 * each child element.
 */
package com.quamera.sso.agent.exclude;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathHandler extends AbstractExcludeHandler{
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
		String url=getRequestPath(request);
		int pos=url.lastIndexOf("/");
		// Files directly under the root, such as '/a.jsp', have their last '/' at index 0 and
		// never match.
		if(url.lastIndexOf("/")>0){
			// Keeps only the directory part: '/admin/img/a.png' gives '/admin/img', and '/admin/'
			// gives '/admin'.
			String path=url.substring(0,pos);
			for(String condition:conditionList)
			{
				if(false==condition.startsWith("/"))
				{
					condition="/" + condition;
				}
				
				// Requires a whole-segment match: condition 'admin' becomes '/admin' and matches
				// '/admin' or '/admin/img', but not '/administrator'.
				if(path.equals(condition) || path.startsWith(condition.endsWith("/")?condition:condition+"/"))
				{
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

	/**
	 * Normalizes the URI as the other path handlers do, so '/public/../admin/x.jsp' is tested as
	 * '/admin/x.jsp'.
	 */
	private static String getRequestPath(HttpServletRequest request) {
		String uri=request.getRequestURI().trim();
		List<String> segments=new ArrayList<String>();
		for(String segment:uri.split("/"))
		{
			int pos=segment.indexOf(';');
			if(pos>=0)
				segment=segment.substring(0,pos);
			String dots=segment.replace("%2e",".").replace("%2E",".");
			if(segment.length()==0 || dots.equals("."))
				continue;
			if(dots.equals(".."))
			{
				if(!segments.isEmpty())
					segments.remove(segments.size()-1);
				continue;
			}
			segments.add(segment);
		}
		StringBuilder path=new StringBuilder();
		for(String segment:segments)
			path.append('/').append(segment);
		if(uri.endsWith("/") || path.length()==0)
			path.append('/');
		return path.toString();
	}
}
