<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.UserAccountList,dorvetix.util.UserAccount,dorvetix.util.Util" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// The accounts of a domain (all domains when none is given), found by "key", in the order of "sort"
// (0 name, 1 domain, 2 quota, 3 modification time); "start" and "num" give one page of them.
String domain = request.getParameter("domain");
String start = request.getParameter("start");
UserAccountList ual = new UserAccountList();
ual.init(MailMain.s_config.getMailDirPath(), domain, 0, request.getParameter("key"),
	start == null ? -1 : Util.getInt4String(start), Util.getInt4String(request.getParameter("num")), Util.getInt4String(request.getParameter("sort")));
%><html><body>
<p><%= domain %></p>
<table>
<tr><th>Name</th><th>Full name</th><th>Domain</th></tr>
<% for (int i = 0; i < ual.alUserAccount.size(); i++) { UserAccount ua = (UserAccount)ual.alUserAccount.get(i); %><tr><td><%= ua.username %></td><td><%= ua.m_UserProfile.first_name %></td><td><%= ua.m_domain %></td></tr>
<% } %></table>
</body></html>
