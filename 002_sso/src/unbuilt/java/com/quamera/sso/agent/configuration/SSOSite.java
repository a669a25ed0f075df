package com.quamera.sso.agent.configuration;

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.exclude.ExcludeManager;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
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

/**
 * The Class SSOSite.
 */
public class SSOSite {
    
    /** The current policy xml. */
    // for policy check
    public String currentPolicyXML = Utility.EMPTY_STRING;
    
    /** The force logoff. */
    boolean forceLogoffWhenError = false;
    
    /** The server ip. */
    private String serverIP = Utility.EMPTY_STRING;
    
    /** The sso provider. */
    private SSOProvider ssoProvider = null;
    
    /** The site dns. */
    private String siteDNS = Utility.EMPTY_STRING;
    
    /** The agent type. */
    private String agentType = Utility.EMPTY_STRING;
    
    /** The default return url. */
    private String defaultReturnUrl = Utility.EMPTY_STRING;
    
    /** The default logon url. */
    private String defaultLogonURL = Utility.EMPTY_STRING;
    
    /** The un available url. */
    private String unAvailableURL = Utility.EMPTY_STRING;
    
    /** The access denied url. */
    private String accessDeniedURL = Utility.EMPTY_STRING;
    
    /** The check level. */
    private AuthCheckLevel checkLevel = AuthCheckLevel.Medium;
    
    /** The ssl yn. */
    private boolean sslYN = false;
    
    /** The sso yn. */
    private boolean ssoYN = true;
    
    /** The ACL join yn. */
    private boolean aclJoinYN = false;
    
    /** The site domain. */
    private String siteDomain = "";
    
    /** The sso domain. */
    private String ssoDomain = "";
    
    /** The proxy root. */
    private Element proxyRoot = null;
    
    /** The use proxy. */
    private boolean useProxy = false;
    
    /** The proxy servers. */
    private SSOProxyServer[] proxyServers = null;
    
    /** The exclude manager. */
    private ExcludeManager excludeManager = null;
    
    /** The token configs. */
    private List<TokenConfig> tokenConfigs;
    
    /** The attribute config. */
    private AttributeConfig attributeConfig;
    
    /**
     * Gets the site domain.
     *
     * @return the site domain
     */
    public String getSiteDomain() {
        return siteDomain;
    }

    /**
     * Gets the sso domain.
     *
     * @return the sso domain
     */
    public String getSsoDomain() {
        return ssoDomain;
    }

    /**
     * Gets the site dns.
     *
     * @return the site dns
     */
    public String getSiteDNS() {
        return siteDNS;
    }
    
    /**
     * Gets the agent type.
     *
     * @return the agent type
     */
    public String getAgentType(){
        return agentType;
    }
    
    /**
     * Sets the agent type.
     *
     * @param value the new agent type
     */
    public void setAgentType(String value){
        agentType = value;
    }

    /**
     * Gets the default return url.
     *
     * @return the default return url
     */
    public String getDefaultReturnUrl() {
        return defaultReturnUrl;
    }

    /**
     * Gets the default logon url.
     *
     * @return the default logon url
     */
    public String getDefaultLogonURL() {
        return defaultLogonURL;
    }

    /**
     * Gets the un available url.
     *
     * @return the un available url
     */
    public String getUnAvailableURL(){
        return unAvailableURL;
    }

    /**
     * Gets the access denied url.
     *
     * @return the access denied url
     */
    public String getAccessDeniedURL() {
        return accessDeniedURL;
    }

    /**
     * Gets the forces the logoff when error.
     *
     * @return the forces the logoff when error
     */
    public boolean getForceLogoffWhenError() {
        return forceLogoffWhenError;
    }
    
    /**
     * Gets the check level.
     *
     * @return the check level
     */
    public AuthCheckLevel getCheckLevel() {
        return checkLevel;
    }

    /**
     * Gets the sso yn.
     *
     * @return the sso yn
     */
    public boolean getSsoYN() {
        return ssoYN;
    }
    
    /**
     * Gets the ACL join yn.
     *
     * @return the ACL join yn
     */
    public boolean getAclJoinYN(){
    	return aclJoinYN;
    }
    
    /**
     * Gets the cookie name of authentication checking.
     * @return the authCheckCookieName - {@link String}
     */
    public String getAuthCheckCookieName(){
    	return "AUTHCHK";
    }
    
