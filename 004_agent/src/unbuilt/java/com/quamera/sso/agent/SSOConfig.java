/*
 * Holds the single sign-on agent's settings in static fields that are filled lazily from a remote
 * SOAP service and read back for the current request. Each getter checks a sentinel (empty string,
 * -1 or an Invalid option) and, while it is still set, calls updateSSOConfig. That method reads
 * the sso resource bundle once, asks the service about each configured site DNS, and parses the
 * returned XML into shared fields plus one SSOConfigSite per DNS. Per-site getters then pick the
 * entry whose site domain matches the server name of the static request, so request must be
 * assigned first. The remaining public methods wrap further SOAP calls through Util.callSoapWS.
 */
package com.quamera.sso.agent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All state is static and shared by every caller; the volatile initialized flag and bSsoAvailable
 * together decide whether updateSSOConfig does any work.
 */
public class SSOConfig {
	/**
	 * PREFIX_SOAP_WS and the cookie, parameter and header constants below are for callers; no
	 * method in this class reads them.
	 */
	public static final String PREFIX_SOAP_WS = "ns2:";
	/**
	 * @uml.property  name="request"
	 */
	public static HttpServletRequest request = null;
	public static final String AUTHCHECKCOOKIENAME = "AUTHCHK";
	public static final String ERRORCODECOOKIENAME = "AUTHERR";
	public static final String SNAPSHOTREVISIONCOOKIENAME = "BUILDNO";
	public static final String AUTHCHECKSUCCESSVALUE = "T";
	public static final String AUTHCHECKFAILVALUE = "F";
	public static final String EXPIREENABLEDVALUE = "True";
	public static final String REQUESTSSOSITEPARAM = "ssosite";
	public static final String REQUESTHEADERPARAM = "NSSO-Auth-Header";
	
	/** 
	 * @uml.property  name="idTag"
	 */
	private static String idTag = "";
	/** 
	 * @uml.property  name="pwdTag"
	 */
	private static String pwdTag = "";
	/**
	 * As with idTag and pwdTag, an empty string marks a tag not yet loaded; parsing also stores an
	 * empty string here when the element has no text.
	 */
	private static String sidTag = "";
	private static String hpTag = "";
	private static String otpTag = "";
	/** 
	 * @uml.property  name="credTypeTag"
	 */
	private static String credTypeTag = "";
	/** 
	 * @uml.property  name="returnUrlTag"
	 */
	private static String returnUrlTag = "";
	/** 
	 * @uml.property  name="strLogonPage"
	 */
	private static String strLogonPage = "";
	/** 
	 * @uml.property  name="strLogoffPage"
	 */
	private static String strLogoffPage = "";
	/**
	 * Stored with a leading slash after parsing and appended to the provider domain and appURL by
	 * authCheckPage.
	 */
	private static String strAuthCheckPage = "";
	/** 
	 * @uml.property  name="strProviderDomain"
	 */
	private static String strProviderDomain = "";
	/**
	 * Invalid means not yet loaded; parsing sets IPChecking only for a case-insensitive "true",
	 * and any other text gives IPNoChecking.
	 */
	private static ClientIPCheckOption clientIPCheck = ClientIPCheckOption.Invalid;
	/** 
	 * @uml.property  name="iTimeOut"
	 */
	private static int iTimeOut = -1;
	/** 
	 * @uml.property  name="bAclYN"
	 */
	private static boolean bAclYN = false;
	/**
	 * Invalid means not loaded or SSO switched off; presentSite then hands out an empty
	 * SSOConfigSite instead of searching the site list.
	 */
	private static SessionEnableOption sessionOption = SessionEnableOption.Invalid;
	/**
	 * Stays UnusedSession whenever duplicate logon is off, which is why sessionProcessOption only
	 * reloads when sessions are enabled.
	 */
	private static SessionProcessOption sessionProcOption = SessionProcessOption.UnusedSession;
	/** 
	 * @uml.property  name="sessionTimeOut"
	 */
	private static int sessionTimeOut = -1;
	/** 
	 * @uml.property  name="appURL"
	 */
	private static String appURL = "";
	/**
	 * Empty strings mark both expiry values as not loaded.
	 */
	private static String strExpireEnabled = "";
	private static String strExpireTime = "";
	
