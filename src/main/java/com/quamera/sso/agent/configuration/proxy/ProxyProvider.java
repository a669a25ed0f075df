/*
 * Parses an upstream provider's host, port, path and HTTPS flag from the attributes of one XML
 * element and exposes them through getters. The dns, port, path and https attributes must all be
 * present, because each lookup result is dereferenced.
 */
package com.quamera.sso.agent.configuration.proxy;

import com.quamera.sso.common.Utility;

import org.w3c.dom.Node;

public class ProxyProvider
{
	private String dns = Utility.EMPTY_STRING;
	private int port = 80;
	private String path = Utility.EMPTY_STRING;
	private boolean httpsYn = false;
	
	public ProxyProvider(Node node)
	{
		dns = node.getAttributes().getNamedItem("dns").getNodeValue();
		String value = node.getAttributes().getNamedItem("port").getNodeValue();
		try
		{
			// A port that does not parse is ignored and the default of 80 remains.
			port = Integer.parseInt(value);
		}
		catch(NumberFormatException nfe)
		{ }
		path = node.getAttributes().getNamedItem("path").getNodeValue();
		value = node.getAttributes().getNamedItem("https").getNodeValue();
		// The flag is true only for the value "true", compared without regard to case.
		httpsYn = (Utility.isNotEmpty(value) && value.equalsIgnoreCase("true")) ? true : false;
	}
	
	public String getDns()
	{
		return dns;
	}

	public int getPort()
	{
		return port;
	}

	public String getPath()
	{
		return path;
	}

	public boolean getHttpsYn()
	{
		return httpsYn;
	}
}
