<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.quamera.sso.agent.authcheck.*" %>
<%-- The page the SSO server sends the browser to (with its "ssoRequest") when a user signs in while
     signed in elsewhere (stand-in: -Dstub.agent.dup.page=/dupcheck.jsp). It shows the other sign-in;
     "Sign in here" goes on (DupCheck.processLogon: the credential form to the LogonService), "Cancel"
     goes back to the return URL (processCancel). Outside /secure/: the browser is not signed in yet. --%>
<%! static String html(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<%
DupCheck dup = new DupCheck(new AuthCheck(request, response), request, response);
if ("logon".equals(request.getParameter("action"))) {
	// with header "SSOAgent-Type: SPA" the credential comes back for the application to post itself
	out.print(dup.processLogon());
	return;
}
if ("cancel".equals(request.getParameter("action"))) {
	dup.processCancel();
	return;
}
%>
<!DOCTYPE html>
<html>
<head><title>Signed in elsewhere</title></head>
<body>
<h1><%= html(dup.getDupUserID()) %> is signed in elsewhere</h1>
<p>From <%= html(dup.getDupIP()) %> at <%= html(dup.getDupTime()) %>. Sign in here instead? (open for <%= html(dup.getTimeoutMinutes()) %> minutes)</p>
<form method="post">
<input type="hidden" name="ssoRequest" value="<%= html(request.getParameter("ssoRequest")) %>">
<button name="action" value="logon">Sign in here</button> <button name="action" value="cancel">Cancel</button>
</form>
</body>
</html>
