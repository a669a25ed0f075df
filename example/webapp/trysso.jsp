<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.quamera.sso.agent.authcheck.AuthCheck, com.quamera.sso.common.enums.AuthStatus" %><%
	// New API without the filter: on the first access send the browser to the SSO server by
	// ?how=url (a link to getTrySSOUrl()), ?how=script (getTrySSOScript() in the page) or trySSO().
	AuthCheck auth = new AuthCheck(request, response);
	if (auth.checkLogon() == AuthStatus.SSOFirstAccess) {
		if ("url".equals(request.getParameter("how"))) {
			out.print("<a href=\"" + auth.getTrySSOUrl() + "\">Sign in</a>");
		} else if ("script".equals(request.getParameter("how"))) {
			out.print(auth.getTrySSOScript());
		} else {
			auth.trySSO();
		}
		return;
	}
%>userID: <%= auth.getUserID().replace("&", "&amp;").replace("<", "&lt;") %>, errCode: <%= auth.getErrCode() %>