    /**
     * Gets the token configs.
     *
     * @return the token configs
     */
    public List<TokenConfig> getTokenConfigs(){
    	return tokenConfigs;
    }
    
    /**
     * Gets the attribute config.
     *
     * @return the attribute config
     */
    public AttributeConfig getAttributeConfig(){
    	return attributeConfig;
    }
	
	/**
	 * Load agent config from SSOPolicy-XML.
	 * 
	 * @param siteNode - parent config value
	 * @param provider - an internal reference of SSOProvider-Class
	 * @throws AgentException - when something is missing in config file. 
	 */
	protected void loadAgentConfig(Node siteNode, SSOProvider provider) throws AgentException{		
		this.ssoProvider = provider;
		
		// 1. get attributes of SSOSite
		siteDNS = siteNode.getAttributes().getNamedItem("siteDNS").getNodeValue();
		serverIP = siteNode.getAttributes().getNamedItem("serverIP").getNodeValue();
		agentType = siteNode.getAttributes().getNamedItem("agentType").getNodeValue();
		
		// 2. get child nodes of SSOSite
		NodeList childList = siteNode.getChildNodes();
		// An ssoSite node with no children at all is rejected here, but one that only lacks
		// authCheckLevel or defaultReturnURL passes and keeps the field defaults.
		if(null == childList || 0 == childList.getLength()){
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite/authCheckLevel or defaultReturnURL' node in agent-conf-file.");
		}
		for(int i=0; i<childList.getLength(); i++){
			// Only element nodes (type 1) are read, so whitespace text and comments between
			// elements are skipped.
			if(Node.ELEMENT_NODE != childList.item(i).getNodeType()){
				continue;
			}
			// Node names are matched without regard to case, and a repeated element overwrites the
			// value set by an earlier one.
			if(childList.item(i).getNodeName().equalsIgnoreCase("authCheckLevel")){
				String level = childList.item(i).getTextContent();
				// An unrecognised level string leaves checkLevel at its previous value, which
				// starts as Medium.
				if(level.equalsIgnoreCase("BASIC")){
					checkLevel = AuthCheckLevel.Basic;
				}else if(level.equalsIgnoreCase("MEDIUM")){
					checkLevel = AuthCheckLevel.Medium;
				}else if(level.equalsIgnoreCase("HIGH")){
					checkLevel = AuthCheckLevel.High;
				}else if(level.equalsIgnoreCase("EXTREME")){
					checkLevel = AuthCheckLevel.Extreme;
				}
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("defaultReturnURL")){
				defaultReturnUrl = childList.item(i).getTextContent();
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("defaultLogonURL")){
				defaultLogonURL = childList.item(i).getTextContent();
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("unAvailableURL")){
				unAvailableURL = childList.item(i).getTextContent();
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("accessDeniedURL")){
				accessDeniedURL = childList.item(i).getTextContent();
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("forceLogoffWhenError")){
				// Any text other than "true" (in any case), including an empty element, turns the
				// flag off.
				forceLogoffWhenError = childList.item(i).getTextContent().equalsIgnoreCase("true");
			}else if(childList.item(i).getNodeName().equalsIgnoreCase("ssoExclude")){
				// A second ssoExclude element replaces the first manager, so only the last one's
				// rules apply.
				excludeManager = new ExcludeManager();
				excludeManager.loadAgentConfig(childList.item(i));
			}
		}
		
		// + load proxy-config.
		loadProxyConfig();		
		
		// + load ssoconfig-xml from SSOService.
		downloadSSOPolicy();
	}
	
