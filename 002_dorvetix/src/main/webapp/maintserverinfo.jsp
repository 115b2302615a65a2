<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.MailServerInfo" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
MailServerInfo info = new MailServerInfo();
info.init();
%><html><body>
<table>
<tr><th>Version</th><td><%= info.getMailServerVersion() %></td></tr>
<tr><th>Mail directory</th><td><%= info.getMaildir() %></td></tr>
<tr><th>Mail-server path</th><td><%= info.getMailpath() %></td></tr>
</table>
</body></html>
