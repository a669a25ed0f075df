<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" import="com.quamera.sso.agent.authcheck.AuthCheck, com.quamera.sso.common.enums.AuthStatus, com.quamera.sso.common.webservices.ReceiveResponse" %><%
	// New API without the filter: an artifact for the signed-in user to take to the site ?target=.
	AuthCheck auth = new AuthCheck(request, response);
	AuthStatus status = auth.checkLogon();
	if (status == AuthStatus.SSOFirstAccess) {
		auth.trySSO();
		return;
	}
	ReceiveResponse artifact = auth.requestArtifact(request.getParameter("target"), request.getParameter("param"));
%>errorCode: <%= artifact.getData("errorCode") %>
artifactID: <%= artifact.getData("artifactID") %>
