<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.MailMain" %><%
String key = request.getParameter("info");
if (key == null) key = (String)session.getAttribute("info");
String ret = (String)session.getAttribute("setreturn");
%><html><body>
<p><%= key == null ? "" : MailMain.i18n_resmgr.getDefault("").getString(key) %></p>
<% if (ret != null) { %><a href="<%= ret %>">OK</a><% } %>
</body></html>
