<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.quamera.sso.agent.authcheck.*, java.util.Map" %>
<%-- The site's TFA second step (stand-in: -Dstub.agent.tfa.page=/tfa.jsp): after the first sign-in the
     SSO server sends the browser here with the TFA parameters it signed (TFAReceiver decrypts and checks
     them) and the code to the user's device (the stand-in's console). When the typed code matches, the
     page reports the step to the parameters' ReturnURL, which sets the TFA cookie that the filter's
     checkLogon (TFACheck) needs. Outside /secure/: the check fails until then. --%>
<%! static String html(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<%
AuthCheck auth = new AuthCheck(request, response);
TFAReceiver tfa = new TFAReceiver(auth);
Map<String, String> names = auth.getSsoProvider().getTfa().getMapParam();
String typed = request.getParameter("typed");
%>
<!DOCTYPE html>
<html>
<% if (tfa.getCode().equals(typed)) { %>
<body onload="document.forms.form.submit();">
<form id="form" action="<%= html(tfa.getReturnUrl()) %>" method="<%= html(tfa.getMethod()) %>">
<input type="hidden" name="<%= html(auth.getSsoProvider().getParamName("CredType")) %>" value="TFA">
<input type="hidden" name="<%= html(names.get("TFAID")) %>" value="<%= html(tfa.getTfaID()) %>">
<input type="hidden" name="<%= html(names.get("Code")) %>" value="<%= html(tfa.getCode()) %>">
<noscript><input type="submit" value="Continue"></noscript>
</form>
<% } else { %>
<head><title>Second step</title></head>
<body>
<h1>Second step for <%= html(tfa.getUserID()) %></h1>
<% if (typed != null) { %><p>Wrong code.</p><% } %>
<form method="post">
<input type="hidden" name="<%= html(auth.getSsoProvider().getTfa().getParamName()) %>" value="<%= html(request.getParameter(auth.getSsoProvider().getTfa().getParamName())) %>">
<input type="hidden" name="<%= html(auth.getSsoProvider().getTfa().getSignName()) %>" value="<%= html(request.getParameter(auth.getSsoProvider().getTfa().getSignName())) %>">
Code sent to your device (<%= html(tfa.getDevice()) %>): <input name="typed"> <input type="submit" value="Go on">
</form>
<% } %>
</body>
</html>
