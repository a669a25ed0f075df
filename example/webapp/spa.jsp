<%@ page contentType="application/json; charset=UTF-8" pageEncoding="UTF-8" import="com.quamera.sso.agent.AuthUtil, com.quamera.sso.agent.authcheck.AuthCheck, com.quamera.sso.common.enums.AuthStatus" %><%
	// New API without the filter: the sign-in check as a single-page application reads it.
	AuthCheck auth = new AuthCheck(request, response);
	AuthStatus status = auth.checkLogon();
	out.print(status == AuthStatus.SSOSuccess ? AuthUtil.setSpaJsonLogon(auth, status, true)
			: AuthUtil.setSpaJsonError(String.valueOf(auth.getErrCode()), "not signed in", status));
%>
