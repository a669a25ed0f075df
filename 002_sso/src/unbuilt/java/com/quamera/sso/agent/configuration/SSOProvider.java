/*
 * Holds the SSO provider settings for the agent, filled in two passes. loadAgentConfig reads the
 * agent configuration element: the provider domain, the agent service URL and timeout, the crypto
 * type and key, and the list of SSOSite entries. loadPolicy reads a policy document: the parameter
 * map, TFA, and the AuthServer and SSOProvider sections. Both loaders only assign fields, so each
 * getter returns its field default until the matching element has been read. providerDomain is
 * written by both loaders, so whichever runs last decides it. The URL getters join a site-specific
 * proxy provider URL, looked up through SSOConfig, with a page path read from the policy.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Storing the SSOProvider setting.
 */
public class SSOProvider {
	private String agentServiceUrl = Utility.EMPTY_STRING;
	/**
	 * Default used until the agentServiceUrl element's timeOut attribute replaces it.
	 */
	private int connectTimeout = 5000;
	private String providerDomain = Utility.EMPTY_STRING;
	/**
	 * Stays INVALID unless a crypto element names one of the eight types that loadAgentConfig
	 * recognises.
	 */
	private CryptEncType cryptoType = CryptEncType.INVALID;
	private String cryptoKey = Utility.EMPTY_STRING;
	/**
	 * Null until loadPolicy runs; getParamName throws while it is null, so policy loading must
	 * come before any parameter lookup.
	 */
	private ConcurrentMap<String, String> mapParam = null;
	private TFA tfa;
	/**
	 * Set from AuthServer/RequestTimeOut and stays -1 when that element is absent.
	 */
	private int authTimeout = -1;
	private boolean clientIPCheck = true;
	/**
	 * Set from SSOProvider/ApplicationURL and passed with providerDomain to each site when the URL
	 * getters build their base URL.
	 */
	private String appRootPath = Utility.EMPTY_STRING;
	private String authCheckPage = Utility.EMPTY_STRING;
	private String logonPage = Utility.EMPTY_STRING;
	private String logonDupPage = Utility.EMPTY_STRING;
	private String logoffPage = Utility.EMPTY_STRING;
	private int idleTimeout = 0;
	private int idleTimeoutInterval = 0;
	private String tokenName = Utility.EMPTY_STRING;
	private String portNo = Utility.EMPTY_STRING;
	private boolean sslYN = false;
	private boolean duplicationYN = false;
	private int duplicationCheckIntervalMinutes = 0;
	private boolean aclYN = false;
	private boolean tokenExpiredYN = true;
	private int tokenExpiredTimeout = 0;
	/**
	 * Neither loader assigns it, so only setPolicyVer moves it away from -1.
	 */
	private int policyVer = -1;
	private String policyCookieName = Utility.EMPTY_STRING;
	private String duplicationCookieName = "dupinfo";
	/**
	 * Null until an ssoSiteList element is read; after that it is sized to exactly the number of
	 * element children of that list.
	 */
	private SSOSite[] ssoSites = null;
	private boolean fileCookieUse = false;
	private int fileCookieExpireHour = 0;
	
	/**
     * gets  whether to use mapfile  
	 * 
	 * @return
	 */
	public boolean isFileCookieUse() {
        return this.fileCookieUse;
    }
	
	/**
     * gets  map file cookie  expire hour
	 * 
	 * @return
	 */
	public int getFileCookieExpireHour() {
        return this.fileCookieExpireHour;
    }
	
	/**
     * gets  policy version  
	 * 
	 * @return
	 */
	public int getPolicyVer(){
		return this.policyVer;
	}
	protected void setPolicyVer(int policyVer){
		this.policyVer = policyVer;
	}
	/**
     * gets  LogonDupPage configure info 
	 * 
	 * @return
	 */
	public String getLogonDupPage(){
		return logonDupPage;
	}
	
	/**
     * gets  AgentServiceUrl configure info 
	 * 
	 * @return
	 */
	public String getAgentServiceUrl(){
		return this.agentServiceUrl;
	}

