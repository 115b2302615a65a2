package dorvetix.task;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;

/**
 * Pending tasks of the web application. When WM_REGUSER_DIRECT is off, RegUser queues each
 * self-registration in m_TMReg instead of creating the account, and an administrator approves it
 * later through regtaskagree. The queue is kept in memory only: RegUser adds to it directly, so
 * pending registrations are lost when the web application restarts.
 */
public class AllTask
{
	public static TMReg m_TMReg = new TMReg();

	/**
	 * The registration queue. m_alTask holds RegTask objects.
	 */
	public static class TMReg
	{
		public ArrayList m_alTask = new ArrayList();

		/**
		 * True when a registration for the same user name in the same domain is already queued.
		 */
		public boolean exist(UserAccount ua)
		{
			return find(ua.username, ua.m_domain) != null;
		}

		RegTask find(String username, String domain)
		{
			for (int i = 0; i < m_alTask.size(); i++)
			{
				RegTask rt = (RegTask)m_alTask.get(i);
				// Both user name and domain must match, so the same name can be queued once per
				// domain.
				if (rt.m_ua.username.equals(username) && rt.m_ua.m_domain.equals(domain))
					return rt;
			}
			return null;
		}
	}

	/**
	 * type=mregtaskagree: approves the queued registration named by the parameters username and
	 * domain and creates the account the same way a direct registration does. The task leaves the
	 * queue once the account is made, or when the account already exists; on the other failures
	 * (no room, too many users) it stays queued so it can be approved later.
	 */
	public static void regtaskagree(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		// Any request without a mail session and user info in the HTTP session stops here with
		// info.nologin.
		if (ms == null || userinfo == null)
		{
			XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
			return;
		}
		ms.update();

		String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os, SysConts.New_InCharSet).toLowerCase();
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet).toLowerCase();

		RegTask rt = m_TMReg.find(username, domain);
		// There is no queued task for this name and domain, for example one that was already
		// approved.
		if (rt == null)
		{
			XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
			return;
		}

		int iRet = 0;
		try
		{
			// 0 = made, 1 = no room, 2 = user exists, 3 = no such domain, 4 = too many users
			iRet = rt.m_ua.makeUserAccount(MailMain.s_config.getMailDirPath(), ms.resource);
		}
		catch (Exception e)
		{
			// After an exception the task stays queued.
			e.printStackTrace();
			XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
			return;
		}
		// Code 2 also removes the task, because the account it asked for already exists. Codes 1,
		// 3 and 4 keep it queued.
		if (iRet == 0 || iRet == 2)
			m_TMReg.m_alTask.remove(rt);

		// Code 3 is shown as a general failure, and the task stays queued.
		if (iRet == 3)
			XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
		else if (iRet == 2)
			XInfo.gotoInfo(hs, response, "info.userexist", null, 0);
		else if (iRet == 1)
			XInfo.gotoInfo(hs, response, "info.moresize", null, 0);
		else if (iRet == 4)
			XInfo.gotoInfo(hs, response, "info.moreusers", null, 0);
		else
		{
			// The domain in the return link is the lowercased parameter.
			String returnUrl = new StringBuffer("maintlistuser.jsp?domain=").append(domain).toString();
			XInfo.gotoInfo(hs, response, "info.suasuccess", returnUrl, 0);
		}
	}
}
