/*
 * Holds the single-sign-on agent's configuration in static fields, which are filled once per
 * process from a provider web service and read through static getters. Most getters check whether
 * their field still holds its unset value (empty string, -1, Invalid or false) and, if so, call
 * updateSSOConfig. That method encrypts the provider domain and server address from SSOPropertiy,
 * and registerSiteUpdate then asks WSProxy for one XML reply per configured server DNS name and
 * parses each reply. Values shared by all sites go into static fields, while per-site values go
 * into an SSOConfigSite array that is published whole before initialized is set. Request-based
 * getters pick the site whose SSOSite matches the request's server name and build provider URLs,
 * which are rewritten for a reverse proxy when the caller's address is a listed proxy IP.
 */
package com.quamera.sso.agent;

import com.quamera.sso.agent.crypto.Crypto;
import com.quamera.sso.agent.enums.ClientIPCheckOption;
import com.quamera.sso.agent.enums.CryptEncType;
import com.quamera.sso.agent.enums.SSOJoinOption;
import com.quamera.sso.agent.enums.SessionEnableOption;
import com.quamera.sso.agent.enums.SessionProcessOption;
import com.quamera.sso.agent.exception.AgentException;
import com.quamera.sso.agent.exception.ErrorCode;
import com.quamera.sso.agent.utils.SSOPropertiy;
import com.quamera.sso.agent.utils.Util;
import com.quamera.sso.agent.webservice.WSProxy;

import java.io.StringReader;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All members are static, so one configuration is shared by every request in the process.
 */
public class SSOConfig {

    /**
     * Held around registerSiteUpdate inside updateSSOConfig, which is also static synchronized, so
     * the load runs under both the class monitor and this lock.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Cookie names, cookie values and a request parameter name for the agent; none of these
     * constants is read inside this class.
     */
    public final static String AUTHCHECKCOOKIENAME = "AUTHCHK";
    public final static String ERRORCODECOOKIENAME = "AUTHERR";
    public final static String AUTHCHECKSUCCESSVALUE = "T";
    public final static String AUTHCHECKFAILVALUE = "F";
    public final static String EXPIREENABLEDVALUE = "True";
    public final static String REQUESTSSOSITEPARAM = "ssosite";
    
    /**
     * Set from AuthServer/ProviderDomain during the load; providerDomain() treats the empty value
     * as not loaded yet.
     */
    private static String providerDomain = "";

    /**
     * The initial values -1, Invalid, empty and false are the markers that the getters test before
     * they call updateSSOConfig.
     */
    private static ClientIPCheckOption clientIPCheck = ClientIPCheckOption.Invalid;
    private static int idleTimeout = -1;
    private static String appURL="";
    private static int updateRevision = -1;
    private static boolean providerSecureYN = false;
    private static int providerPortNumber = -1;
    /**
     * Set true only after registerSiteUpdate has filled and published the site array;
     * updateSSOConfig returns at once when it is true.
     */
    public volatile static boolean initialized = false;

    /**
     * Form field names read from the LogonForm section; sid, hp and otp fall back to empty when
     * their elements have no text.
     */
    private static String idTag = "";
    private static String pwdTag = "";
    private static String sidTag = "";
    private static String hpTag = "";
    private static String otpTag = "";
    private static String credTypeTag = "";
    private static String returnUrlTag = "";

    /**
     * Page paths from AuthServer, always stored with a leading "/" and appended to the provider
     * base URL built by getProxyProviderDomainName.
     */
    private static String logonPage = "";
    private static String logoffPage = "";
    private static String authCheckPage = "";

    private static String providerTokenName = "";
    private static boolean aclYN = false;
    private static SessionEnableOption sessionOption = SessionEnableOption.Invalid;
    private static SessionProcessOption sessionProcOption = SessionProcessOption.UnusedSession;
    private static int sessionResetTimeout = -1;
    /**
     * Kept as the raw strings from SSOProvider/ExpireEnabled and ExpireTime, with no parsing.
     */
    private static String expireEnabled = "";
    private static String expireTimeout = "";
    private static boolean httpOnlyYN = false;
    
    private static String revisionCookieName = "";
    /**
     * Fixed default; nothing in this class reassigns it, so getDuplicationCookieName never
     * triggers a load.
     */
    private static String duplicationCookieName = "dupinfo";

    /**
     * One entry per server DNS name, in the order of the DNS list; it is replaced as a whole array
     * and never changed in place.
     */
    private static volatile SSOConfigSite[] arrSsoSiteList = null;

