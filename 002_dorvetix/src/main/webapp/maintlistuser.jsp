<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.MailMain,dorvetix.info.XInfo,dorvetix.util.UserAccount,dorvetix.util.UserAccountList,dorvetix.util.Util" %><%
// The accounts of a domain (all domains when none is given), found by "key", in the order of "sort"
// (0 name, 1 domain, 2 quota, 3 modification time); "start" and "num" give one page of them.
if (session.getAttribute("userinfo") == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
String start = request.getParameter("start");
UserAccountList ual = new UserAccountList();
ual.init(MailMain.s_config.getMailDirPath(), request.getParameter("domain"), 0, request.getParameter("key"),
	start == null ? -1 : Util.getInt4String(start), Util.getInt4String(request.getParameter("num")), Util.getInt4String(request.getParameter("sort")));
%><html><body><table>
<% for (int i = 0; i < ual.alUserAccount.size(); i++) { UserAccount ua = (UserAccount)ual.alUserAccount.get(i); %><tr><td><%= ua.username %>@<%= ua.m_domain %></td><td><%= ua.max_mailbox_size %></td></tr>
<% } %></table></body></html>
