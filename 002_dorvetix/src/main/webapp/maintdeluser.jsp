<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.UserAccountAdmin,dorvetix.info.XInfo" %><%
// Deletes the accounts named by "username" (repeated) in "domain".
if (session.getAttribute("userinfo") == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
String domain = request.getParameter("domain");
String[] names = request.getParameterValues("username");
String[] users = new String[names == null ? 0 : names.length];
for (int i = 0; i < users.length; i++)
	users[i] = names[i] + "@" + domain;
UserAccountAdmin.deleteUser(domain, users);
XInfo.gotoInfo(session, response, "info.delsuccess", "maintlistuser.jsp?domain=" + domain, 0);
%>
