/*
 * Holds reverse-proxy settings read from an XML node: the proxy's host name, port, scheme flag and
 * optional path, the names of headers carrying client IP, host and URL, and an optional upstream
 * provider. The constructor walks the node's element children by name, ignoring case, and a later
 * child of the same name overwrites the earlier values. isProxy tells whether a request came
 * through the proxy by comparing its host with the configured one.
 */
package com.quamera.sso.agent.configuration.proxy;

import com.quamera.sso.common.Utility;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Proxy
{
    private String dns = Utility.EMPTY_STRING;
    private String path = Utility.EMPTY_STRING;
    /**
     * Stays 80 when the dns element is absent or its port attribute does not parse as an integer.
     */
    private int port = 80;
    private boolean httpsYn = false;

    private String ipHeader = Utility.EMPTY_STRING;
    private String dnsHeader = Utility.EMPTY_STRING;
    private String urlHeader = Utility.EMPTY_STRING;

    private ProxyProvider proxyProvider;

    public Proxy(Node node)
    {
        NodeList nodeList = node.getChildNodes();
        for(int i = 0; i < nodeList.getLength(); ++i)
        {
            if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                if(nodeList.item(i).getNodeName().equalsIgnoreCase("dns"))
                {
                    // A dns element must carry dns, port and https attributes, because each lookup
                    // result is dereferenced; only path is optional.
                    dns = nodeList.item(i).getAttributes().getNamedItem("dns").getNodeValue();
                    String value = nodeList.item(i).getAttributes().getNamedItem("port").getNodeValue();
                    try
                    {
                        // A NumberFormatException is swallowed, so "80a" leaves port at its
                        // previous value.
                        port = Integer.parseInt(value);
                    }
                    catch(NumberFormatException nfe)
                    { }
                    value = nodeList.item(i).getAttributes().getNamedItem("https").getNodeValue();
                    // Only "true", in any case, sets the flag; "yes" or "1" leave it false.
                    httpsYn = (Utility.isNotEmpty(value) && value.equalsIgnoreCase("true")) ? true : false;
                    if(nodeList.item(i).getAttributes().getNamedItem("path") != null)
                        path = nodeList.item(i).getAttributes().getNamedItem("path").getNodeValue();
                }
                else if(nodeList.item(i).getNodeName().equalsIgnoreCase("header"))
                {
                    // A header element must carry ip, dns and url attributes, each giving the name
                    // of a request header rather than a value.
                    ipHeader = nodeList.item(i).getAttributes().getNamedItem("ip").getNodeValue();
                    dnsHeader = nodeList.item(i).getAttributes().getNamedItem("dns").getNodeValue();
                    urlHeader = nodeList.item(i).getAttributes().getNamedItem("url").getNodeValue();
                }
                else if(nodeList.item(i).getNodeName().equalsIgnoreCase("provider"))
                {
                    // The provider element is parsed by ProxyProvider; without one,
                    // getProxyProvider returns null.
                    proxyProvider = new ProxyProvider(nodeList.item(i));
                }
            }
        }
    }

    public String getDns()
    {
        return dns;
    }

    public String getIpHeader()
    {
        return ipHeader;
    }

    public String getDnsHeader()
    {
        return dnsHeader;
    }

    public String getUrlHeader()
    {
        return urlHeader;
    }

    public String getPath()
    {
        return path;
    }

    public int getPort()
    {
        return port;
    }

    public boolean getHttpsYn()
    {
        return httpsYn;
    }

    public ProxyProvider getProxyProvider()
    {
        return proxyProvider;
    }

    public boolean isProxy(HttpServletRequest request)
    {
        // The host is taken from the header named by dnsHeader when it has a value, else from
        // getServerName. For example, if dnsHeader is "X-Forwarded-Host" and that header holds
        // "sso.example.org", the check passes only when dns equals that host, ignoring case.
        String proxyDNS = Utility.isNullOrEmpty(request.getHeader(dnsHeader)) ? request.getServerName() : request.getHeader(dnsHeader);
        return dns.equalsIgnoreCase(proxyDNS);
    }
}
