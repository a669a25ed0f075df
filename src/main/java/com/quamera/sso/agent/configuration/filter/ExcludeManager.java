/*
 * Builds an ordered chain of exclusion handlers from an ssoExclude XML node and asks it whether a
 * request is excluded. Each element child names a handler type and a priority. loadAgentConfig
 * creates and initialises the handlers, and adjustHandlers sorts them by priority and links each
 * to the next. isExclude hands the request to the first handler, whose own code decides how far
 * along the chain it goes.
 */
package com.quamera.sso.agent.configuration.filter;

import com.quamera.sso.agent.configuration.filter.exclude.AbstractExcludeHandler;
import com.quamera.sso.agent.configuration.filter.exclude.ExcludeHandler;
import com.quamera.sso.agent.configuration.filter.exclude.ExtensionHandler;
import com.quamera.sso.agent.configuration.filter.exclude.FileHandler;
import com.quamera.sso.agent.configuration.filter.exclude.HttpMethodHandler;
import com.quamera.sso.agent.configuration.filter.exclude.PathHandler;
import com.quamera.sso.agent.configuration.filter.exclude.RemoteIPHandler;
import com.quamera.sso.agent.configuration.filter.exclude.UserAgentHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeManager {
	
	/**
	 * Holds every handler loaded so far; a second loadAgentConfig call appends to it, and the
	 * chain is rebuilt over the whole list.
	 */
	private final List<AbstractExcludeHandler> handlerList = new ArrayList<AbstractExcludeHandler>();
	private AbstractExcludeHandler firstHandler = null;
	
	public void loadAgentConfig(Node ssoExcludeNode) {
		NodeList nodes = ssoExcludeNode.getChildNodes();
		if(null == nodes || 0 == nodes.getLength()){
			return;
		}
		for(int i = 0; i < nodes.getLength(); i++){
			if(nodes.item(i).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			// The name must be one of the six types below, compared ignoring case; any other name
			// leaves handler null, and the setPriority call then throws.
			String name = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
			AbstractExcludeHandler handler = null;
			if(name.equalsIgnoreCase("extension")) {
				handler = new ExtensionHandler();
			}
			else if(name.equalsIgnoreCase("path")) {
				handler = new PathHandler();
			}
			else if(name.equalsIgnoreCase("file")) {
				handler = new FileHandler();
			}
			else if(name.equalsIgnoreCase("userAgent")) {
                handler = new UserAgentHandler();
            }
			else if(name.equalsIgnoreCase("httpMethod")) {
				handler = new HttpMethodHandler();
			}
			else if(name.equalsIgnoreCase("remoteIP")) {
				handler = new RemoteIPHandler();
			}			
			
			// Priority must be an integer attribute; lower values sort earlier in the chain.
			handler.setPriority(Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("priority").getNodeValue()));
			handler.setName(name);
			handler.initHandler(nodes.item(i));
			handlerList.add(handler);
		}
		adjustHandlers();
	}
	
	private void adjustHandlers(){
		// Collections.sort is stable, so handlers with equal priority keep their document order;
		// priorities 3, 1, 2 give the chain 1, 2, 3, with the priority-1 handler as firstHandler.
		Collections.sort(handlerList,new HandlerCompare());
		if(handlerList.size() > 0){
			ExcludeHandler preRule = null;
			for(AbstractExcludeHandler handler:handlerList){
				if(preRule != null){
					preRule.setNextHandler(handler);
				}
				else{
					firstHandler = handler;
				}
				preRule = handler;
			}
		}
	}
	
	public boolean isExclude(HttpServletRequest request) {
		// With no handlers configured, no request is excluded.
		if(null == firstHandler)	return false;
		return firstHandler.isExclude(request);
	}
	
	private class HandlerCompare implements Comparator<AbstractExcludeHandler> {
		@Override
		public int compare(AbstractExcludeHandler o1, AbstractExcludeHandler o2) {
			// Sorts in ascending order of priority, the same result as Integer.compare, with no
			// subtraction that could overflow.
			return o1.getPriority() < o2.getPriority() ? -1 : (o1.getPriority() > o2.getPriority() ? +1 : 0);
		}
	}
}
