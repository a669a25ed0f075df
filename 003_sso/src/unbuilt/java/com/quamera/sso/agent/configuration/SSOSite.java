/*
 * Holds the settings of one service site of a single sign-on provider and builds them in a fixed
 * order. load reads the site node of the agent file, then reads the optional proxy file from the
 * classpath, then fetches the site's encrypted policy from the provider's web service and parses
 * it into the token, cookie and flag fields. The getters return these fields after loading; before
 * loading they return the field defaults. The proxy table built here is then used per request to
 * pick the proxy whose header matches and to build the provider URL as seen through that proxy.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.enums.AuthCheckLevel;
import com.quamera.sso.common.webservices.WSProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @see The service domain configuration.
 */
public class SSOSite {

	public SSOSite() {
	}

	/**
	 * Get site domain name.
	 * 
	 */
	public String getSiteDomain() {
		return siteDomain;
	}

	/**
	 * Get SSO domain name.
	 * 
	 */
	public String getSsoDomain() {
		return ssoDomain;
	}

	/**
	 * Get SSO domain cookie encryption key.
	 * 
	 */
	protected String getSsoDomainCookieEncKey() {
		return ssoDomainCookieEncKey;
	}

	/**
	 * Get SSO domain cookie naem.
	 * 
	 */
	protected String getSsoDomainCookieName() {
		return ssoDomainCookieName;
	}

	/**
	 * Get SSO domain encrption type.
	 * 
	 */
	protected CryptEncType getSsoDomainEncType() {
		return ssoDomainEncType;
	}

	/**
	 * Get SSO domain token encrption key.
	 * 
	 */
	protected String getSsoDomainTokenEncKey() {
		return ssoDomainTokenEncKey;
	}

	/**
	 * Get SSO domain security token naem.
	 * 
	 */
	protected String getSsoDomainTokenName() {
		return ssoDomainTokenName;
	}

	/**
	 * Get service ID.
	 * 
	 */
	public String getSiteID() {
		return siteID;
	}

	/**
	 * Get service DNS.
	 * 
	 */
	public String getSiteDNS() {
		return siteDNS;
	}

	/**
	 * Get default return URL.
	 * 
	 */
	public String getDefaultReturnUrl() {
		return defaultReturnUrl;
	}

	/**
	 * Get the policy string which retrieves from SSO server.
	 * 
	 */
	protected String getCurrentPolicyXML() {
		return currentPolicyXML;
	}

	/**
	 * Get authentication check level.
	 * 
	 */
	public AuthCheckLevel getCheckLevel() {
		return checkLevel;
	}

	/**
	 * Get security tokne name.
	 * 
	 */
	public String getTokenName() {
		return tokenName;
	}

	/**
	 * Get token encrption type.
	 * 
	 */
	public CryptEncType getTokenCryptoType() {
		return tokenCryptoType;
	}

	/**
	 * Get token encrption key.
	 * 
	 */
	public String getTokenKey() {
		return tokenKey;
	}

	/**
	 * Get cookie encrption key.
	 * 
	 */
	public String getCookieKey() {
		return cookieKey;
	}

	/**
	 * Returns whether SSO with SSL.
	 * 
	 */
	public boolean getSslYN() {
		return sslYN;
	}

	/**
	 * Returns whether use SSO.
	 * 
	 */
	public boolean getSsoYN() {
		return ssoYN;
	}

	/**
	 * Returns whehter use ACL group join.
	 * 
	 */
	public boolean getAclJoinYN() {
		return aclJoinYN;
	}

	/**
	 * Returns whether use the HttpOnly cookie.
	 * 
	 */
	public boolean getHttpOnlyYN() {
		return httpOnlyYN;
	}

	/**
	 * Returns whether use the secure cookie.
	 * 
	 */
	public boolean getSecureYN() {
		return secureYN;
	}

	/**
	 * Get cookie name.
	 * 
	 */
	public String getCookieName() {
		return cookieName;
	}

	/**
	 * Get cookie list.
	 * 
	 */
	public String[] getCookieList() {
		return cookieList;
	}

	/**
	 * Get auth-check cookie name.
	 * 
	 */
	public String getAuthCheckCookieName() {
		// Fixed name returned as a literal, not read from the policy; the other cookie-name
		// getters and getAuthCheckFailValue below work the same way.
		return "AUTHCHK";
	}

	/**
	 * Get auth-error code cookie name.
	 * 
	 */
	public String getAuthErrorCodeCookieName() {
		return "AUTHERR";
	}

	/**
	 * Get site-access log cookie name.
	 * 
	 */
	public String getSiteAccessLogCookieName() {
		return "ACSLOG";
	}

