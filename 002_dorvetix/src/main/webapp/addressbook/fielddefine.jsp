<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.Util" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoParentInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
ArrayList rows = (ArrayList)session.getAttribute("input_address_sample");
if (rows == null) rows = new ArrayList();
int cols = 0;
for (int i = 0; i < rows.size(); i++) cols = Math.max(cols, ((ArrayList)rows.get(i)).size());
// the address fields a column can fill (AddressList.initfromNormalfile); "0" leaves the column out
String[] fields = {"0", "name", "email", "firstname", "lastname", "mobile", "telephone", "postalcode", "state_province", "country", "city", "address", "employment", "organization", "department"};
%><html><body>
<form method="post" action="../mailmain?type=fielddefine">
<input type="hidden" name="colsize" value="<%= cols %>">
Ignore lines <input name="ignorelines" value="0">
<table>
<tr><% for (int c = 0; c < cols; c++) { %><td><select name="field<%= c %>"><% for (int f = 0; f < fields.length; f++) { %><option><%= fields[f] %></option><% } %></select></td><% } %></tr>
<% for (int i = 0; i < rows.size(); i++) { ArrayList row = (ArrayList)rows.get(i); %><tr><% for (int c = 0; c < row.size(); c++) { %><td><%= Util.htmlspecialchars((String)row.get(c), false, false) %></td><% } %></tr>
<% } %></table>
<input type="submit" value="OK">
</form>
</body></html>
