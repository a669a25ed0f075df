package com.quamera.sso.common.webservices;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

class ConnectionUtil {

	private static long timeoutMillis = 5 * 1000; // default is 5 seconds

	public static void connect(HttpURLConnection conn, int timeout)
			throws IOException {
		if (timeout > 0) {
			conn.setConnectTimeout(timeout);
		} else {
			conn.setConnectTimeout((int) timeoutMillis);
		}
		// reading the response waits no longer than connecting may
		conn.setReadTimeout(conn.getConnectTimeout());
		conn.connect();
	}
	
	public static void connectSSL(HttpsURLConnection conn, int timeout)
			throws IOException {
		if (timeout > 0) {
			conn.setConnectTimeout(timeout);
		} else {
			conn.setConnectTimeout((int) timeoutMillis);
		}
		// reading the response waits no longer than connecting may
		conn.setReadTimeout(conn.getConnectTimeout());
		conn.connect();
	}
}