	/**
	 * Get ACL check cookie name.
	 * 
	 */
	public String getAclCheckCookieName() {
		return "ACLCHK";
	}

	/**
	 * Get auth-check fail value.
	 * 
	 */
	public String getAuthCheckFailValue() {
		return "F";
	}

	/**
	 * Load information of the service domain in the provider domain configuration file.
	 * 
	 * @param siteNode
	 *            XML node in agent configuration file for service domain
	 * @param provider
	 *            the provider domain object
	 */
	protected void load(Node siteNode, SSOProvider provider) throws Exception {
		// provider is stored first because downloadSSOPolicy reads its service URL, timeout,
		// crypto type and key.
		this.provider = provider;

		// siteID and siteDNS are both read from the siteDNS attribute, so they hold the same
		// value; a missing attribute ends in a NullPointerException rather than an AgentException.
		siteID = siteNode.getAttributes().getNamedItem("siteDNS").getNodeValue();
		siteDNS = siteNode.getAttributes().getNamedItem("siteDNS").getNodeValue();
		serverIP = siteNode.getAttributes().getNamedItem("serverIP").getNodeValue();;

		// Only authCheckLevel and defaultReturnURL children are read; other children, including
		// text nodes, fall through both branches.
		NodeList urlInfoList = siteNode.getChildNodes();
		if (urlInfoList != null && urlInfoList.getLength() != 0) {
			for (int urlIndex = 0; urlIndex < urlInfoList.getLength(); urlIndex++) {
				if (urlInfoList.item(urlIndex).getNodeName().equalsIgnoreCase("authCheckLevel")) {
					String level = urlInfoList.item(urlIndex).getAttributes().getNamedItem("level").getNodeValue();
					// Levels are matched ignoring case; an unknown value leaves checkLevel
					// unchanged, which is Medium unless an earlier child set it.
					if (level.equalsIgnoreCase("BASIC")) {
						checkLevel = AuthCheckLevel.Basic;
					} else if (level.equalsIgnoreCase("MEDIUM")) {
						checkLevel = AuthCheckLevel.Medium;
					} else if (level.equalsIgnoreCase("HIGH")) {
						checkLevel = AuthCheckLevel.High;
					} else if (level.equalsIgnoreCase("EXTREME")) {
						checkLevel = AuthCheckLevel.Extreme;
					}

				} else if (urlInfoList.item(urlIndex).getNodeName().equalsIgnoreCase("defaultReturnURL")) {
					defaultReturnUrl = urlInfoList.item(urlIndex).getAttributes().getNamedItem("value").getNodeValue();
				}
			}

		} else {
			// Reached only when the site node has no child nodes at all; a node whose children
			// lack both settings passes and keeps the defaults.
			throw new AgentException(AgentExceptionCode.MissingConfig,
					"Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite/authCheckLevel or defaultReturnURL' node in agent-conf-file.");
		}

		// The proxy file is read before the policy download because loadProxyConfig matches
		// entries against siteDNS, which is set above.
		loadProxyConfig();
		downloadSSOPolicy();
	}

