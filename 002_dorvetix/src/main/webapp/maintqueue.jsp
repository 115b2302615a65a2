<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// The messages of queue "queue" (0 the mail spool, 1 the SMS spool); those chosen by "msgid" (repeated) are deleted first.
int queue = Util.getInt4String(request.getParameter("queue"));
String[] msgids = request.getParameterValues("msgid");
String reply = msgids == null ? "" : ControlAdmin.deleteQueue_msgid(queue, msgids);
String[] lines = ControlAdmin.getQueue(queue).split("\r\n");
%><html><body>
<a href="maintqueue.jsp?queue=0">Mail spool</a> <a href="maintqueue.jsp?queue=1">SMS spool</a>
<p><%= reply %></p>
<form action="maintqueue.jsp" method="post"><input type="hidden" name="queue" value="<%= queue %>">
<table>
<tr><th></th><th>File</th><th>Message-ID</th><th>From</th><th>To</th><th>Size</th></tr>
<% for (int i = 0; i < lines.length; i++) { String[] f = lines[i].split("::"); if (f.length < 5) continue; String id = Util.htmlspecialchars(f[1], false, false); %><tr><td><input type="checkbox" name="msgid" value="<%= id %>"></td><td><%= f[0] %></td><td><%= id %></td><td><%= f[2] %></td><td><%= f[3] %></td><td><%= f[4] %></td></tr>
<% } %></table>
<input type="submit" value="Delete">
</form>
</body></html>
