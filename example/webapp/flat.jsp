<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.quamera.sso.agent.*, java.net.URLEncoder" %><%
	// What an application page does with the flat API: check the sign-in, and on the first
	// access send the browser to the SSO server's check page. ?level=Basic|Medium|High
	String levelName = request.getParameter("level");
	AuthCheckLevel level = "Basic".equals(levelName) ? AuthCheckLevel.Basic
			: "High".equals(levelName) ? AuthCheckLevel.High : AuthCheckLevel.Medium;

	AuthCheck auth = new AuthCheck(request, response);
	AuthStatus status = auth.checkLogon(level);
	if (status == AuthStatus.SSOFirstAccess) {
		auth.trySSO();
		return;
	}
	String userID = auth.userID().replace("&", "&amp;").replace("<", "&lt;");
	// read from the SSO domain cookie and the password-expired cookie of a signed-in user
	boolean success = status == AuthStatus.SSOSuccess;
	String logonIP = success ? auth.getSSODomainCookieValue("LogonIP") : "";
	String signOut = SSOConfig.logoffPage() + "?" + SSOConfig.returnURLTagName() + "="
			+ URLEncoder.encode(request.getRequestURL().toString(), "UTF-8");
%><html>
<head><title>SSO agent example</title></head>
<body>
<h3>Flat API page</h3>
<p>status: <%= status == AuthStatus.SSOSuccess ? "SSOSuccess" : status == AuthStatus.SSOFail ? "SSOFail"
		: status == AuthStatus.SSOUnAvaliable ? "SSOUnAvaliable" : "SSOAccessDenied" %> (<%= status %>)</p>
<p>userID: <%= userID %></p>
<p>errorNumber: <%= auth.errorNumber() %></p>
<p>errorString: <%= auth.errorString() %></p>
<p>isExpiredPwd: <%= success && auth.isExpiredPwd() %></p>
<p>LogonIP: <%= logonIP.replace("<", "&lt;") %></p>
<p><a href="<%= signOut %>">Sign out</a></p>
</body>
</html>
