/*
 * Handles the user's answer to a duplicate-logon prompt. The constructor decodes the "ssorequest"
 * parameter through the provider's ReceiveRequest and keeps its values in fields. processLogon or
 * processCancel then reports the choice to the SSO service through updateDuplication, and each
 * writes an HTML form to the response stored at construction.
 */
package com.quamera.sso.agent.authcheck;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.bindings.HttpForm;
import com.quamera.sso.common.crypto.SSOCrypt;
import com.quamera.sso.common.webservices.AgentServiceProxy;
import com.quamera.sso.common.webservices.ReceiveRequest;
import com.quamera.sso.common.webservices.ReceiveResponse;
import com.quamera.sso.common.webservices.SendRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Duplication check
 */
public class DupCheck {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AuthCheck authCheck;
    
    private String  reqID;
    private String  dupTime;
    private String  dupIP;
    private String  dupUserID;
    private String  timeoutMinutes;
    private String  prevSessionID;
    private String  currSessionID;
    private String  ssoSite;    
    private String  returnUrl;
    
	/**
	 * All values are read once here, and later methods use only these stored copies, not the
	 * request parameters.
	 */
	public DupCheck(AuthCheck authCheck, HttpServletRequest request, HttpServletResponse response) throws AgentException {	    
	    this.authCheck = authCheck;
	    this.request = request;
	    this.response = response;
	    
		String requestBinding = request.getParameter("ssorequest");
		ReceiveRequest receiveRequest = new ReceiveRequest(authCheck.getSsoProvider(), requestBinding);

		this.reqID = receiveRequest.getData("reqid");
		this.dupIP = receiveRequest.getData("dupIP");
		this.dupTime = receiveRequest.getData("dupTime");
		this.dupUserID = receiveRequest.getData("dupUserID");
		this.prevSessionID = receiveRequest.getData("prevSessionID");
		this.currSessionID = receiveRequest.getData("currSessionID");
		this.ssoSite = receiveRequest.getData("ssoSite");
		this.returnUrl = receiveRequest.getData("returnUrl");
		this.timeoutMinutes = receiveRequest.getData("timeoutMinutes");
	}

	/**
	 * Get value of Token DupTime
	 */
	public String getDupTime() {
		return dupTime;
	}

	/**
	 * Get value of Token DupIP
	 */
	public String getDupIP() {
		return dupIP;
	}

	/**
	 * Get value of Token DupUserID
	 */
	public String getDupUserID() {
		return dupUserID;
	}
	
	/**
	 * Get Reminder timeout minutes
	 */
	public String getTimeoutMinutes() {
		return this.timeoutMinutes;
	}

	/**
	 * Call this function with User selection: Logon
	 * @throws AgentException 
	 */
	public void processLogon() throws AgentException {
		// The service is told "Used" before the form is built. If that call fails, the exception
		// propagates and nothing is written to the response.
		updateDuplication("Used");
		
	    SendRequest sendRequest = new SendRequest(authCheck.getSsoProvider());
	    
	    // The DuplicationLogon request (version 2) carries the request ID and both session IDs. It
	    // is serialised to XML and encrypted with the provider's crypto type and key, so only the
	    // encrypted credential travels in the form.
	    sendRequest.setMethod("DuplicationLogon");
	    sendRequest.setVersion("2");
	    sendRequest.addData("reqid",  this.reqID); 
	    sendRequest.addData("prevsessionid", this.prevSessionID);
	    sendRequest.addData("currsessionid", this.currSessionID);
	    
	    String logonCredential = SSOCrypt.getInstance().encrypt(
	    authCheck.getSsoProvider().getCryptoType(), 
	    authCheck.getSsoProvider().getCryptoKey(),
	    sendRequest.toXml());
	    
	    HttpForm httpForm = new HttpForm();
	    // The form posts to the provider's duplication-logon URL for this site. It passes on the
	    // SSO site and the return URL received in the original request, under the provider's own
	    // parameter names.
	    httpForm.setActionURL(authCheck.getSsoProvider().getLogonDupUrl(request, authCheck.getSsoSite().getSiteDNS()));
	    httpForm.AddHiddenControl("credential", logonCredential);
	    httpForm.AddHiddenControl(authCheck.getSsoProvider().getParamName("SSOSite"), this.ssoSite);
	    httpForm.AddHiddenControl(authCheck.getSsoProvider().getParamName("ReturnURL"), this.returnUrl);
	    httpForm.Write(response);	    
	}
	
	/**
	 * Update new information of duplication entry
	 * @throws AgentException
	 */
	private void updateDuplication(String status) throws AgentException{    	
		// Send request to update new information
    	AgentServiceProxy agentServiceProxy = new AgentServiceProxy(authCheck.getSsoProvider());
    	// The duplication entry is identified by reqID and updated with the new status, the
    	// duplicate user ID and the IP of the current client.
    	ReceiveResponse receiveResponse = agentServiceProxy.updateDuplication(
    			this.reqID, 
    			status,
    			this.dupUserID,
    			Utility.getClientIP(request, ""));
    	
    	// Any error code other than the text of NoException becomes FailedToCallSSOService, with
    	// the server's code quoted in the message.
    	if (receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString()) == false) {
         throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
             "Failed call 'updateDuplication'. Server returns error code '" + receiveResponse.getData("errorCode") + "'.");
        }
	}

	/**
	 * Call this function with User selection: Cancel
	 * @throws AgentException 
	 */
	public void processCancel() throws AgentException {
		updateDuplication("Canceled");
		
	    HttpForm httpForm = new HttpForm();
	    // Cancel writes a form whose action is the received return URL and which carries no hidden
	    // controls.
	    httpForm.setActionURL(this.returnUrl);
	    httpForm.Write(response);
	}
}