	/**
	 * Load proxy config from Agent-Proxy-Config-XML.
	 * 
	 * @throws AgentException - when something is missing in config file. 
	 */
	private void loadProxyConfig() throws AgentException{
		Document doc = null;
		
		try{
			// 1. Parsing agent configuration file
			String ssoConfigFilepath = "";
			
			try{
				// A null or empty property falls back to the classpath resource below.
				ssoConfigFilepath = System.getProperty("sso.config.proxy.file");
			}catch (Exception ex){
				ex.printStackTrace();
			}
			
			if(null == ssoConfigFilepath || 0 == ssoConfigFilepath.length()) {
				// If the resource is absent the stream is null, parse throws, and the catch below
				// turns proxy support off rather than failing the load.
				try (InputStream input = getClass().getResourceAsStream("/agentproxyconfig.xml")) {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
				}
			}else{
				File ssoConfig_file = new File(ssoConfigFilepath);				
				try (InputStream input = new FileInputStream(ssoConfig_file)) {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
				}
			}
		}catch(Exception ex){
			// skip parsing proxy-config
			// not support proxy.
			ex.printStackTrace();
			// A missing or unreadable proxy file is not an error: the site simply runs without
			// proxy handling.
			useProxy = false;
			return;
		}
		proxyRoot= doc.getDocumentElement();
		
		// 2. Load proxy configuration
		NodeList nodeList = proxyRoot.getChildNodes();
		// A readable proxy file whose root has no children is treated as misconfiguration and does
		// throw.
		if((null == nodeList) || (nodeList.getLength() == 0)){
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'proxyConfig/ssoSite' node in agent-proxy-conf-file.");
		}		
		for(int i=0; i<nodeList.getLength(); i++){
			if(Node.ELEMENT_NODE != nodeList.item(i).getNodeType()){
				continue;
			}
			// found ssosite node?
			if(true != nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue().equalsIgnoreCase(siteDNS)){
				continue;
            }
            
            NodeList proxyServerList = nodeList.item(i).getChildNodes();
            // The first pass counts element children so the array is sized exactly, e.g. 2 server
            // elements among 5 child nodes give an array of length 2.
            int arraySize = 0;

            for(int j = 0; j < proxyServerList.getLength(); j++){
                if(Node.ELEMENT_NODE == proxyServerList.item(j).getNodeType()){
                    arraySize ++;
				}
			}
            
            // If several entries match siteDNS, the last one's servers replace the earlier array.
            proxyServers = new SSOProxyServer[arraySize];
            int arrayIndex = 0;

            for(int j=0; j < proxyServerList.getLength(); j++){
                if(Node.ELEMENT_NODE == proxyServerList.item(j).getNodeType()){
                    SSOProxyServer proxyServer = new SSOProxyServer();
                    proxyServer.loadAgentProxyConfig(proxyServerList.item(j));
                    proxyServers[arrayIndex] = proxyServer;
                    arrayIndex++;
				}
			}
			
			// useProxy stays false when no entry matches, even though the file parsed.
			useProxy = true;
		}
	}
	
	/**
	 * Download SSOPolicy-XML from SSOService.
	 * 
	 * @throws AgentException - when something is missing in config file. 
	 */
	private void downloadSSOPolicy() throws AgentException{
		// 1. Call SSOService for getting SSOPolicy-XML
		ReceiveResponse receiveResponse = new AgentServiceProxy(ssoProvider).populateConfig(ssoProvider.getProviderDomain(), siteDNS, serverIP, agentType, AuthUtil.getJavaVersion());
		String errorCode = receiveResponse.getData("errorCode");
		// Anything other than the NoException code aborts site loading with the server's code and
		// message.
		if(false == errorCode.equals(AgentExceptionCode.NoException.toString())){
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService ,"Received error code ('"+ errorCode +"') and error message ('"+ receiveResponse.getData("errorMessage") +"') from auth server.");
			
		}
		
		// 2. Loading SSOPolicy-XML
		ssoProvider.setPolicyVer(Integer.parseInt(receiveResponse.getData("policyVersion")));
		// The XML declaration is prepended so the received fragment parses as UTF-8;
		// currentPolicyXML keeps this full text for later policy checks.
		currentPolicyXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + receiveResponse.getData("policyXml");
		
