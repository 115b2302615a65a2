/*
 * Builds a UserInfo for a user of a domain from one of three sources, chosen by the configured
 * auth type: an auth-center database, LDAP, or XML files in the user's directory under the mail
 * directory. auth loads account and module data and returns null when loading fails, the password
 * does not match, or web access or the account is disabled. It then loads profile and signature
 * data, ignoring any failure there. createUserInfo runs the same loading without those checks,
 * while update, saveMailbox and log do nothing here.
 */
package dorvetix.web;

import dorvetix.log.Log;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSignature;

public class InnerAuth implements Auth
{
	public InnerAuth()
	{
	}
	
	public UserInfo auth(String username, String password, String domain)
	{
	  	UserInfo userinfo= new UserInfo();
	  	userinfo.setUid(username);
		userinfo.is_first=true;
		userinfo.domain = domain;
		userinfo.str_cn = new StringBuffer(String.valueOf(username)).append("@").append(domain).toString();
		
		/**
			读取用户帐号信息，并判定
		*/
		String strCFPath;
		String strModulePath;
		
		
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("account.xml").toString();
				
		strModulePath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("module.xml").toString();
				
		userinfo.account = new UserAccount(); 		
		try
		{
		    // Auth-center mode loads the account through mysqlInit with false, and LDAP mode
		    // through ldapInit with true. Any other mode reads account.xml, then creates the
		    // module object and loads it from module.xml.
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.account.mysqlInit(domain, username,false,strModulePath);
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
		        userinfo.account.ldapInit(domain, username,true,strModulePath);
	        else
	        {
                userinfo.account.init(strCFPath);
			    userinfo.account.m_UserModule = new UserModule();
			    userinfo.account.m_UserModule.init(strModulePath);	
	        }
		}
		catch(Exception e)
		{
		    // A loading error is logged at debug level with its message and ends the attempt with
		    // null.
		    MailMain.s_log.log("0", Log.LOG_LEV_DEBUG, 1201,e.getMessage());
		    
            e.printStackTrace();
			return null;
		}
		
		// These are set after loading, so the account carries the login's domain and name
		// whichever source filled it.
		userinfo.account.m_domain = domain;
		userinfo.account.username = username;
		
		// The checks run in order: password, web access, then account enabled. The flags are
		// lowercased before comparing to "false", so FALSE or False also reject the login.
		if( !userinfo.account.checkPassword(password) )
		{
	  		return null;
  		}
		if( userinfo.account.enable_webaccess.toLowerCase().equals("false"))
		{
	  		return null;
  		}
  		
  		if( userinfo.account.enable.toLowerCase().equals("false"))
		{
	  		return null;
  		}
		
		/***************** 读取 profile.xml ***********/
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("profile.xml").toString();
				
		// In LDAP mode the profile is replaced by the one the account loader attached. A load
		// exception in any mode is swallowed, leaving a new UserProfile whose items are then
		// copied into userinfo.
		userinfo.profile = new UserProfile(); 
		
		try
		{
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.profile.mysqlInit(domain, username);		    
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
                userinfo.profile = userinfo.account.m_UserProfile;
	        else
	            userinfo.profile.init(strCFPath);
		}
		catch(Exception e)
		{
		}
		
		userinfo.setItems(userinfo.profile.items);
		
		/***************** 读取 signature.xml ***********/
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("signature.xml").toString();
				
		// The signature comes from MySQL in auth-center mode and from signature.xml in both other
		// modes; an error leaves a new, unloaded UserSignature in place.
		userinfo.us_signature = new UserSignature(); 
		
		try
		{
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.us_signature.mysqlInit(domain, username);
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
		        userinfo.us_signature.init(strCFPath);
	        else
	            userinfo.us_signature.init(strCFPath);
		}
		catch(Exception e)
		{
		}

		return userinfo;
	}
	
	// Builds the user info without checking the password
	public UserInfo createUserInfo(String username, String domain)
	{

	  	// Same loading sequence as auth but without the password, web-access and enabled checks,
	  	// so it returns null only when account loading throws.
	  	UserInfo userinfo= new UserInfo();
	  	userinfo.setUid(username);
		userinfo.is_first=true;
		userinfo.domain = domain;
		userinfo.str_cn = new StringBuffer(String.valueOf(username)).append("@").append(domain).toString();
		
		/**
			读取用户帐号信息，并判定
		*/
		String strCFPath;
		String strModulePath;
		
		
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("account.xml").toString();
				
		strModulePath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("module.xml").toString();
				
		userinfo.account = new UserAccount(); 
		try
		{
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.account.mysqlInit(domain, username,false,strModulePath);
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
		        userinfo.account.ldapInit(domain, username,true,strModulePath);
	        else
	        {
		        userinfo.account.init(strCFPath);
			    userinfo.account.m_UserModule = new UserModule();
			    userinfo.account.m_UserModule.init(strModulePath);
	        }
		}
		catch(Exception e)
		{
		    MailMain.s_log.log("0", Log.LOG_LEV_DEBUG, 1201,e.getMessage());
		    
            e.printStackTrace();
			return null;
		}
		
		userinfo.account.m_domain = domain;
		userinfo.account.username = username;
		
		/***************** 读取 profile.xml ***********/
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("profile.xml").toString();
				
		userinfo.profile = new UserProfile(); 
		
		try
		{
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.profile.mysqlInit(domain, username);		    
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
                userinfo.profile = userinfo.account.m_UserProfile;
	        else
	            userinfo.profile.init(strCFPath);
		}
		catch(Exception e)
		{
		}
		
		userinfo.setItems(userinfo.profile.items);
		
		/***************** 读取 signature.xml ***********/
		strCFPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append
				(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(username).append
				(SysConts.FILE_SEPARATOR).append("signature.xml").toString();
				
		userinfo.us_signature = new UserSignature(); 
		
		try
		{
		    if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
		        userinfo.us_signature.mysqlInit(domain, username);
		    else if(MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP)
		        userinfo.us_signature.init(strCFPath);
	        else
	            userinfo.us_signature.init(strCFPath);		        
		}
		catch(Exception e)
		{
		}

		return userinfo;
	}
	
	public void update(UserInfo userinfo) //DO NOTHING
	{
	    
	}
	
	/**
	 * Empty here, like update and log, so calls to it have no effect.
	 */
	public void saveMailbox(UserInfo userinfo)
	{
	}
	public void log(String cn, long l_time, String ip)
	{
	    
	}
}
