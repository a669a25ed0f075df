package com.quamera.sso.agent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ResourceBundle;

/**
 * Connection helper. Reads the SITESERVER_TIMEOUT setting from the sso bundle, sets it on the given connection and connects it.
 */
public class ConnectionUtil {

	// Read once when the class is loaded.
	private static long timeoutMillis = Long.parseLong(ResourceBundle.getBundle("sso").getString("SITESERVER_TIMEOUT"));
	
	/**
	 * Call HttpURLConnection's connect method;
	 * @param conn
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */
	public static void connect(HttpURLConnection conn) throws IOException,  SocketTimeoutException
	{
		// The configured timeout applies to connecting and to each read of the reply.
		conn.setConnectTimeout((int) timeoutMillis);
		conn.setReadTimeout((int) timeoutMillis);
		conn.connect();
	}
}
