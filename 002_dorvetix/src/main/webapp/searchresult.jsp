<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,java.util.Hashtable,java.net.URLEncoder,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util,dorvetix.search.SearchResultSet,dorvetix.search.SearchEntity" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
SearchResultSet rs = (SearchResultSet)session.getAttribute("searchresult");
Hashtable adparam = (Hashtable)session.getAttribute("adparam");
// the next and previous pages repeat the search from another start
StringBuffer pageUrl = new StringBuffer("mailmain?subtype=pagesearch");
if (adparam == null) {
	pageUrl.append("&type=search&curquery=").append(URLEncoder.encode(rs == null ? "" : rs.query, "UTF-8"));
} else {
	pageUrl.append("&type=adsearch");
	for (Enumeration e = adparam.keys(); e.hasMoreElements();) { String k = (String)e.nextElement(); pageUrl.append("&").append(k).append("=").append(URLEncoder.encode((String)adparam.get(k), "UTF-8")); }
}
pageUrl.append("&start=");
%><html><body>
<% if (rs != null) { %><p><%= rs.iTotal %></p>
<table>
<tr><th>From</th><th>To</th><th>Subject</th><th>Date</th><th>Content</th></tr>
<% for (int i = 0; i < rs.reLists.size(); i++) { SearchEntity se = (SearchEntity)rs.reLists.get(i); %><tr><td><%= Util.htmlspecialchars(se.sFrom, false, false) %></td><td><%= Util.htmlspecialchars(se.sTo, false, false) %></td><td><a href="mailmain?type=showmsg&mbtype=<%= URLEncoder.encode(se.sFolderCode, "UTF-8") %>&msgid=<%= se.sMsgid %>"><%= se.sSubject.equals("") ? "nosubject" : se.sSubject %></a></td><td><%= Util.htmlspecialchars(se.sShowDate, false, false) %></td><td><%= se.sContent %></td></tr>
<% } %></table>
<% if (rs.iStart > 0) { %><a href="<%= pageUrl %><%= Math.max(0, rs.iStart - rs.iPageSize) %>">Previous</a><% } %>
<% if (rs.iStart + rs.iPageSize < rs.iTotal) { %><a href="<%= pageUrl %><%= rs.iStart + rs.iPageSize %>">Next</a><% } %>
<% } %></body></html>
