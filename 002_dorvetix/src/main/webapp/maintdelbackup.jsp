<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.BackupAdmin,dorvetix.info.XInfo" %><%
// Deletes the backup file named by "filename" from the backup folder.
if (session.getAttribute("userinfo") == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
String filename = request.getParameter("filename");
if (filename != null)
	BackupAdmin.delete(filename);
XInfo.gotoInfo(session, response, "info.delsuccess", null, 0);
%>
