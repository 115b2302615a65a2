<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.net.URLEncoder,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Folder,dorvetix.util.Util,dorvetix.mime.Message" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
String mbtype = request.getParameter("mbtype");
if (mbtype == null) mbtype = "new";
ArrayList folders = MessageAdmin.getFolderList(userinfo.domain, userinfo.getUid(), 1);
// the folder forms edit the list shown here
session.setAttribute("folderlist", folders);
// the list's move and delete forms name the mailbox opened here by its mbid
userinfo.clearMailbox();
Mailbox mb = userinfo.newMailbox(mbtype);
// the newest message is the last by date: the list runs from "from" down
int items = userinfo.getItems();
int from = MessageAdmin.getMsgCount(userinfo.domain, userinfo.getUid(), mbtype) - 1;
try { from = Integer.parseInt(request.getParameter("from")); } catch (Exception e) {}
ArrayList msgs = MessageAdmin.getMsgList(userinfo.domain, userinfo.getUid(), mbtype, from, items, 0, true);
String mbt = URLEncoder.encode(mbtype, "UTF-8");
StringBuffer options = new StringBuffer();
for (int i = 0; i < folders.size(); i++) { Folder f = (Folder)folders.get(i); options.append("<option value=\"").append(f.FolderName).append("\">").append(f.FolderDesc).append("</option>"); }
%><html><body>
<p><%= userinfo.getDefaultMailAddress() %> <a href="compose.jsp">Write</a></p>
<table>
<tr><th>Folder</th><th>Messages</th><th>New</th></tr>
<% for (int i = 0; i < folders.size(); i++) { Folder f = (Folder)folders.get(i); %><tr><td><a href="main.jsp?mbtype=<%= URLEncoder.encode(f.FolderName, "UTF-8") %>"><%= f.FolderDesc %></a></td><td><%= f.iTotalMsg %></td><td><%= f.iNewMsg %></td></tr>
<% } %></table>
<form method="post" action="mailmain?type=addfolder"><input name="newfolder"> <input type="submit" value="Add folder"></form>
<form method="post" action="mailmain?type=renamefolder"><select name="folder"><%= options %></select> <input name="renamefolder"> <input type="submit" value="Rename folder"></form>
<form method="post" action="mailmain?type=delfolder"><select name="folder"><%= options %></select> <input type="submit" value="Delete folder"></form>
<form method="post" action="mailmain?type=msglist">
<input type="hidden" name="mbid" value="<%= mb.id %>"><input type="hidden" name="mbtype" value="<%= mbtype %>">
<table>
<tr><th></th><th>From</th><th>Subject</th><th>Date</th><th>Size</th><th></th></tr>
<% for (int i = 0; i < msgs.size(); i++) { Message m = (Message)msgs.get(i); %><tr><td><input type="checkbox" name="msgnum" value="<%= m.m_iMsgid %>"></td><td><%= Util.htmlspecialchars(m.getFrom(), false, false) %></td><td><a href="mailmain?type=showmsg&mbtype=<%= mbt %>&msgid=<%= m.m_iMsgid %>"><%= m.getSubject() == null ? "nosubject" : Util.htmlspecialchars(m.getSubject(), false, false) %></a></td><td><%= m.m_ReceviceDate %></td><td><%= m.m_lMsgSize %></td><td><a href="mailmain?type=msglist&mbid=<%= mb.id %>&subtype=del&mbtype=<%= mbt %>&delnum=<%= m.m_iMsgid %>">Delete</a></td></tr>
<% } %></table>
<select name="move"><%= options %></select>
<button name="subtype" value="move">Move</button> <button name="subtype" value="del">Delete</button>
<%-- teaches the mail server's spam filter with the chosen messages --%>
<button formaction="learn.jsp" name="learn" value="spam">Spam</button> <button formaction="learn.jsp" name="learn" value="ham">Not spam</button>
</form>
<% if (from - items >= 0) { %><a href="main.jsp?mbtype=<%= mbt %>&from=<%= from - items %>">Older</a><% } %>
</body></html>
