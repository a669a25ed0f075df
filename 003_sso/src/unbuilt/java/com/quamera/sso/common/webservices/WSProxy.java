package com.quamera.sso.common.webservices;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.bindings.HTTP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WSProxy {

	private String soapUrl = Utility.EMPTY_STRING;
	/**
	 * Milliseconds, used by ConnectionUtil as both the connect timeout and the read timeout. A
	 * zero or negative value makes ConnectionUtil use its own 5000 ms default instead.
	 */
	private int timeout = 5000;//default 5s
		
	public void setSoapUrl(String url) {		
		soapUrl = url;
	}
	public void setTimeout(int timeout) {		
		this.timeout = timeout;
	}
	
	/**
	 * Each argument goes through Utility.uRLEncode with UTF-8 before it is placed in its element.
	 * The text of UpdateLoginSessionTimeResult is returned, or null when parseResultXml cannot
	 * find it.
	 */
	public String updateLoginSessionTime(String token, String siteID, String dtNow)
		throws AgentException, UnsupportedEncodingException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:UpdateLoginSessionTime>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Utility.uRLEncode(token, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:domain>");
		soapBody.append(Utility.uRLEncode(siteID, "UTF-8"));
		soapBody.append("</ws:domain>");
		soapBody.append("<ws:updateTime>");
		soapBody.append(Utility.uRLEncode(dtNow, "UTF-8"));
		soapBody.append("</ws:updateTime>");
		soapBody.append("</ws:UpdateLoginSessionTime>");
		String tagName = "UpdateLoginSessionTimeResult";
		
		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	/**
	 * The element names do not follow the parameter names: publicIP is sent in ws:domain and
	 * siteID in ws:ssoSite.
	 */
	public String logSSOSiteConnect(String token,String publicIP,String siteID)
		throws AgentException, UnsupportedEncodingException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:LogSSOSiteConnect>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Utility.uRLEncode(token, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:domain>");
		soapBody.append(Utility.uRLEncode(publicIP, "UTF-8"));
		soapBody.append("</ws:domain>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Utility.uRLEncode(siteID, "UTF-8"));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:LogSSOSiteConnect>");
		
		String tagName = "LogSSOSiteConnectResult";
		return callHttpSoapWS(soapBody.toString(), tagName);
	}
	
	/**
	 * Sends an empty CheckAvailable element and returns true only when the result text equals
	 * "true" ignoring case, so "TRUE" counts but "1" does not.
	 */
	public boolean checkAvailable() throws AgentException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckAvailable>");
		soapBody.append("</ws:CheckAvailable>");
		String tagName = "CheckAvailableResult";

		return callHttpSoapWS(soapBody.toString(), tagName).equalsIgnoreCase("true");
	}

	public String checkACL(String token, String siteID)
		throws AgentException, UnsupportedEncodingException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckACL>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(Utility.uRLEncode(token, "UTF-8"));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(Utility.uRLEncode(siteID, "UTF-8"));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckACL>");
		String tagName = "CheckACLResult";

		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	/**
	 * serverIP is sent as ws:siteServerIP and publicIP as ws:systemID.
	 */
	public String populateProviderConfigIP(String providerDomain,
			String serverIP, String publicIP)
			throws AgentException, UnsupportedEncodingException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:PopulateProviderConfigIP>");
		soapBody.append("<ws:providerDomain>");
		soapBody.append(Utility.uRLEncode(providerDomain, "UTF-8"));
		soapBody.append("</ws:providerDomain>");
		soapBody.append("<ws:siteServerIP>");
		soapBody.append(Utility.uRLEncode(serverIP, "UTF-8"));
		soapBody.append("</ws:siteServerIP>");
		soapBody.append("<ws:systemID>");
		soapBody.append(Utility.uRLEncode(publicIP, "UTF-8"));
		soapBody.append("</ws:systemID>");
		soapBody.append("</ws:PopulateProviderConfigIP>");
		String tagName = "PopulateProviderConfigIPResult";

		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	/**
	 * siteID is sent in the ws:siteDNS element.
	 */
	public String populateProviderConfig(String providerDomain,
			String siteServerIP, String siteID) throws AgentException,
			UnsupportedEncodingException {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:PopulateProviderConfig>");
		soapBody.append("<ws:providerDomain>");
		soapBody.append(Utility.uRLEncode(providerDomain, "UTF-8"));
		soapBody.append("</ws:providerDomain>");
		soapBody.append("<ws:siteServerIP>");
		soapBody.append(Utility.uRLEncode(siteServerIP, "UTF-8"));
		soapBody.append("</ws:siteServerIP>");
		soapBody.append("<ws:siteDNS>");
		soapBody.append(Utility.uRLEncode(siteID, "UTF-8"));
		soapBody.append("</ws:siteDNS>");
		soapBody.append("</ws:PopulateProviderConfig>");
		String tagName = "PopulateProviderConfigResult";

		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	/**
	 * Unlike the methods above, this method and checkDuplication encode values with
	 * HTTP.encodeFormVariable rather than Utility.uRLEncode, and they declare a plain Exception.
	 */
	public String checkIdleTimeout(String token, String site) throws Exception {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckIdleTimeout>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(HTTP.encodeFormVariable(token));
		soapBody.append("</ws:encryptedToken>");

		soapBody.append("<ws:ssoSite>");
		soapBody.append(HTTP.encodeFormVariable(site));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckIdleTimeout>");
		String tagName = "CheckIdleTimeoutResult";

		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	public String checkDuplication(String token, String site) throws Exception {
		StringBuffer soapBody = new StringBuffer();
		soapBody.append("<ws:CheckDuplication>");
		soapBody.append("<ws:encryptedToken>");
		soapBody.append(HTTP.encodeFormVariable(token));
		soapBody.append("</ws:encryptedToken>");
		soapBody.append("<ws:ssoSite>");
		soapBody.append(HTTP.encodeFormVariable(site));
		soapBody.append("</ws:ssoSite>");
		soapBody.append("</ws:CheckDuplication>");
		String tagName = "CheckDuplicationResult";

		return callHttpSoapWS(soapBody.toString(), tagName);
	}

	/**
	 * Performs one request per call. It builds the envelope around soapBody, posts it, reads the
	 * whole reply, and extracts the text under tagName. Nothing is cached between calls, so each
	 * call opens and closes its own connection.
	 */
	@SuppressWarnings("deprecation")
	private String callHttpSoapWS(String soapBody, String tagName)
		throws AgentException {
		if(soapUrl.toLowerCase().startsWith("https://")){
			//Perform https request
			return callHttpsSoapWS(soapBody, tagName);
		}
		OutputStream out = null;
		BufferedReader in = null;
		String result = null;
		
		HttpURLConnection httpConn = null;
		
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version='1.0' encoding='utf-8'?>");
			buf.append("<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:ws='http://ws.sso.nets.co.kr/'>");
			buf.append("<soap:Header/>");
			buf.append("<soap:Body>");
			buf.append(soapBody);
			buf.append("</soap:Body>");
			buf.append("</soap:Envelope>");
			
			// Content-Length must count bytes, not characters. A body holding one é is one byte
			// longer than its String length, because UTF-8 encodes that character in two bytes.
			byte[] b = buf.toString().getBytes("UTF-8");
			//soapUrl like this http://<ip>:<port>/<path>/<appname>

			URL url = new URL(soapUrl);
			URLConnection connection = url.openConnection();
			httpConn = (HttpURLConnection) connection;

			httpConn.setRequestProperty("Content-Length", String.valueOf(b.length));
			httpConn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			httpConn.setRequestMethod("POST");
			// getOutputStream throws ProtocolException unless doOutput is true, so both flags must
			// be set before connecting.
			if (!httpConn.getDoOutput()) {
				httpConn.setDoOutput(true);
			}
			if (!httpConn.getDoInput()) {
				httpConn.setDoInput(true);
			}

			// Headers and the method must already be set here, because HttpURLConnection rejects
			// request changes once it is connected.
			ConnectionUtil.connect(httpConn,timeout);
			
			out = httpConn.getOutputStream();
			out.write(b);
			out.flush();

			in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));

			String inputLine = null;
			// the reply's lines are parsed together as one document
			StringBuffer response = new StringBuffer();
			// readLine strips line endings, so each line is rejoined with '\n' before the reply is
			// parsed.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			// An empty tagName skips parsing, and the method then returns null.
			if (!tagName.equals("")){
				result = parseResultXml(response.toString(), tagName);
			}

			return result;
		} catch (java.lang.Throwable t) {
			// Every Throwable, including runtime errors, becomes an AgentException with the
			// FailedToCallSSOService code. Its message names the tag and carries the cause's
			// message.
			t.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService,"Failed call sso-webservice method '" + tagName + "'. Caused:" + t.getMessage());
		} finally {
			String tempStr = ("");
			// Each resource is closed inside its own try, so a failure closing one does not stop
			// the others from closing.
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			try {
				if (httpConn != null)
					httpConn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			
			tempStr = tempStr.concat("");
		}

	}
	
	/**
	 * Mirrors callHttpSoapWS but runs over TLS. It first builds an SSLContext whose trust comes
	 * from the ssocacerts store, then sends the same envelope. Failure while setting up the
	 * context ends the call before any connection opens.
	 */
	@SuppressWarnings("deprecation")
	private String callHttpsSoapWS(String soapBody, String tagName)
		throws AgentException {

		String ssoKeystorePassword = "changeit";
		try {
			// Any failure here is only printed. The request still goes ahead with whatever the
			// store file already holds.
			InstallCert.install(soapUrl, ssoKeystorePassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		OutputStream out = null;
		BufferedReader in = null;
		String result = null;
		HttpsURLConnection httpsConn = null;
		SSLContext sc = null;
		try {
			// Create SSLSocketFactory
			try{
				// Tries the newest protocol name first and falls back through older names on each
				// failure. Only a failure from the last name, SSLv3, reaches the outer catch.
				sc = SSLContext.getInstance("TLSv1.2");
			} catch (Exception e) {
				try{
					sc = SSLContext.getInstance("TLSv1.1");
				} catch (Exception e2) {
					try{
							sc = SSLContext.getInstance("TLS1");
					} catch (Exception e3) {
						try{
							sc = SSLContext.getInstance("TLS");
						} catch (Exception e4) {
							System.out.println(e4.getMessage());
							sc = SSLContext.getInstance("SSLv3");
						}
					}
				}
			}
			char SEP = File.separatorChar;
			// The store file lives in the JVM working directory (user.dir) and is opened with the
			// same password passed to InstallCert.install. A missing file ends the call with an
			// AgentException.
			File cacerts_sso = new File(System.getProperty("user.dir") + SEP + "ssocacerts");
			InputStream input = new FileInputStream(cacerts_sso);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(input, ssoKeystorePassword.toCharArray());
			input.close();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			// Only the first trust manager from the factory is used, and it is wrapped in
			// InstallCert.SavingTrustManager. The empty KeyManager array means no client
			// certificate is offered.
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			InstallCert.SavingTrustManager tm = new InstallCert.SavingTrustManager(defaultTrustManager);
			sc.init(new KeyManager[0], new TrustManager[] {tm}, new SecureRandom());

		} catch (Exception e) {
			e.printStackTrace();
			// Any setup exception, whether from the store file, the key store or context
			// initialization, is reported with the tag and the cause's message.
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService,"Failed call sso-webservice method '" + tagName + "'." + " Caused:" + e.getMessage());
		}

		try {
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version='1.0' encoding='utf-8'?>");
			buf.append("<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope' xmlns:ws='http://ws.sso.nets.co.kr/'>");
			buf.append("<soap:Header/>");
			buf.append("<soap:Body>");
			buf.append(soapBody);
			buf.append("</soap:Body>");
			buf.append("</soap:Envelope>");
			
			byte[] b = buf.toString().getBytes("UTF-8");

			URL url = new URL(soapUrl);
			URLConnection connection = url.openConnection();
			httpsConn = (HttpsURLConnection) connection;
			
			// Use the socket factory backed by the ssocacerts trust store; host names are verified as by default
			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
			httpsConn.setHostnameVerifier(new HostnameVerifier(){public boolean verify(String hostname,SSLSession session){return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);}});

			httpsConn.setRequestProperty("Content-Length", String.valueOf(b.length));
			httpsConn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			httpsConn.setRequestMethod("POST");
			if (!httpsConn.getDoOutput()) {
				httpsConn.setDoOutput(true);
			}
			if (!httpsConn.getDoInput()) {
				httpsConn.setDoInput(true);
			}
			
			// connectSSL applies the same timeout rules as connect before opening the TLS
			// connection.
			ConnectionUtil.connectSSL(httpsConn, timeout);
			
			out = httpsConn.getOutputStream();
			out.write(b);
			out.flush();

			in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream(), "UTF-8"));

			String inputLine = null;
			// the reply's lines are parsed together as one document
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			if (!tagName.equals("")){
				result = parseResultXml(response.toString(), tagName);
			}

			return result;
		} catch (java.lang.Throwable t) {
			t.printStackTrace();
			// Unlike the HTTP path, this message leaves out the cause's text.
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService,"Failed call sso-webservice method '" + tagName + "'.");
		} finally {
			String tempStr = ("");
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			try {
				if (httpsConn != null)
					httpsConn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				tempStr = "";
			}
			
			tempStr = tempStr.concat("");
		}

	}
	
	/**
	 * Returns the node value of the first child of the first element named tagName. For example,
	 * <CheckACLResult>OK</CheckACLResult> yields "OK". If that child has no node value, as when it
	 * is an element, the whole response is returned instead. If the tag is absent or empty, the
	 * resulting NullPointerException is caught and null is returned.
	 */
	private static String parseResultXml(String strLine, String tagName) {
		String str = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(strLine));
			Document doc = db.parse(is);
			Node n = doc.getElementsByTagName(tagName).item(0);
			str = n.getFirstChild().getNodeValue();
			if (str == null) {
				str = strLine;
			}

		} catch (java.lang.Throwable t) {
			t.printStackTrace();
			String tempString = ("");
	        tempString = tempString.concat("");
		}
		
		return str;
	}
}