	/**
     * gets ConnectTimeout configure info 
	 * 
	 * @return
	 */
	public int getConnectTimeout(){
		return this.connectTimeout;
	}

	/**
     * gets  ProviderDomain configure info 
	 * 
	 * @return
	 */
	public String getProviderDomain(){
		return this.providerDomain;
	}
	
	/**
     * gets  CryptoType configure info 
	 * 
	 * @return
	 */
	public CryptEncType getCryptoType(){
		return this.cryptoType;
	}
	
	/**
     * gets  CryptoKey configure info 
	 * 
	 * @return
	 */
	public String getCryptoKey(){
		return this.cryptoKey;
	}
	
	/**
     * gets  param info
	 * 
	 * @return
	 */
	public String getParamName(String key) throws AgentException{
		// A null map means loadPolicy has not run yet. Keys are matched exactly. For example,
		// after a policy entry with Key "userId" and Name "uid", getParamName("userId") returns
		// "uid", while "UserId" or any other unknown key throws MissingConfig.
		if (null == this.mapParam){
			throw new AgentException(AgentExceptionCode.MissingConfig, 
					"Mssing config for Parameters.");
		}
		if (this.mapParam.containsKey(key)){
			return this.mapParam.get(key);
		}
		else{
			throw new AgentException(AgentExceptionCode.MissingConfig, 
					"Mssing config for the key '" + key + "'.");
		}
	}

	/**
     * gets  client Ipcheck info
	 * 
	 * @return
	 */
	public boolean getClientIPCheck(){
		return clientIPCheck;
	}
	
	/**
     * gets  agent authCheck Url 
	 *                                   
	 * @param request                    
	 * @param siteDNS                    
	 * @return                           
	 * @throws AgentException            
	 */
	public String getAuthCheckUrl(HttpServletRequest request, String siteDNS) throws AgentException
	{
		String url = SSOConfig.getInstance().getCurrentSSOSite(siteDNS)
				.getProxyProviderUrl(request, providerDomain, appRootPath);
		url += this.authCheckPage;
		
		return url;
	}
	
	/**
     * gets  agent logon Url 
	 * 
	 * @param request
	 * @param siteDNS
	 * @return
	 * @throws AgentException
	 */
	public String getLogonUrl(HttpServletRequest request, String siteDNS) throws AgentException
	{
		// Same composition as getAuthCheckUrl, ending with logonPage instead.
		String url = SSOConfig.getInstance().getCurrentSSOSite(siteDNS)
				.getProxyProviderUrl(request, providerDomain, appRootPath);
		url += this.logonPage;
		
		return url;
	}
	
	/**
     * getLogonDupUrl(). 
	 * 
	 * @param request
	 * @param siteDNS
	 * @return
	 * @throws AgentException
	 */
	public String getLogonDupUrl(HttpServletRequest request, String siteDNS) throws AgentException
	{
		// Same composition as getAuthCheckUrl, ending with logonDupPage.
		String url = SSOConfig.getInstance().getCurrentSSOSite(siteDNS)
				.getProxyProviderUrl(request, providerDomain, appRootPath);
		url += this.logonDupPage;
		
		return url;
	}
	
	/**
     * getLogoffUrl(). agent lofoff Url
	 * 
	 * @param request
	 * @param siteDNS
	 * @return
	 * @throws AgentException
	 */
	public String getLogoffUrl(HttpServletRequest request, String siteDNS) throws AgentException
	{
		// Same composition as getAuthCheckUrl, ending with logoffPage.
		String url = SSOConfig.getInstance().getCurrentSSOSite(siteDNS)
				.getProxyProviderUrl(request, providerDomain, appRootPath);
		url += this.logoffPage;
		
		return url;
	}

	/**
     * gets  getIdleTimeout(). 
	 * 
	 * @return
	 */
	public int getIdleTimeout(){
		return this.idleTimeout;
	}
	
	/**
     * gets  getIdleTimeoutInterval(). 
	 * 
	 * @return
	 */
	public int getIdleTimeoutInterval(){
		return this.idleTimeoutInterval;
	}

	/**
     * gets  TokenName
	 * 
	 * @return
	 */
	protected String getTokenName(){
		return tokenName;
	}
	