	/** 
	 * @uml.property  name="siteServerIP"
	 */
	private static String siteServerIP = "";
	
	/** 
	 * @uml.property  name="updateRevision"
	 */
	private static String updateRevision = "";
	
	/** 
	 * @uml.property  name="bSsoAvailable"
	 */
	private static boolean bSsoAvailable = true;
	
	/** 
	 * Returns the bSsoAvailable.
	 * @return boolean
	 * @uml.property  name="bSsoAvailable"
	 */
	public static boolean isSSOAvailable() {
		return bSsoAvailable;
	}

	/** 
	 * Sets the bSsoAvailable.
	 * @param ssoAvailable The bSsoAvailable to set
	 * @uml.property  name="bSsoAvailable"
	 */
	public static void setSSOAvailable(boolean ssoAvailable) {
		// With this off, updateSSOConfig returns without loading, so every getter returns its
		// sentinel.
		bSsoAvailable = ssoAvailable;
	}

	/** 
	 * @uml.property  name="arrSsoSiteList"
	 */
	private static SSOConfigSite[] arrSsoSiteList = null;
	
	/**
	 * Only ever assigned the fixed fragment by unRegisterParam.
	 */
	private static String strUnRegisterParam = "";
	
	/**
	 * Sets and returns the same fragment on every call; it reads no configuration.
	 */
	public static String unRegisterParam() throws Exception {
			strUnRegisterParam = "&unreg=";
			return strUnRegisterParam; 
	}
	
	/** 
	 * @uml.property  name="initialized"
	 */
	public static volatile boolean initialized = false;
	
	/** 
	 * Getter of the property <tt>idTag</tt>
	 * @return  Returns the idTag.
	 * @uml.property  name="idTag"
	 */
	public static String iDTagName() throws Exception {
		// Lazy load: while the tag is empty updateSSOConfig is tried, but once initialized is true
		// that call returns at once, so a tag the server never sent stays empty and is returned as
		// empty.
		if (idTag.length() == 0)
			updateSSOConfig();
		return idTag;
	}

	/** 
	 * Getter of the property <tt>pwdTag</tt>
	 * @return  Returns the pwdTag.
	 * @uml.property  name="pwdTag"
	 */
	public static String pwdTagName() throws Exception {
		if (pwdTag.length() == 0)
			updateSSOConfig();
		return pwdTag;
	}
	
	/**
	 * Same lazy pattern; an empty SidTagName element also leaves this empty, so each call repeats
	 * the reload attempt, which is a no-op after initialization.
	 */
	public static String sidTagName() throws Exception {
		if ( sidTag.length() == 0 )
			updateSSOConfig();
		return sidTag;
	}
	
	public static String hpTagName() throws Exception {
		if ( hpTag.length() == 0 )
			updateSSOConfig();
		return hpTag;
	}
	
	public static String otpTagName() throws Exception{
		if ( otpTag.length() == 0 )
			updateSSOConfig();
		return otpTag;
	}

	/** 
	 * Getter of the property <tt>credTypeTag</tt>
	 * @return  Returns the credTypeTag.
	 * @uml.property  name="credTypeTag"
	 */
	public static String credentialTypeTagName() throws Exception {
		if (credTypeTag.length() == 0)
			updateSSOConfig();
		return credTypeTag;
	}

	/** 
	 * Getter of the property <tt>returnUrlTag</tt>
	 * @return  Returns the returnUrlTag.
	 * @uml.property  name="returnUrlTag"
	 */
	public static String returnURLTagName() throws Exception {
		if (returnUrlTag.length() == 0)
			updateSSOConfig();
		return returnUrlTag;
	}

	/** 
	 * Getter of the property <tt>strLogonPage</tt>
	 * @return  Returns the strLogonPage.
	 * @uml.property  name="strLogonPage"
	 */
	public static String logonPage() throws Exception {
		if (strLogonPage.length() == 0)
			updateSSOConfig();
		return new StringBuffer("http://").append(strProviderDomain).append(appURL).append(strLogonPage).toString();
	}
	
	public static String secureLogonPage() throws Exception {
		if ( strLogonPage.length() == 0 )
			updateSSOConfig();
		// Same pieces as logonPage, with https instead of http.
		return new StringBuffer("https://").append(strProviderDomain).append(appURL).append(strLogonPage).toString();
	}