    /**
     * Both values are re-read from SSOPropertiy on each load attempt; proxyUseYN is cleared when
     * any proxy entry fails to parse.
     */
    private static boolean proxyUseYN = false;
    private static String ProxyPolicyInfo = "";
    /**
     * "^" separates per-DNS entries in both the server DNS list and the proxy info, and "#"
     * separates proxy hosts inside one entry.
     */
    private static String MULTI_DNS_DELIMITER = "^";
    private static String MULTI_PROXY_DNS_DELIMITER = "#";
    /**
     * "|" separates the fields of one proxy host, "," separates provider subfields and proxy IPs,
     * and "=" splits the IP header name from its value.
     */
    private static String MULTI_PROXY_DNS_DELIMITER_BAR = "|";
    private static String MULTI_PROXY_DNS_DELIMITER_COMMA = ",";
    private static String MULTI_PROXY_DNS_DELIMITER_EQUALS = "=";

    /**
     * Lazy-load pattern shared by the getters below: an empty field triggers updateSSOConfig.
     * After a load, if the reply lacked the element, the field stays empty and every call goes
     * through updateSSOConfig, which returns at once.
     */
    public static String iDTagName() throws AgentException {
        if (idTag.length() == 0) {
            updateSSOConfig();
        }
        return idTag;
    }

    public static String pwdTagName() throws AgentException {
        if (pwdTag.length() == 0) {
            updateSSOConfig();
        }  
        return pwdTag;
    }

    public static String sidTagName() throws AgentException {
        if (sidTag.length() == 0) {
            updateSSOConfig();
        }  
        return sidTag;
    }
      
    public static String hpTagName() throws AgentException {
        if (hpTag.length() == 0) {
            updateSSOConfig();
        }  
        return hpTag;
    }  
    
    public static String otpTagName() throws AgentException {
        if (otpTag.length() == 0) {
            updateSSOConfig();
        }  
        return otpTag;
    }    
    
    public static String credentialTypeTagName() throws AgentException {
        if (credTypeTag.length() == 0) {
            updateSSOConfig();
        }  
        return credTypeTag;
    }    
    
    public static String returnURLTagName() throws AgentException {
        if (returnUrlTag.length() == 0) {
            updateSSOConfig();
        }  
        return returnUrlTag;
    }    
    
    public static String logonPage(HttpServletRequest request) throws AgentException {
        if (logonPage.length() == 0) {
            updateSSOConfig();
        }  
        return getProxyProviderDomainName(request, providerDomain, appURL)+logonPage; 
    }
   
    public static String logoffPage(HttpServletRequest request) throws AgentException {
        if (logoffPage.length() == 0) {
            updateSSOConfig();
        }  
        return getProxyProviderDomainName(request, providerDomain, appURL)+logoffPage;
    }
    
    public static String authCheckPage(HttpServletRequest request) throws AgentException {
        if (authCheckPage.length() == 0) {
            updateSSOConfig();
        }  
        return getProxyProviderDomainName(request, providerDomain, appURL)+authCheckPage;
    }   
     
    public static String providerTokenName() throws AgentException {
        if (providerTokenName.length() == 0) {
            updateSSOConfig();
        }  
        return providerTokenName;
    }  
    
    public static String providerDomain() throws AgentException {
        if (providerDomain.length() == 0) {
            updateSSOConfig();
        }  
        return providerDomain;
    }  
    
    /**
     * Returns Invalid only if no reply carried ClientIPCheck; otherwise one of IPChecking,
     * IPNoChecking or IPCheckingSkipMobile.
     */
    public static ClientIPCheckOption isClientIPCheck() throws AgentException {
        if (clientIPCheck == ClientIPCheckOption.Invalid) {
            updateSSOConfig();
        }  
        return clientIPCheck;
    }       
    
    public static int idleTimeout() throws AgentException {
        if (idleTimeout == -1) {
            updateSSOConfig();
        }  
        return idleTimeout;
    } 
    
    /**
     * Because false is both the default and a loaded value, every call while aclYN is false goes
     * through updateSSOConfig; once loaded, that call returns immediately.
     */
    public static boolean aclYN() throws AgentException {
        if (aclYN == false) {
            updateSSOConfig();
        }  
        return aclYN;
    }     
   
    public static SessionEnableOption getSessionEnableOption() throws AgentException {
        if (sessionOption == SessionEnableOption.Invalid) {
            updateSSOConfig();
        }  
        return sessionOption;
    }         
    
    /**
     * Loads only while duplicate-logon is still Invalid and the process option is still
     * UnusedSession; once DuplicateLogonYN has been read, sessionOption is never Invalid again.
     */
    public static SessionProcessOption getSessionProcessOption() throws AgentException {
        if (sessionOption == SessionEnableOption.Invalid) {
            if(sessionProcOption == SessionProcessOption.UnusedSession) {
                updateSSOConfig();
            }    
        }  
        return sessionProcOption;
    }          
    
