<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.DomainAdmin,dorvetix.info.XInfo" %><%
// Deletes the domains named by "domain" (repeated), with their mailboxes.
if (session.getAttribute("userinfo") == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
String[] domains = request.getParameterValues("domain");
if (domains != null)
	DomainAdmin.delete(domains);
XInfo.gotoInfo(session, response, "info.delsuccess", null, 0);
%>
