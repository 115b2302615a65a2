/*
 * Creates or updates one virtual domain mapping from an admin form. After the session and login
 * checks it loads all domains into a VirtualDomains and looks up the submitted virtual name. It
 * then sets the real name and saves the whole set, redirecting to a success or failure page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

/**
 * 编辑虚拟域名，提供相应的操作
 * 
 *
 */
public class EditVirtualDomain {

	/**
	 * 保存虚拟域名操作，并返回操作结果页面
	 * @param request 用户请求
	 * @param response 服务响应
	 * @throws ServletException
	 * @throws IOException 跳转结果页面发生错误时抛出
	 */
	public static void save(
		HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		//检查用户是否已登录
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		VirtualDomains vds = new VirtualDomains();
		vds.init();

		VirtualDomain domain = null;
		String virtualname = request.getParameter("virtualname");
		virtualname =
			Util.formatRequest(virtualname, MailMain.s_os, SysConts.New_InCharSet);
		boolean bAddNew = false;
		// When findDomain returns an existing entry, that entry is edited in place, so the later
		// save picks up the change without adding it again.
		domain = vds.findDomain(virtualname);
		if (domain == null) {
			bAddNew = true;
			domain = new VirtualDomain();
		}
		domain.virtualname = virtualname;

		String realname = request.getParameter("realname");
		realname =
			Util.formatRequest(realname, MailMain.s_os, SysConts.New_InCharSet);
		domain.realname = realname;

		try {
			if (bAddNew) {
				// A new domain goes into both the list and the map keyed by virtualname, so the
				// two stay in step before save.
				vds.alDomains.add(domain);
				vds.hsDomains.put(domain.virtualname, domain);
			}
			vds.save();
			response.sendRedirect("info/vdssus.html");
		} catch (Exception e) {
			// Any exception from adding or saving ends on the failure page, and the exception is
			// not logged.
			response.sendRedirect("info/vdsfail.html");
		}
	}
}
