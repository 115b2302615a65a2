<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util,java.util.Hashtable,java.util.Vector" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// The lines of the log "logtype" (a folder of logs/) dated from "startdate" to "enddate" (yyyy-MM-dd),
// at "level" or below, with number "bugnum" and holding "content": "num" of them from "start".
Hashtable log = null;
if (request.getParameter("logtype") != null)
	log = LogView.getLog(request.getParameter("logtype"), request.getParameter("startdate"), request.getParameter("enddate"), request.getParameter("level"),
		request.getParameter("bugnum"), request.getParameter("start"), request.getParameter("num"), request.getParameter("content"));
%><html><body>
<form action="maintlogview.jsp" method="post">
Log <select name="logtype"><option>webmail</option><option>api</option></select>
From <input type="text" name="startdate"> To <input type="text" name="enddate">
Level <select name="level"><option>ERROR</option><option>MESSAGE</option><option>LOWLEVEL</option><option>DEBUG</option><option>ALL</option></select>
Number <input type="text" name="bugnum"> Text <input type="text" name="content">
Start <input type="text" name="start" value="0"> Lines <input type="text" name="num" value="50">
<input type="submit" value="Show">
</form>
<% if (log != null) { Vector v = (Vector)log.get("LogRecord"); %><table>
<% for (int i = 0; i < v.size(); i++) { %><tr><td><%= v.get(i) %></td></tr>
<% } %></table>
<% if (log.get("HasNext").equals("1")) { String[][] next = { {"logtype", "LogType"}, {"startdate", "StartDate"}, {"enddate", "EndDate"}, {"level", "Level"},
	{"bugnum", "BugNum"}, {"content", "Content"}, {"num", "NumPerPage"}, {"start", "StartPos"} }; %><form action="maintlogview.jsp" method="post">
<% for (int i = 0; i < next.length; i++) { %><input type="hidden" name="<%= next[i][0] %>" value="<%= Util.htmlspecialchars((String)log.get(next[i][1]), false, false) %>">
<% } %><input type="submit" value="Next">
</form>
<% } } %></body></html>
