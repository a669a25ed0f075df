/*
 * Holds the provider-level SSO settings, filled in two passes from XML DOM nodes. loadAgentConfig
 * reads the agent configuration node: the provider domain, the agent service URL and timeout, the
 * secure-channel flag and the SSOSite list. loadPolicy reads a policy document: the Key-to-Name
 * parameter map, the TFA settings, the auth-server pages and the session, token and port settings.
 * Both passes write providerDomain, so whichever runs later decides its value. After loading,
 * callers look up parameter names, find sites by id and build the provider base URL from the port
 * type, domain, port and application root.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.agent.configuration.proxy.Proxy;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provider-related optiones for SSO
 * 
 */
public class SSOProvider {
	/**
	 * The four page values come from AuthServer children in loadPolicy and stay empty strings
	 * until a policy supplies them.
	 */
	private String ssoCheckPage = Utility.EMPTY_STRING;
	private String ssoServicePage = Utility.EMPTY_STRING;
	private String logonServicePage = Utility.EMPTY_STRING;
	private String logoffServicePage = Utility.EMPTY_STRING;

	// loadAgentConfig
	private String agentServiceUrl = Utility.EMPTY_STRING;
	/**
	 * 5000 applies only until loadAgentConfig meets an agentServiceUrl node, which must then carry
	 * a numeric timeOut attribute.
	 */
	private int connectTimeout = 5000;
	private boolean validateSecureChannel = false;

	private String providerDomain = Utility.EMPTY_STRING;
	/**
	 * Remains INVALID until setCryptoType is called; neither load method sets it.
	 */
	private CryptEncType cryptoType = CryptEncType.INVALID;
	private String cryptoKey = Utility.EMPTY_STRING;

	/**
	 * Stays null until loadPolicy finds a ParamList, and getParamName throws while it is null.
	 */
	private ConcurrentMap<String, String> mapParam = null; // ParamList
	private TFA tfa;
	private boolean clientIPCheck = true;
	private String appRootPath = Utility.EMPTY_STRING;
	private int idleTimeout = 0;
	private int idleTimeoutInterval = 0;
	private String tokenName = Utility.EMPTY_STRING;

	/**
	 * Null until a policy supplies PortType; getBaseUrl sends a null value to its final branch,
	 * which builds an https URL.
	 */
	private PortType portType;
	private String portHttp;
	private String portHttps;
	private boolean duplicationYN = false;
	private int duplicationCheckIntervalMinutes = 0;
	private boolean tokenExpiredYN = true;
	private int tokenExpiredTimeout = 0;
	/**
	 * -1 marks that no version has been set through setPolicyVer.
	 */
	private int policyVer = -1;

	/**
	 * Refilled by loadAgentConfig, which clears it first so a reload does not duplicate sites.
	 */
	private List<SSOSite> siteList = new ArrayList<SSOSite>();
	private List<Proxy> listProxy = new ArrayList<Proxy>();

	public String getAppRootPath() {
		return appRootPath;
	}

	public String getAgentServiceUrl() {
		return agentServiceUrl;
	}

	public String getProviderDomain() {
		return providerDomain;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}

	/**
	 * Security key set.
	 * 
	 * @param cryptoKey
	 */
	public void setCryptoKey(String cryptoKey) {
		this.cryptoKey = cryptoKey;
	}

	public int getPolicyVer() {
		return policyVer;
	}

	protected void setPolicyVer(int policyVer) {
		this.policyVer = policyVer;
	}

	/**
	 * Get policy server connection timeout
	 * 
	 * @return
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Get the verification status to establish a secure channel.
	 * 
	 * @return boolean
	 */
	public boolean isValidateSecureChannel() {
		return validateSecureChannel;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public int getIdleTimeoutInterval() {
		return idleTimeoutInterval;
	}

	public int getDuplicationCheckIntervalMinutes() {
		return duplicationCheckIntervalMinutes;
	}

	public boolean getClientIPCheck() {
		return clientIPCheck;
	}

	public PortType getPortType() {
		return portType;
	}

	/**
	 * Defaults to HTTP_HTTPS, then accepts either the numeric code (toString returns it) or the
	 * enum name in any case. For example "1" and "https" both give HTTPS, while "3" or null keep
	 * HTTP_HTTPS.
	 */
	private void setPortType(String portType) {
		this.portType = PortType.HTTP_HTTPS;
		for (PortType type : PortType.values()) {
			if (type.toString().equals(portType) || type.name().equalsIgnoreCase(portType)) {
				this.portType = type;
				break;
			}
		}
	}

	public String getPortHttp() {
		return portHttp;
	}

	public String getPortHttps() {
		return portHttps;
	}

	public boolean getDuplicationYN() {
		return duplicationYN;
	}

	public boolean getTokenExpiredYN() {
		return tokenExpiredYN;
	}

	public TFA getTfa() {
		return tfa;
	}

	public CryptEncType getCryptoType() {
		return cryptoType;
	}

	public void setCryptoType(CryptEncType cryptoType) {
		this.cryptoType = cryptoType;
	}

	public int getTokenExpiredTimeout() {
		return tokenExpiredTimeout;
	}

	public String getSsoCheckPage() {
		return ssoCheckPage;
	}

	public String getSsoServicePage() {
		return ssoServicePage;
	}

	public String getLogonServicePage() {
		return logonServicePage;
	}

	public String getLogoffServicePage() {
		return logoffServicePage;
	}

	protected String getTokenName() {
		return tokenName;
	}

	/**
	 * Uses separate messages for "no ParamList loaded" and "key absent"; both throw MissingConfig,
	 * so callers cannot get null back.
	 */
	public String getParamName(String key) throws AgentException {
		if (null == mapParam) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Missing config for Parameters.");
		} else if (mapParam.containsKey(key)) {
			return mapParam.get(key);
		} else {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Missing config for the key '" + key + "'.");
		}
	}

