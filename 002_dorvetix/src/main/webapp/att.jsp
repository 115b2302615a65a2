<%@ page contentType="text/html; charset=UTF-8" import="java.util.Hashtable,dorvetix.web.*,dorvetix.info.XInfo" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
Hashtable hsAttach = (Hashtable)request.getAttribute("hsAttach");
if (hsAttach == null) hsAttach = new Hashtable();
%><html><body>
<form method="post" action="mailmain?type=attach" enctype="multipart/form-data">
<input type="hidden" name="filecount" value="<%= hsAttach.size() %>">
<% for (int i = 1; i <= hsAttach.size(); i++) { AttachFile af = (AttachFile)hsAttach.get(String.valueOf(i)); %><input type="hidden" name="filealias<%= i %>" value="<%= af.m_sFileAlias %>"><input type="hidden" name="filename<%= i %>" value="<%= af.m_sFileName %>"><input type="hidden" name="filesize<%= i %>" value="<%= af.m_iFileSize %>">
<input type="radio" name="curattachment" value="<%= af.m_sFileAlias %>"<%= af.m_bSelected ? " checked" : "" %>> <%= af.m_sFileName %> <%= af.m_iFileSize %><br>
<% } %><input type="file" name="file"><br>
<input type="submit" name="request" value="Add"> <input type="submit" name="request" value="Delete">
</form>
</body></html>
