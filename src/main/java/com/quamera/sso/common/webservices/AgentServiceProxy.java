package com.quamera.sso.common.webservices;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.agent.configuration.SSOSite;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

/**
 * Send ssoRequest to Agent service of ssoProvider and receive ssoResponse from it
 * 
 */
public class AgentServiceProxy {
	/**
	 * getWebServiceKey replaces the crypto type and key on this provider object. Requests built
	 * after that call are encrypted with the new values.
	 */
	private SSOProvider	ssoProvider	= null;
	private SSOSite	ssoSite	= null;
	private boolean	validateSecureChannel	= false;

	/**
	 * Constructor for AgentServiceProxy; validates the secure channel as the site's provider is configured
	 * 
	 * @param ssoSite
	 * 		site configuration
	 */
	public AgentServiceProxy(SSOSite ssoSite) {
		// ssoSite and its provider must not be null, or this throws NullPointerException.
		this(ssoSite, ssoSite.getSsoProvider().isValidateSecureChannel());
	}

	/**
	 * Constructor for AgentServiceProxy
	 * 
	 * @param ssoSite
	 * 		site configuration
	 * @param validateSecureChannel
	 * 		https only: when true the server certificate is not installed into 'ssocacerts' and the host name is verified
	 */
	public AgentServiceProxy(SSOSite ssoSite, boolean validateSecureChannel) {
		this.ssoSite = ssoSite;
		this.ssoProvider = ssoSite.getSsoProvider();
		this.validateSecureChannel = validateSecureChannel;
	}

