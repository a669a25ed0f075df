/*
 * Handles a user's answer to a duplicate-login prompt. The constructor reads the fields of the
 * ssoRequest parameter through a ReceiveRequest bound to the SSO site. processLogon or
 * processCancel first reports the choice to the SSO service via updateDuplication, and only then
 * responds. The response is either data for a single-page client (SSOAgent-Type header equal to
 * SPA, any case) or a self-submitting HTML form. Because updateDuplication throws on any
 * non-success code, a failed report stops the flow before any credential or redirect is produced.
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

public class DupCheck {

    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Supplies the SSO site and provider used to read the request, call the service and encrypt
     * the credential.
     */
    private AuthCheck authCheck;
    private String reqID;
    private String dupTime;
    private String dupIP;
    private String dupUserID;
    private String timeoutMinutes;
    private String prevSessionID;
    private String currSessionID;
    private String ssoSite;
    private String returnUrl;

    public DupCheck(AuthCheck authCheck, HttpServletRequest request, HttpServletResponse response) throws AgentException {

        this.authCheck = authCheck;
        this.request = request;
        this.response = response;

        // 중복로그인 요청 정보 복호화
        String encString = request.getParameter("ssoRequest");
        ReceiveRequest receiveRequest = new ReceiveRequest(authCheck.getSsoSite(), encString);

        this.reqID = receiveRequest.getData("reqid");
        this.dupIP = receiveRequest.getData("dupIP");
        this.dupTime = receiveRequest.getData("dupTime");
        this.dupUserID = receiveRequest.getData("dupUserID");
        this.prevSessionID = receiveRequest.getData("prevSessionID");
        this.currSessionID = receiveRequest.getData("currSessionID");
        this.ssoSite = receiveRequest.getData("ssoSite");

        // returnUrl is the target of the cancel form and is forwarded as ReturnURL by the logon
        // form.
        this.returnUrl = receiveRequest.getData("returnUrl");
        this.timeoutMinutes = receiveRequest.getData("timeoutMinutes");
    }

    public String getDupTime() {
        return this.dupTime;
    }

    public String getDupIP() {
        return this.dupIP;
    }

    public String getDupUserID() {
        return this.dupUserID;
    }

    public String getTimeoutMinutes() {
        return this.timeoutMinutes;
    }

    //어디가서 로그인하라면 어디로 갈지와
    //어떻게 정보 넘겨서 로그인할지 알려줘야 함.
    public String processLogon() throws AgentException {

        // Marks the request as Used on the server before the credential is built. If the server
        // answers with an error code, the AgentException ends processLogon here.
        updateDuplication("Used");

        // 로그온 서버에 전달할 자격 증명 요청 생성
        SendRequest sendRequest = new SendRequest(authCheck.getSsoSite());
        sendRequest.setMethod("DuplicationLogon");
        sendRequest.setVersion("2");
        sendRequest.addData("reqid", this.reqID);
        sendRequest.addData("prevsessionid", this.prevSessionID);
        sendRequest.addData("currsessionid", this.currSessionID);

        // The DuplicationLogon request (version 2), carrying the request ID and both session IDs,
        // is serialized to XML and encrypted with the provider's crypto type and key.
        String logonCredential = SSOCrypt.getInstance().encrypt(authCheck.getSsoProvider().getCryptoType(), authCheck.getSsoProvider().getCryptoKey(), sendRequest.toXml());

        String contentType = request.getHeader("SSOAgent-Type");
        // The null/empty test comes first, so a missing header falls through to the form path
        // instead of calling equalsIgnoreCase on null.
        if (!Utility.isNullOrEmpty(contentType) && contentType.equalsIgnoreCase("SPA")) {
            return logonCredential;
        } else {
            HttpForm httpForm = new HttpForm();
            httpForm.setActionURL(authCheck.getSsoSite().getLogonUrl(request));
            httpForm.addHiddenControl(authCheck.getSsoProvider().getParamName("ReturnURL"), this.returnUrl);
            httpForm.addHiddenControl("credential", logonCredential);
            // Hidden field names are resolved through the provider's getParamName, except for the
            // credential field, which is always named "credential".
            httpForm.addHiddenControl(authCheck.getSsoProvider().getParamName("CredType"), "DUPCHOICE");
            httpForm.addHiddenControl(authCheck.getSsoProvider().getParamName("SSOSite"), this.ssoSite);
            httpForm.addOnLoadScript("document.forms.form.submit();");
            httpForm.write(request, response);

            // The form is already written to the response; the empty result separates this path
            // from the SPA path, which returns the credential itself.
            return Utility.EMPTY_STRING;
        }
    }

    /**
     * Sends reqID, the given status, the duplicate user ID and the client IP to the agent service.
     * Success means the response's errorCode equals the string form of NoException.
     */
    private void updateDuplication(final String status) throws AgentException {

        AgentServiceProxy agentServiceProxy = new AgentServiceProxy(authCheck.getSsoSite(), authCheck.getSsoProvider().isValidateSecureChannel());
        ReceiveResponse receiveResponse = agentServiceProxy.updateDuplication(this.reqID, status, this.dupUserID, Utility.getClientIP(request, ""));

        if (!receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Failed call 'updateDuplication'. Server returns error code '" + receiveResponse.getData("errorCode") + "'.");
        }
    }

    public void processCancel() throws AgentException {

        // The cancel is recorded before anything is written, so a service error leaves the
        // response untouched.
        updateDuplication("Canceled");

        String contentType = request.getHeader("SSOAgent-Type");
        if (!Utility.isNullOrEmpty(contentType) && contentType.equalsIgnoreCase("SPA")) {
            // SPA clients get no body; the only effect is the status update on the server.
            return;
        } else {
            HttpForm httpForm = new HttpForm();
            httpForm.setActionURL(returnUrl);
            httpForm.addOnLoadScript("document.forms.form.submit();");
            httpForm.write(request, response);
        }
    }
}