	/** 
	 * Getter of the property <tt>strLogoffPage</tt>
	 * @return  Returns the strLogoffPage.
	 * @uml.property  name="strLogoffPage"
	 */
	public static String logoffPage() throws Exception {
		if (strLogoffPage.length() == 0)
			updateSSOConfig();
		return new StringBuffer("http://").append(strProviderDomain).append(appURL).append(strLogoffPage).toString();
	}
	
	public static String authCheckPage() throws Exception {
		if ( strAuthCheckPage.length() == 0 )
			updateSSOConfig();
		return new StringBuffer("http://").append(strProviderDomain).append(appURL).append(strAuthCheckPage).toString();
	}

	/** 
	 * Getter of the property <tt>strProviderDomain</tt>
	 * @return  Returns the strProviderDomain.
	 * @uml.property  name="strProviderDomain"
	 */
	public static String providerDomain() throws Exception {
		if ( strProviderDomain.length() == 0 )
			updateSSOConfig();
		return strProviderDomain;
	}
	
	public static ClientIPCheckOption isClientIPCheck() throws Exception {
		if ( clientIPCheck == ClientIPCheckOption.Invalid )
			updateSSOConfig();
		return clientIPCheck;
	}

	/** 
	 * Getter of the property <tt>iTimeOut</tt>
	 * @return  Returns the iTimeOut.
	 * @uml.property  name="iTimeOut"
	 */
	public static int timeOut() throws Exception {
		// -1 marks the timeout as not loaded; any parsed value, including 0, counts as loaded.
		if (iTimeOut == -1)
			updateSSOConfig();
		return iTimeOut;
	}

	/** 
	 * Getter of the property <tt>bAclYN</tt>
	 * @return  Returns the bAclYN.
	 * @uml.property  name="bAclYN"
	 */
	public static boolean aclYN() throws Exception {
		// A loaded false cannot be told apart from the initial false, so every false result
		// retries updateSSOConfig, which does nothing once initialized.
		if (!bAclYN)
			updateSSOConfig();
		return bAclYN;
	}
	
	public static SessionEnableOption isSession() throws Exception {
		if ( sessionOption == SessionEnableOption.Invalid )
			updateSSOConfig();
		return sessionOption;
	}
	
	public static SessionProcessOption sessionProcessOption() throws Exception {
		// The session option itself is not loaded here, so before any load sessionOption is
		// Invalid and the stored UnusedSession is returned without reading the service.
		if ( sessionOption == SessionEnableOption.SessionEnabled && sessionProcOption == SessionProcessOption.UnusedSession) // 처리옵션이 미사용인 경우에는 새로 읽어와야함.
			updateSSOConfig();
		return sessionProcOption;
	}

	/** 
	 * Getter of the property <tt>sessionTimeOut</tt>
	 * @return  Returns the sessionTimeOut.
	 * @uml.property  name="sessionTimeOut"
	 */
	public static int sesstionTimeOut() throws Exception {
		// With sessions disabled parsing sets the timeout to 0; before any load sessionOption is
		// Invalid and the initial -1 is returned.
		if (sessionOption == SessionEnableOption.SessionEnabled && sessionTimeOut == -1) // 세션타임아웃을 사용하는 경우에만 새로 읽어와야함.
			updateSSOConfig();
		return sessionTimeOut;
	}
	
	public static String expireEnabled() throws Exception {
		if (strExpireEnabled.length() == 0) 
			updateSSOConfig();
		return strExpireEnabled;
	}

	public static String expireTime() throws Exception {
		if (strExpireTime.length() == 0) 
			updateSSOConfig();
		return strExpireTime;
	}
	
	/** 
	 * Returns the updateRevision.
	 * @return String
	 * @uml.property  name="updateRevision"
	 */
	public static String getUpdateRevision() throws Exception {
		// Holds the revision of the most recently parsed site reply, since registerSiteUpdate
		// overwrites it for every successful site.
		if (updateRevision.length() == 0) 
			updateSSOConfig();
		return updateRevision;
	}

	/** 
	 * Sets the updateRevision.
	 * @param updateRevision The updateRevision to set
	 * @uml.property  name="updateRevision"
	 */
	public static void setUpdateRevision(String updateRevision) {
		SSOConfig.updateRevision = updateRevision;
	}
	
