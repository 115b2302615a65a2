<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// The smart spam IPs; those given by "addip" are added, those chosen by "delip" (repeated) deleted.
String[] add = request.getParameterValues("addip");
String[] del = request.getParameterValues("delip");
String reply = add != null ? ControlAdmin.addSmartSpamIP(add) : del != null ? ControlAdmin.delSmartSpamIP(del) : "";
String[] ips = ControlAdmin.getSmartSpamIP().split("\r\n");
%><html><body>
<p><%= reply %></p>
<form action="maintsmartspamip.jsp" method="post"><input type="text" name="addip"> <input type="submit" value="Add"></form>
<form action="maintsmartspamip.jsp" method="post">
<table>
<tr><th></th><th>IP</th></tr>
<% for (int i = 0; i < ips.length; i++) { if (ips[i].equals("")) continue; %><tr><td><input type="checkbox" name="delip" value="<%= ips[i] %>"></td><td><%= ips[i] %></td></tr>
<% } %></table>
<input type="submit" value="Delete">
</form>
</body></html>
