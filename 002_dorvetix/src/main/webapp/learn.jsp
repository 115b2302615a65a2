<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// the chosen messages of a folder join the spam filter's spam (learn=spam) or ham corpus: 0 is success
String mbtype = request.getParameter("mbtype");
String[] msgnums = request.getParameterValues("msgnum");
int ret = "spam".equals(request.getParameter("learn")) ? SAAdmin.learnSpam(userinfo.domain, userinfo.getUid(), mbtype, msgnums)
	: SAAdmin.learnHam(userinfo.domain, userinfo.getUid(), mbtype, msgnums);
XInfo.gotoInfo(session, response, ret == 0 ? "info.sesuccess" : "info.error", null, 0);
%>