	public static String sSODomainTokenName() throws Exception {
		// Each per-site getter loads when the site list is null or empty, then resolves the entry
		// for the current host through presentSite.
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomainTokenName();
	}

	public static String sSODomainTokenEncKey() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomainTokenEncKey();
	}
	
	public static SSOJoinOption isSSO() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSOJoinOpt();
	}

	public static String sSODomainAddCookie() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomainCookieName();
	}
	
	public static String sSODomainCookieEncKey() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomainCookieEncKey();
	}
	
	public static CryptEncType sSODomainEncType() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomainEncType();
	}
	
	public static CookieInfo[] sSODomainCookieInfos() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getCookieList();
	}
	
	public static String siteDomain() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSOSite();
	}
	
	public static String sSODomain() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		return presentSite().getSSODomain();
	} 

	public static boolean siteDomainAclYN() throws Exception {
		if( arrSsoSiteList == null || arrSsoSiteList.length == 0)
			updateSSOConfig();

		SSOConfigSite ssoSite = presentSite();
		// Case-insensitive comparison with "true"; any other ACLJoinYN text gives false.
		return (ssoSite.getACLJoinYN().equalsIgnoreCase("true"));
	}
	
	private static SSOConfigSite presentSite() throws Exception {
		// isSession may trigger the load itself; if the option is still Invalid, as after an
		// IOException during loading, an empty SSOConfigSite is returned so callers get its
		// defaults rather than a lookup exception.
		if( SSOConfig.isSession() == SessionEnableOption.Invalid )
			return new SSOConfigSite();
		
		return presentSSOSite();
	}

	/**
	 * Matches the host name of the static request against the loaded sites; request must be
	 * assigned before this runs.
	 */
	private static SSOConfigSite presentSSOSite() throws Exception {
		SSOConfigSite ssoSite = null;
		if( arrSsoSiteList != null && arrSsoSiteList.length > 0) {
			for(int i = 0; i < arrSsoSiteList.length; i++) {
				// When the host equals the plaintext SITESERVER_IP from the bundle, entry i is
				// taken whatever its site domain; a failed entry is kept but the loop goes on, so
				// a later loaded entry replaces it, and if every entry failed the last one is
				// returned.
				if(arrSsoSiteList[i] != null && SSOConfig.request.getServerName().equalsIgnoreCase(siteServerIP) ) {
					 ssoSite = arrSsoSiteList[i];
					 if( !ssoSite.isFail() )
						 break;
				} else if( arrSsoSiteList[i] != null && 
						   SSOConfig.request.getServerName().equalsIgnoreCase(arrSsoSiteList[i].getSSOSite()) &&
						   !arrSsoSiteList[i].isFail() ) {
					// Host equals this entry's site domain and the entry loaded: use it and stop
					// searching.
					ssoSite = arrSsoSiteList[i];
					break;
				} else if( arrSsoSiteList[i] != null && 
						   SSOConfig.request.getServerName().equalsIgnoreCase(arrSsoSiteList[i].getSSOSite()) &&
						   arrSsoSiteList[i].isFail() ) {
					// 초기화 오류나 기타 이슈로 시작화화 실패한 사이트의 정보가 있을 경우
					ssoSite = arrSsoSiteList[i];
					// Unlike the IP branch, a matching failed site aborts the lookup, with the
					// service's failure text appended to the message.
					throw new Exception(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG) + " 서버오류 메시지 : " + ssoSite.getFailMessage());
				}
			}
		}
		
		// Reached with null when the list is empty or no entry matched, e.g. host "a" against
		// sites "b" and "c".
		if ( ssoSite == null ) {
			throw new Exception(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG) + " SSO사이트 도메인이 잘못 입력되어 있습니다");
		}
		return ssoSite;		
	}

	public static void updateMessage() throws Exception {
		// Called only for the exceptions presentSSOSite throws; the site it finds is discarded.
		presentSSOSite();
	}

	public static void updateSSOConfig() throws Exception {
		if( !bSsoAvailable )
			return;

		// Loading runs once; the flag is set only at the end of registerSiteUpdate, so a load that
		// throws partway is attempted again by the next getter.
		if( initialized )
			return;

		try {
			ResourceBundle res = ResourceBundle.getBundle("sso");
			String encKey = "<CONFIG_ENC_KEY>";
			Object value = res.getString("SSO_PROVIDER_DOMAIN");
			// The provider domain and site IP are sent encrypted; the siteServerIP field keeps the
			// plaintext IP because presentSSOSite compares it with the request host.
			String providerDomain = Crypto.getInstance().tdesEncryptString(encKey, value.toString());
			value = res.getString("SITESERVER_IP");
			siteServerIP = res.getString("SITESERVER_IP");
			String siteserverIP = Crypto.getInstance().tdesEncryptString(encKey, value.toString());
			value = res.getString("SITESERVER_DNS");
			// SITESERVER_DNS is read as a plain caret-separated list; registerSiteUpdate splits it
			// and encrypts each entry separately.
			String siteServerDNSs = value.toString();
			value = res.getString("WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();
			
			registerSiteUpdate( soapUrl, encKey, providerDomain, siteServerDNSs, siteserverIP );
		} catch( IOException iex ) {
			// An IOException switches SSO off and marks the session option Invalid, so later
			// getters skip loading and site getters return an empty SSOConfigSite.
			bSsoAvailable = false;
			sessionOption = SessionEnableOption.Invalid;			
		} catch( Exception ex ) {
			throw ex;
		}
	}
	
	private static void registerSiteUpdate(String soapUrl, String encKey, String providerDomain, String siteServerDNSs, String siteserverIP) throws Exception {
		// For "a^b" the list gets two entries, each filled from its own service call; the array is
		// replaced before any call, so a throw partway leaves later slots null.
		String[] sites = Util.split(siteServerDNSs, "^");
		arrSsoSiteList = new SSOConfigSite[sites.length];
		for(int siteIndex = 0; siteIndex < sites.length; siteIndex++) {
			SSOConfigSite siteItem = null;
			String encDNS = Crypto.getInstance().tdesEncryptString(encKey, sites[siteIndex]);
			
			// The reply starts with a status before the first caret; a reply with no caret makes
			// substring throw, because indexOf returns -1.
			String result = populateProviderConfig(providerDomain, siteserverIP, encDNS, soapUrl);
			String isFail = result.substring(0, result.indexOf("^",0));
			if ( !isFail.equals("FAIL") )
			{
				// A successful reply is read as status, encrypted XML at index 1 and revision at
				// index 2.
				String[] arrResult = Util.split2(result, "^");

				String xmlStr = "<?xml version='1.0' encoding='utf-8'?>";

				// The XML declaration is prepended to the decrypted text before parsing.
				String xmlResult = xmlStr + Crypto.getInstance().tdesDecryptString(encKey, arrResult[1]);
				setUpdateRevision(arrResult[2]);

				// External entities are not resolved when parsing the server response.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(
						                  new InputSource(new StringReader(xmlResult) ));

				Element root = doc.getDocumentElement();

				NodeList nodelist = root.getElementsByTagName("LogonForm");
				// Each section is read from the first element with its name; if the section is
				// missing, item(0) is null and the next call throws, aborting the load.
				Node lfnode = nodelist.item(0);
				int nodeLength = lfnode.getChildNodes().getLength();
				
				// Children are matched by node name, so whitespace text nodes are skipped; these
				// tags go into shared static fields, so with several sites the last successful
				// reply wins.
				for (int i = 0; i < nodeLength; i++) {
					if (lfnode.getChildNodes().item(i).getNodeName().equals("IDTagName")) {
						// Reading the first child's value requires text in the element; an empty
						// element yields a null child and throws, except for the three tags
						// wrapped in try below.
						idTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("PwdTagName")) {
						pwdTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("CredentialTypeTagName")) {
						credTypeTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("ReturnURLTagName")) {
						returnUrlTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					}
					else if ( lfnode.getChildNodes().item(i).getNodeName().equals("SidTagName") ) {
						try
						{
							// An empty SidTagName element makes item(0) null and the lookup throw;
							// the catch turns that into an empty tag, as for HpTagName and
							// OtpTagName.
							sidTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						}
						catch( Exception ex)
						{
							sidTag = "";
						}
					}
					else if ( lfnode.getChildNodes().item(i).getNodeName().equals("HpTagName") ) {
						try
						{
							hpTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						}
						catch( Exception ex )
						{
							hpTag = "";
						}
					}
					else if ( lfnode.getChildNodes().item(i).getNodeName().equals("OtpTagName") ) {
						try
						{
							otpTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						}
						catch( Exception ex )
						{
							otpTag = "";
						}
					}
				}

				nodelist = root.getElementsByTagName("AuthServer");
				lfnode = nodelist.item(0);
				nodeLength = lfnode.getChildNodes().getLength();
				
				for (int i = 0; i < nodeLength; i++) {
					if ( lfnode.getChildNodes().item(i).getNodeName().equals("ProviderDomain") ) {
						strProviderDomain = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("ClientIPCheck") ) {
						clientIPCheck = "true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue()) ? ClientIPCheckOption.IPChecking : ClientIPCheckOption.IPNoChecking;
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("LogonPage") ) {
						strLogonPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						// Adds a leading slash when absent, e.g. "logon.aspx" becomes
						// "/logon.aspx", so the page joins appURL in the built URL; an empty value
						// makes substring throw.
						strLogonPage = ( strLogonPage.substring(0, 1).equals("/") == false ) ? "/" + strLogonPage : strLogonPage;
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("LogoffPage") ) {
						strLogoffPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						strLogoffPage = ( strLogoffPage.substring(0, 1).equals("/") == false ) ? "/" + strLogoffPage : strLogoffPage;
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("AuthCheckPage") ) {
						strAuthCheckPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						strAuthCheckPage = ( strAuthCheckPage.substring(0, 1).equals("/") == false ) ? "/" + strAuthCheckPage : strAuthCheckPage;
					}
				}

				nodelist = root.getElementsByTagName("SSOProvider");
				lfnode = nodelist.item(0);
				nodeLength = lfnode.getChildNodes().getLength();
				
				for (int i = 0; i < nodeLength; i++) {
					if ( lfnode.getChildNodes().item(i).getNodeName().equals("TimeOut") ) {
						// Integer.parseInt throws on non-numeric text, which aborts the whole
						// load.
						iTimeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("ACLYN") ) {
						bAclYN = "true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("DuplicateLogonYN") ) {
						sessionOption = "true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue()) ? SessionEnableOption.SessionEnabled : SessionEnableOption.SessionDisabled;
						if ( sessionOption.equals(SessionEnableOption.SessionDisabled) ) {
							sessionProcOption = SessionProcessOption.UnusedSession;
							// With duplicate logon off, the process option and timeout are set
							// here instead of being read from the reply.
							sessionTimeOut = 0;
						} else {
							// The next two child nodes are read by position, not by name, as the
							// process option and the timeout, and the index is advanced past them,
							// so they must directly follow DuplicateLogonYN with no whitespace
							// text nodes between.
							i++;
							String option = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
							if ( "4097".equals(option) )
								sessionProcOption = SessionProcessOption.FirstPriority;
							else if ( "4098".equals(option) )
								sessionProcOption = SessionProcessOption.LastPriority;
							else
								sessionProcOption = SessionProcessOption.UnusedSession;

							i++;
							sessionTimeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
						}
					} else if ( "ApplicationURL".equals(lfnode.getChildNodes().item(i).getNodeName()) ) {
						appURL = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if ( "ExpireEnabled".equals(lfnode.getChildNodes().item(i).getNodeName()) ) {
						strExpireEnabled = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if ( "ExpireTime".equals(lfnode.getChildNodes().item(i).getNodeName()) ) {
						strExpireTime = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					}
				}

				nodelist = root.getElementsByTagName("SSODomain");
				lfnode = nodelist.item(0);
				nodeLength = lfnode.getChildNodes().getLength();
				// From here values go into a per-site object rather than the shared fields.
				siteItem = new SSOConfigSite();
				
				for (int i = 0; i < nodeLength; i++) {
					if ( lfnode.getChildNodes().item(i).getNodeName().equals("Domain") ) {
						siteItem.setSSODomain(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if( lfnode.getChildNodes().item(i).getNodeName().equals("DomainEncType") ) {
						// Five codes select specific cipher types; any other code falls back to
						// SEED128.
						if ( lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equals("1001") )
							siteItem.setSSODomainEncType(CryptEncType.DES);
						else if ( lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equals("1002") )
							siteItem.setSSODomainEncType(CryptEncType.TripleDES);
						else if ( lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equals("1003") )
							siteItem.setSSODomainEncType(CryptEncType.AES128);
						else if ( lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equals("1004") )
							siteItem.setSSODomainEncType(CryptEncType.AES192);
						else if ( lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equals("1005") )
							siteItem.setSSODomainEncType(CryptEncType.AES256);
						else	
							siteItem.setSSODomainEncType(CryptEncType.SEED128);
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("DomainTokenName") ) {
						siteItem.setSSODomainTokenName(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("DomainTokenEncKey") ) {
						siteItem.setSSODomainTokenEncKey(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("DomainCookieEncKey") ) {
						siteItem.setSSODomainCookieEncKey(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("SSOYN") ) {
						siteItem.setSSOJoinOpt("true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue()) ? SSOJoinOption.SSOJoin : SSOJoinOption.SSONoJoin);
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("CookieList") ) {
						// The array is sized by all child nodes and each child's name attribute is
						// read, so CookieList must hold only element children; every cookie is
						// flagged as encrypted.
						int length = lfnode.getChildNodes().item(i).getChildNodes().getLength();
						siteItem.setSSODomainCookieName(
								lfnode.getChildNodes().item(i).getAttributes().getNamedItem("cookiename").getNodeValue());
						CookieInfo[] cookieList = new CookieInfo[length];
						for(int j = 0; j < length; j++) {
							boolean isEnc = true;
							String cookieName = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("name").getNodeValue();
							cookieList[j] = new CookieInfo(cookieName, isEnc);
						}
						siteItem.setCookieList(cookieList);
					}
				}

				nodelist = root.getElementsByTagName("SSOSite");
				lfnode = nodelist.item(0);
				nodeLength = lfnode.getChildNodes().getLength();
				
				for (int i = 0; i < nodeLength; i++) {
					if ( lfnode.getChildNodes().item(i).getNodeName().equals("PublicIP") ) {
						try
						{
							// An empty PublicIP element is stored as an empty string instead of
							// aborting the load.
							siteItem.setPublicIP(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
						}
						catch( Exception ex )
						{
							siteItem.setPublicIP("");
						}
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("SiteDomain") ) {
						siteItem.setSSOSite(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					} else if ( lfnode.getChildNodes().item(i).getNodeName().equals("ACLJoinYN") ) {
						siteItem.setACLJoinYN(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					}
				}
			} else {
				// A FAIL status still records an entry, named by the plain DNS, so presentSSOSite
				// can report that site's failure rather than a domain mismatch.
				siteItem = new SSOConfigSite();
				siteItem.setSSOSite(sites[siteIndex]);
				siteItem.setFail(true);
				siteItem.setFailMessage(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG));
			}
			
			arrSsoSiteList[siteIndex] = siteItem;
		}
		
		// Set only after every DNS has been handled.
		initialized = true;
	}

	/**
	 * Resets most shared fields to their not-loaded sentinels and empties the site list, but
	 * leaves initialized, bSsoAvailable, credTypeTag, the sid, hp and otp tags, strProviderDomain,
	 * bAclYN and updateRevision as they are. While initialized stays true, the getters' reload
	 * calls return at once and the sentinels come back, e.g. timeOut() gives -1.
	 */
	public static void dsiabledSSOConfig() {
		idTag = "";
		pwdTag = "";
		returnUrlTag = "";
		strLogonPage = "";
		strLogoffPage = "";
		strAuthCheckPage = "";
		clientIPCheck = ClientIPCheckOption.Invalid;
		iTimeOut = -1;
		sessionOption = SessionEnableOption.Invalid;
		sessionProcOption = SessionProcessOption.UnusedSession;
		sessionTimeOut = -1;
		appURL = "";
		strExpireEnabled = "";
		strExpireTime = "";
		// An empty array rather than null; site getters still try to reload, and presentSite
		// returns an empty site because sessionOption is now Invalid.
		arrSsoSiteList = new SSOConfigSite[0];
	}
	
	/**
	 * Builds the PopulateProviderConfig body from already encrypted values, URL-encoding each as
	 * UTF-8 before it goes into the XML, and returns whatever Util.callSoapWS gives for the result
	 * tag; registerSiteUpdate then splits that on carets.
	 */
	private static String populateProviderConfig(String providerDomain,
			                                     String siteServerIP,
			                                     String siteServerDNS,
			                                     String soapUrl) throws Exception {
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<ws:PopulateProviderConfig>");
			soapBody.append("<ws:providerDomain>").append(Util.uRLEncode(providerDomain, "UTF-8")).append("</ws:providerDomain>");
			soapBody.append("<ws:siteServerIP>").append(Util.uRLEncode(siteServerIP, "UTF-8")).append("</ws:siteServerIP>");
			soapBody.append("<ws:siteDNS>").append(Util.uRLEncode(siteServerDNS, "UTF-8")).append("</ws:siteDNS>");
			soapBody.append("</ws:PopulateProviderConfig>");
			String tagName = "PopulateProviderConfigResult";
			return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}
	
	/**
	 * Same pattern as populateProviderConfig: each argument is URL-encoded as UTF-8 into an
	 * UpdateLoginSessionTime body and the service's result string is returned unchanged.
	 */
	public static String updateLoginSessionTime( String encryptedToken, String domain, String updateTime, String soapUrl) throws Exception {
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<ws:UpdateLoginSessionTime>");
			soapBody.append("<ws:encryptedToken>").append(Util.uRLEncode(encryptedToken, "UTF-8")).append("</ws:encryptedToken>");
			soapBody.append("<ws:domain>").append(Util.uRLEncode(domain, "UTF-8")).append("</ws:domain>");
			soapBody.append("<ws:updateTime>").append(Util.uRLEncode(updateTime, "UTF-8")).append("</ws:updateTime>");
			soapBody.append("</ws:UpdateLoginSessionTime>");
			String tagName = "UpdateLoginSessionTimeResult";
			return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * Sends the token, domain, user IP and update time to IsValidAuthCookie and returns the raw
	 * result string; interpreting it is left to the caller.
	 */
	public static String isValidAuthCookie(String encryptedToken, String domain, String userIP, String updateTime, String soapUrl) throws Exception {
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<ws:IsValidAuthCookie>");
			soapBody.append("<ws:encryptedToken>").append(Util.uRLEncode(encryptedToken, "UTF-8")).append("</ws:encryptedToken>");
			soapBody.append("<ws:domain>").append(Util.uRLEncode(domain, "UTF-8")).append("</ws:domain>");
			soapBody.append("<ws:userIP>").append(Util.uRLEncode(userIP, "UTF-8")).append("</ws:userIP>");
			soapBody.append("<ws:updateTime>").append(Util.uRLEncode(updateTime, "UTF-8")).append("</ws:updateTime>");
			soapBody.append("</ws:IsValidAuthCookie>");
			String tagName = "IsValidAuthCookieResult";
			return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * The service's result is requested but discarded; only an exception signals trouble to the
	 * caller.
	 */
	public static void logSSOSiteConnect( String token, String domain, String site, String soapUrl) throws Exception {
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<ws:LogSSOSiteConnect>");
			soapBody.append("<ws:encryptedToken>").append(Util.uRLEncode(token, "UTF-8")).append("</ws:encryptedToken>");
			soapBody.append("<ws:domain>").append(Util.uRLEncode(domain, "UTF-8")).append("</ws:domain>");
			soapBody.append("<ws:ssoSite>").append(Util.uRLEncode(site, "UTF-8")).append("</ws:ssoSite>");
			soapBody.append("</ws:LogSSOSiteConnect>");
			String tagName = "LogSSOSiteConnectResult";
			Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * Sends only the token and site to CheckACL and returns the raw result string for the caller
	 * to evaluate.
	 */
	public static String checkAcl( String token, String site, String soapUrl) throws Exception {
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<ws:CheckACL>");
			soapBody.append("<ws:encryptedToken>").append(Util.uRLEncode(token, "UTF-8")).append("</ws:encryptedToken>");
			soapBody.append("<ws:ssoSite>").append(Util.uRLEncode(site, "UTF-8")).append("</ws:ssoSite>");
			soapBody.append("</ws:CheckACL>");
			String tagName = "CheckACLResult";
			return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch ( Exception ex ) {
			throw ex;
		}
	}

}
