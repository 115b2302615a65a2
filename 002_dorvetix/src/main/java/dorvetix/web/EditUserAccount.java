/*
 * Handlers for mail account administration: creating or modifying one account, resetting space for
 * one user or for every user directory, and applying mailbox limits to every user of a domain.
 * Each public method first requires a session id known to MailMain.s_sessionadmin and a userinfo
 * attribute. Each then reads any form parameters through Util.formatRequest and reports its
 * outcome through XInfo.gotoInfo with an info key and an optional return URL. save delegates field
 * copying to setValue, which must run after the account object exists because it writes into the
 * account's profile and module objects. The batch methods derive their user lists from directories
 * under the configured mail directory path.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;

public class EditUserAccount
{
    /**
     * Creates an account when subtype is "new" and otherwise loads and modifies the stored one;
     * both paths fill the account through setValue and then persist it, mapping each numeric
     * result code to an info page.
     */
    public static void save (HttpServletRequest request,
                             HttpServletResponse response)
      throws ServletException, IOException
    {
        // getSession(true) always yields a session, so login is judged by whether the session
        // admin knows the id, not by whether a session exists.
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if(!MailMain.s_sessionadmin.hasSession(session_id)){
            response.sendRedirect("info/nologin.html");
            return;
        }
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);

        ms.update();

        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if (userinfo == null)
        {
            // Unlike the session check above, a missing userinfo is reported through
            // XInfo.gotoInfo rather than a static redirect.
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        // subtype selects between the create and modify paths below.
        String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype, 
             MailMain.s_os, SysConts.New_InCharSet);

        String username = request.getParameter("username");
        username = Util.formatRequest(
             username, MailMain.s_os, SysConts.New_InCharSet);
        // Names are lowercased before validation and lookup, so "Bob" and "bob" address the same
        // account.
        username = username.toLowerCase();

        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, 
            MailMain.s_os, SysConts.New_InCharSet);
        domain = domain.toLowerCase();
        // Both names must pass MessageAdmin.isEntryName before either is used to build or find an
        // account.
        if (!MessageAdmin.isEntryName(domain) || !MessageAdmin.isEntryName(username))
        {
            XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
            return;
        }

        UserAccount ua = null;
        // Any subtype other than exactly "new" is treated as a modification.
        if (subtype.equals("new"))  // new
        {
            ua = new UserAccount();
            ua.username = new String(username);
            ua.m_domain = new String(domain);
            // A new account needs fresh profile and module objects because setValue writes into
            // both.
            ua.m_UserProfile = new UserProfile();
            ua.m_UserModule = new UserModule();
        }
        else  // modify
        {
            // The modify path loads the stored account for this domain and user; the domain field
            // is then set from the request value.
            ua = UserAccountAdmin.getUserAccount(domain, username);
            ua.m_domain = new String(domain);
        }
        
        // common
        ua.ModifyTime = new java.util.Date();
        // setValue copies every remaining form field, including password, flags and limits, before
        // either save path runs.
        setValue(request, response, ms, ua);
        int iRet = 0;

        try {
            // The two save paths use different result codes. saveProfile maps 1, 2 and 3 to
            // moresize, sufail and moreusers, while makeUserAccount maps 3, 2, 1 and 4 to sufail,
            // userexist, moresize and moreusers. Any other code, including 0, falls through to the
            // success page.
            if (!subtype.equals("new"))
            {
                iRet = ua.saveProfile(false, false);
                if (iRet == 1)
                    {
                    XInfo.gotoInfo(hs, response, "info.moresize", 
                                   null, 0);
                    return;
                    }
                else if (iRet == 2)
                    {
                    XInfo.gotoInfo(hs, response, "info.sufail", 
                                   null, 0);
                    return;
                    }
                else if (iRet == 3)
                    {
                    XInfo.gotoInfo(hs, response, "info.moreusers", 
                                   null, 0);
                    return;
                    }
            }
            else 
            {
                // makeUserAccount receives the mail directory root and this session's resource
                // object.
                iRet = ua.makeUserAccount(MailMain.s_config.getMailDirPath(), ms.resource);
                if (iRet == 3)
                {
                    XInfo.gotoInfo(hs, response, "info.sufail", 
                                   null, 0);
                    return;
                }
                else if (iRet == 2)
                {
                    XInfo.gotoInfo(hs, response, "info.userexist", 
                                   null, 0);
                    return;
                }
                else if (iRet == 1)
                {
                    XInfo.gotoInfo(hs, response, "info.moresize", 
                                   null, 0);
                    return;
                }
                else if (iRet == 4)
                {
                    XInfo.gotoInfo(hs, response, "info.moreusers", 
                                   null, 0);
                    return;
                }
                
            }
        }
        catch (Exception e)
        {
            // Any exception from either save call ends on the generic failure page;
            // printStackTrace writes the trace only to standard error.
            XInfo.gotoInfo(hs, response, "info.sufail", null, 0);
            e.printStackTrace();
            return;
        }
            // Example: domain "abc" gives the return URL "maintlistuser.jsp?domain=abc".
            String returnUrl = new StringBuffer("maintlistuser.jsp?domain=").append(domain).toString(); 
            XInfo.gotoInfo(hs, response, "info.suasuccess", returnUrl, 0);
    }
    
    /**
     * Calls resetUserSpace on a UserInfo that MailMain.s_auth creates for the named user and
     * domain, after the same session, userinfo and isEntryName checks as save; no UserAccount is
     * loaded here.
     */
    public static void resetuserspace ( HttpServletRequest request,
			HttpServletResponse response )
				throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );		

		ms.update();
		UserInfo userinfo = (UserInfo)hs.getAttribute( "userinfo" );
		if ( userinfo == null )
		{
		    XInfo.gotoInfo( hs, response, "info.nologin", null, 0);
		    return;
		}
		String username =  request.getParameter("username");
		username = Util.formatRequest(username, 
				MailMain.s_os,SysConts.New_InCharSet);
		username = username.toLowerCase();
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, 
					MailMain.s_os,SysConts.New_InCharSet);
		domain = domain.toLowerCase();
		if ( !MessageAdmin.isEntryName( domain ) || !MessageAdmin.isEntryName( username ) )
		{
		    // Invalid names here report info.error, not info.sufail as in save.
		    XInfo.gotoInfo( hs, response, "info.error", null, 0);
		    return;
		}
		// The UserInfo is built for the target user; the administrator's own session userinfo
		// serves only as the login check above.
		UserInfo tempuserinfo = MailMain.s_auth.createUserInfo( username, domain );
		tempuserinfo.resetUserSpace();
		String returnUrl = new StringBuffer( "maintlistuser.jsp?domain=" ).append( domain ).toString(); 
		XInfo.gotoInfo( hs, response, "info.resetuserspacesus", returnUrl, 0 );    
	}
    
    /**
     * Treats every entry in the mail directory as a domain and every entry inside it as a user,
     * and calls resetUserSpace for each; it reads no request parameters.
     */
    public static void resetAllUserSpace ( HttpServletRequest request,
			HttpServletResponse response )
				throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );		

		ms.update();

		UserInfo userinfo = (UserInfo)hs.getAttribute( "userinfo" );
		if ( userinfo == null )
		{
		    XInfo.gotoInfo( hs, response, "info.nologin", null, 0);
		    return;
		}

		String username = "";
		String domain	= "";
		String pathMaildir = MailMain.s_config.getMailDirPath();
		File fMaildir = new File( pathMaildir );
		if ( !fMaildir.exists() || !fMaildir.isDirectory() )
		{
			return;
		}
		File[] fsTemp = fMaildir.listFiles();		
		
        //当前域列表
		if ( fsTemp != null )
		{
			// Entries are not checked to be directories, but listFiles on a plain file returns
			// null, so such an entry is skipped by the null check below.
			for ( int i = 0; i < fsTemp.length; ++i )
			{
				domain = fsTemp[i].getName();
				if ( domain.equals( "." ) || domain.equals( ".." ) )
				{
					continue;
				}
                //获取域路径
				String sDomainPath = new StringBuffer( pathMaildir ).append( SysConts.FILE_SEPARATOR ).append( domain ).toString();
				File fDomain = new File( sDomainPath );
                //获取域下用户列表
				File[] fsUsers = fDomain.listFiles();
				if ( fsUsers != null )
				{
					for ( int j = 0; j < fsUsers.length; ++j )
					{
						username = fsUsers[j].getName();
						if ( username.equals( "." ) || username.equals( ".." ) )
						{
							continue;
						}
						// A failure for one user is swallowed so that the remaining users and
						// domains are still processed.
						try
						{
							UserInfo tempuserinfo = MailMain.s_auth.createUserInfo( username, domain );
							tempuserinfo.resetUserSpace();
						}
						catch ( Exception e ){}
			
					}
				}
			}
		}
		// The return URL always uses the fixed domain value "root".
		String returnUrl = "maintlistuser.jsp?domain=root";
        XInfo.gotoInfo( hs, response, "info.resetuserspacesus", returnUrl, 0 ); 

	}	
    
    /**
     * Applies one mailbox size limit and one message-count limit to every user directory of a
     * domain, saving each user's profile in turn.
     */
    public static void savepatch(HttpServletRequest request,
                             HttpServletResponse response)
      throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        if(!MailMain.s_sessionadmin.hasSession(session_id)){
            response.sendRedirect("info/nologin.html");
            return;
        }
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);

        ms.update();

        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if (userinfo == null)
        {
            XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
            return;
        }

        
        //域名
        String domain = request.getParameter("domain");
        domain = Util.formatRequest(domain, 
			   MailMain.s_os, SysConts.New_InCharSet);
        domain = domain.toLowerCase();

        //更新信箱大小
        String max_mailbox_size = request.getParameter("max_mailbox_size");
        max_mailbox_size = Util.formatRequest(max_mailbox_size, 
			   MailMain.s_os, SysConts.New_InCharSet);
        int i_max_mailbox_size = 0;
        try
        {
            // A missing or non-numeric limit becomes 0; for example "10M" or null both make
            // parseInt throw, and that 0 is then written to every user.
            i_max_mailbox_size = Integer.parseInt(max_mailbox_size);
        }
        catch(Exception e)
        {
            i_max_mailbox_size = 0;
        }
        
        String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
        max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, 
			   MailMain.s_os, SysConts.New_InCharSet);
        int i_max_mailbox_msgs = 0;
        try
        {
            i_max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
        }
        catch(Exception e)
        {
            i_max_mailbox_msgs = 0;
        }
        
        //更新该域下所有用户的信箱容许量，保存到用户配置文件中
        String strAccountsPath = MailMain.s_config.getMailDirPath();
        File dfAccounts = new File(strAccountsPath);
	
	
        // The mail root must exist and be a directory before the domain path under it is built.
        if (!dfAccounts.exists())
        {
            XInfo.gotoInfo(hs, response, "info.patchfail", null, 0);
            return;
        }
        if (!dfAccounts.isDirectory())
        {
            XInfo.gotoInfo(hs, response, "info.patchfail", null, 0);
            return;
        }

        //域目录路径
        String strDomainsPath = new StringBuffer(strAccountsPath).append(SysConts.FILE_SEPARATOR).append(domain).toString();
        File df = new File(strDomainsPath);

        // An invalid name, a missing path and a non-directory all end on the same info.patchfail
        // page.
        if (!MessageAdmin.isEntryName(domain) || !df.exists())
        {
            XInfo.gotoInfo(hs, response, "info.patchfail", null, 0);
            return;
        }
        if (!df.isDirectory())
        {
            XInfo.gotoInfo(hs, response, "info.patchfail", null, 0);
            return;
        }
        
        //获取用户目录列表

        File[] fList = df.listFiles();
        int iSize = fList.length;
	
        int iRet = 0; 
        for (int i = 0; i < iSize; i++)
        {
            // Only subdirectories count as users; plain files in the domain directory are skipped.
            if (fList[i].isDirectory())
            {
                String strUserName = fList[i].getName();
                if (strUserName.equals(".") || strUserName.equals(".."))
                {
                    continue;
                }
                
                UserAccount ua = null;
                ua = UserAccountAdmin.getUserAccount(domain, strUserName);
                // Only the two limits and the modification time change; every other field keeps
                // the value loaded from the stored account.
                ua.max_mailbox_msgs = i_max_mailbox_msgs;
                ua.max_mailbox_size = i_max_mailbox_size;
                ua.ModifyTime = new java.util.Date();
                try {
                    // The first save returning 1, 2 or 3 ends the whole batch on that page, so
                    // users handled earlier keep the new limits and later ones are left untouched.
                    // An exception for one user is ignored and the loop moves on.
                    iRet = ua.saveProfile(false, false);
                    if (iRet == 1)
                        {
                        XInfo.gotoInfo(hs, response, "info.moresize", 
                                       null, 0);
                        return;
                        }
                    else if (iRet == 2)
                        {
                        XInfo.gotoInfo(hs, response, "info.sufail", 
                                       null, 0);
                        return;
                        }
                    else if (iRet == 3)
                        {
                        XInfo.gotoInfo(hs, response, "info.moreusers", 
                                       null, 0);
                        return;
                        }
                }
                catch (Exception e) {
                }       		
            }
        }
       String returnUrl = new StringBuffer("maintlistuser.jsp?domain=").append(domain).toString(); 
       XInfo.gotoInfo(hs, response, "info.patchsus", returnUrl, 0);
    }

    /**
     * Copies every editable account field from the request onto ua, writing into ua.m_UserProfile
     * and ua.m_UserModule, so both must already be non-null when this is called.
     */
    private static void setValue(HttpServletRequest request,
                                 HttpServletResponse response, 
                                 MailSession ms, 
                                 UserAccount ua)
        throws ServletException, IOException
    {
        String usertype =  request.getParameter("usertype");
        usertype = Util.formatRequest(usertype, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.usertype = new String(usertype);

        String first_name = request.getParameter("first_name");
        first_name = Util.formatRequest(first_name, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.first_name = new String(first_name);

        String password = request.getParameter("password");
        password = Util.formatRequest(password, 
			MailMain.s_os,SysConts.New_InCharSet);

        // The password is replaced only when it differs from the stored one, so resubmitting the
        // unchanged value leaves the stored password and its encoding type as they were;
        // encodetype is read only in that case.
        if(!ua.isSamePassword(password))
        {
            String encodetype =  request.getParameter("encodetype");
            encodetype = Util.formatRequest(encodetype, 
			    MailMain.s_os,SysConts.New_InCharSet);
            ua.m_EncodingType=encodetype;

            ua.setPassword_sys(password);
        }

        // The three send frequency values are stored as the raw strings submitted, without
        // parsing.
        String sendmail_freq = request.getParameter("sendmail_freq");
        sendmail_freq = Util.formatRequest(sendmail_freq, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserModule.sendmail_freq = sendmail_freq;

        String sendsms_freq = request.getParameter("sendsms_freq");
        sendsms_freq = Util.formatRequest(sendsms_freq, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserModule.sendsms_freq = sendsms_freq;
        
        String sendmms_freq = request.getParameter("sendmms_freq");
        sendmms_freq = Util.formatRequest(sendmms_freq, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserModule.sendmms_freq = sendmms_freq;

        String country = request.getParameter("country");
        country = Util.formatRequest(country, 
			MailMain.s_os,SysConts.New_InCharSet);
        // Profile text fields from country to mobile are copied as submitted, with no further
        // checks.
        ua.m_UserProfile.country = new String(country);
        
        String state_province = request.getParameter("state_province");
        state_province = Util.formatRequest(state_province, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.state_province = new String(state_province);
        
        String city = request.getParameter("city");
        city = Util.formatRequest(city, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.city = new String(city);
        
        String organiztion = request.getParameter("organiztion");
        organiztion = Util.formatRequest(organiztion, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.organiztion = new String(organiztion);
        
        String department = request.getParameter("department");
        department = Util.formatRequest(department, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.department = new String(department);
        
        String address = request.getParameter("address");
        address = Util.formatRequest(address, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.address = new String(address);
        
        String postalcode = request.getParameter("postalcode");
        postalcode = Util.formatRequest(postalcode, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.postalcode = new String(postalcode);
        
        String telephone = request.getParameter("telephone");
        telephone = Util.formatRequest(telephone, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.telephone = new String(telephone);
        
        String mobile = request.getParameter("mobile");
        mobile = Util.formatRequest(mobile, 
			MailMain.s_os,SysConts.New_InCharSet);
        ua.m_UserProfile.mobile = new String(mobile);

        String enable = request.getParameter("enable");
        enable = Util.formatRequest(enable, 
			MailMain.s_os,SysConts.New_InCharSet);
        // Each service flag is stored as the text "true" or "false", and only the exact lowercase
        // "true" enables; "True", "on" or any other value all store "false".
        if(enable.equals("true")){
                ua.enable = "true";
        }else{
                ua.enable = "false";
        }
        String enable_smtp = request.getParameter("enable_smtp");
        enable_smtp = Util.formatRequest(enable_smtp, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_smtp.equals("true")){
                ua.enable_smtp = "true";
        }else{
                ua.enable_smtp = "false";
        }
        String enable_pop3 = request.getParameter("enable_pop3");
        enable_pop3 = Util.formatRequest(enable_pop3, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_pop3.equals("true")){
                ua.enable_pop3 = "true";
        }else{
                ua.enable_pop3 = "false";
        }
        String enable_imap4 = request.getParameter("enable_imap4");
        enable_imap4 = Util.formatRequest(enable_imap4, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_imap4.equals("true")){
                ua.enable_imap4 = "true";
        }else{
                ua.enable_imap4 = "false";
        }
        String enable_webaccess = request.getParameter("enable_webaccess");
        enable_webaccess = Util.formatRequest(enable_webaccess, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_webaccess.equals("true")){
                ua.enable_webaccess = "true";
        }else{
                ua.enable_webaccess = "false";
        }

        String enable_localdomain = request.getParameter("enable_localdomain");
        enable_localdomain = Util.formatRequest(enable_localdomain, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_localdomain.equals("true")){
                ua.enable_localdomain = "true";
        }else{
                ua.enable_localdomain = "false";
        }
        //是否允许使用短信接口
        String enable_sms = request.getParameter("enable_sms");
        enable_sms = Util.formatRequest(enable_sms, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(enable_sms.equals("true")){
                ua.enable_sms = "true";
        }else{
                ua.enable_sms = "false";
        }
        String max_mailbox_size = request.getParameter("max_mailbox_size");
        max_mailbox_size = Util.formatRequest(max_mailbox_size, 
			MailMain.s_os,SysConts.New_InCharSet);
        // Unparseable limits store 0 rather than keeping the previous value; for example
        // max_mailbox_size "abc" stores 0, and fm_size below follows the same rule.
        try{
                ua.max_mailbox_size = Integer.parseInt(max_mailbox_size);
        }catch(Exception e){
                ua.max_mailbox_size = 0;
        }
        
        String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
        max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, 
			MailMain.s_os,SysConts.New_InCharSet);
        try{
                ua.max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
        }catch(Exception e){
                ua.max_mailbox_msgs = 0;
        }
        
        String fm_size = request.getParameter("fm_size");
        fm_size = Util.formatRequest(fm_size, 
			MailMain.s_os,SysConts.New_InCharSet);
        try{
                ua.m_UserModule.fm_size = Integer.parseInt(fm_size);
        }catch(Exception e){
                ua.m_UserModule.fm_size = 0;
        }

        String fm_enable = request.getParameter("fm_enable");
        fm_enable = Util.formatRequest(fm_enable, 
			MailMain.s_os,SysConts.New_InCharSet);
        // The module switches are real booleans, unlike the string flags above, but they use the
        // same exact match on "true".
        if(fm_enable.equals("true")){
                ua.m_UserModule.fm_enable = true;
        }else{
                ua.m_UserModule.fm_enable = false;
        }
        
        String wm_viewsrc = request.getParameter("wm_viewsrc");
        wm_viewsrc = Util.formatRequest(wm_viewsrc, 
			MailMain.s_os,SysConts.New_InCharSet);
        if(wm_viewsrc.equals("true")){
                ua.m_UserModule.wm_viewsrc = true;
        }else{
                ua.m_UserModule.wm_viewsrc = false;
        }

        return;
    }	
}
