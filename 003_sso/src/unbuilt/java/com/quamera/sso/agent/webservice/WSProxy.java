/*
 * Builds SOAP request bodies for the SSO web service and sends each one through Util.callSoapWS to
 * the URL from SSOPropertiy.getWebServiceUrl(), naming the result element it wants back. Every
 * method is static and keeps no state, so the methods can be called in any order. Most methods
 * URL-encode each argument as UTF-8 before placing it between ws: tags. checkIdleTimeout and
 * checkDuplication instead pass their arguments through Crypto's encryptConfig, decrypt the reply
 * with decryptConfig, and hand the plain text to WSResult for parsing.
 */
package com.quamera.sso.agent.webservice;

import com.quamera.sso.agent.crypto.Crypto;
import com.quamera.sso.agent.exception.AgentException;
import com.quamera.sso.agent.utils.SSOPropertiy;
import com.quamera.sso.agent.utils.StrUtil;
import com.quamera.sso.agent.utils.Util;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WSProxy {

	/**
	 * check if SSO is alive or not
	 * 
	 * @return true if alive
	 * */
	public static boolean isAliveSSO() {
		// Starts as true, so a null or empty result still counts as alive; only a non-empty reply
		// other than "true" turns it false.
		boolean bLive = true;

		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckAvailable/>");

		String tagName = "CheckAvailableResult";

		String result = "";
		try {
			result = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (!StrUtil.isNullOrEmpty(result)) {
			// The comparison is case-sensitive, so "true" gives true while "True" or "false" gives
			// false.
			bLive = "true".equals(result);
		}

		return bLive;
	}

	/**
	 * Retrieves the provider configuration.
	 * 
	 * @param providerDomain
	 * @param siteServerIP
	 * @param siteServerDNS
	 *
	 * @return the web service result
	 * @throws AgentException
	 * */
	public static String populateProviderConfig(String providerDomain, String siteServerIP, String siteServerDNS)
			throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		// The third child element is named siteDNS even though it carries the siteServerDNS
		// argument.
		soapBody.append("<ws:PopulateProviderConfig>");
		soapBody.append("<ws:providerDomain>");
		// URL-encoding turns characters such as < and & into % escapes, so the values cannot break
		// the hand-built XML, and the service receives them in encoded form.
		soapBody.append(Util.uRLEncode(providerDomain, "UTF-8"));
		soapBody.append("</ws:providerDomain>");
		soapBody.append("<ws:siteServerIP>");
		soapBody.append(Util.uRLEncode(siteServerIP, "UTF-8"));
		soapBody.append("</ws:siteServerIP>");
		soapBody.append("<ws:siteDNS>");
		soapBody.append(Util.uRLEncode(siteServerDNS, "UTF-8"));
		soapBody.append("</ws:siteDNS>");
		soapBody.append("</ws:PopulateProviderConfig>");

		String tagName = "PopulateProviderConfigResult";

		// An AgentException from the call propagates to the caller, and the string is returned as
		// Util.callSoapWS gives it, with no parsing here.
		String result = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());

		return result;
	}

	/**
	 * Validates the dynamic user provider token encrypted
	 * 
	 * @param encryptedToken
	 * @param encryptedCookie
	 * @param userIP
	 * @param domain
	 * @param updateTime
	 * @return the web service result
	 * 
	 * @throws AgentException
	 * */
	public static String validDomainToken(String encryptedToken, String encryptedCookie, String userIP, String domain,
			String updateTime) throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		// The elements go out as encryptedToken, encryptedCookie, domain, userIP and updateTime,
		// which differs from the parameter order, where userIP comes before domain.
		soapBody.append("<ws:ValidDomainToken>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Util.uRLEncode(encryptedToken, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:encryptedCookie>");
		soapBody.append(Util.uRLEncode(encryptedCookie, "UTF-8"));
		soapBody.append("</ws:encryptedCookie>");
		soapBody.append("<ws:domain>");
		soapBody.append(Util.uRLEncode(domain, "UTF-8"));
		soapBody.append("</ws:domain>");
		soapBody.append("<ws:userIP>");
		soapBody.append(Util.uRLEncode(userIP, "UTF-8"));
		soapBody.append("</ws:userIP>");
		soapBody.append("<ws:updateTime>");
		// updateTime is encoded like the other values, and its format is not checked here.
		soapBody.append(Util.uRLEncode(updateTime, "UTF-8"));
		soapBody.append("</ws:updateTime>");
		soapBody.append("</ws:ValidDomainToken>");

		String tagName = "ValidDomainTokenResult";

		String result = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());

		return result;
	}

	/**
	 * Validates the combined provider token encrypted.
	 * 
	 * @param encryptedToken
	 * @return the web service result
	 */
	public static String validProviderToken(String encryptedToken) throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:ValidProviderToken>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Util.uRLEncode(encryptedToken, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("</ws:ValidProviderToken>");

		String tagName = "ValidProviderTokenResult";

		// The raw result string is returned, and its meaning is left to the caller.
		String result = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());

		return result;
	}

	/**
	 * Checks the user idle timeout
	 * 
	 * @param token
	 * @param site
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws AgentException
	 */
	public static WSResult checkIdleTimeout(String token, String site)
			throws AgentException, SAXException, ParserConfigurationException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckIdleTimeout>");
		soapBody.append("<ws:encryptedToken>");
		// Unlike the URL-encoded methods, token and site go through encryptConfig here, and the
		// reply is decrypted with decryptConfig before it is parsed.
		soapBody.append(Crypto.getInstance().encryptConfig(token));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Crypto.getInstance().encryptConfig(site));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckIdleTimeout>");

		String tagName = "CheckIdleTimeoutResult";

		String encRet = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());
		// Decryption must happen before WSResult, which parses plain XML and reports malformed
		// text as a SAXException.
		String decRet = Crypto.getInstance().decryptConfig(encRet);

		return new WSResult(decRet);
	}

	/**
	 * Check user duplication.
	 *
	 * @param token
	 * @param site
	 *            sso site (domain name)
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws AgentException
	 */
	public static WSResult checkDuplication(String token, String site)
			throws AgentException, SAXException, ParserConfigurationException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckDuplication>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Crypto.getInstance().encryptConfig(token));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Crypto.getInstance().encryptConfig(site));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckDuplication>");

		String tagName = "CheckDuplicationResult";

		String encRet = Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());
		// WSResult fills duplicationIP and duplicationTime from this reply only when it contains a
		// DuplicatedInfo element.
		String decRet = Crypto.getInstance().decryptConfig(encRet);
		return new WSResult(decRet);
	}

	/**
	 * Logs the connection to an SSO site.
	 *
	 * @param token
	 * @param domain
	 *            (domain name)
	 * @param site
	 *            sso site (domain name)
	 * @throws AgentException
	 */
	public static void logSSOSiteConnect(String token, String domain, String site) throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:LogSSOSiteConnect>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Util.uRLEncode(token, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:domain>");
		soapBody.append(Util.uRLEncode(domain, "UTF-8"));
		soapBody.append("</ws:domain>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Util.uRLEncode(site, "UTF-8"));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:LogSSOSiteConnect>");

		String tagName = "LogSSOSiteConnectResult";

		// The result is discarded, so only an AgentException tells the caller that the log call
		// failed.
		Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());
	}

	/**
	 * Sends the token and site, both URL-encoded, in a CheckACL request and returns the
	 * CheckACLResult text unparsed, and any AgentException propagates to the caller.
	 */
	public static String checkAcl(String token, String site) throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckACL>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Util.uRLEncode(token, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Util.uRLEncode(site, "UTF-8"));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckACL>");

		String tagName = "CheckACLResult";
		return Util.callSoapWS(soapBody.toString(), tagName, SSOPropertiy.getWebServiceUrl());
	}
}
