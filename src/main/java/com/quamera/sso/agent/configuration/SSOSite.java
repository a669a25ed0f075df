/*
 * Holds one SSO site's agent settings and derives the URLs the agent needs for each request.
 * loadAgentConfig reads the site's node from the agent configuration, requests a web-service key
 * and loads this site's proxies from a separate proxy XML. It then downloads and parses the site's
 * policy from the auth server, which sets the domain, the SSO and ACL flags, and the token and
 * attribute settings. After loading, getRequestInfo and the provider URL getters read that shared
 * state per request, and a matching proxy replaces the direct host, port and domain with the
 * proxy's values.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.configuration.common.UrlSwitch;
import com.quamera.sso.agent.configuration.filter.ServletFilter;
import com.quamera.sso.agent.configuration.proxy.Proxy;
import com.quamera.sso.agent.configuration.proxy.ProxyProvider;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Ref;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.enums.AuthCheckLevel;
import com.quamera.sso.common.webservices.AgentServiceProxy;
import com.quamera.sso.common.webservices.ReceiveResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSOSite {

	/**
	 * Set from the agent config's id attribute and used to pick this site's proxies, then
	 * overwritten by the policy's SiteDomain value when present.
	 */
	private String id = Utility.EMPTY_STRING;
	/**
	 * Cookie domain from the policy's Domain element; it stays empty until downloadSSOPolicy runs,
	 * and a matching proxy's DNS replaces it in getRequestInfo.
	 */
	private String domain = Utility.EMPTY_STRING;
	private SSOProvider ssoProvider = null;
	/**
	 * Stays Medium unless authCheckLevel says BASIC; any other text leaves the current value.
	 */
	private AuthCheckLevel checkLevel = AuthCheckLevel.Medium;	
	private String serverIP = Utility.EMPTY_STRING;
	private String agentType = Utility.EMPTY_STRING;
	private String defaultReturnUrl = Utility.EMPTY_STRING;
	private String defaultLogonUrl = Utility.EMPTY_STRING;
	private boolean ssoYN = true;
	private boolean aclYn = false;
	/**
	 * True once the proxy file was parsed, even if it lists no proxies for this site; false if
	 * reading or parsing failed.
	 */
	private boolean proxyYn = false;
	private ServletFilter servletFilter = new ServletFilter();
	/**
	 * Replaced by the policy's AuthToken entries; getTokenConfig returns the first one flagged
	 * standard.
	 */
	private List<TokenConfig> tokenConfigs = new ArrayList<TokenConfig>();
	private AttributeConfig attributeConfig;
    /**
     * Proxies listed under this site's id in the proxy file, kept in file order, so the first
     * match wins in both lookups.
     */
    private List<Proxy> proxyList = new ArrayList<Proxy>();
	/**
	 * Null unless a urlSwitch element was configured; when present and in use it overrides scheme,
	 * port and path in getAutoUrl.
	 */
	private UrlSwitch urlSwitch = null;

	// Getter	
	public String getId() {
		return id;
	}

	public SSOProvider getSsoProvider() {
		return ssoProvider;
	}
	
	public String getServerIP() {
		return serverIP;
	}

	public String getAgentType() {
		return agentType;
	}

	public AuthCheckLevel getCheckLevel() {
		return checkLevel;
	}

	public boolean getSsoYN() {
        return ssoYN;
    }

	public boolean getAclYn() {
        return aclYn;
    }

	public ServletFilter getServletFilter() {
        return servletFilter;
    }
		
	public List<TokenConfig> getTokenConfigs() {
        return tokenConfigs;
    }
		
	// Method	
    public void getRequestInfo(HttpServletRequest request, Ref<String> cookieDomain, Ref<String> cookiePath, Ref<String> userIP, Ref<String> autoUrl) throws AgentException {
        // Defaults come from the direct request, and the first proxy whose DNS header equals its
        // configured DNS, ignoring case, overrides them; cookiePath is only set by such a proxy,
        // so otherwise it keeps the caller's value.
        userIP.set(Utility.getClientIP(request, ""));
        autoUrl.set(getAutoUrl(request));
        cookieDomain.set(domain);
        //Get first proxy-Info from request
        if (proxyList.size() == 0)
            return;

        for (Proxy proxy : proxyList) {
            // The header name comes from the proxy; a missing or empty header skips that proxy.
            String proxyDnsHeader = request.getHeader(proxy.getDnsHeader());
            if (Utility.isNullOrEmpty(proxyDnsHeader))
                continue;

            if (proxyDnsHeader.equalsIgnoreCase((proxy.getDns())) == true) {
                String queryString = Utility.getQueryString(request);
                cookieDomain.set(proxy.getDns());
                cookiePath.set(proxy.getPath());
                autoUrl.set(String.format("%s://%s%s", (proxy.getHttpsYn() ? "https" : "http"), proxy.getDns(), proxy.getPort() == 80 || proxy.getPort() == 443 ? "" : ":" + proxy.getPort())
                        + request.getHeader(proxy.getUrlHeader()) + (Utility.isNullOrEmpty(queryString) ? Utility.EMPTY_STRING : "?" + queryString));
                // The servlet API returns null for an absent header, so userIP becomes null if the
                // proxy sends no IP header.
                userIP.set(request.getHeader(proxy.getIpHeader()));
                break;
            }
        }
    }
    
	private String getAutoUrl(HttpServletRequest request) throws AgentException {
	    String scheme = (this.urlSwitch != null && this.urlSwitch.getUsing() && Utility.isNotEmpty(this.urlSwitch.getScheme())) ? this.urlSwitch.getScheme() : SSOConfig.getInstance().getAgentCnf().getRequestProto().getProto(request);
	    int port = (this.urlSwitch != null && this.urlSwitch.getUsing() && this.urlSwitch.getPort() != -1) ? this.urlSwitch.getPort() : request.getServerPort();
	    String urlPath = request.getRequestURI();
	    if (this.urlSwitch != null && this.urlSwitch.getUsing() && Utility.isNotEmpty(this.urlSwitch.getPathSource())) {
	        // Replaces the configured path source with the target inside the request URI before
	        // the URL is built.
	        urlPath = Utility.replaceAll(urlPath, this.urlSwitch.getPathSource(), this.urlSwitch.getPathTarget());
	    }
		
		StringBuilder url = new StringBuilder();
		url.append(scheme).append("://").append(request.getServerName());
		// Ports 80 and 443 are dropped whatever the scheme, so http on port 443 also yields a URL
		// without a port.
		if (port != 80 && port != 443) {
			url.append(':');
			url.append(port);
		}
		url.append(urlPath);

		String queryString = Utility.getQueryString(request);
		if (!Utility.isNullOrEmpty(queryString)) {
			url.append("?").append(queryString);
		}

		return url.toString();
	}
	
    /**
     * Returns the first proxy, in file order, whose isProxy accepts the request, or null when none
     * does or the list is empty.
     */
    public Proxy getProxy(HttpServletRequest request) {
        if (proxyList == null || proxyList.size() == 0)
            return null;

        for (Proxy p : proxyList) {
            if (p.isProxy(request) == true) {
                return p;
            }
        }
        return null;
    }

	public String getDefaultReturnUrl() {
		return defaultReturnUrl;
	}

	public String getDefaultLogonUrl() {
		return defaultLogonUrl;
	}
	
	/**
	 * Each of these four URLs joins the provider base URL, direct or through a proxy, with a page
	 * name held by the provider.
	 */
	public String getSSOCheckUrl(HttpServletRequest request) throws AgentException {
		return getBaseUrlOfProvider(request) + ssoProvider.getSsoCheckPage();
	}
	
	public String getSSOServiceUrl(HttpServletRequest request) throws AgentException {
		return getBaseUrlOfProvider(request) + ssoProvider.getSsoServicePage();
	}
	
	public String getLogonUrl(HttpServletRequest request) throws AgentException {
		return getBaseUrlOfProvider(request) + ssoProvider.getLogonServicePage();
	}

	public String getLogoffUrl(HttpServletRequest request) throws AgentException {
		return getBaseUrlOfProvider(request) + ssoProvider.getLogoffServicePage();
	}

	/**
	 * With no proxy matching the request, the provider builds its own base URL; with a proxy, its
	 * ProxyProvider must exist or an AgentException is raised.
	 */
	public String getBaseUrlOfProvider(HttpServletRequest request) throws AgentException {
        Proxy proxy = getProxy(request);
        if(proxy == null){
            return ssoProvider.getBaseUrl(request);
        }

        ProxyProvider providerProxy = proxy.getProxyProvider();
        if (providerProxy != null) {
                String url = providerProxy.getPath();
                // A trailing slash is added so the page names appended by the URL getters follow a
                // separator.
                if (!url.endsWith("/")) {
                    url += '/';
                }

                return String.format("%s%s%s%s", 
                        (providerProxy.getHttpsYn() ? "https://" : "http://"),
                        providerProxy.getDns(), 
                        ((providerProxy.getPort() == 80) || (providerProxy.getPort() == 443) ? "" : ":" + providerProxy.getPort()),
                        url
                        );
        }
        throw new AgentException(AgentExceptionCode.NotDefinedException, "The Proxy-URL for 'ProviderApplicationPath' is not set.");
	}

	// Parsing Method
	void loadAgentConfig(Node node, SSOProvider ssoProvider) throws AgentException {
		// The provider is stored first because the web-service proxies below and downloadSSOPolicy
		// read it through getSsoProvider.
		this.ssoProvider = ssoProvider;

		// The id, serverIP and agentType attributes are required; getNamedItem returns null for a
		// missing one, and the chained call throws a NullPointerException.
		id = node.getAttributes().getNamedItem("id").getNodeValue();
		serverIP = node.getAttributes().getNamedItem("serverIP").getNodeValue();
		agentType = node.getAttributes().getNamedItem("agentType").getNodeValue();
		String level;

		NodeList nodeList = node.getChildNodes();
		// Only an element with no children at all is rejected; element children with other names
		// are ignored.
		if (nodeList == null || nodeList.getLength() == 0)
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite/authCheckLevel or defaultReturnURL' node in agent-conf-file.");

		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (nodeList.item(i).getNodeName().equalsIgnoreCase("authCheckLevel")) {
			    try{
			        // If reading the text throws, the value attribute is used instead; the two URL
			        // elements below use the same fallback.
			        level = nodeList.item(i).getTextContent();
			    }catch(Exception ex){
			        level = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
			    }
				if (level.equalsIgnoreCase("BASIC")) {
					checkLevel = AuthCheckLevel.Basic;
				} else if (level.equalsIgnoreCase("MEDIUM")) {
					checkLevel = AuthCheckLevel.Medium;
				}
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("defaultReturnURL")) {
			    try{			        
			        defaultReturnUrl = nodeList.item(i).getTextContent();
			    }catch(Exception ex){
			        defaultReturnUrl = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
			    }
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("defaultLogonUrl")) {
				try{                    
                    defaultLogonUrl = nodeList.item(i).getTextContent();
                }catch(Exception ex){
                    defaultLogonUrl = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
                }
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("servletFilter")) {
				// A servletFilter element replaces the default filter; if it is repeated, the last
				// one wins.
				servletFilter = new ServletFilter();
				servletFilter.loadAgentConfig(nodeList.item(i));
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("urlSwitch")) {
	            this.urlSwitch = new UrlSwitch(nodeList.item(i));
			}
		}

		// Order matters for the state: the key request runs first, proxies load while id still
		// holds the configured value, and the policy download runs last and may overwrite id.
		AgentServiceProxy ags = new AgentServiceProxy(this, getSsoProvider().isValidateSecureChannel());
		ags.getWebServiceKey();

		this.loadProxyConfig();
		
		this.downloadSSOPolicy();
    }

	// Loads the proxy settings of this site from the proxy config file
	private void loadProxyConfig() throws AgentException {
		// The file named by the sso.config.proxy.file system property is read when that property
		// is set and non-empty, otherwise proxyconfig.xml from the classpath.
		Document doc = null;
	    try{
		        String ssoConfigFilepath = "";
	            try {
	                ssoConfigFilepath = System.getProperty("sso.config.proxy.file");
	            }
	            catch (Exception ex) {
	                ex.printStackTrace();
	            }
	            if (ssoConfigFilepath != null && ssoConfigFilepath.length() != 0) {
	                File ssoConfig_file = new File(ssoConfigFilepath);
	                try (InputStream input = new FileInputStream(ssoConfig_file)) {
	                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
	                }
	            }else{
	                try (InputStream input = this.getClass().getResourceAsStream("/proxyconfig.xml")) {
	                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
	                }
	            }
	    }catch(Exception ex){
			// Any read or parse failure, including a missing classpath resource, only disables
			// proxies instead of failing the load.
			ex.printStackTrace();
            proxyYn = false;
	        return;
	    }

		Element proxyRoot = doc.getDocumentElement();
        NodeList siteList = proxyRoot.getChildNodes();
        if (siteList == null || siteList.getLength() == 0){
            throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'proxyConfig/ssoSite' node in agent-proxy-conf-file.");
        }
        
        for(int i = 0; i < siteList.getLength(); ++i){
            if(siteList.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            // Each site element must carry a value attribute; matching it against id ignores case,
            // and every element child of each matching site becomes one Proxy.
            if(siteList.item(i).getAttributes().getNamedItem("value").getNodeValue().equalsIgnoreCase(id)){				
                NodeList proxyNodes = siteList.item(i).getChildNodes();
                for(int j = 0; j < proxyNodes.getLength(); ++j){
                    if(proxyNodes.item(j).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    proxyList.add(new Proxy(proxyNodes.item(j)));
                }
            }
        }
		proxyYn = true;
	}

    private void downloadSSOPolicy() throws AgentException {
		AgentServiceProxy ags = new AgentServiceProxy(this, getSsoProvider().isValidateSecureChannel());
        // Sends the provider domain, site id, server IP, agent type and Java version; the reply
        // supplies errorCode, errorMessage, policyVersion and policyXml.
        ReceiveResponse receiveResponse = ags.populateConfig(ssoProvider.getProviderDomain(), id, serverIP, agentType, AuthUtil.getJavaVersion());

    	String errorCode = receiveResponse.getData("errorCode");
		// Any code other than the name of NoException aborts loading and carries the server's
		// message.
		if(!errorCode.equals(AgentExceptionCode.NoException.toString())){
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
		}

		//Set Current Policy-Version
		ssoProvider.setPolicyVer(Integer.parseInt(receiveResponse.getData("policyVersion")));

    	// policyVersion is parsed above with Integer.parseInt, so a non-numeric value throws
    	// NumberFormatException rather than AgentException.
    	String currentPolicyXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +  receiveResponse.getData("policyXml");
		this.parseSSOPolicy(currentPolicyXML);
	}

	private void parseSSOPolicy(String decPolicy) throws AgentException {

		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The policy comes from the auth server; refuse DTDs and external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			// Any parse failure becomes InvalidConfigFileFormat with the parser's message.
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(decPolicy)));
		} catch (Exception ex) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		}

		Element root = doc.getDocumentElement();
		// The provider reads its own part of the policy from the root before this site reads its
		// domain settings.
		ssoProvider.loadPolicy(root);

		NodeList ssoProviderNode = root.getElementsByTagName("SSOProvider");
		if (null == ssoProviderNode || 0 == ssoProviderNode.getLength()) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the element 'SSOConfigs/SSOProvider' from SSOPolicy-XML.");
		}

		// Only the first SSOProvider and, within it, the first SSODomain are used.
		NodeList ssoDomainList = ((Element) ssoProviderNode.item(0)).getElementsByTagName("SSODomain");
		if (null == ssoDomainList || 0 == ssoDomainList.getLength()) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the element 'SSOConfigs/SSOProvider/SSODmain' from SSOPolicy-XML.");
		}

		Node ssoDomainNode = ssoDomainList.item(0);
		NodeList subNodes = ssoDomainNode.getChildNodes();
		
		for (int j = 0; j < subNodes.getLength(); j++) {
		    if (subNodes.item(j).getNodeName().equalsIgnoreCase("Domain")) {
                // Domain, SSOYN, SiteDomain and ACLJoinYN each take the value of their first child
                // node; a flag is true only when that text equals true, ignoring case.
                domain = subNodes.item(j).getChildNodes().item(0).getNodeValue();
            }else if (subNodes.item(j).getNodeName().equalsIgnoreCase("SSOYN")) {
                ssoYN = subNodes.item(j).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
            } else if (subNodes.item(j).getNodeName().equalsIgnoreCase("AuthToken")) {
                
                NodeList tokenList = subNodes.item(j).getChildNodes();
                if(tokenList != null && tokenList.getLength() > 0) {
                    
                    // The list is replaced only when AuthToken has child nodes, so an empty
                    // AuthToken keeps the earlier tokens.
                    tokenConfigs = new ArrayList<TokenConfig>();
                    for( int k = 0; k<tokenList.getLength();k++){
                        // text between the Token elements, as in indented XML, is no token
                        if(tokenList.item(k).getNodeType() != Node.ELEMENT_NODE){
                            continue;
                        }
                        TokenConfig tokenConfig = new TokenConfig(tokenList.item(k));                        
                        // Generation 8 marks the standard token configuration
                        if(tokenConfig.getGeneration() == 8){
                            tokenConfig.setStandard(true);
                        }else{
                            tokenConfig.setStandard(false);
                        }
                        tokenConfigs.add(tokenConfig);
                    }
                }
            } else if (subNodes.item(j).getNodeName().equalsIgnoreCase("UserAttribute")) {
                // A repeated UserAttribute element replaces the earlier one.
                attributeConfig = new AttributeConfig(subNodes.item(j));

            } else if (subNodes.item(j).getNodeName().equalsIgnoreCase("SSOSite")) {
                NodeList siteList = subNodes.item(j).getChildNodes();
                for(int k = 0; k < siteList.getLength(); k++){
                    if(siteList.item(k).getNodeName().equalsIgnoreCase("SiteDomain")) {
                        // Overwrites the id from the agent configuration; proxies were already
                        // matched with the old id.
                        id = siteList.item(k).getChildNodes().item(0).getNodeValue();
                    }else if(siteList.item(k).getNodeName().equalsIgnoreCase("ACLJoinYN")) {
                        aclYn = siteList.item(k).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
                    }
                }
            }
		}                    
	}
	
    /**
     * Returns the first token config flagged standard, that is, generation 8 in the policy; if
     * there is none, an AgentException is thrown.
     */
    public TokenConfig getTokenConfig() throws AgentException{
        if (null != tokenConfigs || tokenConfigs.size() != 0){
            for (int i = 0; i < tokenConfigs.size(); i++) {
                TokenConfig config = tokenConfigs.get(i);
                if(config.getStandard()){
                    return config;
                }
            }
        }
        throw new AgentException(AgentExceptionCode.NotDefinedException, "There is no standard token configuration.");
    }
    
    /**
     * Stays null until a policy containing a UserAttribute element has been parsed.
     */
    public AttributeConfig getAttributeConfig() throws AgentException{
        return attributeConfig;
    }
    
}
