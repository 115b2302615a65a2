/*
 * Saves a group-type mail account from an admin form. save checks the server-side MailSession and
 * the session's userinfo, then either builds a new UserAccount or loads the existing one for the
 * given domain and username. setValue copies the form fields onto that account, its UserProfile,
 * its UserModule and a fresh Group, and must run after username and m_domain are set because the
 * Group takes them from the account. save then creates or updates the account and maps its numeric
 * result to an info page, or shows the success page that points back to the group list for the
 * domain.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.Group;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;

/**
 * 编辑群组
 * 
 *
 */
public class EditUserGroup {

	/**
	 * 保存群组
	 * @param request 用户请求
	 * @param response 服务响应
	 * @throws ServletException  
	 * @throws IOException
	 */
	public static void save(
		HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		// A session id unknown to s_sessionadmin goes straight to the static no-login page, so
		// ms.update() below runs only for known sessions.
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		// Even with a live MailSession, the HTTP session must carry a userinfo attribute; without
		// it the XInfo no-login page is shown instead of a redirect.
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
			return;
		}

		//判断是新增或者修改用户
		String subtype = request.getParameter("subtype"); //来源
		// Each parameter passes through Util.formatRequest with the server OS and input charset
		// before use. subtype is compared with "new" exactly, so any other value, including a
		// blank one, takes the update branch.
		subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);

		String username = request.getParameter("username"); //用户名
		username = Util.formatRequest(username, MailMain.s_os, SysConts.New_InCharSet);
		// Username and domain are lowercased so that differently cased input names the same
		// account, e.g. "Example.COM" becomes "example.com".
		username = username.toLowerCase();

		String domain = request.getParameter("domain"); //域名
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		domain = domain.toLowerCase();

		UserAccount ua = null;
		// A new account gets empty UserProfile and UserModule objects because setValue writes into
		// both without creating them.
		if (subtype.equals("new")) {
			ua = new UserAccount();
			ua.username = new String(username);
			ua.m_domain = new String(domain);

			ua.m_UserProfile = new UserProfile();
			ua.m_UserModule = new UserModule();
		} else {
			// An existing account keeps its stored profile and module; only m_domain is
			// overwritten with the lowercased form value.
			ua = UserAccountAdmin.getUserAccount(domain, username);
			ua.m_domain = new String(domain);
		}

		// ModifyTime is stamped before setValue, on both branches.
		ua.ModifyTime = new Date();

		setValue(request, response, ms, ua);

		try {
			int iRet = 0;
			// The two calls use different result codes. For an update, 1 means too large, 2 means
			// failure and 3 means too many users. For a new account, 3 means failure, 2 means the
			// user exists, 1 means too large and 4 means too many users. Any other value, e.g. 0,
			// falls through to the success page.
			if (!subtype.equals("new")) {
				iRet = ua.saveProfile(false, false);
				if (iRet == 1) {
					XInfo.gotoInfo(hs, response, "info.moresize", null, 0);
					return;
				} else if (iRet == 2) {
					XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
					return;
				} else if (iRet == 3) {
					XInfo.gotoInfo(hs, response, "info.moreusers", null, 0);
					return;
				}
			} else {
				iRet =
					ua.makeUserAccount(MailMain.s_config.getMailDirPath(), ms.resource);
				if (iRet == 3) {
					XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
					return;
				} else if (iRet == 2) {
					XInfo.gotoInfo(hs, response, "info.userexist", null, 0);
					return;
				} else if (iRet == 1) {
					XInfo.gotoInfo(hs, response, "info.moresize", null, 0);
					return;
				} else if (iRet == 4) {
					XInfo.gotoInfo(hs, response, "info.moreusers", null, 0);
					return;
				}
			}
		} catch (Exception e) {
			// Any exception from saving or creating is printed and reported as the generic failure
			// page.
			e.printStackTrace();
			XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
			return;
		}

		// For domain "example.com" the return link is maintlistusergroup.jsp?domain=example.com.
		String returnUrl = new StringBuffer("maintlistusergroup.jsp").append("?domain=").append(domain).toString();
		XInfo.gotoInfo(hs, response, "info.sgasuccess", returnUrl, 0);
	}

	/*
	 * 设置UserAccount的值
	 */
	private static void setValue(
		HttpServletRequest request,
		HttpServletResponse response,
		MailSession ms,
		UserAccount ua)
		throws ServletException, IOException {

		// The usertype "G" marks the account as a group, whatever it held before.
		ua.usertype = "G";
		String first_name = request.getParameter("first_name");
		first_name = Util.formatRequest(first_name, MailMain.s_os, SysConts.New_InCharSet);
		ua.m_UserProfile.first_name = new String(first_name);

		//password
		String password = request.getParameter("password");
		password = Util.formatRequest(password, MailMain.s_os, SysConts.New_InCharSet);
		// The encoding type is read and the password replaced only when isSamePassword reports
		// false. A form that sends back the stored value therefore leaves both as they were.
		if (!ua.isSamePassword(password)) {
			String encodetype = request.getParameter("encodetype");
			encodetype = Util.formatRequest(encodetype, MailMain.s_os, SysConts.New_InCharSet);
			ua.m_EncodingType = encodetype;
			ua.setPassword_sys(password);
		}

		//平台启用标识
		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os, SysConts.New_InCharSet);
		// Each switch below stores the string "true" only for an exact "true"; any other value,
		// such as "on" or an empty string, is stored as "false".
		if (enable.equals("true"))
			ua.enable = "true";
		else
			ua.enable = "false";

		String enable_smtp = request.getParameter("enable_smtp");
		enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_smtp.equals("true"))
			ua.enable_smtp = "true";
		else
			ua.enable_smtp = "false";

		String enable_pop3 = request.getParameter("enable_pop3");
		enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_pop3.equals("true"))
			ua.enable_pop3 = "true";
		else
			ua.enable_pop3 = "false";

		String enable_imap4 = request.getParameter("enable_imap4");
		enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_imap4.equals("true"))
			ua.enable_imap4 = "true";
		else
			ua.enable_imap4 = "false";

		String enable_webaccess = request.getParameter("enable_webaccess");
		enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_webaccess.equals("true"))
			ua.enable_webaccess = "true";
		else
			ua.enable_webaccess = "false";

		String enable_localdomain = request.getParameter("enable_localdomain");
		enable_localdomain =
			Util.formatRequest(enable_localdomain, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_localdomain.equals("true"))
			ua.enable_localdomain = "true";
		else
			ua.enable_localdomain = "false";

		//邮箱配额
		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size =
			Util.formatRequest(max_mailbox_size, MailMain.s_os, SysConts.New_InCharSet);
		// A quota that does not parse, e.g. "" or "10MB", becomes 0, while "500" becomes 500.
		try {
			ua.max_mailbox_size = Integer.parseInt(max_mailbox_size);
		} catch (Exception e) {
			ua.max_mailbox_size = 0;
		}
		String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
		max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os, SysConts.New_InCharSet);
		try {
			ua.max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
		} catch (Exception e) {
			ua.max_mailbox_msgs = 0;
		}

		//群组
		ua.m_Group = new Group();
		// A new Group replaces any earlier one on every save. Its file is group.xml under the path
		// from ua.getUserPath(), and it reuses the account's username and domain.
		ua.m_Group.groupfile =
			new StringBuffer(String.valueOf(ua.getUserPath())).append("group.xml").toString();
		ua.m_Group.username = ua.username;
		ua.m_Group.domain = ua.m_domain;

		String realname = request.getParameter("realname");
		realname = Util.formatRequest(realname, MailMain.s_os, SysConts.New_InCharSet);
		ua.m_Group.realname = realname;

		String receivecond = request.getParameter("receivecond");
		receivecond = Util.formatRequest(receivecond, MailMain.s_os, SysConts.New_InCharSet);
		ua.m_Group.receivecond = receivecond;

		String remaincopy = request.getParameter("remaincopy");
		remaincopy = Util.formatRequest(remaincopy, MailMain.s_os, SysConts.New_InCharSet);
		if (remaincopy.equals("true")) {
			ua.m_Group.remaincopy = "true";
		} else {
			ua.m_Group.remaincopy = "false";
		}

		String replacercpt = request.getParameter("replacercpt");
		replacercpt = Util.formatRequest(replacercpt, MailMain.s_os, SysConts.New_InCharSet);
		if (replacercpt.equals("true")) {
			ua.m_Group.replacercpt = "true";
		} else {
			ua.m_Group.replacercpt = "false";
		}

		String users = request.getParameter("users");
		users = Util.formatRequest(users, MailMain.s_os, SysConts.New_InCharSet);
		// users is stored as the formatted string, with no splitting or checks here.
		ua.m_Group.users = users;

		//配额
		String sendmail_freq = request.getParameter("sendmail_freq");
		sendmail_freq =
			Util.formatRequest(sendmail_freq, MailMain.s_os, SysConts.New_InCharSet);
		// The frequency limits are kept on the UserModule as strings, unparsed.
		ua.m_UserModule.sendmail_freq =
			sendmail_freq;

		String sendsms_freq = request.getParameter("sendsms_freq");
		sendsms_freq =
			Util.formatRequest(sendsms_freq, MailMain.s_os, SysConts.New_InCharSet);
		ua.m_UserModule.sendsms_freq =
			sendsms_freq;

		String sendmms_freq = request.getParameter("sendmms_freq");
		sendmms_freq =
			Util.formatRequest(sendmms_freq, MailMain.s_os, SysConts.New_InCharSet);
		ua.m_UserModule.sendmms_freq =
			sendmms_freq;

	}
}
