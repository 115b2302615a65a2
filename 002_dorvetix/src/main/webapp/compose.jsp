<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util,dorvetix.mime.Message" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
// subtype compose, or forward (with the shown message's attachments) or forwardattach (the shown
// message as an attachment): the attachment page starts its list from it
String subtype = request.getParameter("subtype");
if (subtype == null) subtype = "compose";
session.setAttribute("subtype", subtype);
session.setAttribute("attsubtype", "new");
Message msg = (Message)session.getAttribute("showmsg");
String subject = msg == null || subtype.equals("compose") ? "" : "Fw: " + Util.htmlspecialchars(msg.getSubject(), false, false);
%><html><body>
<%-- the attachments listed in the attachment page go with the mail --%>
<form method="post" action="mailmain?type=sendmail" onsubmit="var d = frames.att.document, a = [], n = []; for (var i = 1; d.getElementsByName('filealias' + i).length > 0; i++) { a.push(d.getElementsByName('filealias' + i)[0].value); n.push(d.getElementsByName('filename' + i)[0].value); } this.attachfilealias.value = a.join(','); this.attachfilename.value = n.join('\r\n');">
<input type="hidden" name="attachfilealias"><input type="hidden" name="attachfilename">
To <input name="to"><br>
Cc <input name="cc"><br>
Bcc <input name="bcc"><br>
Subject <input name="subject" value="<%= subject %>"><br>
<textarea name="body" rows="15" cols="70"></textarea><br>
<input type="checkbox" name="savesend" value="true" checked> Save to Sent<br>
<input type="submit" value="Send">
</form>
<iframe name="att" src="mailmain?type=attach&request=new" width="100%" height="200"></iframe>
</body></html>
