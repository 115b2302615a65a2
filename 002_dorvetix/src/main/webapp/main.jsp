<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.net.URLEncoder,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Folder,dorvetix.util.Util,dorvetix.mime.Message" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
String mbtype = request.getParameter("mbtype");
if (mbtype == null) mbtype = "new";
ArrayList folders = MessageAdmin.getFolderList(userinfo.domain, userinfo.getUid(), 1);
// the newest message is the last by date: the list runs from "from" down
int items = userinfo.getItems();
int from = MessageAdmin.getMsgCount(userinfo.domain, userinfo.getUid(), mbtype) - 1;
try { from = Integer.parseInt(request.getParameter("from")); } catch (Exception e) {}
ArrayList msgs = MessageAdmin.getMsgList(userinfo.domain, userinfo.getUid(), mbtype, from, items, 0, true);
%><html><body>
<p><%= userinfo.getDefaultMailAddress() %></p>
<table>
<tr><th>Folder</th><th>Messages</th><th>New</th></tr>
<% for (int i = 0; i < folders.size(); i++) { Folder f = (Folder)folders.get(i); %><tr><td><a href="main.jsp?mbtype=<%= URLEncoder.encode(f.FolderName, "UTF-8") %>"><%= f.FolderDesc %></a></td><td><%= f.iTotalMsg %></td><td><%= f.iNewMsg %></td></tr>
<% } %></table>
<table>
<tr><th>From</th><th>Subject</th><th>Date</th><th>Size</th></tr>
<% for (int i = 0; i < msgs.size(); i++) { Message m = (Message)msgs.get(i); %><tr><td><%= Util.htmlspecialchars(m.getFrom(), false, false) %></td><td><a href="mailmain?type=showmsg&mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&msgid=<%= m.m_iMsgid %>"><%= m.getSubject() == null ? "nosubject" : Util.htmlspecialchars(m.getSubject(), false, false) %></a></td><td><%= m.m_ReceviceDate %></td><td><%= m.m_lMsgSize %></td></tr>
<% } %></table>
<% if (from - items >= 0) { %><a href="main.jsp?mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&from=<%= from - items %>">Older</a><% } %>
</body></html>
