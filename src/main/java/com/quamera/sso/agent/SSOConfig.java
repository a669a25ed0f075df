/*
 * Holds the SSO agent's settings as static state, loaded lazily from the "sso" resource bundle and
 * a SOAP call to the SSO service for each configured site DNS name. Almost every accessor checks
 * its field for an unloaded value (an empty string, -1 or Invalid) and calls updateSSOConfig,
 * which returns at once after the first full load or once SSO is marked unavailable. The XML
 * returned by the service fills the shared static fields and one SSOConfigSite per DNS name.
 * Per-request accessors pick a site by the request's server name. Further static methods build the
 * SOAP bodies for token, session, logging and ACL calls.
 */
package com.quamera.sso.agent;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSOConfig {

	public static final String PREFIX_SOAP_WS = "ns2:";
	public static final String AUTHCHECKCOOKIENAME = "AUTHCHK";
	public static final String ERRORCODECOOKIENAME = "AUTHERR";
	public static final String SNAPSHOTREVISIONCOOKIENAME = "BUILDNO";
	public static final String AUTHCHECKSUCCESSVALUE = "T";
	public static final String AUTHCHECKFAILVALUE = "F";
	public static final String EXPIREENABLEDVALUE = "True";
	public static final String REQUESTSSOSITEPARAM = "ssosite";
	public static final String REQUESTHEADERPARAM = "NSSO-Auth-Header";
	
	/**
	 * Tag names read from the LogonForm section; an empty string means not yet loaded and makes
	 * the accessor trigger a load.
	 */
	private static String idTag = "";
	private static String pwdTag = "";
	private static String sidTag = "";
	private static String hpTag = "";
	private static String otpTag = "";
	
	private static String credTypeTag = "";
	private static String returnUrlTag = "";
	private static String strLogonPage = "";
	private static String strLogoffPage = "";
	private static String strAuthCheckPage = "";
	private static String strProviderDomain = "";

	/**
	 * Invalid, -1 and UnusedSession are the unloaded values that the accessors test before
	 * loading.
	 */
	private static ClientIPCheckOption clientIPCheck = ClientIPCheckOption.Invalid;
	private static int iTimeOut = -1;
	private static boolean bAclYN = false;
	private static SessionEnableOption sessionOption = SessionEnableOption.Invalid;
	private static SessionProcessOption sessionProcOption = SessionProcessOption.UnusedSession;
	private static int sessionTimeOut = -1;

	
	private static String appURL = "";
	private static String strExpireEnabled = "";
	private static String strExpireTime = "";
	private static String siteServerIP = "";
	private static String updateRevision = "";
	/**
	 * Cleared only when an IOException escapes the load; while false, updateSSOConfig returns
	 * without loading, so every accessor keeps its unloaded value.
	 */
	private static boolean bSsoAvailable = true;

	public static boolean isSSOAvailable() {
		return bSsoAvailable;
	}

	public static void setSSOAvailable(boolean ssoAvailable) {
		bSsoAvailable = ssoAvailable;
	}

	
	/**
	 * Volatile so that a list published by registerSiteUpdate is seen whole by other request
	 * threads; null or empty makes the per-site accessors try a load.
	 */
	private static volatile SSOConfigSite[] arrSsoSiteList = null;

	private static String strUnRegisterParam = "";
	/**
	 * Stores the fixed query fragment "&unreg=" in the field on each call and returns it.
	 */
	public static String unRegisterParam() throws Exception {
		strUnRegisterParam = "&unreg=";
		return strUnRegisterParam;
	}

	/**
	 * Set true only after every site has been processed; once true, updateSSOConfig does nothing
	 * until the process restarts.
	 */
	public static volatile boolean initialized = false;

	

	

	/**
	 * This accessor and the ones after it reload only while their field holds its unloaded value.
	 * After a load, a value the XML never set stays empty, and each later call runs
	 * updateSSOConfig again, which returns at once.
	 */
	public static String iDTagName() throws Exception {
		if(idTag.length() == 0)
		{
			updateSSOConfig();
		}
		return idTag;
	}
	
	public static String pwdTagName() throws Exception {
		if(pwdTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return pwdTag;
	}

	public static String sidTagName() throws Exception {
		if(sidTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return sidTag;
	}	

		public static String hpTagName() throws Exception {
		if(hpTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return hpTag;
	}	
	
	public static String otpTagName() throws Exception {
		if(otpTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return otpTag;
	}	
	
	public static String credentialTypeTagName() throws Exception {
		if(credTypeTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return credTypeTag;
	}		
	
	public static String returnURLTagName() throws Exception {
		if(returnUrlTag.length() == 0)
		{
			updateSSOConfig();
		}		
		return returnUrlTag;
	}	

	public static String logonPage() throws Exception {
		if(strLogonPage.length() == 0)
		{
			updateSSOConfig();
		}					
		return "http://" + strProviderDomain + appURL + strLogonPage;
	}	
	
	/**
	 * Same parts as logonPage, but with the https scheme.
	 */
	public static String secureLogonPage() throws Exception {
		if(strLogonPage.length() == 0)
		{
			updateSSOConfig();
		}					
		return "https://" + strProviderDomain + appURL + strLogonPage;
	}
	
	public static String logoffPage() throws Exception {
		if(strLogoffPage.length() == 0)
		{
			updateSSOConfig();
		}					
		return "http://" + strProviderDomain + appURL + strLogoffPage;
	}

	public static String authCheckPage() throws Exception {
		if(strAuthCheckPage.length() == 0)
		{
			updateSSOConfig();
		}					
		return "http://" + strProviderDomain + appURL + strAuthCheckPage;
	}
	
	public static String providerDomain() throws Exception {
		if(strProviderDomain.length() == 0)
		{
			updateSSOConfig();
		}		
		return strProviderDomain;
	}
	
	/**
	 * Stays Invalid when the load did not run or failed; otherwise it is IPChecking or
	 * IPNoChecking, taken from the ClientIPCheck element.
	 */
	public static ClientIPCheckOption isClientIPCheck() throws Exception {
		if(clientIPCheck == ClientIPCheckOption.Invalid)
		{
			updateSSOConfig();
		}
		return clientIPCheck;
	}
	
	public static int timeOut() throws Exception {
		if(iTimeOut == -1)
		{
			updateSSOConfig();
		}		
		return iTimeOut;
	}
	
	/**
	 * A false value cannot be told apart from "not loaded", so each call that sees false goes
	 * through updateSSOConfig, which returns at once after the first load.
	 */
	public static boolean aclYN() throws Exception {
		if(!bAclYN)
		{
			updateSSOConfig();
		}		
		return bAclYN;
	}
	
	/**
	 * Also returns Invalid after an IOException during loading, which presentSite takes as "SSO
	 * unavailable".
	 */
	public static SessionEnableOption isSession() throws Exception {
		if(sessionOption == SessionEnableOption.Invalid)
		{
			updateSSOConfig();
		}		
		return sessionOption;
	}
	
	/**
	 * Reloads only when duplicate logon is enabled and the option is still UnusedSession; when it
	 * is disabled, the load has already set UnusedSession and that value is returned directly.
	 */
	public static SessionProcessOption sessionProcessOption() throws Exception {
		if(sessionOption == SessionEnableOption.SessionEnabled && 
		   sessionProcOption == SessionProcessOption.UnusedSession)
		{
			updateSSOConfig();
		}
		return sessionProcOption;
	}
	
	/**
	 * When duplicate logon is disabled, the load sets the timeout to 0, so -1 here means either
	 * not loaded or session state not enabled.
	 */
	public static int sesstionTimeOut() throws Exception {
		if(sessionOption == SessionEnableOption.SessionEnabled && 
		   sessionTimeOut == -1)
		{
			updateSSOConfig();
		}		
		return sessionTimeOut;
	}
	
	public static String expireEnabled() throws Exception {
		if(strExpireEnabled.length() == 0)
		{
			updateSSOConfig();
		}		
		return strExpireEnabled;
	}

	public static String expireTime() throws Exception {
		if(strExpireTime.length() == 0)
		{
			updateSSOConfig();
		}		
		return strExpireTime;
	}

	/**
	 * The revision is the third "^"-separated field of the service result and is overwritten once
	 * for each site that loads successfully.
	 */
	public static String getUpdateRevision() throws Exception {
		if( updateRevision.length() == 0) {
			updateSSOConfig();
		}
		return updateRevision;
	}

	public static void setUpdateRevision(final String _updateRevision) {
		updateRevision = _updateRevision;
	}
	
	
	/**
	 * Each per-site accessor loads first if the site list is empty, then resolves the site for
	 * this request through presentSite.
	 */
	public static String sSODomainTokenName(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}		
	    return presentSite(request).getSSODomainTokenName();
	}
	
	public static String sSODomainTokenEncKey(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
		return presentSite(request).getSSODomainTokenEncKey();
	}
	
	public static SSOJoinOption isSSO(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
	    return presentSite(request).getSSOJoinOpt();
	}
	
	public static String sSODomainAddCookie(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
		return presentSite(request).getSSODomainCookieName();
	}
	
	public static String sSODomainCookieEncKey(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
		return presentSite(request).getSSODomainCookieEncKey();
	}

	public static CryptEncType sSODomainEncType(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
	    return presentSite(request).getSSODomainEncType();
	}
	
	public static CookieInfo[] sSODomainCookieInfos(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}	
		return presentSite(request).getCookieList();
	}

	public static String siteDomain(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}		
		return presentSite(request).getSSOSite();
	}

	public static String sSODomain(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}

		return presentSite(request).getSSODomain();
	}

	/**
	 * Compares the site's ACLJoinYN string to "true" without regard to case; any other text,
	 * including "TRUE " with a trailing space, gives false.
	 */
	public static boolean siteDomainAclYN(HttpServletRequest request) throws Exception { 
		if(arrSsoSiteList == null || arrSsoSiteList.length == 0)
		{
			updateSSOConfig();
		}		
		
		SSOConfigSite ssoSite = presentSite(request);
		return (ssoSite.getACLJoinYN().equalsIgnoreCase("true"));
	}

	/**
	 * isSession may itself trigger the load. If the session option is still Invalid, for example
	 * after a failed load, a new blank SSOConfigSite is returned instead of a lookup.
	 */
	private static SSOConfigSite presentSite(HttpServletRequest request) throws Exception {
		SSOConfigSite ssoSite = new SSOConfigSite();
		if(isSession() == SessionEnableOption.Invalid)
		{
			// SSO unavailable: an empty site is returned
		} else {
			ssoSite = presentSSOSite(request);
		}
		return ssoSite;
	}
	
	/**
	 * Takes the server name from Util.getHttpServletRequestServerName and finds its site; throws
	 * when no site matches or when the matching site failed to load.
	 */
	private static SSOConfigSite presentSSOSite(HttpServletRequest request) throws Exception {



		SSOConfigSite ssoSite = null;

		String resSSOSite = Util.getHttpServletRequestServerName(request);

		// An empty or null list skips the loop, leaves ssoSite null and leads to the exception
		// below.
		if(arrSsoSiteList != null && arrSsoSiteList.length > 0)
		{


			for(int i = 0; i < arrSsoSiteList.length; i++)
			{
				// This test does not depend on i. When the request's server name equals
				// SITESERVER_IP, the first entry that did not fail is chosen; if every entry
				// failed, the last entry stays selected and is returned without an exception.
				if(arrSsoSiteList[i] != null && resSSOSite.equalsIgnoreCase(siteServerIP)) {
					ssoSite = arrSsoSiteList[i];
					if(!ssoSite.isFail()) {break;}
				} else if (arrSsoSiteList[i] != null && (resSSOSite.equalsIgnoreCase(arrSsoSiteList[i].getSSOSite())) && !arrSsoSiteList[i].isFail())
				{
					ssoSite = arrSsoSiteList[i];
					break;
				} else if (arrSsoSiteList[i] != null && (resSSOSite.equalsIgnoreCase(arrSsoSiteList[i].getSSOSite())) && arrSsoSiteList[i].isFail()) {
					// A site whose domain matches but whose load failed ends the lookup with an
					// exception that carries the stored fail message.
					ssoSite = arrSsoSiteList[i];
					throw new Exception(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG) + " 서버오류 메시지 : " + ssoSite.getFailMessage());
				}
			}
		}
		
		// Reached when no entry matched by site domain and the server-IP branch never ran, for
		// example for a host name that is not in SITESERVER_DNS.
		if(ssoSite == null)
		{
			throw new Exception(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG) + " SSO사이트 도메인이 잘못 입력되어 있습니다");
		}
		
		return ssoSite;
	}

	/**
	 * Calls the lookup only for its side effect: it throws when the request's site is unknown or
	 * failed, and it returns nothing.
	 */
	public static void updateMessage( HttpServletRequest request ) throws Exception {
		presentSSOSite(request);
	}
	
	/**
	 * Reads the provider domain, server IP, DNS list and service URL from the "sso" bundle,
	 * encrypts the values to be sent with tdesEncryptString, and hands them to registerSiteUpdate.
	 */
	public static void updateSSOConfig() throws Exception {
		
		if(!bSsoAvailable)
			return;

		// This check is not synchronized, so two threads may both load before initialized becomes
		// true; each one then publishes a complete list of its own.
		if (initialized)
			return;

		try {
			ResourceBundle res = ResourceBundle.getBundle("sso");
			
			// The same key encrypts the values sent to the service and decrypts the XML it
			// returns, so it must match the key that the service uses.
			String encKey = "<CONFIG_ENCRYPTION_KEY>";
			
			Object value = res.getString("SSO_PROVIDER_DOMAIN");
        	final String providerDomain = Crypto.getInstance().tdesEncryptString(encKey, value.toString());

			value = res.getString("SITESERVER_IP");
			// The plain IP is kept for the server-IP match in presentSSOSite; only the encrypted
			// copy is sent.
			siteServerIP =  res.getString("SITESERVER_IP");
			final String encSiteServerIP = Crypto.getInstance().tdesEncryptString(encKey, value.toString());

			value = res.getString("SITESERVER_DNS");
			// Left unencrypted here because registerSiteUpdate first splits it on "^" and then
			// encrypts each name separately.
			final String siteServerDNSs = value.toString();

			value = res.getString("WEBSSO_SSOSERVICE_URL");
			final String soapUrl = value.toString();

			registerSiteUpdate(soapUrl, encKey, providerDomain, siteServerDNSs, encSiteServerIP);
		} catch(IOException iex) {
			// After an IOException, SSO is marked unavailable and the session option is set to
			// Invalid, so presentSite returns blank sites and later loads are skipped.
			bSsoAvailable = false;
			sessionOption = SessionEnableOption.Invalid;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	
	/**
	 * Makes one service call per DNS name and builds one site entry per name, in the same order.
	 * Global fields such as the tag names and pages are overwritten on every successful site, so
	 * the last successful site's values win.
	 */
	private static void registerSiteUpdate(final String soapUrl, final String encKey, final String providerDomain, final String siteServerDNSs, final String encSiteServerIP) throws Exception {
		// For example, "a.example.com^b.example.com" gives two sites and two service calls.
		final String[] sites = Util.split(siteServerDNSs, "^");
		final SSOConfigSite[] siteList = new SSOConfigSite[sites.length];
		for(int siteIndex = 0; siteIndex < sites.length; siteIndex++)
		{
			SSOConfigSite siteItem = null;
			String encDNS = Crypto.getInstance().tdesEncryptString(encKey, sites[siteIndex]);
        	String result = populateProviderConfig(providerDomain, encSiteServerIP, encDNS, soapUrl);

 			// The text before the first "^" is the result flag; for example, "OK^…^12" gives the
 			// flag "OK".
 			String resultFlag = result.substring(0, result.indexOf("^", 0));

			// A failed site still takes its slot, marked as failed under its DNS name, so that
			// presentSSOSite can report it for matching requests.
			if (resultFlag.equals("FAIL")) {
				siteItem = new SSOConfigSite();
				siteItem.setSSOSite(sites[siteIndex]);
				siteItem.setFail(true);
				siteItem.setFailMessage(ErrorMessage.getMessage(ErrorCode.ERR_REQUEST_SSOCONFIG));
			} else {

				// arrResult[1] is the encrypted XML body and arrResult[2] is the revision.
				String[] arrResult = Util.split2(result, "^");

				String xmlStr = "<?xml version='1.0' encoding='utf-8'?>";

				// An XML declaration is added in front of the decrypted body before parsing.
				String xmlResult = xmlStr + Crypto.getInstance().tdesDecryptString(encKey, arrResult[1]);

				setUpdateRevision(arrResult[2]);

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With this feature on, the parser rejects any document that contains a DOCTYPE
				// declaration.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = factory.newDocumentBuilder ().parse (new InputSource (new StringReader (xmlResult)));

				Element root = doc.getDocumentElement();
				
				// Only the first LogonForm element is read; if it is missing, item(0) is null and
				// the next line throws, which aborts the whole load.
				NodeList nodelist = root.getElementsByTagName("LogonForm");
				
				Node lfnode = nodelist.item(0);
				
				int nodeLength = lfnode.getChildNodes().getLength();
				
				for(int i = 0; i < nodeLength; i++)
				{
					// item(0) of an element is its text child. An empty element has none, so
					// getNodeValue on null throws for these tags, while the Sid, Hp and Otp tags
					// below catch that and store "".
					if(lfnode.getChildNodes().item(i).getNodeName().equals("IDTagName"))
					{
						idTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("PwdTagName"))
					{
						pwdTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("CredentialTypeTagName"))
					{
						credTypeTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("ReturnURLTagName"))
					{
						returnUrlTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("SidTagName"))
					{
						try {
							sidTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						} catch(Exception ex) {
							sidTag = "";
						}
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("HpTagName"))
					{
						try {
							hpTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						} catch(Exception ex) {
							hpTag = "";
						}
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("OtpTagName")) {
						try {
							otpTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						} catch(Exception ex) {
							otpTag = "";
						}
					}
				}
				
				// AuthServer supplies the provider domain, the IP-check flag and the three page
				// paths.
				nodelist = root.getElementsByTagName("AuthServer");
				
				lfnode = nodelist.item(0);
				
				nodeLength = lfnode.getChildNodes().getLength();
				
				for(int i = 0; i < nodeLength; i++)
				{
					if(lfnode.getChildNodes().item(i).getNodeName().equals("ProviderDomain"))
					{
						strProviderDomain = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("ClientIPCheck"))
					{
						// Only "true", in any case, turns checking on; any other text turns it
						// off.
						clientIPCheck = ("true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue())) ? 
											ClientIPCheckOption.IPChecking : ClientIPCheckOption.IPNoChecking;
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("LogonPage"))
					{
						strLogonPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						// Adds a leading slash if the path lacks one, so "logon.aspx" becomes
						// "/logon.aspx" and joins cleanly after appURL.
						strLogonPage = (!strLogonPage.substring(0, 1).equals("/")) ? "/" + strLogonPage : strLogonPage;
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("LogoffPage"))
					{
						strLogoffPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						strLogoffPage = (!strLogoffPage.substring(0, 1).equals("/")) ? "/" + strLogoffPage : strLogoffPage;
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("AuthCheckPage"))
					{
						strAuthCheckPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						strAuthCheckPage = (!strAuthCheckPage.substring(0, 1).equals("/")) ? "/" + strAuthCheckPage : strAuthCheckPage;
					}
					
				}
				
				// SSOProvider supplies the timeout, the ACL flag, duplicate-logon settings, the
				// application URL and the expiry settings.
				nodelist = root.getElementsByTagName("SSOProvider");
				
				lfnode = nodelist.item(0);
				
				nodeLength = lfnode.getChildNodes().getLength();
				
				for(int i = 0; i < nodeLength; i++)
				{
					if(lfnode.getChildNodes().item(i).getNodeName().equals("TimeOut"))
					{
						// A timeout that is not an integer makes parseInt throw, which aborts the
						// load.
						iTimeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());
						
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("ACLYN"))
					{
						bAclYN = "true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());						
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("DuplicateLogonYN"))
					{
						// "true" enables duplicate-logon session handling, and any other value
						// disables it.
						sessionOption = ("true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue())) ? SessionEnableOption.SessionEnabled : SessionEnableOption.SessionDisabled;
						if(sessionOption.equals(SessionEnableOption.SessionDisabled))
						{
							sessionProcOption = SessionProcessOption.UnusedSession;
							sessionTimeOut = 0;
						} else {
							// The next two elements hold the session process option and the session timeout
							i++;
							String option = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
							// The option code is matched against two fixed strings; any other code
							// falls back to UnusedSession.
							if ("4097".equals(option)) {
								sessionProcOption = SessionProcessOption.FirstPriority;
							} else if ("4098".equals(option)) {
								sessionProcOption = SessionProcessOption.LastPriority;
							} else {
								sessionProcOption = SessionProcessOption.UnusedSession;
							}
							i++;
							// The read is positional: i now points two nodes past
							// DuplicateLogonYN, and the loop's own i++ then moves beyond the
							// timeout node.
							sessionTimeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
						}
					} else if ("ApplicationURL".equals(lfnode.getChildNodes().item(i).getNodeName()))
					{
						appURL = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if ("ExpireEnabled".equals(lfnode.getChildNodes().item(i).getNodeName()))
					{
						strExpireEnabled = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					} else if ("ExpireTime".equals(lfnode.getChildNodes().item(i).getNodeName()))
					{
						strExpireTime = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					}
				}
		
				// SSODomain holds this site's domain, its encryption type, its token and cookie
				// keys, its SSO flag and its cookie list; these go into the new site item rather
				// than into static fields.
				nodelist = root.getElementsByTagName("SSODomain");
				
				lfnode = nodelist.item(0);		
				
				nodeLength = lfnode.getChildNodes().getLength();
				
				siteItem = new SSOConfigSite();
				
				for(int i = 0; i < nodeLength; i++)
				{
					if(lfnode.getChildNodes().item(i).getNodeName().equals("Domain"))
					{
						siteItem.setSSODomain(lfnode.getChildNodes().item(i).getChildNodes().item(0).
													getNodeValue());	
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("DomainEncType"))
					{
						// Five fixed codes select DES, TripleDES or one of the AES sizes; any
						// other code falls back to SEED128.
						if(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue().equals("1001"))
						{
							siteItem.setSSODomainEncType(CryptEncType.DES);
						} else if (lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue().equals("1002"))
						{
							siteItem.setSSODomainEncType(CryptEncType.TripleDES);							
						} else if (lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue().equals("1003"))
						{
							siteItem.setSSODomainEncType(CryptEncType.AES128);							
						} else if (lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue().equals("1004"))
						{
							siteItem.setSSODomainEncType(CryptEncType.AES192);							
						} else if (lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue().equals("1005"))
						{
							siteItem.setSSODomainEncType(CryptEncType.AES256);							
						} else {
							siteItem.setSSODomainEncType(CryptEncType.SEED128);														
						}
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("DomainTokenName"))
					{
						siteItem.setSSODomainTokenName(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());	
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("DomainTokenEncKey"))
					{
						siteItem.setSSODomainTokenEncKey(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());	
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("DomainCookieEncKey"))
					{
						siteItem.setSSODomainCookieEncKey(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());	
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("SSOYN"))
					{
						siteItem.setSSOJoinOpt(("true".equalsIgnoreCase(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue())) ? SSOJoinOption.SSOJoin : SSOJoinOption.SSONoJoin);	
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("CookieList"))
					{
						// One CookieInfo is made per element child, which must carry a "name"
						// attribute; whitespace text between them is skipped.
						int length = lfnode.getChildNodes().item(i).getChildNodes().getLength();					
						// The CookieList element must carry a "cookiename" attribute; if it is
						// missing, getNamedItem returns null and the load aborts.
						siteItem.setSSODomainCookieName(lfnode.getChildNodes().item(i).getAttributes().getNamedItem("cookiename").getNodeValue());
						// The array is sized to all child nodes, text included, and then trimmed.
						// For example, 5 nodes with 2 elements give an array of 5 that is cut to
						// 2.
						CookieInfo[] cookieList = new CookieInfo[length];
						int cookieCount = 0;
						for(int j = 0; j < length; j++) {
							if (lfnode.getChildNodes().item(i).getChildNodes().item(j).getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							boolean isEnc = true;
							String cookieName = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("name").getNodeValue();
							cookieList[cookieCount++] = new CookieInfo(cookieName, isEnc);
						}
						siteItem.setCookieList(Arrays.copyOf(cookieList, cookieCount));
					}
				}

				// SSOSite supplies the public IP, the site domain that presentSSOSite matches
				// against the request's server name, and the ACL join flag.
				nodelist = root.getElementsByTagName("SSOSite");
				
				lfnode = nodelist.item(0);
				
				nodeLength = lfnode.getChildNodes().getLength();				
				
				for(int i = 0; i < nodeLength; i++)
				{
					if(lfnode.getChildNodes().item(i).getNodeName().equals("PublicIP"))
					{
						// An empty PublicIP element is stored as "" instead of aborting the load.
						try {
						siteItem.setPublicIP(lfnode.getChildNodes().item(i).getChildNodes().item(0).
											getNodeValue());
						} catch(Exception ex) {
							siteItem.setPublicIP("");
						}
						
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("SiteDomain"))
					{
						siteItem.setSSOSite(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());						
					} else if (lfnode.getChildNodes().item(i).getNodeName().equals("ACLJoinYN"))
					{
						siteItem.setACLJoinYN(lfnode.getChildNodes().item(i).getChildNodes().item(0).
								getNodeValue());						
					}
				}
			}
			// Each slot holds either a loaded site or a failed placeholder, never null, unless an
			// exception leaves the method first.
			siteList[siteIndex] = siteItem;
		}
		// The site list and initialized are set only after every site has been processed, so
		// requests served meanwhile keep the previous list. An exception part-way through keeps
		// that list and leaves initialized false, so the next accessor call retries the whole load.
		arrSsoSiteList = siteList;
		initialized = true;
	}


	/**
	 * Resets most settings to their unloaded values and empties the site list. It leaves
	 * initialized, bSsoAvailable and several fields unchanged, so while initialized stays true the
	 * accessors return these unloaded values and presentSite returns blank sites.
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
		arrSsoSiteList = new SSOConfigSite[0]; 
	}

	/**
	 * Sends the encrypted provider domain, server IP and one site DNS name; Util.callSoapWS is
	 * given the element name of the result to return, which registerSiteUpdate then splits on "^".
	 */
	private static String populateProviderConfig(String providerDomain, String siteServerIP, String siteServerDNS, String soapUrl) throws Exception {
		
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<PopulateProviderConfig xmlns='http://ws.sso.vendor.example/'>");
		soapBody.append("<providerDomain>");
		// Each argument is passed through Util.uRLEncode with UTF-8 before it is placed inside its
		// element; the same pattern is used by the builders below.
		soapBody.append(Util.uRLEncode(providerDomain, "UTF-8"));
		soapBody.append("</providerDomain>");
		soapBody.append("<siteServerIP>");
		soapBody.append(Util.uRLEncode(siteServerIP, "UTF-8"));
		soapBody.append("</siteServerIP>");
		soapBody.append("<siteDNS>");
		soapBody.append(Util.uRLEncode(siteServerDNS, "UTF-8"));
		soapBody.append("</siteDNS>");
		soapBody.append("</PopulateProviderConfig>");
			
		String tagName = "PopulateProviderConfigResult";
		
		return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
	}

	/**
	 * Sends the token, the domain and the update time to the UpdateLoginSessionTime operation and
	 * returns the text of its result element.
	 */
	public static String updateLoginSessionTime(String encryptedToken, String domain, String updateTime, String soapUrl) throws Exception {
		
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<UpdateLoginSessionTime xmlns='http://ws.sso.vendor.example/'>");
		soapBody.append("<encryptedToken>");
		soapBody.append(Util.uRLEncode(encryptedToken,"UTF-8"));
		soapBody.append("</encryptedToken>");
		soapBody.append("<domain>");
		soapBody.append(Util.uRLEncode(domain, "UTF-8"));
		soapBody.append("</domain>");
		soapBody.append("<updateTime>");
		soapBody.append(Util.uRLEncode(updateTime, "UTF-8"));
		soapBody.append("</updateTime>");
		soapBody.append("</UpdateLoginSessionTime>");
			
		String tagName = "UpdateLoginSessionTimeResult";
		
		return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);
	}

	/**
	 * Like updateLoginSessionTime, but also sends the user's IP; the returned string is passed to
	 * the caller without being interpreted here.
	 */
	public static String isValidAuthCookie(String encryptedToken, String domain, String userIP, String updateTime, String soapUrl) throws Exception {
		
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<IsValidAuthCookie xmlns='http://ws.sso.vendor.example/'>");
		soapBody.append("<encryptedToken>");
		soapBody.append(Util.uRLEncode(encryptedToken, "UTF-8"));
		soapBody.append("</encryptedToken>");
		soapBody.append("<domain>");
		soapBody.append(Util.uRLEncode(domain, "UTF-8"));
		soapBody.append("</domain>");
		soapBody.append("<userIP>");
		soapBody.append(Util.uRLEncode(userIP, "UTF-8"));
		soapBody.append("</userIP>");
		soapBody.append("<updateTime>");
		soapBody.append(Util.uRLEncode(updateTime, "UTF-8"));
		soapBody.append("</updateTime>");
		soapBody.append("</IsValidAuthCookie>");
			
		String tagName = "IsValidAuthCookieResult";
		
		return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);		
	}
	
	/**
	 * The service result is read but discarded, so only an exception from Util.callSoapWS reaches
	 * the caller.
	 */
	public static void logSSOSiteConnect(String token, String domain, String site, String soapUrl) throws Exception {
		
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<LogSSOSiteConnect xmlns='http://ws.sso.vendor.example/'>");
		soapBody.append("<encryptedToken>");
		soapBody.append(Util.uRLEncode(token, "UTF-8"));
		soapBody.append("</encryptedToken>");
		soapBody.append("<domain>");
		soapBody.append(Util.uRLEncode(domain, "UTF-8"));
		soapBody.append("</domain>");
		soapBody.append("<ssoSite>");
		soapBody.append(Util.uRLEncode(site, "UTF-8"));
		soapBody.append("</ssoSite>");
		soapBody.append("</LogSSOSiteConnect>");
			
		String tagName = "LogSSOSiteConnectResult";
		
		Util.callSoapWS(soapBody.toString(), tagName, soapUrl);		
	}
	
	/**
	 * Sends the token and the site to CheckACL and returns the raw text of CheckACLResult.
	 */
	public static String checkAcl(String token, String site, String soapUrl) throws Exception {
		
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<CheckACL xmlns='http://ws.sso.vendor.example/'>");
		soapBody.append("<encryptedToken>");
		soapBody.append(Util.uRLEncode(token, "UTF-8"));
		soapBody.append("</encryptedToken>");
		soapBody.append("<ssoSite>");
		soapBody.append(Util.uRLEncode(site, "UTF-8"));
		soapBody.append("</ssoSite>");
		soapBody.append("</CheckACL>");
			
		String tagName = "CheckACLResult";
		
		return Util.callSoapWS(soapBody.toString(), tagName, soapUrl);		
	}	
}
