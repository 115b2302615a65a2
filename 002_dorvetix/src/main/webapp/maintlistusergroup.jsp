<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.UserAccountList,dorvetix.util.UserAccount" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
String domain = request.getParameter("domain");
UserAccountList ual = new UserAccountList();
// 1: the group accounts only, all of them, by name
ual.init(MailMain.s_config.getMailDirPath(), domain, 1, "", -1, -1, 0);
%><html><body>
<p><%= domain %></p>
<table>
<tr><th>Name</th><th>Full name</th></tr>
<% for (int i = 0; i < ual.alUserAccount.size(); i++) { UserAccount ua = (UserAccount)ual.alUserAccount.get(i); %><tr><td><%= ua.username %></td><td><%= ua.m_UserProfile.first_name %></td></tr>
<% } %></table>
</body></html>