	/**
     * gets  getPortNo()
	 * 
	 * @return
	 */
	protected String getPortNo(){
		return this.portNo;
	}
	

	/**
     * gets  SSLYN
	 * 
	 * @return
	 */
	protected boolean getSslYN(){
		return this.sslYN;
	}
	public boolean getDuplicationYN(){
		return this.duplicationYN;
	}
	public int getDuplicationCheckIntervalMinutes(){
		return this.duplicationCheckIntervalMinutes;
	}
	protected boolean getAclYN(){
		return this.aclYN;
	}
	public boolean getTokenExpiredYN(){
		return this.tokenExpiredYN;
	}
	public int getTokenExpiredTimeout(){
		return this.tokenExpiredTimeout;
	}
	public String getPolicyCookieName(){
		return this.policyCookieName;
	}
	public String getDuplicationCookieName(){
		return this.duplicationCookieName;
	}
	public TFA getTfa(){
		return this.tfa;
	}
	
	/**
     * gets  SSOSite
	 * 
	 * @return
	 */
	protected SSOSite[] getSsoSites(){
		return this.ssoSites;
	}

	/**
     * load agent Config 
	 *                             
	 * @param node                 
	 * @throws AgentException      
	 */
	protected void loadAgentConfig(Node node) throws AgentException {
		// The node's own value attribute is required; when it is missing, getNamedItem returns
		// null and the chained getNodeValue call throws before any child is read.
		this.providerDomain = node.getAttributes().getNamedItem("value")
				.getNodeValue();

		NodeList nodeList = node.getChildNodes();

		// Child names are matched case-insensitively, and text or other nodes fall through every
		// branch. A repeated element overwrites the values read from the earlier one.
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("agentServiceUrl")) {
				this.agentServiceUrl = nodeList.item(i).getAttributes()
						.getNamedItem("value").getNodeValue();
				// timeOut is required here; a non-numeric value makes parseInt throw
				// NumberFormatException out of this method.
				this.connectTimeout = Integer.parseInt(nodeList.item(i).getAttributes()
						.getNamedItem("timeOut").getNodeValue());
				
			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("crypto")) {
				
				String encType = nodeList.item(i).getAttributes()
						.getNamedItem("type").getNodeValue();
							
				// Matching is case-insensitive. A type outside these eight leaves cryptoType
				// unchanged, which is INVALID on a first load, and the key below is still read.
				if(encType.equalsIgnoreCase("DES")){
					this.cryptoType = CryptEncType.DES;
				}
				else if(encType.equalsIgnoreCase("TDES")){
					this.cryptoType = CryptEncType.TDES;
				}
				else if(encType.equalsIgnoreCase("AES128")){
					this.cryptoType = CryptEncType.AES128;
				}
				else if(encType.equalsIgnoreCase("AES192")){
					this.cryptoType = CryptEncType.AES192;
				}
				else if(encType.equalsIgnoreCase("AES256")){
					this.cryptoType = CryptEncType.AES256;
				}
				else if(encType.equalsIgnoreCase("ARIA128")){
					this.cryptoType = CryptEncType.ARIA128;
				}
				else if(encType.equalsIgnoreCase("ARIA192")){
					this.cryptoType = CryptEncType.ARIA192;
				}
				else if(encType.equalsIgnoreCase("ARIA256")){
					this.cryptoType = CryptEncType.ARIA256;
				}				
				
				// Any exception raised here, including one from a missing key attribute, is
				// reported as a single AgentException with code FailedToDecrypt.
				try {
					this.cryptoKey = SSOCrypt
							.getInstance().getDefaultConfigValue(false,nodeList.item(i)
									.getAttributes().getNamedItem("key")
									.getNodeValue());
				} catch (Exception e) {
					throw new AgentException(AgentExceptionCode.FailedToDecrypt,
							"Fail to decrypt the value of attribute 'key' at element 'agentConfig/ssoProvider/crypto' in 'agentconfig.xml'.");
				}

			} else if (nodeList.item(i).getNodeName()
					.equalsIgnoreCase("ssoSiteList")) {

				NodeList siteList = nodeList.item(i).getChildNodes();

				// Only an empty child list is rejected. A list that holds only whitespace text
				// passes this check and yields an empty site array.
				if (siteList == null || siteList.getLength() == 0){
					throw new AgentException(AgentExceptionCode.MissingConfig,
							"Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite' node in agent-conf-file.");
				}

				// The first pass counts element children so the array has no null slots. For
				// example, two ssoSite elements separated by line breaks give five child nodes but
				// an arraySize of 2.
				int arraySize = 0;
				for (int j = 0; j < siteList.getLength(); j++) {
					if (siteList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						arraySize++;
					}
				}

				this.ssoSites = new SSOSite[arraySize];

				int arrayIndex = 0;
				for (int j = 0; j < siteList.getLength(); j++) {
					if (siteList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						SSOSite site = new SSOSite();
						// Each site loads from its own element and receives this provider as it
						// loads.
						site.loadAgentConfig(siteList.item(j), this);
						this.ssoSites[arrayIndex] = site;
						arrayIndex++;
					}

				}
			}
		}
	}

	/**
     * load policy
	 * 
	 * @param root
	 * @throws AgentException
	 */
	protected void loadPolicy(Element root) throws AgentException {
		// getElementsByTagName searches all descendants, and only the first match of each section
		// is used.
		NodeList paramListNode = root.getElementsByTagName("ParamList");
		if (paramListNode == null || paramListNode.getLength() == 0) {
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/ParamList' node in policyXML.");
		}

		// A fresh map on every call replaces any earlier parameters.
		this.mapParam = new ConcurrentHashMap<String, String>();

		NodeList paramList = paramListNode.item(0).getChildNodes();
		for (int i = 0; i < paramList.getLength(); i++) {
			// Non-element children, such as whitespace text, have null attributes and are skipped.
			NamedNodeMap map = paramList.item(i).getAttributes();

			if (map == null) {
				continue;
			}

			Node keyNode = map.getNamedItem("Key");
			String key = "";
			if (keyNode != null) {
				key = keyNode.getNodeValue();
			}

			Node nameNode = map.getNamedItem("Name");
			String name = "";
			if (nameNode != null) {
				name = nameNode.getNodeValue();
			}

			// Entries missing either attribute, or with an empty value, are ignored; putIfAbsent
			// keeps the first Name when a Key repeats.
			if (!Utility.isNullOrEmpty(key) && !Utility.isNullOrEmpty(name)) {
				mapParam.putIfAbsent(key, name);
			}
		}

		NodeList tfaNode = root.getElementsByTagName("TFA");
		if (tfaNode == null || tfaNode.getLength() == 0) {
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/TFA' node in policyXML.");
		} else {
			// TFA receives the parameter map that was just built, so ParamList has to be read
			// before this step.
			this.tfa = new TFA(tfaNode.item(0), this.mapParam);
		}

		NodeList authServerNode = root.getElementsByTagName("AuthServer");
		if (authServerNode == null || authServerNode.getLength() == 0) {
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/AuthServer' node in policyXML.");
		} else {
			// Each AuthServer child takes its value from its first child node, its text. A boolean
			// is true only for "true" in any case, so "yes" or "1" read as false.
			NodeList authServerList = authServerNode.item(0).getChildNodes();
			for (int i = 0; i < authServerList.getLength(); i++) {
				if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("ProviderDomain")) {
					this.providerDomain = authServerList.item(i)
							.getChildNodes().item(0).getNodeValue();
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("RequestTimeOut")) {
					// Non-numeric text makes parseInt throw NumberFormatException, which is not
					// wrapped in an AgentException; the same holds for the other numeric elements
					// below.
					this.authTimeout = Integer.parseInt(authServerList.item(i)
							.getChildNodes().item(0).getNodeValue());
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("ClientIPCheck")) {
					this.clientIPCheck = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue().equalsIgnoreCase("true");
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("AuthCheckPage")) {
					this.authCheckPage = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("LogonPage")) {
					this.logonPage = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("LogonDupPage")) {
					this.logonDupPage = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("LogoffPage")) {
					this.logoffPage = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("FileCookieUse")) {
					this.fileCookieUse = authServerList.item(i).getChildNodes()
							.item(0).getNodeValue().equalsIgnoreCase("true");
				} else if (authServerList.item(i).getNodeName()
						.equalsIgnoreCase("FileCookieExpireHour")) {
					this.fileCookieExpireHour = Integer.parseInt(authServerList.item(i).getChildNodes()
							.item(0).getNodeValue());
				}
			}

		}

		NodeList ssoProviderNode = root.getElementsByTagName("SSOProvider");
		if (ssoProviderNode == null || ssoProviderNode.getLength() == 0) {
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/SSOProvider' node in policyXML.");
		} else {
			NodeList ssoProviderList = ssoProviderNode.item(0).getChildNodes();
			for (int i = 0; i < ssoProviderList.getLength(); i++) {
				if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("TimeOut")) {
					this.idleTimeout = Integer.parseInt(ssoProviderList
							.item(i).getChildNodes().item(0).getNodeValue());
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("TimeoutInterval")) {
					this.idleTimeoutInterval = Integer.parseInt(ssoProviderList
							.item(i).getChildNodes().item(0).getNodeValue());
				}else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("ProviderTokenName")) {
					this.tokenName = ssoProviderList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("ApplicationURL")) {
					this.appRootPath = ssoProviderList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("Duplication")) {
					// Unlike its siblings, Duplication is read from its enable and
					// checkIntervalMinutes attributes rather than from its text. Boolean.valueOf
					// is also true only for "true" in any case.
					this.duplicationYN = Boolean.valueOf(ssoProviderList.item(i).getAttributes()
							.getNamedItem("enable").getNodeValue());
					this.duplicationCheckIntervalMinutes = Integer.valueOf(ssoProviderList.item(i).getAttributes()
							.getNamedItem("checkIntervalMinutes").getNodeValue());
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("ACLYN")) {
					this.aclYN = ssoProviderList.item(i).getChildNodes().item(0)
							.getNodeValue().equalsIgnoreCase("true");
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("ExpireEnabled")) {
					this.tokenExpiredYN = ssoProviderList.item(i).getChildNodes()
							.item(0).getNodeValue().equalsIgnoreCase("true");
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("ExpireTime")) {
					this.tokenExpiredTimeout = Integer.parseInt(ssoProviderList
							.item(i).getChildNodes().item(0).getNodeValue());
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("SSLYN")) {
					this.sslYN = ssoProviderList.item(i).getChildNodes().item(0)
							.getNodeValue().equalsIgnoreCase("true");
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("PortNumber")) {
					this.portNo = ssoProviderList.item(i).getChildNodes()
							.item(0).getNodeValue();
				} else if (ssoProviderList.item(i).getNodeName()
						.equalsIgnoreCase("BuildNoCookieName")) {
					this.policyCookieName = ssoProviderList.item(i).getChildNodes()
							.item(0).getNodeValue();
				}
			}
		}
	}

	/**
     * Check if contain SSOSite ,
	 *                                   
	 * @param siteDNS                    
	 * @return                           
	 */
	protected boolean isContainedSSOSite(String siteDNS) {		
		
		if (this.ssoSites == null ||  this.ssoSites.length==0){
			return false;
		}
		
		for(int i=0;i<this.ssoSites.length;i++){
			if(this.ssoSites[i].getSiteDNS().equalsIgnoreCase(siteDNS)){
				return true;
			}			
		}
		return false;
	}

	/**
     * Check if contain SSOSite and return
	 *                                   
	 * @param siteDNS                    
	 * @return                           
	 */
	public SSOSite getCurrentSSOSite(String siteDNS) {
		
		// Same scan as isContainedSSOSite, but it returns the first matching site. It returns null
		// when nothing matches or no sites are loaded, so callers must check for null.
		if (this.ssoSites == null ||  this.ssoSites.length==0){
			return null;
		}
		
		for(int i=0;i<this.ssoSites.length;i++){
			if(this.ssoSites[i].getSiteDNS().equalsIgnoreCase(siteDNS)){
				return this.ssoSites[i];
			}			
		}
		
		return null;
	}
}
