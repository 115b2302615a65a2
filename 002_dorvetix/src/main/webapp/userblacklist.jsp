<%@ page contentType="text/html; charset=UTF-8" import="dorvetix.web.*,dorvetix.info.XInfo,dorvetix.util.BWAddressList,dorvetix.util.BWAddress" %><%
MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");
if (ms == null || userinfo == null) { XInfo.gotoInfo(session, response, "info.nologin", null, 0); return; }
ms.update();
BWAddressList bwlist = new BWAddressList("blacklist");
bwlist.init("personal", userinfo.domain, userinfo.getUid());
%><html><body>
<table>
<tr><th>Type</th><th>Entry</th></tr>
<% for (int i = 0; i < bwlist.alBWList.size(); i++) { BWAddress a = (BWAddress)bwlist.alBWList.get(i); %><tr><td><%= a.addrtype %></td><td><%= a.ip %><%= a.domain %><%= a.address %><%= a.network_ip %><%= a.network_netmask.equals("") ? "" : "/" + a.network_netmask %></td></tr>
<% } %></table>
</body></html>
