<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.filter.Filter,dorvetix.filter.FilterList,dorvetix.filter.Cond,dorvetix.filter.Action" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
FilterList fl = FilterAdmin.getMonitorList(request.getParameter("filtertype"));
%><html><body>
<table>
<tr><th>Index</th><th>Name</th><th>Enabled</th><th>Conditions</th><th>Actions</th></tr>
<% for (int i = 0; i < fl.alFilter.size(); i++) { Filter f = (Filter)fl.alFilter.get(i); %><tr><td><%= f.FilterIndex %></td><td><%= f.Name %></td><td><%= f.bEnable %></td><td><% for (int k = 0; k < f.alCond.size(); k++) { Cond c = (Cond)f.alCond.get(k); %><%= c.CondType %> <%= c.CondCond %> <%= c.CondContent %><br><% } %></td><td><% for (int k = 0; k < f.alAction.size(); k++) { Action a = (Action)f.alAction.get(k); %><%= a.ActionName %> <%= a.ActionContent %><br><% } %></td></tr>
<% } %></table>
</body></html>