    /** 
     * check ACL
     * @param token
     * @param ssoSite
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse checkAcl(String token, String ssoSite) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckAcl");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("ssoSite", ssoSite);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /** 
     * call the agent service over http
     * @param sendRequest
     * @return String
     * @throws AgentException
     */
	private String callHttp(SendRequest sendRequest) throws AgentException {
		/* if service url starts with 'https://' */
		if(ssoProvider.getAgentServiceUrl().toLowerCase().startsWith("https://")) {
			return callHttps(sendRequest);
		}
		else {
			String requestBody = "ssorequest=" + SSOCrypt.getInstance().encrypt(ssoProvider.getCryptoType(), ssoProvider.getCryptoKey(), sendRequest.toXml());
			// The service url is a format string whose %s takes the method name. For example,
			// ".../%s" with "CheckAcl" gives ".../CheckAcl". A literal '%' in the url must be
			// written "%%", or format throws.
			String requestUrl = String.format(ssoProvider.getAgentServiceUrl(), sendRequest.getMethod());

			OutputStream out = null;
			BufferedReader in = null;
			HttpURLConnection httpConn = null;
			String result;
			try {
				// Content-Length counts the UTF-8 bytes that are written below, not the
				// characters.
				byte[] b = requestBody.getBytes("UTF-8");
				URL url = new URL(requestUrl);
				URLConnection connection = url.openConnection();
				httpConn = (HttpURLConnection) connection;
				httpConn.setRequestProperty("Content-Length", String.valueOf(b.length));
				httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				httpConn.setRequestMethod("POST");
				if(!httpConn.getDoOutput()) {
					httpConn.setDoOutput(true);
				}
				if(!httpConn.getDoInput()) {
					httpConn.setDoInput(true);
				}

				// Headers and method must be set before connecting; HttpURLConnection rejects
				// changes after that.
				ConnectionUtil.connectHttp(httpConn, ssoProvider.getConnectTimeout());
				out = httpConn.getOutputStream();
				out.write(b);
				out.flush();

                // Read the stream into string
				in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
				StringBuffer sb = new StringBuffer();
				String line;
				// readLine drops line breaks, so a multi-line answer is joined without separators
				// and then trimmed.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString().trim();
			} catch (Throwable t) {
				// Throwable is caught, so errors as well as exceptions surface as
				// FailedToCallSSOService with the method name.
				t.printStackTrace();
				throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Failed call sso-webservice method '" + sendRequest.getMethod() + "'. Caused:" + t.getMessage());
			} finally {
				// Each close has its own try, so a failing close doesn't skip the ones after it.
				try {
					if(out != null) {
						out.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					if(in != null) {
						in.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					if(httpConn != null) {
						httpConn.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return result;
		}
	}

    /** 
     * call the agent service over https
     * @param sendRequest
     * @return String
     * @throws AgentException
     */
	private String callHttps(SendRequest sendRequest) throws AgentException {
		// generate query string for url encoding
		String requestBody = "ssorequest=" + SSOCrypt.getInstance().encrypt(ssoProvider.getCryptoType(), ssoProvider.getCryptoKey(), sendRequest.toXml());
		String requestUrl = String.format(ssoProvider.getAgentServiceUrl(), sendRequest.getMethod());

        // Install the server certificate into the sso keystore
		String ssoKeystorePassword = "changeit";
		try {
			if(!validateSecureChannel) {
				// A failure to install is only printed, and the call goes on. An untrusted server
				// then fails at the handshake.
				InstallCert.install(requestUrl, ssoKeystorePassword);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create streams to send and receive data
		OutputStream out = null;
		BufferedReader in = null;
		HttpsURLConnection httpsConn = null;
		SSLContext sc;
		try {
			// Fall back through protocol versions until one is available
			try {
				sc = SSLContext.getInstance("TLSv1.2");
			}
			catch(Exception e) {
				try {
					sc = SSLContext.getInstance("TLSv1.1");
				}
				catch(Exception x) {
					try {
						sc = SSLContext.getInstance("TLS1");
					}
					catch(Exception xx) {
						try {
							sc = SSLContext.getInstance("TLS");
						}
						catch(Exception xxx) {
							System.out.println(xxx.getMessage());
							// If this last attempt also throws, the outer catch turns it into
							// FailedToCallSSOService.
							sc = SSLContext.getInstance("SSLv3");
						}
					}
				}
			}
			
			char SEP = File.separatorChar;
			File cacerts_sso = new File(System.getProperty("user.home") + SEP + "ssocacerts"); 
			// In validating mode nothing creates this file, so it must already exist. A missing
			// file ends as FailedToCallSSOService.
			InputStream input = new FileInputStream(cacerts_sso);
			
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(input, "changeit".toCharArray());
			input.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
			// The wrapped manager trusts only entries in ssocacerts, not the JVM's default trust
			// store.
			InstallCert.SavingTrustManager tm = new InstallCert.SavingTrustManager(defaultTrustManager);
			// The empty KeyManager array means no client certificate is offered.
			sc.init(new KeyManager[0], new TrustManager[] {tm}, new SecureRandom());
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Failed call sso-webservice method '" + sendRequest.getMethod() + "'." + " Caused:" + e.getMessage());
		}

		String result;
		try {
			byte[] b = requestBody.getBytes("UTF-8");
			URL url = new URL(requestUrl);
			URLConnection connection = url.openConnection();
			httpsConn = (HttpsURLConnection) connection;

			// create the factory with our custom trust manager and key manager and set context as factory
			httpsConn.setSSLSocketFactory(sc.getSocketFactory());

			// Hostname verifier check for partner's access
            HostnameVerifier hv = new HostnameVerifier(){
                @Override
                public boolean verify(String urlHostName, SSLSession session){
                    return true;
                }
            };
            // When validating, the connection keeps its default host name verifier.
            if(!validateSecureChannel) {
                httpsConn.setHostnameVerifier(hv);
            }

			// Setting for post method
			httpsConn.setRequestProperty("Content-Length", String.valueOf(b.length));
			httpsConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			httpsConn.setRequestMethod("POST");
			if(!httpsConn.getDoOutput()) {
				httpsConn.setDoOutput(true);
			}
			if(!httpsConn.getDoInput()) {
				httpsConn.setDoInput(true);
			}

			// Write the query to output stream
			ConnectionUtil.connectHttps(httpsConn, ssoProvider.getConnectTimeout());
			out = httpsConn.getOutputStream();
			out.write(b);
			out.flush();

			// Read the stream into string
			in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString().trim();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Failed call sso-webservice method '" + sendRequest.getMethod() + "'. Caused:" + t.getMessage());
		} finally {
			try {
				if(out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				if(in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				if(httpsConn != null) {
					httpsConn.disconnect();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * generate key
	 * 
	 * @param ssoSite
	 * @return ReceiveResponse
	 * @throws AgentException
	 */
	public ReceiveResponse generateKey(String ssoSite) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("GenerateKey");
		sendRequest.setVersion("1");
		sendRequest.addData("misc", ssoSite);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

	/**
	 * Get the web-service key: the crypto type and key of the provider, which every later call is
	 * encrypted with, come from the server's GenerateKey answer (data 'cryptoType', e.g. 'AES256'
	 * or '1005', and 'cryptoKey'). The GenerateKey exchange itself is encrypted with the agent's
	 * built-in key, AES128 and the key of SSOCrypt.getDefaultConfigValue.
	 * 
	 * @throws AgentException
	 */
	public void getWebServiceKey() throws AgentException {
		// The built-in key is set first because the GenerateKey exchange itself is encrypted with
		// it. The new type and key are stored only after errorCode equals NoException; on an
		// error, the provider keeps the built-in AES128 key.
		ssoProvider.setCryptoType(CryptEncType.AES128);
		ssoProvider.setCryptoKey(SSOCrypt.DEFAULT_CONFIG_KEY);
		ReceiveResponse receiveResponse = generateKey(ssoSite.getId());
		String errorCode = receiveResponse.getData("errorCode");
		if(!errorCode.equals(AgentExceptionCode.NoException.toString())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
		}
		ssoProvider.setCryptoType(SSOCrypt.getCryptEncType(receiveResponse.getData("cryptoType")));
		ssoProvider.setCryptoKey(receiveResponse.getData("cryptoKey"));
	}

	/**
	 * log on the web application with the token a device sent in the header 'NSSO-TOKEN'
	 * 
	 * @param tokenHeader
	 * @return ReceiveResponse
	 * @throws AgentException
	 */
	public ReceiveResponse logonWebApplicationUsingDeviceHeader(String tokenHeader) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("LogonWebApplicationUsingDeviceHeader");
		sendRequest.setVersion("1");
		sendRequest.addData("token", tokenHeader);
		sendRequest.addData("ssoSite", ssoSite.getId());
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /** 
     * update Duplication
     * @param reqID
     * @param status
     * @param logonID
     * @param userIP
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse updateDuplication(String reqID, String status, String logonID, String userIP) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("DupStatus");
		sendRequest.setVersion("2");
		sendRequest.addData("reqID", reqID);
		sendRequest.addData("status", status);
		sendRequest.addData("logonID", logonID);
		sendRequest.addData("userIP", userIP);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /** 
     * check Duplication
     * @param token
     * @param ssoSite
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse checkDuplication(String token, String ssoSite) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckDuplication");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("ssoSite", ssoSite);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /**
     * check out Timeout
     * @param token
     * @param ssoSite
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse checkTimeout(String token, String ssoSite) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckTimeout");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("ssoSite", ssoSite);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /**
     * check Live
     * @return boolean
     * @throws AgentException
     */
	public boolean checkLive() throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckLive");
		sendRequest.setVersion("1");
		sendRequest.addData("providerDomain", ssoProvider.getProviderDomain());
		String result = callHttp(sendRequest);
		ReceiveResponse receiveResponse = new ReceiveResponse(ssoProvider, result, sendRequest.getId());
		// This returns true only when errorCode matches NoException, ignoring case. A transport
		// failure throws instead of returning false.
		return receiveResponse.getData("errorCode").equalsIgnoreCase(AgentExceptionCode.NoException.toString());
	}

    /**
     * log connect
     * @param token
     * @param ssoSite
     * @throws AgentException
     */
	public void logConnect(String token, String ssoSite) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("LogConnect");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("ssoSite", ssoSite);
		String result = callHttp(sendRequest);
		// The response is built but not returned; an exception from its constructor still reaches
		// the caller.
		new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /** 
     * populate config
     * @param providerDomain
     * @param ssoSite
     * @param serverIP
     * @param agentType
     * @param environment
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse populateConfig(String providerDomain, String ssoSite, String serverIP, String agentType, String environment) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("PopulateConfig");
		sendRequest.setVersion("1");
		sendRequest.addData("providerDomain", providerDomain);
		sendRequest.addData("ssoSite", ssoSite);
		sendRequest.addData("serverIP", serverIP);
		sendRequest.addData("agentType", agentType);
		sendRequest.addData("environment", environment);
		sendRequest.addData("tokenGeneration", "8");
		sendRequest.addData("attributeGeneration", "8");
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}

    /** 
     * request Artifact
     * @param userID
     * @param sessionValue
     * @param artifactParam
     * @param sourceID
     * @param targetID
     * @return ReceiveResponse
     * @throws AgentException
     */
	public ReceiveResponse requestArtifact(String userID, String sessionValue, String artifactParam, String sourceID, String targetID) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("RequestArtifact");
		sendRequest.setVersion("1");
		sendRequest.addData("userID", userID);


		// The session value is sent after "sessionValue=" without any escaping.
		sendRequest.addData("artifactBody", "sessionValue=" + sessionValue);
		sendRequest.addData("artifactParam", artifactParam);
        sendRequest.addData("sourceID", sourceID);
        sendRequest.addData("targetID", targetID);
		String result = callHttp(sendRequest);
		return new ReceiveResponse(ssoProvider, result, sendRequest.getId());
	}
}
