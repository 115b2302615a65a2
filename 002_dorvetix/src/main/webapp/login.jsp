<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,dorvetix.web.MailMain,dorvetix.i18n.Resource" %><html><body>
<form method="post" action="mailmain?type=login">
User <input name="uid"><br>
Password <input type="password" name="pwd"><br>
Domain <input name="domain"><br>
Language <select name="lang"><option value=""></option>
<% if (MailMain.i18n_resmgr != null) for (Iterator it = MailMain.i18n_resmgr.m_hsResources.values().iterator(); it.hasNext();) { Resource r = (Resource)it.next(); %><option value="<%= r.m_Key %>"><%= r.m_ShowName %></option>
<% } %></select><br>
<input type="submit" value="Login">
</form>
</body></html>
