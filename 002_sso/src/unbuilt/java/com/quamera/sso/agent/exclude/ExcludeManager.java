/*
 * Builds an ordered chain of exclusion rules from the child elements of one XML configuration
 * node, then uses it to decide whether a request is excluded. loadAgentConfig creates one handler
 * per element, sorts the handlers by priority and links each to the next. isExclude enters at the
 * first handler, and each handler either answers true or passes the request on until the chain
 * ends. Until loadAgentConfig has loaded at least one element, isExclude answers false.
 */
package com.quamera.sso.agent.exclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeManager {	
	/**
	 * Collects every handler created so far; the sort reorders it in place before the handlers are
	 * linked.
	 */
	private final List<AbstractExcludeHandler> handlerList=new ArrayList<AbstractExcludeHandler>();
	/**
	 * Head of the linked chain; stays null when no element was loaded.
	 */
	private AbstractExcludeHandler firstHandler=null;
	
	public void loadAgentConfig(Node node)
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
				// Each element needs a 'name' and a 'priority' attribute; the name, compared
				// ignoring case, selects one of six handler types.
				String nodeName=nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				AbstractExcludeHandler handler=null;
				if(nodeName.equalsIgnoreCase("extension"))
				{
					handler=new ExtensionHandler();
				}
				else if(nodeName.equalsIgnoreCase("path"))
				{
					handler=new PathHandler();
				}
				else if(nodeName.equalsIgnoreCase("file"))
				{
					handler=new FileHandler();
				}
				else if(nodeName.equalsIgnoreCase("userAgent"))
				{
					handler=new UserAgentHandler();
				}
				else if(nodeName.equalsIgnoreCase("httpMethod"))
				{
					handler=new HttpMethodHandler();
				}
				else if(nodeName.equalsIgnoreCase("remoteIP"))
				{
					handler=new RemoteIPHandler();
				}
				
				handler.setPriority(Integer.valueOf(nodeList.item(i).getAttributes().getNamedItem("priority").getNodeValue()));
				handler.setName(nodeName);
				// Priority and name are set first, then initHandler reads the element's own
				// condition children.
				handler.initHandler(nodeList.item(i));	
				handlerList.add(handler);
			}
		}
		
		adjustHandlers();
	}
	
	private class HandlerCompare implements Comparator<AbstractExcludeHandler> {   
		@Override
		public int compare(AbstractExcludeHandler left, AbstractExcludeHandler right) {
			return left.getPriority() < right.getPriority() ? -1
					: left.getPriority() > right.getPriority() ? 1 : 0;	
		}
	}  

	private void adjustHandlers(){
		// Sorts by ascending priority; the sort is stable, so equal priorities keep document
		// order. Example: priorities 3, 1, 2 give the chain 1, then 2, then 3.
		Collections.sort(handlerList, new HandlerCompare());

		if (handlerList.size() > 0) {
			ExcludeHandler preRule = null;
			for (AbstractExcludeHandler handler : handlerList) {
				// The first handler in sorted order becomes the head, and each later one is
				// attached to its predecessor.
				if (preRule != null)
					preRule.setNextHandler(handler);
				else
					firstHandler = handler;

				preRule = handler;
			}
		}
	}
	
	public boolean isExclude(HttpServletRequest request){
		if(null==firstHandler)
			return false;
		
		return firstHandler.isExclude(request);
	}
}
