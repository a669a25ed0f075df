package com.quamera.sso.common.webservices;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP(s) connection utility functions
 *
 */
public class ConnectionUtil {
    /**
     * Connecting the http url with timeout
     *
     * @param conn
     * @param timeoutMillis
     * @throws IOException
     * @throws InterruptedException
     */
	public static void connectHttp(HttpURLConnection conn, long timeoutMillis) throws IOException, InterruptedException {
		HttpThread thread = new HttpThread(conn);
		thread.start();
		// A timeout of 0 makes join wait until connect() returns, and a negative timeout makes
		// join throw IllegalArgumentException.
		thread.join(timeoutMillis);

		// The failure is checked before the connected flag, so a connect error is rethrown as it
		// was raised and is not reported as a timeout.
		if (thread.getException() != null) {
			throw thread.getException();
		}

		// No exception and not connected means connect() was still running when the wait ended.
		// The connection is closed before the timeout is reported. For example, 5000 gives
		// "Connection Timeout:5000msec."
		if (!thread.isConnected()) {
			thread.disconnect();
			throw new IOException("Connection Timeout:" + String.valueOf(timeoutMillis) + "msec.");
		}
	}

    /**
     * Connecting the https url with timeout
     *
     * @param conn
     * @param timeoutMillis
     * @throws IOException
     * @throws InterruptedException
     */
	public static void connectHttps(HttpsURLConnection conn, long timeoutMillis) throws IOException, InterruptedException {
		// This works the same way as connectHttp, with the same timeout and exception rules, using
		// the HTTPS thread.
		HttpsThread thread = new HttpsThread(conn);
		thread.start();
		thread.join(timeoutMillis);

		if (thread.getException() != null) {
			throw thread.getException();
		}

		if (!thread.isConnected()) {
			thread.disconnect();
			throw new IOException("Connection Timeout:" + String.valueOf(timeoutMillis) + "msec.");
		}
	}

    /**
     * Http thread
     */
	protected static class HttpThread extends Thread {
        /** connected status */
		boolean connected = false;

        /** HTTP URL connection */
		HttpURLConnection conn;

        /** IO exception */
		IOException exception = null;

        /**
         * Http thread with HTTP URL connection
         *
         * @param conn
         */
		public HttpThread(HttpURLConnection conn) {
			this.conn = conn;
		}

        /**
         * Make actual connection
         */
		@Override
		public void run() {
			// This runs on the worker thread. Only an IOException is recorded, and the connected
			// flag is set only after connect() returns normally.
			try {
				conn.connect();
				connected = true;
			} catch (IOException ex) {
				exception = ex;
			}
		}

        /**
         * Get exception for the http connection
         *
         * @return IOException
         */
		public IOException getException() {
			return exception;
		}

        /**
         * Check whether it's connected to http
         *
         * @return boolean
         */
		public boolean isConnected() {
			return connected;
		}

        /**
         * Disconnect from the http server
         */
		public void disconnect() {
			conn.disconnect();
		}
	}

    /**
     * Https thread
     */
	protected static class HttpsThread extends Thread {
        /** connected status */
		boolean connected = false;

        /** HTTPS URL connection */
		HttpsURLConnection conn;

        /** IO exception */
		IOException exception = null;

        /**
         * Https thread with HTTPS URL connection
         *
         * @param conn
         */
		public HttpsThread(HttpsURLConnection conn) {
			this.conn = conn;
		}

        /**
         * Get exception for the https connection
         *
         * @return IOException
         */
		public IOException getException() {
			return exception;
		}

        /**
         * Check whether it's connected to https
         *
         * @return boolean
         */
		public boolean isConnected() {
			return connected;
		}

        /**
         * Make actual connection
         */
		@Override
		public void run() {
			try {
				conn.connect();
				connected = true;
			} catch (IOException ex) {
				exception = ex;
			}
		}

        /**
         * Disconnect from the https server
         */
		public void disconnect() {
			conn.disconnect();
		}
	}
}
