<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration" %>
<%-- Behind NETSWebSSOFilter (WEB-INF/web.xml maps it over /secure/*): shows what the filter
     tells the application, the SSO-* request headers (SSO-IS-AUTH, SSO-USER-ID, SSO-ATTR-*, ...). --%>
<!DOCTYPE html>
<html>
<head><title>SSO filter</title></head>
<body>
<%! static String html(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;"); } %>
<h1><%= "T".equals(request.getHeader("SSO-IS-AUTH")) ? "Signed in as " + html(request.getHeader("SSO-USER-ID")) : "Not signed in" %></h1>
<table>
<% for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
	String name = names.nextElement();
	if (!name.toUpperCase().startsWith("SSO")) continue; %>
<tr><td><%= name %></td><td><%= html(request.getHeader(name)) %></td></tr>
<% } %>
</table>
</body>
</html>
