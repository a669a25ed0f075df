package com.quamera.sso.common.webservices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Installs the certificate of an https server into the agent's keystore "ssocacerts" in the
 * user's home directory, which AgentServiceProxy then trusts.
 */
public class InstallCert {

	/**
	 * Connects to the host of the url; when the keystore does not trust the server yet, saves the
	 * server's certificate into it (alias: the host name) and writes the keystore back.
	 * 
	 * @param url
	 * 		https url of the server
	 * @param password
	 * 		keystore password
	 * @throws Exception
	 * 		when the server can't be reached or sends no certificate
	 */
	public static void install(String url, String password) throws Exception {
		URL u = new URL(url);
		String host = u.getHost();
		int port = u.getPort() == -1 ? 443 : u.getPort();
		char[] passphrase = password.toCharArray();

		File file = new File(System.getProperty("user.home") + File.separatorChar + "ssocacerts");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				ks.load(in, passphrase);
			} finally {
				in.close();
			}
		} else {
			// A missing file starts an empty keystore, and the file is written only when a
			// certificate is added.
			ks.load(null, passphrase);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SavingTrustManager tm = new SavingTrustManager((X509TrustManager) tmf.getTrustManagers()[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { tm }, null);

		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
		try {
			// The 10-second timeout covers the handshake; the connect inside createSocket has no
			// timeout.
			socket.setSoTimeout(10000);
			socket.startHandshake();
			// already trusted
			return;
		} catch (SSLException e) {
			// not trusted yet: the chain was saved by the trust manager
		} finally {
			socket.close();
		}

		if (tm.chain == null || tm.chain.length == 0) {
			throw new CertificateException("Could not obtain the server certificate of '" + host + "'.");
		}
		// Only the leaf certificate is stored, under the host name as alias, and it replaces an
		// entry with the same alias.
		ks.setCertificateEntry(host, tm.chain[0]);
		OutputStream out = new FileOutputStream(file);
		try {
			ks.store(out, passphrase);
		} finally {
			out.close();
		}
	}

	/**
	 * Trust manager that keeps the chain the server presented and leaves the decision to the
	 * trust manager it wraps.
	 */
	public static class SavingTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private X509Certificate[] chain;

		public SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain is kept before the check, so it survives when the check throws.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}
}
