<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util,dorvetix.mime.Message,dorvetix.mime.MimeAttach" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
Message msg = (Message)session.getAttribute("printmsg");
if (msg == null) { response.sendRedirect("info/notfindmsg.html"); return; }
%><html><body>
<table>
<tr><td>From</td><td><%= Util.htmlspecialchars(msg.getFrom(), false, false) %></td></tr>
<tr><td>To</td><td><%= Util.htmlspecialchars(msg.getTo(), false, false) %></td></tr>
<tr><td>Subject</td><td><%= Util.htmlspecialchars(msg.getSubject(), false, false) %></td></tr>
<tr><td>Date</td><td><%= msg.m_MessageDate %></td></tr>
</table>
<div><%= session.getAttribute("printcontent") %></div>
<ul>
<% for (Enumeration e = msg.m_hsMimeAttach.elements(); e.hasMoreElements();) { MimeAttach ma = (MimeAttach)e.nextElement(); if (ma.IsAttachment) { %><li><%= Util.htmlspecialchars(ma.FileName, false, false) %> <%= ma.Size %></li>
<% } } %></ul>
</body></html>
