package com.quamera.sso.agent.utils;

import com.quamera.sso.agent.exception.AgentException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class ConnectionUtil {
	
    /**
     * The connect and read timeouts come from SITESERVER_TIMEOUT, and reading it can throw
     * AgentException if configuration fails to load.
     */
    public static void connect(HttpURLConnection conn) throws IOException, SocketTimeoutException, AgentException{
    	conn.setConnectTimeout(SSOPropertiy.getTimeout());
    	conn.setReadTimeout(SSOPropertiy.getTimeout());
    	conn.connect();
    }    		
}
