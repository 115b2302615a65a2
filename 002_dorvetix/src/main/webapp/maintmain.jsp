<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.UserAccountList,dorvetix.util.UserAccount" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
DomainList dl = new DomainList();
dl.init(MailMain.s_config.getDomainsPath(), "");
%><html><body>
<p><%= userinfo.getDefaultMailAddress() %></p>
<a href="maintqueue.jsp">Queue</a> <a href="maintsmartspamip.jsp">Smart spam IPs</a> <a href="maintserverinfo.jsp">Mail server</a> <a href="maintlogview.jsp">Log</a>
<% for (int i = 0; i < dl.alDomain.size(); i++) { Domain d = (Domain)dl.alDomain.get(i);
	UserAccountList ual = new UserAccountList();
	ual.init(MailMain.s_config.getMailDirPath(), d.DomainName, 0, "", -1, -1, 0); %><h3><%= d.DomainName %></h3>
<a href="maintlistuser.jsp?domain=<%= d.DomainName %>">Users</a> <a href="maintlistusergroup.jsp?domain=<%= d.DomainName %>">Groups</a>
<ul>
<% for (int k = 0; k < ual.alUserAccount.size(); k++) { UserAccount ua = (UserAccount)ual.alUserAccount.get(k); %><li><%= ua.username %></li>
<% } %></ul>
<% } %></body></html>
