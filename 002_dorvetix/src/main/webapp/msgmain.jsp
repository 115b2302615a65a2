<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,java.net.URLEncoder,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util,dorvetix.mime.Message,dorvetix.mime.MimeAttach" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
Message msg = (Message)session.getAttribute("showmsg");
if (msg == null) { response.sendRedirect("info/notfindmsg.html"); return; }
String mbtype = (String)session.getAttribute("mbtype");
String msgid = (String)session.getAttribute("msgid");
// the black-list link names the sender by this key
ms.hsAtts.put("from", msg.getFrom());
%><html><body>
<table>
<tr><td>From</td><td><%= Util.htmlspecialchars(msg.getFrom(), false, false) %></td></tr>
<tr><td>To</td><td><%= Util.htmlspecialchars(msg.getTo(), false, false) %></td></tr>
<tr><td>Subject</td><td><%= Util.htmlspecialchars(msg.getSubject(), false, false) %></td></tr>
<tr><td>Date</td><td><%= msg.m_MessageDate %></td></tr>
</table>
<iframe src="mailmain?type=msgcontent" width="100%" height="400"></iframe>
<ul>
<% for (Enumeration e = msg.m_hsMimeAttach.elements(); e.hasMoreElements();) { MimeAttach ma = (MimeAttach)e.nextElement(); if (!ma.IsAttachment) continue; %><li><a href="mailmain/<%= ma.RealFileName %>?type=gf&mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&msgid=<%= msgid %>&filename=/<%= ma.EncodeFileName %>"><%= Util.htmlspecialchars(ma.FileName, false, false) %></a> <%= ma.Size %></li>
<% } %></ul>
<a href="mailmain?type=printview">Print</a> <a href="compose.jsp?subtype=forward">Forward</a> <a href="compose.jsp?subtype=forwardattach">Forward as attachment</a>
<a href="mailmain?type=savemailbl&mailaddr=from">Black-list the sender</a>
</body></html>