    /**
     * Loads only when duplicate logon is enabled and the timeout is still -1. Before any load,
     * sessionOption is Invalid, so this returns -1 without loading.
     */
    public static int sesstionTimeOut() throws AgentException {
        if (sessionOption == SessionEnableOption.SessionEnabled) {
            if(sessionResetTimeout == -1) {
                updateSSOConfig();
            }  
        }  
        return sessionResetTimeout;
    }          
    
    public static String expireEnabled() throws AgentException
    {
        if (expireEnabled.length() == 0) {
            updateSSOConfig();
        }  
        return expireEnabled;
    }

    public static String expireTime() throws AgentException
    {
        if (expireTimeout.length() == 0) {
            updateSSOConfig();
        }  
        return expireTimeout;
    }
    
    public static int getUpdateRevision() throws AgentException {
        if (updateRevision == -1) {
            updateSSOConfig();
        }  
        return updateRevision;
    }          

    /**
     * Called during the load with the revision from each successful reply, so with several DNS
     * names the last successful reply's revision is kept.
     */
    public static void setUpdateRevision(int updateRevision) {
        SSOConfig.updateRevision = updateRevision;
    }       
    
    /**
     * Triggers no load: returns false until a reply has set SSLYN.
     */
    public static boolean isProviderSecureOpt() {
        return providerSecureYN;
    }  
    
    public static int getProviderPortNumber() throws AgentException {
        if (providerPortNumber == -1) {
            updateSSOConfig();
        }  
        return providerPortNumber;
    }          
    
    /**
     * Triggers no load: returns false until a reply has set HttpOnlyYN.
     */
    public static boolean isHttpOnly() {
        return httpOnlyYN;
    }          
    
    public static String getRevisionCookieName() throws AgentException {
        if (revisionCookieName.equals("")) {
            updateSSOConfig();
        }  
        return revisionCookieName;
    }          
       
    public static String getDuplicationCookieName() {
        return duplicationCookieName;
    }        
    
    /**
     * Per-site getter pattern: load only when the site list is missing or empty, then resolve the
     * site for the request. presentSite throws AgentException when the host is unknown or its site
     * failed to load.
     */
    public static String sSODomainTokenName(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomainTokenName();
    }      
    
    public static String sSODomainTokenEncKey(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomainTokenEncKey();
    }        
    
    public static SSOJoinOption isSSO(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSOJoinOpt();
    }         
    
    public static String sSODomainAddCookie(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomainCookieName();
    }       
   
    public static String sSODomainCookieEncKey(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomainCookieEncKey();
    }          
        
    public static CryptEncType sSODomainEncType(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomainEncType();
    }      
    
    public static CookieInfo[] sSODomainCookieInfos(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null  || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getCookieList();
    }   
    
    public static String siteDomain(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSOSite();
    }   
    
