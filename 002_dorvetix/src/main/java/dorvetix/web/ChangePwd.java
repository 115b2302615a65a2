/*
 * Changes the logged-in user's password. After the session and userinfo checks it verifies the old
 * password and requires the two new entries to match. It then sets the encoding type and password
 * on the account and saves it through the store chosen by ServerConf.i_AUTHTYPE. An exception and
 * a non-zero return from the save both lead to the generic error page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class ChangePwd
{

	public static void change(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id=hs.getId();
		if (!MailMain.s_sessionadmin.hasSession(session_id))
		{
			XInfo.gotoInfo(hs,response,"info.nologin",null,0);
			return;
		}
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo  userinfo=(UserInfo)(hs.getAttribute("userinfo"));
		if ( userinfo==null)
		{
			XInfo.gotoInfo(hs,response,"info.nologin",null,0);
			return;
		}
		String oldpassword=request.getParameter("oldpassword");
		oldpassword=Util.formatRequest(oldpassword,MailMain.s_os,SysConts.New_InCharSet);
		// The old password is verified before the new ones are read, so a wrong old password ends
		// the request with nothing changed.
		if (!userinfo.account.checkPassword(oldpassword))
		{
			XInfo.gotoInfo(hs,response,"info.oldpwdnr",null,0);
			return;
		}
		
		
		String newpassword1=request.getParameter("newpassword1");
		newpassword1=Util.formatRequest(newpassword1,MailMain.s_os,SysConts.New_InCharSet);
		
		String newpassword2=request.getParameter("newpassword2");
		newpassword2=Util.formatRequest(newpassword2,MailMain.s_os,SysConts.New_InCharSet);
		if (! newpassword1.equals(newpassword2))
		{
			XInfo.gotoInfo(hs,response,"info.newpwdnr",null,0);
			return;
		}
		String encodetype=request.getParameter("encodetype");
		encodetype=Util.formatRequest(encodetype,MailMain.s_os,SysConts.New_InCharSet);
		// The encoding type is assigned before setPassword_sys, so that call sees the type
		// requested in this form.
		userinfo.account.m_EncodingType=encodetype;
		userinfo.account.setPassword_sys(newpassword1);
		int iRet=0;
		try
		{
			// auth type 0 stores accounts in MySQL, 2 in LDAP, anything else in files
			if (ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_AUTHCENTER)
				iRet=userinfo.account.mysqlSave();
			else if (ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_LDAP)
				iRet=userinfo.account.ldapSave();
			else
				iRet=userinfo.account.save(false,true);
		}
		catch (Exception e)
		{
			XInfo.gotoInfo(hs,response,"info.error",null,0);
			return;
		}
		// a save that the domain's limits refuse stored nothing
		if (iRet!=0)
		{
			XInfo.gotoInfo(hs,response,"info.error",null,0);
			return;
		}
		XInfo.gotoInfo(hs,response,"info.cpsuccess",null,0);
	}
	
}
