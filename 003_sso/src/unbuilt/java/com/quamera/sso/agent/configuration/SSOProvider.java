/*
 * Holds one SSO provider's settings, filled from two XML sources. load reads the agent
 * configuration node: the provider domain, service URL and timeout, cipher type and key, and the
 * site list. Each site in that list is loaded by SSOSite, which is handed this provider.
 * loadPolicy reads the LogonForm, AuthServer and SSOProvider sections of the policy document into
 * the same fields, so its ProviderDomain replaces the domain from load whenever it runs later.
 * Every field keeps its default until an element sets it. The logon, logoff and auth-check URLs
 * join a base, which SSOConfig's site for the given name returns, with a page path taken from the
 * policy.
 */
package com.quamera.sso.agent.configuration;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSOProvider {

	// String used for the name of the request parameter 'SSOSite'
	private String RequestSSOSiteParam = "ssosite";
	private String ssoServiceUrl = Utility.EMPTY_STRING;
	/**
	 * Stays 5000 unless an ssoServiceUrl element is read, whose required timeOut attribute then
	 * replaces it.
	 */
	private int connectTimeout = 5000;
	
	private String providerDomain = Utility.EMPTY_STRING;
	/**
	 * Remains INVALID when no crypto element is read, or when its type attribute matches none of
	 * the names handled in load.
	 */
	private CryptEncType cryptoType = CryptEncType.INVALID;
	private String cryptoKey = Utility.EMPTY_STRING;
	// Names of the logon form fields
	private String idTagName = Utility.EMPTY_STRING;
	private String pwdTagName = Utility.EMPTY_STRING;
	private String credTypeTagName = Utility.EMPTY_STRING;
	private String returnUrlTagName = Utility.EMPTY_STRING;
	private String sidTagName = Utility.EMPTY_STRING;
	private String hpTagName = Utility.EMPTY_STRING;
	private String otpTagName = Utility.EMPTY_STRING;

	// Used for authentication checks
	private int authTimeout = -1;
	/**
	 * True by default; once the policy has a ClientIPCheck element, it stays true only for the
	 * text true in any case.
	 */
	private boolean clientIPCheck = true;

	// Used to form request URLs to send to the Auth Server
	private String appRootPath = Utility.EMPTY_STRING;
	private String authCheckPage = Utility.EMPTY_STRING;
	private String logonPage = Utility.EMPTY_STRING;
	private String logoffPage = Utility.EMPTY_STRING;
	private int idleTimeout = 0;
	private String tokenName = Utility.EMPTY_STRING;
	private String portNo = Utility.EMPTY_STRING; // This does get used, through the getPortNo method
	private boolean sslYN = false;
	private boolean duplicateLogonYN = false;
	/**
	 * True until loadPolicy reads a DuplicateLogonOption element, which may clear it.
	 */
	private boolean duplicateLogonFirstPriority = true;
	private int duplicateLogonCheckTimeout = 0;
	private boolean aclYN = false;
	private boolean tokenExpiredYN = true;
	private int tokenExpiredTimeout = 0;
	/**
	 * Neither loader sets this; only setPolicyVer changes it, so it reads -1 until that is called.
	 */
	private int policyVer = -1;
	private String policyCookieName = Utility.EMPTY_STRING;
	/**
	 * No setter or loader assigns it, so getDuplicationCookieName always returns dupinfo.
	 */
	private String duplicationCookieName = "dupinfo";

	// extract list of sites this provider is valid for from the agent configuration file.
	private SSOSite[] siteMap = null;
	private boolean fileCookieUse = false;
	private int fileCookieexpireHour = 0;

	public SSOProvider() { }

	public boolean isFileCookieUse() {
		return fileCookieUse;
	}

	public void setFileCookieUse(boolean fileCookieUse) {
		this.fileCookieUse = fileCookieUse;
	}

	public int getFileCookieexpireHour() {
		return fileCookieexpireHour;
	}
	
	public void setFileCookieexpireHour(final int fileCookieexpireHour) {
		this.fileCookieexpireHour = fileCookieexpireHour;
	}

	public int getPolicyVer() {
		return policyVer;
	}

	protected void setPolicyVer(final int policyVer) {
		this.policyVer = policyVer;
	}

	/**
	 * The name is fixed at ssosite, because nothing in the class assigns the field after
	 * construction.
	 */
	public String getRequestSSOSiteParam() {
		return RequestSSOSiteParam;
	}

	public String getSsoServiceUrl() {
		return ssoServiceUrl;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public String getProviderDomain() {
		return providerDomain;
	}

	public CryptEncType getCryptoType() {
		return cryptoType;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}

	public String getIdTagName() {
		return idTagName;
	}

	public String getPwdTagName() {
		return pwdTagName;
	}

	public String getCredTypeTagName() {
		return credTypeTagName;
	}

	public String getReturnUrlTagName() {
		return returnUrlTagName;
	}

	public String getSidTagName() {
		return sidTagName;
	}

	public String getHpTagName() {
		return hpTagName;
	}

	public String getOtpTagName() {
		return otpTagName;
	}

	protected int getAuthTimeout() {
		return authTimeout;
	}

	public boolean getClientIPCheck() {
		return clientIPCheck;
	}

	/**
	 * The three URL getters work the same way. They pass the request, providerDomain and
	 * appRootPath to getProxyProviderDomainName on the site SSOConfig returns for etsiteName, then
	 * append the page path with no separator. Any slash between the two parts must come from one
	 * of them.
	 */
	public String getAuthCheckUrl(final HttpServletRequest request, final String etsiteName) throws Exception {
		return new StringBuilder(String.valueOf(SSOConfig.getInstance().getCurrentSSOSite(etsiteName).getProxyProviderDomainName(request, providerDomain, appRootPath))).append(authCheckPage).toString();
	}

	public String getLogonUrl(final HttpServletRequest request, final String etsiteName) throws Exception {

		// Both appRootPath and logonPage come from loadPolicy, so before it runs they are empty.
		return new StringBuilder(String.valueOf(SSOConfig.getInstance().getCurrentSSOSite(etsiteName).getProxyProviderDomainName(request, providerDomain, appRootPath))).append(logonPage).toString();
	}

	public String getLogoffUrl(final HttpServletRequest request, final String etsiteName) throws Exception {

		// Same base as the other two getters, with logoffPage appended.
		return new StringBuilder(String.valueOf(SSOConfig.getInstance().getCurrentSSOSite(etsiteName).getProxyProviderDomainName(request, providerDomain, appRootPath))).append(logoffPage).toString();		
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	protected String getTokenName() {
		return tokenName;
	}

	protected String getPortNo() {
		return portNo;
	}

	protected boolean getSslYN() {
		return sslYN;
	}

	public boolean getDuplicateLogonYN() {
		return duplicateLogonYN;
	}

	public boolean getDuplicateLogonFirstPriority() {
		return duplicateLogonFirstPriority;
	}

	public int getDuplicateLogonCheckTimeout() {
		return duplicateLogonCheckTimeout;
	}

	protected boolean getAclYN() {
		return aclYN;
	}

	public boolean getTokenExpiredYN() {
		return tokenExpiredYN;
	}

	public int getTokenExpiredTimeout() {
		return tokenExpiredTimeout;
	}

	public String getPolicyCookieName() {
		return policyCookieName;
	}

	public String getDuplicationCookieName() {
		return duplicationCookieName;
	}

	/**
	 * Returns the array itself, so callers share it with this provider; it stays null until load
	 * meets an ssoSiteList element.
	 */
	protected SSOSite[] getSiteMap() {
		return siteMap;
	}

	/**
	 * Build an SSOProvider using an Agent Config File.
	 * 
	 * @param node
	 * @throws Exception
	 */
	protected void load(final Node node) throws Exception {
		// The provider node must carry a value attribute; getNamedItem gives null when it is
		// missing, so this line then throws instead of keeping the empty default.
		providerDomain = node.getAttributes().getNamedItem("value").getNodeValue();

		NodeList childlist = node.getChildNodes();
		// Child names are matched ignoring case. Other children, including whitespace text nodes,
		// fall through untouched, and a repeated element overwrites what an earlier one set.
		for (int i = 0; i < childlist.getLength(); i++) {
			if (childlist.item(i).getNodeName().equalsIgnoreCase("ssoServiceUrl")) {
				ssoServiceUrl = childlist.item(i).getAttributes().getNamedItem("value").getNodeValue();
				// timeOut is required whenever ssoServiceUrl appears, and non-numeric text makes
				// Integer.parseInt throw NumberFormatException.
				connectTimeout = Integer.parseInt(childlist.item(i).getAttributes().getNamedItem("timeOut").getNodeValue());
			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("crypto")) {
				final String encType = childlist.item(i).getAttributes().getNamedItem("type").getNodeValue();
				// Type names compare ignoring case, so aes128 selects AES128. An unrecognised name
				// leaves cryptoType as it was, while the key below is still stored.
				if (encType.equalsIgnoreCase("DES")) {
					cryptoType = CryptEncType.DES;
				} else if (encType.equalsIgnoreCase("TDES")) {
					cryptoType = CryptEncType.TDES;
				}
				else if (encType.equalsIgnoreCase("AES128")) {
					cryptoType = CryptEncType.AES128;
				}
				else if (encType.equalsIgnoreCase("AES192")) {
					cryptoType = CryptEncType.AES192;
				}
				else if (encType.equalsIgnoreCase("AES256")) {
					cryptoType = CryptEncType.AES256;
				}
				else if (encType.equalsIgnoreCase("SEED128")) {
					cryptoType = CryptEncType.SEED128;
				}
				else if (encType.equalsIgnoreCase("SEED192")) {
					cryptoType = CryptEncType.SEED192;
				}
				else if (encType.equalsIgnoreCase("SEED256")) {
					cryptoType = CryptEncType.SEED256;
				}
				else if (encType.equalsIgnoreCase("ARIA128")) {
					cryptoType = CryptEncType.ARIA128;
				}
				else if (encType.equalsIgnoreCase("ARIA192")) {
					cryptoType = CryptEncType.ARIA192;
				}
				else if (encType.equalsIgnoreCase("ARIA256")) {
					cryptoType = CryptEncType.ARIA256;
				}

				// The key attribute is required and goes through SSOCrypt's getDefaultConfigValue
				// with false before it is kept.
				cryptoKey = SSOCrypt.getInstance().getDefaultConfigValue(false, childlist.item(i).getAttributes().getNamedItem("key").getNodeValue());


			} else if (childlist.item(i).getNodeName().equalsIgnoreCase("ssoSiteList")) {
				// Load list of SSOSites
				final NodeList siteList = childlist.item(i).getChildNodes();
				// Whitespace between site elements appears as text children. A list holding only
				// such nodes passes this check and yields an empty array; only a list with no
				// children at all throws.
				if (siteList != null && siteList.getLength() != 0) {
					int siteCount = 0;
					int siteCurr = 0;
					// The first pass counts element children so the array gets exactly one slot
					// per site; the second pass fills the slots in document order.
					for (int j = 0; j < siteList.getLength(); j++) {
						if (siteList.item(j).getNodeType() == Node.ELEMENT_NODE) {
							siteCount++;
						}
					}
					// A new array is made for each ssoSiteList element, so a repeated list
					// replaces the whole earlier one.
					siteMap = new SSOSite[siteCount];
					for (int j = 0; j < siteList.getLength(); j++) {
						if (siteList.item(j).getNodeType() == Node.ELEMENT_NODE) {
							final SSOSite newSite = new SSOSite();
							// Each site loads from its own element and receives this provider;
							// fields from children that come later in the document are not yet set
							// at this point.
							newSite.load(siteList.item(j), this);
							siteMap[siteCurr] = newSite;
							siteCurr++;
						}
					}
				} else {
					throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/ssoSiteList/ssoSite' node in agent-conf-file.");
				}
			}
		}
	}

	/**
	 * Reads three nested sections, each required: a missing LogonForm, AuthServer or SSOProvider
	 * throws MissingConfig, but fields set from earlier sections stay changed.
	 * getElementsByTagName searches all descendants by exact name and only its first match is
	 * used. Names inside a section are matched ignoring case.
	 */
	protected void loadPolicy(final Element rootElt) throws AgentException {

		final NodeList lfnl = rootElt.getElementsByTagName("LogonForm");
		if (lfnl != null && lfnl.getLength() != 0) {
			final NodeList initList = lfnl.item(0).getChildNodes();

			for (int i = 0; i < initList.getLength(); i++) {
				if (initList.item(i).getNodeName().equalsIgnoreCase("IDTagName")) {
					// Values are the first child's text. An element with no children makes item(0)
					// null and this throws, so IDTagName, PwdTagName, CredentialTypeTagName and
					// ReturnURLTagName must not be empty when present.
					idTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
				} else if (initList.item(i).getNodeName().equalsIgnoreCase("PwdTagName")) {
					pwdTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
				} else if (initList.item(i).getNodeName().equalsIgnoreCase("CredentialTypeTagName")) {
					credTypeTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
				} else if (initList.item(i).getNodeName().equalsIgnoreCase("ReturnURLTagName")) {
					returnUrlTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
				}else if (initList.item(i).getNodeName().equalsIgnoreCase("SidTagName")) {
					// For SidTagName, HpTagName and OtpTagName any exception is swallowed, so an
					// empty element leaves the field at its earlier value, empty by default.
					try{
					sidTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
					}catch(Exception ex){

					}
				}
				else if (initList.item(i).getNodeName().equalsIgnoreCase("HpTagName")) {
					try{
						hpTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
					}catch(Exception ex){

					}

				}
				else if (initList.item(i).getNodeName().equalsIgnoreCase("OtpTagName")) {
					try{
						otpTagName = initList.item(i).getChildNodes().item(0).getNodeValue();
					}catch(Exception ex){

					}

				}
			}

			// AuthServer is looked up only after LogonForm was found, so when both are absent the
			// error names LogonForm.
			final NodeList asnl = rootElt.getElementsByTagName("AuthServer");
			if (asnl != null && asnl.getLength() != 0) {
				final NodeList authList = asnl.item(0).getChildNodes();

				for (int i = 0; i < authList.getLength(); i++) {
					if (authList.item(i).getNodeName().equalsIgnoreCase("ProviderDomain")) {
						// Replaces the domain that load read from the agent configuration node.
						providerDomain = authList.item(i).getChildNodes().item(0).getNodeValue();
					} else if (authList.item(i).getNodeName().equalsIgnoreCase("RequestTimeOut")) {
						// Non-numeric text throws NumberFormatException out of loadPolicy. The
						// same holds for FileCookieExpireHour, TimeOut, DuplicateLogonTimeOut and
						// ExpireTime.
						authTimeout = Integer.parseInt(authList.item(i).getChildNodes().item(0).getNodeValue());
					} else if (authList.item(i).getNodeName().equalsIgnoreCase("ClientIPCheck")) {
						// Any text other than true in any case, such as yes or 1, turns the check
						// off. FileCookieUse, DuplicateLogonYN, ACLYN, ExpireEnabled and SSLYN
						// follow the same rule.
						clientIPCheck = authList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
					} else if (authList.item(i).getNodeName().equalsIgnoreCase("AuthCheckPage")) {
						authCheckPage = authList.item(i).getChildNodes().item(0).getNodeValue();
					} else if (authList.item(i).getNodeName().equalsIgnoreCase("LogonPage")) {
						logonPage = authList.item(i).getChildNodes().item(0).getNodeValue();
					} else if (authList.item(i).getNodeName().equalsIgnoreCase("LogoffPage")) {
						logoffPage = authList.item(i).getChildNodes().item(0).getNodeValue();
					}
					else if (authList.item(i).getNodeName().equalsIgnoreCase("FileCookieUse")) {
						fileCookieUse = authList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
					}
					else if (authList.item(i).getNodeName().equalsIgnoreCase("FileCookieExpireHour")) {
						fileCookieexpireHour = Integer.parseInt(authList.item(i).getChildNodes().item(0).getNodeValue());
					}
				}

				final NodeList spnl = rootElt.getElementsByTagName("SSOProvider");
				if (spnl != null && spnl.getLength() != 0) {
					final NodeList ssoProviderList = spnl.item(0).getChildNodes();

					for (int i = 0; i < ssoProviderList.getLength(); i++) {
						if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("TimeOut")) {
							idleTimeout = Integer.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ProviderTokenName")) {
							tokenName = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ApplicationURL")) {
							// This path is passed into the base of every URL the three URL getters
							// build.
							appRootPath = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("DuplicateLogonYN")) {
							duplicateLogonYN = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
						}
						else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("DuplicateLogonOption")) {
							// Uses case-sensitive equals: only the exact text 4097 sets the flag,
							// and any other value, even with spaces around it, clears it.
							duplicateLogonFirstPriority = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue().equals("4097");
						}
						else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("DuplicateLogonTimeOut")) {
							duplicateLogonCheckTimeout = Integer.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
						}
						else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ACLYN")) {
							aclYN = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ExpireEnabled")) {
							tokenExpiredYN = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("ExpireTime")) {
							tokenExpiredTimeout = Integer.parseInt(ssoProviderList.item(i).getChildNodes().item(0).getNodeValue());
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("SSLYN")) {
							sslYN = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true");
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("PortNumber")) {	// This does get used, through the getPortNo method
							portNo = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
						} else if (ssoProviderList.item(i).getNodeName().equalsIgnoreCase("BuildNoCookieName")) {
							policyCookieName = ssoProviderList.item(i).getChildNodes().item(0).getNodeValue();
						}
					}
				} else {
					throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'SSOConfigs/SSOProvider' node in policyXML.");
				}
			} else {
				throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'SSOConfigs/AuthServer' node in policyXML.");
			}
		} else {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'SSOConfigs/LogonForm' node in policyXML.");
		}
	}

	/**
	 * Scans the sites in order, comparing each DNS name ignoring case. Returns false when siteMap
	 * is unset or empty, or when etsiteName is null, since equalsIgnoreCase returns false for
	 * null.
	 */
	protected boolean isContainedSSOSite(final String etsiteName) {
		if (siteMap != null && siteMap.length != 0) {
			for (int i = 0; i < siteMap.length; i++) {
				if (siteMap[i].getSiteDNS().equalsIgnoreCase(etsiteName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as isContainedSSOSite, but returns the first matching site, so of two sites with
	 * equal DNS names the earlier one wins; null when none matches.
	 */
	public SSOSite getCurrentSSOSite(final String etsiteName) {
		if (siteMap != null && siteMap.length != 0) {
			for (int i = 0; i < siteMap.length; i++) {
				if (siteMap[i].getSiteDNS().equalsIgnoreCase(etsiteName)) {
					return siteMap[i];
				}
			}
		}
		return null;
	}

}