	private void downloadSSOPolicy() throws Exception {
		WSProxy ws = new WSProxy();
		ws.setSoapUrl(provider.getSsoServiceUrl());
		ws.setTimeout(provider.getConnectTimeout());

		// siteDNS, serverIP and the provider domain are each encrypted with the provider's crypto
		// type and key before they are sent to the service.
		String encSiteDNS = SSOCrypt.getInstance().Encrypt(provider.getCryptoType(), provider.getCryptoKey(), siteDNS);
		String encServerIP = SSOCrypt.getInstance().Encrypt(provider.getCryptoType(), provider.getCryptoKey(),
				serverIP);
		String encProviderDomain = SSOCrypt.getInstance().Encrypt(provider.getCryptoType(), provider.getCryptoKey(),
				provider.getProviderDomain());

		String encPolicy = ws.populateProviderConfig(encProviderDomain, encServerIP, encSiteDNS);
		// The reply is split on "^": item 0 is a status, item 1 is the encrypted policy or, on
		// FAIL, the error message, and item 2 is the policy version. For example "OK^<cipher>^7"
		// sets the provider's policy version to 7.
		String policyArray[] = Utility.split(encPolicy, "^");

		if (policyArray[0].equalsIgnoreCase("FAIL")) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, policyArray[1]);
		}

		// The version is stored on the provider before decryption, so a later decryption or parse
		// failure still leaves the new version set.
		provider.setPolicyVer(Integer.parseInt(policyArray[2]));

		String decPolicy = SSOCrypt.getInstance().Decrypt(provider.getCryptoType(), provider.getCryptoKey(),
				policyArray[1]);
		// currentPolicyXML keeps the decrypted policy with a declaration string put in front,
		// while parseSSOPolicy gets the decrypted text without it.
		currentPolicyXML = new StringBuilder("<? xml version='1.0' encoding='utf-8'>").append(decPolicy).toString();

		parseSSOPolicy(decPolicy);
	}

	private void parseSSOPolicy(String decPolicy) throws SAXException, FactoryConfigurationError, AgentException,
			IOException {
		Document doc = null;
		try {
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(decPolicy)));
		} catch (Exception ex) {
			// Any parser setup or parse error is rethrown as InvalidConfigFileFormat with only the
			// original message.
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
		}

		Element root = doc.getDocumentElement();
		// The provider loads its own part of the policy from the same root before this site reads
		// its domain settings.
		provider.loadPolicy(root);

		// read provider list
		NodeList ssoProviderNode = root.getElementsByTagName("SSOProvider");
		// Only the first SSOProvider element is read; if none exists, item(0) is null and the next
		// call throws.
		NodeList ssoProviderList = ssoProviderNode.item(0).getChildNodes();

		for (int ssoIndex = 0; ssoIndex < ssoProviderList.getLength(); ssoIndex++) {
			// Each setting below takes the value of the first child node of its element, so an
			// element with no text throws a NullPointerException.
			if (ssoProviderList.item(ssoIndex).getNodeName().equalsIgnoreCase("SSODomain")) {
				NodeList ssoDomainList = ssoProviderList.item(ssoIndex).getChildNodes();

				for (int ssoDomainIndex = 0; ssoDomainIndex < ssoDomainList.getLength(); ssoDomainIndex++) {
					if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("Domain")) {
						ssoDomain = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue();
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("DomainEncType")) {
						String encType = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue();
						// The encryption type name is mapped through SSOCrypt to the type used for
						// tokens.
						tokenCryptoType = SSOCrypt.getCryptEncType(encType);
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("DomainTokenName")) {
						tokenName = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue();
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("DomainTokenEncKey")) {
						// The same token key value is stored in both ssoDomainTokenEncKey and
						// tokenKey.
						ssoDomainTokenEncKey = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0)
								.getNodeValue();
						tokenKey = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue();
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("DomainCookieEncKey")) {
						cookieKey = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue();
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("SSOYN")) {
						// Each YN flag is true only for the text "true" in any case; any other
						// text sets it false.
						ssoYN = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue()
								.equalsIgnoreCase("true");
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("SSLYN")) {
						sslYN = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue()
								.equalsIgnoreCase("true");
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("HttpOnlyYN")) {
						httpOnlyYN = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue()
								.equalsIgnoreCase("true");
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("SecureYN")) {
						secureYN = ssoDomainList.item(ssoDomainIndex).getChildNodes().item(0).getNodeValue()
								.equalsIgnoreCase("true");
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("CookieList")) {
						// cookieName comes from the cookiename attribute of CookieList, while the
						// list entries come from the name attribute of each child element.
						cookieName = ssoDomainList.item(ssoDomainIndex).getAttributes().getNamedItem("cookiename")
								.getNodeValue();
						NodeList cookieNodeList = ssoDomainList.item(ssoDomainIndex).getChildNodes();
						if (cookieNodeList != null && cookieNodeList.getLength() > 0) {
							// The array has one slot per element child of CookieList; text between
							// the elements is skipped.
							cookieList = new String[cookieNodeList.getLength()];
							// cookieCount counts element children only, so it may be smaller than
							// the array length.
							int cookieCount = 0;

							for (int cookieIndex = 0; cookieIndex < cookieNodeList.getLength(); cookieIndex++) {
								if (cookieNodeList.item(cookieIndex).getNodeType() != Node.ELEMENT_NODE) {
									continue;
								}
								cookieList[cookieCount++] = cookieNodeList.item(cookieIndex).getAttributes()
										.getNamedItem("name").getNodeValue();
							}
							// The array is trimmed to the filled slots; for example two cookie
							// elements separated by whitespace give five child nodes, a five-slot
							// array and a final length of 2.
							cookieList = Arrays.copyOf(cookieList, cookieCount);
						}
					} else if (ssoDomainList.item(ssoDomainIndex).getNodeName().equalsIgnoreCase("SSOSite")) {
						// SiteDomain and ACLJoinYN are read from the SSOSite child of SSODomain,
						// not from the agent file's site node.
						NodeList siteList = ssoDomainList.item(ssoDomainIndex).getChildNodes();
						for (int siteListIndex = 0; siteListIndex < siteList.getLength(); siteListIndex++) {
							if (siteList.item(siteListIndex).getNodeName().equalsIgnoreCase("SiteDomain")) {
								siteDomain = siteList.item(siteListIndex).getChildNodes().item(0).getNodeValue();
							} else if (siteList.item(siteListIndex).getNodeName().equalsIgnoreCase("ACLJoinYN")) {
								aclJoinYN = siteList.item(siteListIndex).getChildNodes().item(0).getNodeValue()
										.equalsIgnoreCase("true");
							}
						}

					}
				}
			}
		}
	}

	private void loadProxyConfig() throws Exception {
		Document doc = null;

		// The proxy file is optional. If it is missing or cannot be parsed, useProxy is set to
		// false and no error is thrown. The stream is closed when the try ends.
		try (InputStream input = getClass().getResourceAsStream("/agentproxyconfig.xml")) {
			if (input == null) {
				useProxy = false;
				return;
			} else {
				// external entities and DTDs are not resolved
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				doc = factory.newDocumentBuilder().parse(input);
			}
		} catch (Exception ex) {
			useProxy = false;
			return;
		}

		// proxyRoot is kept for the life of the object; the entries under it are matched against
		// this site.
		proxyRoot = doc.getDocumentElement();

		NodeList nodeList = proxyRoot.getChildNodes();
		// A proxy file whose root has no child nodes is treated as a configuration error, unlike a
		// missing or unreadable file.
		if (nodeList != null && nodeList.getLength() != 0) {
			for (int index = 0; index < nodeList.getLength(); index++) {
				if (nodeList.item(index).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				// An entry matches when its value attribute equals siteDNS ignoring case; an
				// element with no value attribute throws here.
				if (nodeList.item(index).getAttributes().getNamedItem("value").getNodeValue()
						.equalsIgnoreCase(siteDNS)) {
					NodeList proxyServerList = nodeList.item(index).getChildNodes();

					// The first pass counts element children so the array is exactly sized; the
					// second pass loads each one in document order.
					int arraySize = 0;
					for (int i = 0; i < proxyServerList.getLength(); i++) {
						if (proxyServerList.item(i).getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}

						arraySize++;
					}

					proxyServerMap = new SSOProxyServer[arraySize];
					int arrayIndex = 0;
					for (int i = 0; i < proxyServerList.getLength(); i++) {
						if (proxyServerList.item(i).getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}

						SSOProxyServer proxyServer = new SSOProxyServer();
						proxyServer.load(proxyServerList.item(i));
						proxyServerMap[arrayIndex] = proxyServer;
						arrayIndex++;
					}

					// If several entries match siteDNS, each replaces the table, so the last one
					// wins; with no match useProxy keeps its earlier value.
					useProxy = true;
				}
			}

		} else {
			throw new AgentException(AgentExceptionCode.MissingConfig,
					"Can not find the 'proxyConfig/ssoSite' node in agent-proxy-conf-file.");
		}
	}

	/**
	 * Get proxy header value from HttpServletRequest.
	 * 
	 * @param request
	 *            HttpServletRequest object
	 * 
	 */
	public String getProxyHeaderValue(HttpServletRequest request) throws AgentException {
		// The proxy's header is trusted only when the caller's address is one of the proxy's
		// listed IPs.
		String remoteAddr = request.getRemoteAddr();
		String ret = "";

		if (useProxy) {
			SSOProxyServer proxy = getCurrentSSOProxyServer(request);
			if (proxy != null) {
				String[] ipList = Utility.split(proxy.getProxyIPHeaderValue(), ",");
				for (int i = 0; i < ipList.length; i++) {
					if (ipList[i].equalsIgnoreCase(remoteAddr)) {
						// getHeader can return null when the header is absent, so callers can
						// receive null as well as the empty string.
						ret = request.getHeader(proxy.getProxyIPHeaderName());
						break;
					} else {
						ret = "";
					}
				}
			} else {
				ret = "";
			}
		} else {
			ret = "";
		}

		return ret;
	}

	/*
	 * @see get proxy server object which match request.
	 */
	public SSOProxyServer getCurrentSSOProxyServer(HttpServletRequest request) throws AgentException {
		// Returns null when no proxy table was loaded for this site.
		if (proxyServerMap == null || proxyServerMap.length == 0) {
			return null;
		}

		for (int i = 0; i < proxyServerMap.length; i++) {
			// Each entry names its own DNS header; the entry matches when that header's value
			// equals its server DNS ignoring case.
			String proxyDns = request.getHeader(proxyServerMap[i].getProxyDNSHeaderName());
			if (proxyDns == null || proxyDns.equalsIgnoreCase("")) {
				// A missing or empty header on any entry ends the search with null, so entries
				// after it are not tried.
				return null;
			} else {
				if (proxyServerMap[i].getProxyServerDNS().equalsIgnoreCase(proxyDns)) {
					return proxyServerMap[i];
				}
			}
		}

		return null;
	}

	protected String getProxyProviderDomainName(HttpServletRequest request, String providerDns, String appUrl)
			throws AgentException {
		// A non-empty proxy header selects the proxy URL form; null or empty selects the direct
		// provider URL.
		String proxyHeaderValue = getProxyHeaderValue(request);
		String strUrlSchema = Utility.EMPTY_STRING;

		if (proxyHeaderValue == null || proxyHeaderValue.equals("")) {
			strUrlSchema = provider.getSslYN() ? "https://" : "http://";
			String strPortNo = (provider.getPortNo().equals("80") || provider.getPortNo().equals("443")) ? ""
					: ":" + provider.getPortNo();
			return new StringBuilder(strUrlSchema).append(providerDns).append(strPortNo).append(appUrl).append("/")
					.toString();

		} else {
			// This branch relies on getCurrentSSOProxyServer finding the same proxy that made the
			// header value non-empty.
			SSOProxyServer proxy = getCurrentSSOProxyServer(request);

			String proxyAppUrl = "";
			// The condition tests the virtual path for null but the remove path for emptiness;
			// when it passes, appUrl is used unchanged.
			if (proxy.getProxyProvider().getProxyProviderVirtualPath() == null
					|| proxy.getProxyProvider().getProxyProviderRemoveVirtualPath().equals("")) {
				proxyAppUrl = appUrl;
			} else {
				// replaceAll treats the remove path as a regular expression and removes every
				// match, not only a leading one.
				proxyAppUrl = appUrl.replaceAll(proxy.getProxyProvider().getProxyProviderRemoveVirtualPath(), "");
			}

			strUrlSchema = proxy.getProxyProvider().getProxyUseSSL() ? "https://" : "http://";

			String ret = strUrlSchema + proxy.getProxyProvider().getProxyProviderDNS();
			ret = ret + (proxy.getProxyProvider().getProxyProviderPort().equals("80") ? "" : ":"
					+ proxy.getProxyProvider().getProxyProviderPort());
			ret = ret + proxy.getProxyProvider().getProxyProviderVirtualPath();
			ret = ret + proxyAppUrl + "/";

			return ret;
		}
	}

	private String serverIP = Utility.EMPTY_STRING;
	private SSOProvider provider = null;
	private String siteID = Utility.EMPTY_STRING;
	private String siteDNS = Utility.EMPTY_STRING;
	private String defaultReturnUrl = Utility.EMPTY_STRING;
	/**
	 * Public, unlike the other fields, and also returned through getCurrentPolicyXML.
	 */
	public String currentPolicyXML = Utility.EMPTY_STRING;
	/**
	 * Used when the site node has no authCheckLevel child or an unknown level value.
	 */
	private AuthCheckLevel checkLevel = AuthCheckLevel.Medium;
	private String tokenName = Utility.EMPTY_STRING;
	private CryptEncType tokenCryptoType = CryptEncType.INVALID;
	private String tokenKey = Utility.EMPTY_STRING;
	private String cookieKey = Utility.EMPTY_STRING;
	private boolean sslYN = false;
	/**
	 * SSO is on by default until the policy's SSOYN element turns it off.
	 */
	private boolean ssoYN = true;
	private boolean aclJoinYN = false;
	private boolean httpOnlyYN = false;
	private boolean secureYN = false;
	private String cookieName = Utility.EMPTY_STRING;
	/**
	 * Stays null unless the policy has a CookieList element with child nodes.
	 */
	private String[] cookieList = null;
	private String siteDomain = "";
	private String ssoDomain = "";
	private String ssoDomainCookieEncKey = "";
	private String ssoDomainCookieName = "";
	private CryptEncType ssoDomainEncType = CryptEncType.INVALID;
	private String ssoDomainTokenEncKey = "";
	private String ssoDomainTokenName = "";

	private Element proxyRoot = null;
	/**
	 * Set true only when the proxy file has an entry for this site; getProxyHeaderValue returns ""
	 * while it is false.
	 */
	private boolean useProxy = false;
	/**
	 * One loaded proxy server per element child of the matching entry, in document order; null
	 * until an entry matches.
	 */
	private SSOProxyServer proxyServerMap[] = null;
}