	protected void loadAgentConfig(Node node) throws AgentException {
		// The provider node must have a value attribute.
		this.providerDomain = node.getAttributes().getNamedItem("value").getNodeValue();
		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			// Child names match case-insensitively, and every other child, text nodes included, is
			// skipped.
			if (nodeList.item(i).getNodeName().equalsIgnoreCase("agentServiceUrl")) {
				this.agentServiceUrl = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
				this.connectTimeout = Integer
						.parseInt(nodeList.item(i).getAttributes().getNamedItem("timeOut").getNodeValue());
				Node nodeSecureChannel = nodeList.item(i).getAttributes().getNamedItem("validateSecureChannel");
				if (null != nodeSecureChannel) {
					// Changes only when the attribute exists; any value other than "true", in any
					// case, sets false.
					this.validateSecureChannel = nodeSecureChannel.getNodeValue().equalsIgnoreCase("true");
				}
			} else if (nodeList.item(i).getNodeName().equalsIgnoreCase("ssoSiteList")) {
				NodeList siteNodeList = nodeList.item(i).getChildNodes();
				// The check counts every child node, so a list holding only text nodes passes it
				// but adds no site.
				if (siteNodeList == null || siteNodeList.getLength() == 0) {
					throw new AgentException(AgentExceptionCode.MissingConfig,
							"Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite' node in agent-conf-file.");
				}

				this.siteList.clear();
				for (int j = 0; j < siteNodeList.getLength(); j++) {
					if (siteNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
						SSOSite site = new SSOSite();
						// Each site is given this provider as it loads its own settings.
						site.loadAgentConfig(siteNodeList.item(j), this);
						this.siteList.add(site);
					}
				}
			}
		}
	}

	protected void loadPolicy(Element root) throws AgentException {
		// get security configuration params
		NodeList paramListNode = root.getElementsByTagName("ParamList");
		if (paramListNode != null && paramListNode.getLength() != 0) {
			// A fresh map replaces the old one on each load. When ParamList is missing, the else
			// branch throws and the earlier map stays in place.
			this.mapParam = new ConcurrentHashMap<String, String>();
			NodeList paramList = paramListNode.item(0).getChildNodes();
			for (int i = 0; i < paramList.getLength(); i++) {
				// getAttributes returns null for non-element nodes, so text and comment children
				// are passed over.
				NamedNodeMap map = paramList.item(i).getAttributes();
				if (map != null) {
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

					// Entries that lack Key or Name are dropped. putIfAbsent keeps the first of
					// any duplicate key, so Key="a" Name="x" followed by Key="a" Name="y" maps a
					// to x.
					if (Utility.isNullOrEmpty(key) == false && Utility.isNullOrEmpty(name) == false) {
						this.mapParam.putIfAbsent(key, name);
					}
				}
			}
		} else {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/ParamList' node in policyXML.");
		}

		// get security configuration value
		NodeList tfaNode = root.getElementsByTagName("TFA");
		if (tfaNode == null || tfaNode.getLength() == 0) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/TFA' node in policyXML.");
		}
		// TFA is built after mapParam so that it receives the map from this same policy.
		this.tfa = new TFA(tfaNode.item(0), this.mapParam);

		NodeList authServerNode = root.getElementsByTagName("AuthServer");
		if (authServerNode == null || authServerNode.getLength() == 0) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/AuthServer' node in policyXML.");
		}
		NodeList authServerList = authServerNode.item(0).getChildNodes();
		for (int i = 0; i < authServerList.getLength(); i++) {
			if (authServerList.item(i).getNodeName().equalsIgnoreCase("ProviderDomain")) {
				// Each recognised AuthServer element is read through its first child, so it must
				// contain text. A ProviderDomain here overrides the domain from loadAgentConfig.
				this.providerDomain = authServerList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (authServerList.item(i).getNodeName().equalsIgnoreCase("ClientIPCheck")) {
				this.clientIPCheck = authServerList.item(i).getChildNodes().item(0).getNodeValue()
						.equalsIgnoreCase("true");
			} else if (authServerList.item(i).getNodeName().equalsIgnoreCase("SSOCheck")) {
				this.ssoCheckPage = authServerList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (authServerList.item(i).getNodeName().equalsIgnoreCase("SSOService")) {
				this.ssoServicePage = authServerList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (authServerList.item(i).getNodeName().equalsIgnoreCase("LogonService")) {
				this.logonServicePage = authServerList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (authServerList.item(i).getNodeName().equalsIgnoreCase("LogoffService")) {
				this.logoffServicePage = authServerList.item(i).getChildNodes().item(0).getNodeValue();
			}
		}

		NodeList ssoProviderNode = root.getElementsByTagName("SSOProvider");
		if (ssoProviderNode == null || ssoProviderNode.getLength() == 0) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'SSOConfigs/SSOProvider' node in policyXML.");
		}
		NodeList ssoProviderList = ssoProviderNode.item(0).getChildNodes();
		for (int i = 0; i < ssoProviderList.getLength(); i++) {
			if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("TimeOut")) {
				// The numeric elements use Integer.parseInt, so non-numeric text throws
				// NumberFormatException rather than AgentException.
				this.idleTimeout = Integer.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("TimeoutInterval")) {
				this.idleTimeoutInterval = Integer
						.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ProviderTokenName")) {
				this.tokenName = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ApplicationURL")) {
				this.appRootPath = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("Duplication")) {
				// Boolean.valueOf gives true only for "true" in any case. Duplication must carry
				// both the enable and checkIntervalMinutes attributes.
				this.duplicationYN = Boolean
						.valueOf(ssoProviderList.item(i).getAttributes().getNamedItem("enable").getNodeValue());
				this.duplicationCheckIntervalMinutes = Integer.valueOf(
						ssoProviderList.item(i).getAttributes().getNamedItem("checkIntervalMinutes").getNodeValue());
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ExpireEnabled")) {
				// Any text other than "true" turns expiry off; it is on by default.
				this.tokenExpiredYN = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue()
						.equalsIgnoreCase("true");
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ExpireTime")) {
				this.tokenExpiredTimeout = Integer
						.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("PortType")) {
				// Parsing the port type goes through setPortType, so unknown text falls back to
				// HTTP_HTTPS.
				setPortType(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("PortHttps")) {
				this.portHttps = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
			} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("PortHttp")) {
				this.portHttp = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
			}
		}
	}

	/**
	 * Compares the ids case-insensitively and returns false for an empty list.
	 */
	protected boolean isContainedSSOSite(String serverName) {
		if (this.siteList == null || this.siteList.size() == 0)
			return false;

		for (SSOSite ssoSite : this.siteList) {
			if (ssoSite.getId().equalsIgnoreCase(serverName))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first site whose id matches case-insensitively, or null when none does.
	 */
	public SSOSite getCurrentSSOSite(String serverName) {
		if (this.siteList == null || this.siteList.size() == 0)
			return null;

		for (SSOSite ssoSite : this.siteList) {
			if (ssoSite.getId().equalsIgnoreCase(serverName))
				return ssoSite;
		}
		return null;
	}

	public String getBaseUrl(HttpServletRequest request) throws AgentException {
		String baseUrl;
		String protoPart;
		String port;
		if (this.portType == PortType.HTTP_HTTPS) {
			// The request protocol comes from the agent configuration; any value other than "http"
			// is treated as https.
			if ("http".equalsIgnoreCase(SSOConfig.getInstance().getAgentCnf().getRequestProto().getProto(request))) {
				protoPart = "http://";
				port = this.portHttp;
			} else {
				protoPart = "https://";
				port = this.portHttps;
			}
		} else if (this.portType == PortType.HTTP) {
			protoPart = "http://";
			port = this.portHttp;
		} else {
			protoPart = "https://";
			port = this.portHttps;
		}

		baseUrl = String.format("%s%s%s%s%s", protoPart, this.providerDomain,
				(port.equals("80") || port.equals("443")) ? "" : ":" + port, this.appRootPath, "/");
		return baseUrl;
	}

	/**
	 * Each constant carries the numeric code used in the policy's PortType element.
	 */
	public static enum PortType {
		HTTP("0"), HTTPS("1"), HTTP_HTTPS("2");

		private final String value;

		PortType(String value) {
			this.value = value;
		}

		/**
		 * Scans all constants for the one whose code equals this one's; because the three codes
		 * differ, it returns this constant's own name.
		 */
		public String getName() {
			for (PortType type : PortType.values()) {
				if (type.getValue().equals(value)) {
					return type.name();
				}
			}
			return Utility.EMPTY_STRING;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns the numeric code rather than the name, and setPortType relies on this when it
		 * matches policy text.
		 */
		@Override
		public String toString() {
			return value;
		}
	}
}