    public static String sSODomain(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).getSSODomain();
    }       
        
    public static boolean siteDomainAclYN(HttpServletRequest request) throws AgentException
    {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        SSOConfigSite ssoSite = presentSite(request);
        // Only the text "true", in any case, counts as joined.
        return ssoSite.getACLJoinYN().equalsIgnoreCase("true");
    }            
    
    public static boolean sSODomainSecureOpt(HttpServletRequest request) throws AgentException {
        if (arrSsoSiteList==null || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }  
        return presentSite(request).isSsoDomainSecureOpt();
    }     
    
    /**
     * Resolves the site first, then lets it choose the proxy entry for the request and returns
     * that entry's site domain.
     */
    public static String getSiteDomainOfProxy(HttpServletRequest request) throws AgentException {

        if (arrSsoSiteList==null  || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }
        SSOConfigSite item = presentSite(request);
        return item.getPresentProxyConfig(request).get_siteDomain();
       }
    
    public static String getSiteDomainPortOfProxy(HttpServletRequest request) throws AgentException {

        if (arrSsoSiteList==null  || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }
        SSOConfigSite item = presentSite(request);
        return item.getPresentProxyConfig(request).get_siteDomainPort();
       }

    public static String getSiteDomainUriNameOfProxy(HttpServletRequest request) throws AgentException {

        if (arrSsoSiteList==null  || arrSsoSiteList.length == 0) {
            updateSSOConfig();
        }

        SSOConfigSite item = presentSite(request);
        return item.getPresentProxyConfig(request).get_proxyRootURLHeaderName();
       }

    /**
     * getSessionEnableOption may load the configuration itself. If it is still Invalid afterwards,
     * because no reply carried DuplicateLogonYN, an empty SSOConfigSite is returned instead of a
     * lookup by host.
     */
    private static SSOConfigSite presentSite(HttpServletRequest request) throws AgentException {

       
        if (getSessionEnableOption() == SessionEnableOption.Invalid) {
            return new SSOConfigSite();
        }else {
            return presentSSOSite(request);
        }
    }
    
    /**
     * Matches request.getServerName() case-insensitively against each site's SSOSite, in array
     * order. For example, a request for host "A" returns the first entry whose SSOSite is "a"; if
     * that entry is marked failed, its fail message is thrown instead.
     */
    private static SSOConfigSite presentSSOSite(HttpServletRequest request) throws AgentException {
        SSOConfigSite ssoSite = null;

        String resSSOSite = request.getServerName();
           
        if(arrSsoSiteList!=null  && arrSsoSiteList.length > 0) {
            for(int i=0; i<arrSsoSiteList.length; i++) {
                // The first entry with a matching host decides the outcome, so a failed entry
                // earlier in the array hides a good one with the same host later on.
                if(arrSsoSiteList[i]!=null && resSSOSite.equalsIgnoreCase(arrSsoSiteList[i].getSSOSite()) && !arrSsoSiteList[i].isFail() ) {
                    ssoSite = arrSsoSiteList[i];
                    break;
                } else if (arrSsoSiteList[i]!=null && resSSOSite.equalsIgnoreCase(arrSsoSiteList[i].getSSOSite()) && arrSsoSiteList[i].isFail()) {
                    ssoSite = arrSsoSiteList[i];
                    throw new AgentException(ErrorCode.FailedToCallSSOService, ssoSite.getFailMessage() );
                }
            }
        }
        // Reached when the list is null or empty, or no entry matches the host.
        if(ssoSite==null)
            throw new AgentException(ErrorCode.NotSupportAccessType);
        return ssoSite;
    }

    /**
     * Discards the resolved site and is used only for its exceptions: it throws when the request's
     * host has no site or its site is marked failed.
     */
    public static void updateMessage(HttpServletRequest request) throws AgentException {
        SSOConfig.presentSSOSite(request);
    }

    /**
     * Loads the configuration once per process. The method is synchronized, so a thread that
     * waited for another's load sees initialized set and returns without loading again. Once the
     * flag is set, every later call returns at once, even when some sites were recorded as failed.
     */
    public static synchronized void updateSSOConfig() throws AgentException {
        if (initialized == true) {
            return;
        }

        String _providerDomain = "";
        String _serverIp = "";    
        String _serverDns = "";    
       
        // The provider domain and server IP are encrypted before they are sent. The DNS list stays
        // plain here because registerSiteUpdate splits it first and encrypts each name separately.
        _providerDomain = Crypto.getInstance().encryptConfig(SSOPropertiy.getProviderDomain());
        _serverIp = Crypto.getInstance().encryptConfig(SSOPropertiy.getServerIp());
        _serverDns = SSOPropertiy.getServerDns();
      
        // Re-read on every call that gets past the initialized check, so each retry after a failed
        // load uses the current property values.
        proxyUseYN = SSOPropertiy.getProxyUse();
        ProxyPolicyInfo = SSOPropertiy.getProxyInfo();

        try {               
            // If registerSiteUpdate throws, the finally block releases the lock and initialized
            // stays false, so the next getter call retries the whole load. Static fields already
            // assigned by the failed attempt keep their values.
            lock.lock(); 

            registerSiteUpdate(_providerDomain, _serverDns, _serverIp);

            
        } finally {
            lock.unlock();
        }
    }
    
    private static void registerSiteUpdate(String _providerDomain, String _serverDns, String _serverIp) throws AgentException {
        // Each "^"-separated name produces one web-service call and one slot in the new site
        // array.
        String[] arrDns = Util.split(_serverDns, MULTI_DNS_DELIMITER);
        String[] arrProxyDns = null;
        String result = "";
     
        // Proxy info uses the same "^" separator and is matched to the DNS names by index, so
        // entry i describes the proxies for DNS name i.
        if (proxyUseYN) {
            arrProxyDns = Util.split(ProxyPolicyInfo, MULTI_DNS_DELIMITER);
        }

        // The sites are collected in a new array that replaces arrSsoSiteList only when every
        // entry is filled, so readers that do not take the lock never see null slots.
        SSOConfigSite[] newSsoSiteList = new SSOConfigSite[arrDns.length];

        for (int i = 0; i   < arrDns.length; i++) {
            SSOConfigSite siteItem = null;
             
            // Each DNS name is encrypted on its own before it is passed to the service.
            String encDNS  = Crypto.getInstance().encryptConfig(arrDns[i]);
            
            // The reply is a "^"-separated string whose first field is a status; it must contain
            // "^", because substring(0, -1) would throw StringIndexOutOfBoundsException.
            result = WSProxy.populateProviderConfig(_providerDomain, _serverIp, encDNS);
            String isFail = result.substring(0, result.indexOf("^", 0));
            if (!isFail.equals("FAIL")) {
                // For a reply "S^E^12", arrResult[1] is E, the encrypted XML body that is
                // decrypted and prefixed with an XML declaration, and arrResult[2] is 12, stored
                // as the update revision.
                String arrResult[] = Util.split2(result, "^");
                String xmlStr = "<?xml version='1.0' encoding='utf-8'?>";
                String xmlResult = xmlStr + Crypto.getInstance().decryptConfig(arrResult[1]);
                // A non-numeric revision throws NumberFormatException out of the load, leaving
                // initialized false.
                setUpdateRevision(Integer.parseInt(arrResult[2]));
                
                Document doc = null;
                try {
                    // The parser is set not to load external general or parameter entities and not
                    // to expand entity references before it parses the decrypted text.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setExpandEntityReferences(false);
                    doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlResult)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure ends the whole load with FailedToCallSSOService and the
                    // parser's message; later DNS names are not tried.
                    throw new AgentException(ErrorCode.FailedToCallSSOService , e.toString());
                }
                Element root = doc.getDocumentElement();
            
                // The reply must contain LogonForm, AuthServer, SSOProvider, SSODomain and SSOSite
                // elements; only the first of each is read, and a missing one gives a null node
                // and a NullPointerException.
                NodeList nodelist  = root.getElementsByTagName("LogonForm");
                Node  lfnode = nodelist.item(0);
                int nodeLength = lfnode.getChildNodes().getLength();
                      
                // getChildNodes includes whitespace text nodes, whose name "#text" matches no
                // branch, so they are skipped.
                for (int j = 0; j < nodeLength; j++) {                
                    if (lfnode.getChildNodes().item(j).getNodeName().equals("IDTagName")) {
                        // Each value is the first child's node value; an element with no text has
                        // no child, so item(0) is null and the load fails. The sid, hp and otp
                        // tags below catch this and fall back to empty.
                        idTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("PwdTagName")) {
                        pwdTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("CredentialTypeTagName")) {
                        credTypeTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("ReturnURLTagName")) {
                        returnUrlTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("SidTagName")) {
                        try {
                        sidTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        } catch (Exception e) {
                            sidTag = "";
                        }
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("HpTagName")) {
                        try {
                        hpTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        } catch (Exception e) {
                            hpTag = "";
                        }
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("OtpTagName")) {
                        try {
                        otpTag = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        } catch (Exception e) {
                            otpTag = "";
                        }
                    }
                }
                
                nodelist  = root.getElementsByTagName("AuthServer");       
                lfnode = nodelist.item(0);
                nodeLength = lfnode.getChildNodes().getLength();
                for (int j = 0; j < nodeLength; j++) {
                    if (lfnode.getChildNodes().item(j).getNodeName().equals("ProviderDomain")) {
                        providerDomain = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("ClientIPCheck")) { 
                        // Only "true", in any case, enables checking; the SSOPropertiy mobile-skip
                        // flag then turns IPChecking into IPCheckingSkipMobile.
                        clientIPCheck = "true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue()) ? ClientIPCheckOption.IPChecking : ClientIPCheckOption.IPNoChecking; 
                        if (clientIPCheck.equals(ClientIPCheckOption.IPChecking) && SSOPropertiy.getSkipMobileIpcheck()) {
                            clientIPCheck = ClientIPCheckOption.IPCheckingSkipMobile;
                        }
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("LogonPage")) {
                        logonPage = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        // Adds a leading slash when missing: "logon" becomes "/logon", while
                        // "/logon" is kept as it is.
                        logonPage = logonPage.substring(0, 1).equals("/") ? logonPage : "/" + logonPage;
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("LogoffPage")) {
                        logoffPage = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        logoffPage = logoffPage.substring(0, 1).equals("/") ? logoffPage : "/" + logoffPage;
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("AuthCheckPage")) {
                        authCheckPage = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                        authCheckPage = authCheckPage.substring(0, 1).equals("/") ? authCheckPage : "/" + authCheckPage;
                    }        
                }
                
            
                nodelist  = root.getElementsByTagName("SSOProvider");          
                lfnode = nodelist.item(0);
                nodeLength = lfnode.getChildNodes().getLength();
                for (int j = 0; j < nodeLength; j++) {  
                    if (lfnode.getChildNodes().item(j).getNodeName().equals("TimeOut")) {
                        // TimeOut must be an integer; any other text throws NumberFormatException
                        // out of the load.
                        idleTimeout = Integer.parseInt(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("ProviderTokenName")) {
                        providerTokenName = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("ACLYN")) {
                        aclYN = "true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("DuplicateLogonYN")) {
                        // "true", in any case, enables duplicate-logon handling; any other value
                        // disables it and fixes the process option to UnusedSession and the reset
                        // timeout to 0.
                        sessionOption = "true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue()) ? SessionEnableOption.SessionEnabled : SessionEnableOption.SessionDisabled;
                        
                        if (sessionOption.equals(SessionEnableOption.SessionDisabled)) { 
                            sessionProcOption = SessionProcessOption.UnusedSession;
                            sessionResetTimeout = 0;
                        } else {
                            // the next two siblings hold the process option and the reset timeout
                            j++;
                            // Positions count every child node, so the option element must be the
                            // very next child node after DuplicateLogonYN, with the timeout
                            // element right after it; a whitespace text node in between has no
                            // child and fails the load.
                            String option = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                            // The option text is compared as an exact string with two codes,
                            // "4097" giving FirstPriority and "4098" giving LastPriority; any
                            // other text gives UnusedSession.
                            if ("4097".equals(option)) {
                                sessionProcOption = SessionProcessOption.FirstPriority;
                            } else if ("4098".equals(option)) {
                                sessionProcOption = SessionProcessOption.LastPriority;
                            } else {
                                sessionProcOption = SessionProcessOption.UnusedSession;
                            }     
                            
                            j++;
                            sessionResetTimeout = Integer.parseInt(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                        }                               
                    } else if ("ApplicationURL".equals(lfnode.getChildNodes().item(j).getNodeName())) {
                        // Stored as given, with no slash handling, and appended directly after the
                        // host and port in getProxyProviderDomainName.
                        appURL = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if ("ExpireEnabled".equals(lfnode.getChildNodes().item(j).getNodeName())) {
                        expireEnabled = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if ("ExpireTime".equals(lfnode.getChildNodes().item(j).getNodeName())) {
                        expireTimeout = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    } else if ("SSLYN".equalsIgnoreCase(lfnode.getChildNodes().item(j).getNodeName())) {
                        providerSecureYN = "true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if ("PortNumber".equalsIgnoreCase(lfnode.getChildNodes().item(j).getNodeName())) {                        
                        providerPortNumber = Integer.parseInt(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if ("HttpOnlyYN".equalsIgnoreCase(lfnode.getChildNodes().item(j).getNodeName())) {
                        httpOnlyYN = "true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if ("BuildNoCookieName".equalsIgnoreCase(lfnode.getChildNodes().item(j).getNodeName())) {
                        revisionCookieName = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
                    }
                }
                                
                // A new SSOConfigSite is created for each successful reply, so values from one DNS
                // name never carry over into another site.
                nodelist  = root.getElementsByTagName("SSODomain");
                lfnode = nodelist.item(0);
                nodeLength = lfnode.getChildNodes().getLength();
                // The site item is built from the SSODomain and SSOSite sections of this response
                // only. It is stored at newSsoSiteList[i] below.
                siteItem  = new SSOConfigSite();
                
                for (int j = 0; j < nodeLength; j++) {  
                    if (lfnode.getChildNodes().item(j).getNodeName().equals("Domain")) {
                        siteItem.setSSODomain(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("DomainEncType")) {
                    	String encType = lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue();
	                	// Picks the first CryptEncType whose toString() equals the text exactly or
	                	// whose name() equals it ignoring case; if none matches, the encryption
	                	// type is not set.
	                	for(CryptEncType type : CryptEncType.values()){
	                		if(type.toString().equals(encType) || type.name().equalsIgnoreCase(encType)){
	                			siteItem.setSSODomainEncType(type);
	                			break;
	                		}
	                	}
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("DomainTokenName")) {
                        siteItem.setSSODomainTokenName(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("DomainTokenEncKey")) {
                        siteItem.setSSODomainTokenEncKey(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("DomainCookieEncKey")) {
                        siteItem.setSSODomainCookieEncKey(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("SSOYN")) {
                        siteItem.setSSOJoinOpt(("true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue())) ? SSOJoinOption.SSOJoin : SSOJoinOption.SSONoJoin);
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("SSLYN")) {
                        siteItem.setSsoDomainSecureOpt("true".equalsIgnoreCase(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue()));
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("CookieList")) { 
                    	// Every element child of CookieList is read as a cookie element and must
                    	// carry a "name" attribute; text between them is skipped. The CookieList
                    	// element itself must carry a "cookiename" attribute. Each entry is marked
                    	// as encrypted.
                    	int length = lfnode.getChildNodes().item(j).getChildNodes().getLength();
                    	siteItem.setSSODomainCookieName(lfnode.getChildNodes().item(j).getAttributes().getNamedItem("cookiename").getNodeValue());
                    	// The array is sized by all child nodes and then trimmed: for text,
                    	// cookie, text, cookie, text, length is 5 and cookieCount is 2, so copyOf
                    	// keeps two entries.
                    	CookieInfo[] cookieList = new CookieInfo[length];
                    	int cookieCount = 0;
                    	for(int k=0; k<length; k++){
                    		if (lfnode.getChildNodes().item(j).getChildNodes().item(k).getNodeType() != Node.ELEMENT_NODE) {
                    			continue;
                    		}
                    		boolean isEnc = true;
                    		String cookieName = lfnode.getChildNodes().item(j).getChildNodes().item(k).getAttributes().getNamedItem("name").getNodeValue();
                    		cookieList[cookieCount++] = new CookieInfo(cookieName, isEnc);
                    	}
                    	siteItem.setCookieList(Arrays.copyOf(cookieList, cookieCount));
                    }
                }
                
                // SiteDomain becomes the site's host, which presentSSOSite compares with the
                // request's server name.
                nodelist  = root.getElementsByTagName("SSOSite");
                lfnode = nodelist.item(0);
                nodeLength = lfnode.getChildNodes().getLength();   
                
                for (int j = 0; j < nodeLength; j++) {  
                    if (lfnode.getChildNodes().item(j).getNodeName().equals("PublicIP")) {
                        siteItem.setPublicIP(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("SiteDomain")) {
                        siteItem.setSSOSite(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    } else if (lfnode.getChildNodes().item(j).getNodeName().equals("ACLJoinYN")) {
                        siteItem.setACLJoinYN(lfnode.getChildNodes().item(j).getChildNodes().item(0).getNodeValue());
                    }
                }         
                         
                try {
                    if (proxyUseYN) {
                        // Uses the proxy entry with the same index as this DNS name; if the proxy
                        // list has fewer entries, the index error is caught below and proxy use is
                        // turned off.
                        String arrProxyServerHost[] = Util.split(arrProxyDns[i], MULTI_PROXY_DNS_DELIMITER);

                        for (int j = 0; j < arrProxyServerHost.length; j++) {
                            SSOConfigProxy proxyData = new SSOConfigProxy();
                            // Each host has six "|" fields: provider subfields, site domain, site
                            // port, "ipHeader=ipList", DNS header name and root-URL header name. A
                            // host with fewer fields throws and is caught below.
                            String proxyFields[] = Util.split(arrProxyServerHost[j], MULTI_PROXY_DNS_DELIMITER_BAR);
                            // The provider subfields are domain, port, virtual path and the path
                            // to remove, separated by commas; all four must be present.
                            String providerFields[] = Util.split(proxyFields[0], MULTI_PROXY_DNS_DELIMITER_COMMA);
                            proxyData.set_providerDomain(providerFields[0]);
                            proxyData.set_providerPort(providerFields[1]);
                            proxyData.set_providerVirtualPath(providerFields[2]);                            
                            
                            // A non-empty virtual path gets a leading slash and loses one trailing
                            // slash, so "sso/" becomes "/sso"; an empty value is left as it is.
                            if (proxyData.get_providerVirtualPath() != null && !proxyData.get_providerVirtualPath().equals("")) {
                                if (!proxyData.get_providerVirtualPath().startsWith("/")) {
                                    proxyData.set_providerVirtualPath("/" + proxyData.get_providerVirtualPath());
                                }

                                if (proxyData.get_providerVirtualPath().endsWith("/")) {
                                    proxyData.set_providerVirtualPath(proxyData.get_providerVirtualPath().substring(0, proxyData.get_providerVirtualPath().length() - 1));
                                }
                            }

                            proxyData.set_providerRemoveVirtualPath(providerFields[3]);                             

                            // Normalized the same way, so "ext/" becomes "/ext";
                            // getProxyProviderDomainName later removes this path from appURL.
                            if (proxyData.get_providerRemoveVirtualPath() != null && !proxyData.get_providerRemoveVirtualPath().equals("")) {
                                if (!proxyData.get_providerRemoveVirtualPath().startsWith("/")) {
                                    proxyData.set_providerRemoveVirtualPath("/" + proxyData.get_providerRemoveVirtualPath());
                                }

                                if (proxyData.get_providerRemoveVirtualPath().endsWith("/")) {
                                    proxyData.set_providerRemoveVirtualPath(proxyData.get_providerRemoveVirtualPath().substring(0, proxyData.get_providerRemoveVirtualPath().length() - 1));
                                }
                            }   

                            proxyData.set_siteDomain(proxyFields[1]);
                            proxyData.set_siteDomainPort(proxyFields[2]);
                            // The text after "=" is the comma-separated list of proxy IP addresses
                            // that getProxyHeaderValue compares with the caller's address.
                            String ipHeaderFields[] = Util.split(proxyFields[3], MULTI_PROXY_DNS_DELIMITER_EQUALS);
                            proxyData.set_proxyIPHeaderName(ipHeaderFields[0]);
                            proxyData.set_proxyIPHeaderValue(ipHeaderFields[1]);
                            proxyData.set_proxyDNSHeaderName(proxyFields[4]);
                            proxyData.set_proxyRootURLHeaderName(proxyFields[5]);
                            // Called once for each "#"-separated host of this site.
                            siteItem.setPresentProxyConfig(proxyData);
                        }
                    }
                } catch (Exception xe) {
                    xe.printStackTrace();
                    proxyUseYN = false;
                }                    
            } else {
                // A FAIL reply still fills its slot, so the array keeps one entry per DNS name;
                // the entry holds the plain DNS name as its host and everything after the first
                // "^" as its message, so "FAIL^m" gives "m".
                String failMessage = "";
                siteItem  = new SSOConfigSite();
                siteItem.setSSOSite(arrDns[i]);
                siteItem.setFail(true);
                failMessage = result.substring(result.indexOf("^")+1);
                
                siteItem.setFailMessage(failMessage);
            }
            newSsoSiteList[i] = siteItem;
        }    
        // The array is published before initialized is set, so by the time the flag is true the
        // full list is in place.
        arrSsoSiteList = newSsoSiteList;
        initialized = true;
    }
    
    /**
     * Builds the provider base URL. With no proxy header value it is scheme, provider domain, port
     * and appUrl; otherwise it is built from the proxy entry that matches the request.
     */
    private static String getProxyProviderDomainName(HttpServletRequest request, String proName, String appUrl) throws AgentException {
        String headerValue = getProxyHeaderValue(request);
        String ret = "";

        // The scheme follows the provider's SSLYN setting in both branches.
        String scheme = (providerSecureYN) ? "https://" : "http://";

        if (headerValue == null || headerValue.isEmpty()) {
            String port = "";

            if (providerPortNumber != 80 && providerPortNumber != 443) {
                port = ":" + String.valueOf(providerPortNumber);
            }

            ret = scheme+proName+port+appUrl;
        } else {
            String rUri = "";
            // Resolves the site again by host, so an unknown or failed host throws here.
            SSOConfigSite site = presentSSOSite(request);
            SSOConfigProxy proxy = site.getPresentProxyConfig(request);
            
            if (proxy.get_providerRemoveVirtualPath() != null && !proxy.get_providerRemoveVirtualPath().equals("")) {
                // replaceAll treats the remove path as a regular expression and removes every
                // match: appUrl "/ext/app" with remove path "/ext" gives "/app".
                rUri = appUrl.replaceAll(proxy.get_providerRemoveVirtualPath(), "");
            } else {
                rUri = appUrl;
            }

            ret = String.format("%s%s%s%s", scheme + proxy.get_providerDomain(), (proxy.get_providerPort().equals("80") ? "" : ":" + proxy.get_providerPort()), proxy.get_providerVirtualPath(), rUri);
        }

        return ret;
    }

    /**
     * Returns the request header named by the proxy entry when the caller's address is in that
     * entry's comma-separated IP list, and "" in every other case. The header itself may be
     * absent, in which case getHeader returns null.
     */
    public static String getProxyHeaderValue(HttpServletRequest request) throws AgentException {
        String remoteHost = request.getRemoteAddr();
        String ret = "";

        // Triggers a load while proxy use is off; once loaded, updateSSOConfig returns at once, so
        // proxyUseYN keeps its loaded value.
        if (!proxyUseYN) {
            updateSSOConfig();
        }

        if (proxyUseYN) {
            SSOConfigSite site = presentSSOSite(request);
            SSOConfigProxy proxy = site.getPresentProxyConfig(request);

            // A proxy entry with no site domain means there is no proxy for this site, so the
            // result is "".
            if (proxy.get_siteDomain() == null || proxy.get_siteDomain().equals("")) {
                ret = "";
            } else {
                String arrProxyIpList[] = Util.split(proxy.get_proxyIPHeaderValue(), MULTI_PROXY_DNS_DELIMITER_COMMA);              
                
                for (String ip : arrProxyIpList) {
                    if (ip.equals(remoteHost)) {
                        ret = request.getHeader(proxy.get_proxyIPHeaderName());
                        break;
                    } else {
                        ret = "";
                    }
                }
            }
        } else {
            ret = "";
        }

        return ret;
    }
}