		// + parsing XML string of SSOPolicy.
		parseSSOPolicy(currentPolicyXML);
	}
	
	/**
	 * Parsing SSOPolicy-XML string.
	 * 
	 * @param decPolicy - SSOPolicy-XML string.
	 * @throws AgentException - when something is missing in config file. 
	 */
	private void parseSSOPolicy(String decPolicy) throws AgentException{
		Document doc = null;
		// 1. parsing setting XML.
		try{
			// the policy comes from the auth server, so external entities are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are switched off because the text arrives from the auth server.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(decPolicy)));
		}catch(Exception ex){
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		}
		Element root = doc.getDocumentElement();
		
		// 2. Loading the policy of SSOConfig.
		ssoProvider.loadPolicy(root);
		
		// 3. Loading the policy of SSOSite.
		NodeList ssoProviderNode = root.getElementsByTagName("SSOProvider");
		if((null == ssoProviderNode) || (0 == ssoProviderNode.getLength())){
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat , "Can not find the element 'SSOConfigs/SSOProvider' from SSOPolicy-XML.");
		}
		
		// Only the first SSOProvider and its first SSODomain are read; later ones are ignored.
		NodeList ssoDomainList = ((Element)ssoProviderNode.item(0)).getElementsByTagName("SSODomain");
		if((null == ssoDomainList) || (0 == ssoDomainList.getLength())){
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat , "Can not find the element 'SSOConfigs/SSOProvider/SSODmain' from SSOPolicy-XML.");
		}
		
		Node ssoDomainNode = ssoDomainList.item(0);
		NodeList subNodes = ssoDomainNode.getChildNodes();
		
		for (int j=0; j < subNodes.getLength(); j++){
			// Unlike the agent config loop, no node-type filter is applied here; text nodes never
			// match these names so they fall through.
			if(subNodes.item(j).getNodeName().equalsIgnoreCase("Domain")){
				// The value is taken from the first child node, so an empty element yields a
				// NullPointerException.
				ssoDomain = subNodes.item(j).getChildNodes().item(0).getNodeValue();
			}else if(subNodes.item(j).getNodeName().equalsIgnoreCase("SSOYN")){
				ssoYN = subNodes.item(j).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
			}else if(subNodes.item(j).getNodeName().equalsIgnoreCase("SSLYN")){
				sslYN = subNodes.item(j).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
			}else if(subNodes.item(j).getNodeName().equalsIgnoreCase("AuthToken")){
				NodeList tokenList = subNodes.item(j).getChildNodes();
				if((null != tokenList) && (0 < tokenList.getLength())){
					// The list is rebuilt for each AuthToken element, so only the last one's
					// tokens survive.
					tokenConfigs = new ArrayList<TokenConfig>();
					for(int k=0; k<tokenList.getLength(); k++){
						// Only element children are passed to TokenConfig; whitespace text nodes
						// carry no attributes.
						if(Node.ELEMENT_NODE != tokenList.item(k).getNodeType()){
							continue;
						}
						TokenConfig tokenConfig = new TokenConfig(tokenList.item(k));
						
						// generation 8 marks the standard token
						if(tokenConfig.getGeneration() == 8){
							tokenConfig.setStandard(true);
						}else{
							tokenConfig.setStandard(false);
						}
						tokenConfigs.add(tokenConfig);
					}					
				}
			}else if(subNodes.item(j).getNodeName().equalsIgnoreCase("UserAttribute")){
				attributeConfig = new AttributeConfig(subNodes.item(j));
			}else if(subNodes.item(j).getNodeName().equalsIgnoreCase("SSOSite")){
				NodeList siteList = subNodes.item(j).getChildNodes();
				for(int k=0; k<siteList.getLength(); k++){
					if(siteList.item(k).getNodeName().equalsIgnoreCase("SiteDomain")){
						siteDomain = siteList.item(k).getChildNodes().item(0).getNodeValue();
					}else if(siteList.item(k).getNodeName().equalsIgnoreCase("ACLJoinYN")){
						aclJoinYN = siteList.item(k).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
					}
				}
			}
		}
	}
	
	/**
	 * Gets the proxy provider url.
	 *
	 * @param request  - {@link HttpServletRequest}
	 * @param providerName  - {@link String}
	 * @param appUrl  - {@link String}
	 * @return url  - {@link String}
	 * @throws AgentException - with error code(AgentExceptionCode.)
	 */
	protected String getProxyProviderUrl(HttpServletRequest request, String providerName, String appUrl) throws AgentException{
		String userIpValue = getProxyUserIp(request);
		String schema = "";
		
		// No client IP header means no matching proxy, so the URL is built straight from the
		// provider's own host and port.
		if(Utility.isNullOrEmpty(userIpValue) == true){
			schema = ssoProvider.getSslYN() ? "https://" : "http://"; 
			String port = (!ssoProvider.getPortNo().equals("80") && !ssoProvider.getPortNo().equals("443")) ? ":" + ssoProvider.getPortNo() : ""; 
			return schema + providerName + port + appUrl + "/";
		}	
		
		// A non-empty user IP implies getProxyServer found a match, so proxy is not null here.
		SSOProxyServer proxy = getProxyServer(request);
		String proxyAppUrl = "";
		
		if(proxy.getProxyProvider().getProxyProviderVirtualPath() != null && !proxy.getProxyProvider().getProxyProviderRemoveVirtualPath().equals("")){
			// replaceAll treats the configured path as a regular expression and removes every
			// occurrence in appUrl.
			proxyAppUrl = appUrl.replaceAll(proxy.getProxyProvider().getProxyProviderRemoveVirtualPath(),"");
		}else{
			proxyAppUrl = appUrl;
		}

		schema = (proxy.getProxyProvider().getProxyUseSSL()) ? "https://" : "http://";
		String ret = schema + proxy.getProxyProvider().getProxyProviderDNS();
		// Only port 80 is dropped here, so an HTTPS proxy on 443 keeps an explicit ":443".
		ret += (proxy.getProxyProvider().getProxyProviderPort().equals("80")) ? "" : ":" + proxy.getProxyProvider().getProxyProviderPort();
		ret += proxy.getProxyProvider().getProxyProviderVirtualPath();
		ret += proxyAppUrl + "/";
		return ret;	
	}
	
	/**
	 * Gets the proxy user ip.
	 *
	 * @param request  - {@link HttpServletRequest}
	 * @return - {@link String}
	 * @throws AgentException - with error code(AgentExceptionCode.)
	 */
	public String getProxyUserIp(HttpServletRequest request) throws AgentException {				
		SSOProxyServer proxy = getProxyServer(request);
        if (null != proxy){
        	// The returned value is whatever the matched proxy placed in its configured header; it
        	// may be null if the header is absent.
        	return request.getHeader(proxy.getProxyIPHeaderName());
        }else{
            return "";
        }
    }
	
	/**
	 * Gets the proxy server.
	 *
	 * @param request  - {@link HttpServletRequest}
	 * @return - {@link SSOProxyServer}
	 * @throws AgentException - with error code(AgentExceptionCode.)
	 */
	public SSOProxyServer getProxyServer(HttpServletRequest request) throws AgentException {
		// Returns null whenever proxy support is off or no servers were configured.
		if((false == useProxy) || (null == proxyServers) || (proxyServers.length == 0)){
			return null;
		}
		
		for(int i=0; i < proxyServers.length; i++){			
			// A server matches only when both its DNS header value and the direct peer address
			// agree with the configuration.
			String proxyDns = request.getHeader(proxyServers[i].getProxyDNSHeaderName());
			if(proxyServers[i].getProxyServerDNS().equalsIgnoreCase(proxyDns)){
				String remoteAddr = request.getRemoteAddr();
				String[] ipList = Utility.split(proxyServers[i].getProxyIPHeaderValue(), ",");
				
				for(int j=0; j<ipList.length; j++){
					if(ipList[j].equalsIgnoreCase(remoteAddr)){
						return proxyServers[i];
					}
				}
			}
        }
        return null;
	}
	
	/**
	 * Gets the standard token config.
	 *
	 * @return the token config
	 * @throws AgentException the agent exception
	 */
	public TokenConfig getTokenConfig() throws AgentException{
		// Throws rather than returning null, both when no tokens were loaded and when none is
		// marked standard.
		if((null == tokenConfigs) || (tokenConfigs.size() == 0)){
			throw new AgentException(AgentExceptionCode.NotDefinedException, "There is no assigned token configuration.");
		}
		
		for(int i=0; i < tokenConfigs.size(); i++){
			TokenConfig config = tokenConfigs.get(i);
			if(config.getStandard()){
				return config;
			}
		}
            
		throw new AgentException(AgentExceptionCode.NotDefinedException, "There is no standard token configuration.");
	}

    /**
     * Checks if is exclude.
     *
     * @param request - user request value
     * @return true, if is exclude
     */
    public boolean isExclude(HttpServletRequest request) {
        // Without an ssoExclude element no request is excluded.
        if(null == excludeManager)
        	return false;
        return excludeManager.isExclude(request);
    }
}
