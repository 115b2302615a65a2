/*
 * Handles an administrator's form post that edits the mail server's configuration file. save first
 * checks the web session. It then loads the configuration afresh from conf/server.xml under the
 * server path and hands it to at most one section setter, chosen by the subtype parameter. Each
 * setter reads its section's request parameters, decodes them with Util.formatRequest using the
 * current MailMain.s_os encoding, converts them to int, boolean or String, and writes them into
 * the TMConfig object passed down from save. Some setters also copy new values into live static
 * settings in ServerConf, MailMain.s_config or MailMain.s_os; afterwards save writes the whole
 * TMConfig back and redirects to a success page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.mobile.sms.SendSMS;
import dorvetix.util.Listener;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;

/**
 * Holds only static methods: save is the entry point, and the set methods share the TMConfig
 * instance handed down from it rather than any field of this class.
 */
public class EditTMConfig
{

	/**
	 * Has nothing to set up, since every member is static and instances carry no state.
	 */
	public EditTMConfig()
	{
	}


	/**
	 * Runs the entry point for one form post. Both login checks come before the configuration is
	 * read, and each failure redirects and returns, so a rejected request never reads or writes
	 * server.xml.
	 */
	public static void save(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException
	{
		// Creates a session when none exists, so an id is always available; a brand-new session
		// will simply not be found in the session registry below.
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();

        // Only sessions registered with MailMain.s_sessionadmin may edit configuration; the return
        // after the redirect keeps the rest of the method from running on a response that has
        // already been committed.
        if(!MailMain.s_sessionadmin.hasSession(session_id)){
            response.sendRedirect("info/nologin.html");
            return;
        }
        // Fetched only after hasSession has confirmed the id, so getSession is asked for a session
        // known to exist.
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);

        // Runs before the userinfo check, so a request that then fails that check has still called
        // update on its MailSession.
        ms.update();


        //  get email account's UserInfo object
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		// Runs a second, independent check: the HTTP session must also carry a userinfo attribute,
		// not merely be registered.
		if(userinfo == null)
		{
			//  session timeout or login failed.
			response.sendRedirect("info/loginfail.html");
			return;
		}
		 
        // Reads server.xml anew on every request, so the object starts with the values currently
        // on disk; fields outside the chosen section keep those values and are written back
        // unchanged by tmc.save.
        TMConfig tmc =    getTMConfig();
		String strTemp = request.getParameter("subtype");
		// The comparisons below are exact and case-sensitive, so SMTP selects the SMTP listener
		// list while smtpserver selects the SMTP server settings, and the same pairing holds for
		// POP3 and IMAP4.
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		
		if(strTemp.equals("general"))
		{
			setGeneralValue(request, response, ms,tmc);
		}else if(strTemp.equals("sendmail"))
		{
			setSendMailValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("pop3server"))
		{
			setPop3ServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("imap4server"))
		{
			setImap4ServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("smtpserver"))
		{
			setSmtpServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("localmail"))
		{
			setLocalMailServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("queueserver"))
		{
			setQueueServerServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("antispam"))
		{
			setAntiSpamServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("webmail"))
		{
			setWebMailValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("DB"))
		{
			setDBValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("LDAP"))
		{
			setLDAPValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("SMTP"))
		{
			// The three listener subtypes share one method, and the string passed selects which
			// listener list in TMConfig is edited.
			setListener(request, response,ms,tmc,"SMTP");
		}else if(strTemp.equals("IMAP4"))
		{
			setListener(request, response,ms,tmc,"IMAP4");
		}else if(strTemp.equals("POP3"))
		{
			setListener(request, response,ms,tmc,"POP3");
		}else if(strTemp.equals("SA"))
		{
			setSAServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("AV"))
		{
			setAVServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("SMS"))
		{
			setSMSValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("filemanager"))
		{
			setFileManagerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("CTRL"))
		{
			setCTRLValue(request,  response,  ms,tmc);

		}else if(strTemp.equals("AUTHCENTER"))
		{
			setAUTHCENTERValue(request,  response,  ms,tmc);

		}else if(strTemp.equals("PLUGINSERVER"))
		{
			setPluginServerValue(request,  response,  ms,tmc);
		}else if(strTemp.equals("DISTRIBUTE"))
		{
			setDISTRIBUTE(request,  response,  ms,tmc);
		}else if(strTemp.equals("MMS"))
		{
			setMMSValue(request,  response,  ms,tmc);
		}
		// Runs for any subtype sent, including one that matched no branch, in which case the file
		// is rewritten with the values it was just loaded with.
		tmc.save();		
 		// Reached only when nothing above threw, so the success page is shown after the file has
 		// been written.
 		response.sendRedirect("info/sssuccess.html");			
	}

	
	/**
	 * Edits one entry of the SMTP, POP3 or IMAP4 listener list. The form names the entry by its
	 * original address and port (org_ip, org_port) and supplies new values (ip, port, ssl); a
	 * matching entry is removed and re-added with the new values, otherwise a new Listener is
	 * created and appended.
	 */
	public  static void setListener(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc,String listenerType)
	        throws ServletException, IOException
	{
		Listener tempLie = null;
		String org_ip = request.getParameter("org_ip");
		org_ip = Util.formatRequest(org_ip, MailMain.s_os, SysConts.New_InCharSet);
		
		String org_port = request.getParameter("org_port");
		org_port = Util.formatRequest(org_port, MailMain.s_os, SysConts.New_InCharSet);
		// Util.getInt4String turns the original port text into the int that findListener matches
		// on, together with org_ip.
		int iOrgPort = Util.getInt4String(org_port);
		
		String ip = request.getParameter("ip");
		ip = Util.formatRequest(ip, MailMain.s_os, SysConts.New_InCharSet);
		
		String port = request.getParameter("port");
		port = Util.formatRequest(port, MailMain.s_os, SysConts.New_InCharSet);
		int iPort = Util.getInt4String(port);

		String ssl = request.getParameter("ssl");
		ssl = Util.formatRequest(ssl, MailMain.s_os, SysConts.New_InCharSet);
		// The ssl flag goes through the same boolean conversion as the other flags in this class.
		boolean bSsl = Util.getBool4String(ssl);
		
		if(listenerType.equals("SMTP"))
		{
			// A found entry is removed now and appended again after its fields change, so an
			// edited listener moves to the end of its list. Example: editing the entry on original
			// port 25 to port 2525 removes it, sets port 2525, then adds it last.
			tempLie = tmc.ll_SMTP.findListener(org_ip,iOrgPort);
			if(tempLie != null)
			{
				tmc.ll_SMTP.alListener.remove(tempLie);
			}else
			{
				// When no entry matches the original address and port, the form is treated as
				// adding a new listener.
				tempLie = new Listener();	
			}			
		}else	if(listenerType.equals("POP3"))
		{
			tempLie = tmc.ll_POP3.findListener(org_ip,iOrgPort);
			if(tempLie != null)
			{
				tmc.ll_POP3.alListener.remove(tempLie);
			}else
			{
				tempLie = new Listener();	
			}			
		}else	if(listenerType.equals("IMAP4"))
		{
			tempLie = tmc.ll_IMAP4.findListener(org_ip,iOrgPort);
			if(tempLie != null)
			{
				tmc.ll_IMAP4.alListener.remove(tempLie);
			}else
			{
				tempLie = new Listener();	
			}			
		}
		
		// The same object is updated whether it was found or newly made; only ip, port and ssl are
		// set here.
		tempLie.ip = ip;
		tempLie.port = iPort;
		tempLie.ssl = bSsl;
		
		// Adds the entry back to the list it was taken from, matching the branch used for the
		// removal above.
		if(listenerType.equals("SMTP"))
		{
			tmc.ll_SMTP.alListener.add(tempLie);
	
		}else	if(listenerType.equals("POP3"))
		{
			tmc.ll_POP3.alListener.add(tempLie);
		}else	if(listenerType.equals("IMAP4"))
		{
			tmc.ll_IMAP4.alListener.add(tempLie);
		}
 
	}


	/**
	 * Stores the general section in tmc, then copies four of those values into ServerConf statics
	 * so the running server uses them without rereading the file. The copies must come after the
	 * parsing because they read from tmc.
	 */
	public static void setGeneralValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		String strTemp = request.getParameter("USER_AUTH_TYPE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// Text fields are stored as new String objects built from the decoded value.
		tmc.USER_AUTH_TYPE  = new String(strTemp);

		strTemp = request.getParameter("POSTMASTER");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.POSTMASTER  = new String(strTemp);
		
		strTemp = request.getParameter("ERRORS_ADMIN");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.ERRORS_ADMIN  = new String(strTemp);
		
		strTemp = request.getParameter("LOG_LEVEL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LOG_LEVEL  = new String(strTemp);
		
		strTemp = request.getParameter("SYS_DEFAULT_ENCODING");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SYS_DEFAULT_ENCODING  = new String(strTemp);
		
		strTemp = request.getParameter("SYS_MAILDIR");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SYS_MAILDIR  = new String(strTemp);
		
		strTemp = request.getParameter("SYS_BACKUP_PATH");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SYS_BACKUP_PATH  = new String(strTemp);
		
		strTemp = request.getParameter("SYS_LOG_DIRECTLY");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// Flags arrive as text, and which wording counts as true is decided by
		// Util.getBool4String.
		tmc.SYS_LOG_DIRECTLY  = Util.getBool4String(strTemp);
		
		strTemp = request.getParameter("SYS_LOG_MSGDETAIL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SYS_LOG_MSGDETAIL  = Util.getBool4String(strTemp);
		
		strTemp = request.getParameter("SYS_USE_TXTUSERCACHE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SYS_USE_TXTUSERCACHE  = Util.getBool4String(strTemp);

		strTemp = request.getParameter("SYS_CLEAR_TXTUSERCACHE_INTERVAL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// Numeric fields go through Util.getInt4String, so the value stored for blank or
		// non-numeric text is whatever that helper returns.
		tmc.SYS_CLEAR_TXTUSERCACHE_INTERVAL  = Util.getInt4String(strTemp);


		strTemp = request.getParameter("ALARM_MSGBOX_SIZE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.ALARM_MSGBOX_SIZE  = Util.getInt4String(strTemp);

		strTemp = request.getParameter("JOB_CLEAN_SPAMVIRUSMSG_INTERVAL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL  = Util.getInt4String(strTemp);
		
		strTemp = request.getParameter("JOB_AUTO_MAKEUSERINDEX_INTERVAL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.JOB_AUTO_MAKEUSERINDEX_INTERVAL  = Util.getInt4String(strTemp);

		strTemp = request.getParameter("JOB_SENDSOMETIME");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.JOB_SENDSOMETIME  = Util.getInt4String(strTemp);

		// Pushes these job timings, and the default encoding below, into ServerConf immediately;
		// the other general fields take effect only from the saved file.
		ServerConf.i_JOB_SENDSOMETIME = tmc.JOB_SENDSOMETIME ;
 		ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL =  tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
		ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = tmc.JOB_AUTO_MAKEUSERINDEX_INTERVAL;
		
		ServerConf.s_Default_Encoding = tmc.SYS_DEFAULT_ENCODING;	
	}

	/**
	 * Stores the MMS section in tmc only; unlike the SMS setter it changes no live setting, so the
	 * new values apply wherever the saved configuration is next read.
	 */
	public static void setMMSValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
	        throws ServletException, IOException
	{
		String strTemp = request.getParameter("WM_MMS_SEND_INTERVAL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_MMS_SEND_INTERVAL  = Util.getInt4String(strTemp);

		strTemp = request.getParameter("WM_MMS_ENABLE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_MMS_ENABLE  = Util.getBool4String(strTemp);

		strTemp = request.getParameter("WM_MMS_GATEWAY");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// Gateway, URL and send class are kept as the decoded text without conversion.
		tmc.WM_MMS_GATEWAY  = strTemp;

		strTemp = request.getParameter("WM_MMS_PORT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_MMS_PORT  = Util.getInt4String(strTemp);		

		strTemp = request.getParameter("WM_MMS_URL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_MMS_URL  = strTemp;

		strTemp = request.getParameter("WM_MMS_SENDCLASS");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_MMS_SENDCLASS  = strTemp;

		
	}

	/**
	 * Stores the SMS section and also applies it to the running server through ServerConf and
	 * MailMain.s_config. It ends by constructing a SendSMS when SMS is enabled and WM_SMS_SMSC is
	 * non-empty.
	 */
	public static void setSMSValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
	        throws ServletException, IOException
	{
		String strTemp = request.getParameter("WM_SMS_SEND_INTERVAL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_SMS_SEND_INTERVAL  = Util.getInt4String(strTemp);

		strTemp = request.getParameter("WM_SMS_ENABLE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_SMS_ENABLE  = Util.getBool4String(strTemp);

		strTemp = request.getParameter("WM_SMS_PORT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// The SMS port is kept as text rather than parsed as a number, unlike the baud rate below
		// it.
		tmc.WM_SMS_PORT  = strTemp;

		strTemp = request.getParameter("WM_SMS_BAUD_RATE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_SMS_BAUD_RATE  = Util.getInt4String(strTemp);

		strTemp = request.getParameter("WM_SMS_SMSC");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_SMS_SMSC  = strTemp;		

		strTemp = request.getParameter("WM_SMS_MAX_LEN");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.WM_SMS_MAX_LEN  = Util.getInt4String(strTemp);
		
		// Copies the interval and enable flag into ServerConf before the check at the end of this
		// method, which reads b_WM_SMS_ENABLE.
		ServerConf.i_WM_SMS_SEND_INTERVAL = tmc.WM_SMS_SEND_INTERVAL;
		ServerConf.b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;
 
		ServerConf.i_WM_SMS_SEND_INTERVAL = tmc.WM_SMS_SEND_INTERVAL;
		ServerConf.b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;	

		MailMain.s_config.s_WM_SMS_PORT = tmc.WM_SMS_PORT ;
		MailMain.s_config.i_WM_SMS_BAUD_RATE = tmc.WM_SMS_BAUD_RATE ;
		MailMain.s_config.str_WM_SMS_SMSC = tmc.WM_SMS_SMSC;
		// A length of zero or less falls back to 140: a form value of 0 gives i_SMS_MAX_LEN 140,
		// while 160 is used as given. The file itself keeps the converted form value, including 0.
		if(tmc.WM_SMS_MAX_LEN <= 0)
			MailMain.s_config.i_SMS_MAX_LEN = 140;
		else
			MailMain.s_config.i_SMS_MAX_LEN = tmc.WM_SMS_MAX_LEN;
			
		
		// Both conditions must hold; with SMS enabled but an empty WM_SMS_SMSC, no SendSMS is
		// created.
		if((ServerConf.b_WM_SMS_ENABLE == true) && !MailMain.s_config.str_WM_SMS_SMSC.equals(""))
			new SendSMS();
	}

	/**
	 * Stores the LDAP connection fields in tmc only; none of them is pushed to a live setting.
	 */
	public static void setLDAPValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		String strTemp = request.getParameter("LDAP_SERVER");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LDAP_SERVER  = new String(strTemp);
		
		strTemp = request.getParameter("LDAP_PORT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LDAP_PORT  = Util.getInt4String(strTemp);
		
		strTemp = request.getParameter("LDAP_BASE_DN");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LDAP_BASE_DN  = new String(strTemp);
		
		strTemp = request.getParameter("LDAP_ADMIN_DN");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LDAP_ADMIN_DN  = new String(strTemp);
		
		strTemp = request.getParameter("LDAP_PASSWORD");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.LDAP_PASSWORD  = new String(strTemp);
		
	}

	/**
	 * Stores the database driver, URL, credentials and pool limits in tmc; nothing here touches a
	 * live setting, so they apply wherever the saved file is next read.
	 */
	public static void setDBValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		String strTemp = request.getParameter("DB_DRIVER");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_DRIVER  = new String(strTemp);
		
		strTemp = request.getParameter("DB_URL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_URL  = new String(strTemp);
		
		strTemp = request.getParameter("DB_USER");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_USER  = new String(strTemp);
		
		strTemp = request.getParameter("DB_PASSWORD");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_PASSWORD  = new String(strTemp);
		
		strTemp = request.getParameter("DB_MAXCONN");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// The four pool limits are integers converted by Util.getInt4String.
		tmc.DB_MAXCONN = Util.getInt4String(strTemp);

		strTemp = request.getParameter("DB_IDLETIMEOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_IDLETIMEOUT= Util.getInt4String(strTemp);		
		strTemp = request.getParameter("DB_CHECKOUTTIMEOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_CHECKOUTTIMEOUT= Util.getInt4String(strTemp);
		strTemp = request.getParameter("DB_MAXCHECKOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DB_MAXCHECKOUT= Util.getInt4String(strTemp);		
	}

	/**
	 * Stores the distribute section in tmc only: listen size, timeout, port, thread limits,
	 * credentials, allowed and local addresses, and three enable flags.
	 */
	public static void setDISTRIBUTE(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		// The empty initial value is overwritten straight away by the first parameter read.
		String strTemp = "";
		
		strTemp = request.getParameter("DISTRIBUTE_LISTEN_SIZE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_LISTEN_SIZE = Util.getInt4String(strTemp);
		
		strTemp = request.getParameter("STD_DISTRIBUTE_TIMEOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.STD_DISTRIBUTE_TIMEOUT = Util.getInt4String(strTemp);


		strTemp = request.getParameter("DISTRIBUTE_PORT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_PORT = Util.getInt4String(strTemp);

		strTemp = request.getParameter("MAX_DISTRIBUTE_SERVER_THREADS");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.MAX_DISTRIBUTE_SERVER_THREADS = Util.getInt4String(strTemp);

 		strTemp = request.getParameter("MAX_DISTRIBUTE_CLIENT_THREADS");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.MAX_DISTRIBUTE_CLIENT_THREADS= Util.getInt4String(strTemp);

 		strTemp = request.getParameter("DISTRIBUTE_USERNAME");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_USERNAME= strTemp;

 		strTemp = request.getParameter("DISTRIBUTE_PASSWORD");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_PASSWORD= strTemp;

  		strTemp = request.getParameter("DISTRIBUTE_ALLOW_IP");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_ALLOW_IP= strTemp;

		strTemp = request.getParameter("DISTRIBUTE_LOCAL_IP");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_LOCAL_IP= strTemp;
		
   		strTemp = request.getParameter("DISTRIBUTE_SERVER_ENABLE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		// The server, client and send-by-nodes switches are independent booleans, each converted
		// on its own.
		tmc.DISTRIBUTE_SERVER_ENABLE =Util.getBool4String( strTemp );


    		strTemp = request.getParameter("DISTRIBUTE_CLIENT_ENABLE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_CLIENT_ENABLE =Util.getBool4String( strTemp );

   		strTemp = request.getParameter("DISTRIBUTE_SENDMAILBYNODES");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.DISTRIBUTE_SENDMAILBYNODES =Util.getBool4String( strTemp );

	}
	
	/**
	 * Stores the AUTHCENTER user, password, host and port in tmc. The inner braces only group the
	 * statements, and strTemp is declared outside them.
	 */
	public static void setAUTHCENTERValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		String strTemp = "";
		{
			strTemp = request.getParameter("AUTHCENTER_USER");
			strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
			tmc.AUTHCENTER_USER  = new String(strTemp);


			strTemp = request.getParameter("AUTHCENTER_PASSWORD");
			strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
			tmc.AUTHCENTER_PASSWORD  = new String(strTemp);


			strTemp = request.getParameter("AUTHCENTER_HOST");
			strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
			tmc.AUTHCENTER_HOST  = new String(strTemp);


			strTemp = request.getParameter("AUTHCENTER_PORT");
			strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
			tmc.AUTHCENTER_PORT = Util.getInt4String(strTemp);	        
		}
	   
	}	

	/**
	 * Stores the plugin server address as text and its port and timeout as ints, in tmc only.
	 */
	public static void setPluginServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		String strTemp = "";

		strTemp = request.getParameter("PLUGINSERVER_IP");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.PLUGINSERVER_IP  = strTemp;


		strTemp = request.getParameter("PLUGINSERVER_PORT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.PLUGINSERVER_PORT = Util.getInt4String(strTemp);	    
		
		strTemp = request.getParameter("PLUGINSERVER_TIMEOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.PLUGINSERVER_TIMEOUT = Util.getInt4String(strTemp);	        
	   
	}		
	
	
	/**
	 * Stores the outgoing-mail section: thread count, retry timing and limit, three flags, and the
	 * remote gateway settings.
	 */
	public static void setSendMailValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		String strTemp = request.getParameter("MAX_SMAIL_THREADS");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.MAX_SMAIL_THREADS  = Util.getInt4String(strTemp);
		

		strTemp = request.getParameter("SMAIL_RETRY_TIMEOUT");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_RETRY_TIMEOUT = Util.getInt4String(strTemp);

		strTemp = request.getParameter("SMAIL_RETRY_INCR_RATIO");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_RETRY_INCR_RATIO = Util.getInt4String(strTemp);		
		
		strTemp = request.getParameter("SMAIL_MAX_RETRY");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
 		tmc.SMAIL_MAX_RETRY = Util.getInt4String(strTemp);	

  		strTemp = request.getParameter("SMAIL_EXCEPTION_ENABLE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
 		tmc.SMAIL_EXCEPTION_ENABLE = Util.getBool4String(strTemp);	

		strTemp = request.getParameter("SMAIL_GROUP_CONFIRM_ALL");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
 		tmc.SMAIL_GROUP_CONFIRM_ALL= Util.getBool4String(strTemp);
		
        
		strTemp = request.getParameter("SMAIL_LOG_SESSION");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
 		tmc.SMAIL_LOG_SESSION = Util.getBool4String(strTemp);	 
 				
		// SMAIL_USE_REMOTEGATEWAY and SMAIL_REMOTEGATEWAY_AUTH are kept as text rather than
		// converted like the flags above, so whatever wording the form sends is stored as is.
		strTemp = request.getParameter("SMAIL_USE_REMOTEGATEWAY");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_USE_REMOTEGATEWAY  = strTemp;
		
		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_SERVER");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_SERVER  = strTemp;                  

		
		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_MAILADDRESS");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_MAILADDRESS  = strTemp;
		
		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_AUTH");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_AUTH  = strTemp ;

		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_USERNAME");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_USERNAME  = strTemp;

		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_PASSWORD");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_PASSWORD  = strTemp ;

		// The gateway retry and concurrency limits are ints converted by Util.getInt4String.
		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_MAX_RETRY");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_MAX_RETRY =Util.getInt4String( strTemp );

		strTemp = request.getParameter("SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE");
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		tmc.SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE =Util.getInt4String( strTemp );

 	}




	/**
	 * Uses the shared setIntValue, setStrValue and setBoolValue helpers, one call per field. Each
	 * parameter name here is identical to the field it fills, so adding a field means adding both
	 * the form input and a line here.
	 */
	public static void setPop3ServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		
		// Ports, limits, waits and intervals all come back as ints from setIntValue.
		tmc.POP3_BADLOGIN_WAIT  = setIntValue("POP3_BADLOGIN_WAIT",request,ms);
		tmc.MAX_POP3_THREADS = setIntValue("MAX_POP3_THREADS",request,ms);
		tmc.STD_POP3_TIMEOUT  =setIntValue("STD_POP3_TIMEOUT",request,ms);
		tmc.POP3_LISTEN_SIZE  = setIntValue("POP3_LISTEN_SIZE",request,ms);
		tmc.POP3_PORT  = setIntValue("POP3_PORT",request,ms);
		tmc.POP3_MIN_VIRT_MEM_SPACE  = setIntValue("POP3_MIN_VIRT_MEM_SPACE",request,ms);
		tmc.POP3_MAX_FAILURE_NUM   = setIntValue("POP3_MAX_FAILURE_NUM",request,ms);
		tmc.POP3_MAX_ACCESS_FREQ   = setIntValue("POP3_MAX_ACCESS_FREQ",request,ms);
		tmc.POP3_MAX_CUR_ACCESS   = setIntValue("POP3_MAX_CUR_ACCESS",request,ms);
		tmc.POP3_MAX_CMDNUM_BEFORE_AUTH   = setIntValue("POP3_MAX_CMDNUM_BEFORE_AUTH",request,ms);
		tmc.POP3_MAX_INVAILD_CMDNUM  = setIntValue("POP3_MAX_INVAILD_CMDNUM",request,ms);
		     
		// The greeting is stored as decoded text.
		tmc.POP3_HELLO_MESSAGE   = setStrValue("POP3_HELLO_MESSAGE",request,ms);
		tmc.POP3_LOG_SESSION = setBoolValue("POP3_LOG_SESSION",request,ms);   
		tmc.POP3_AGENT_RUN_INTERVAL  = setIntValue("POP3_AGENT_RUN_INTERVAL",request,ms);
		tmc.POP3_USE_SSL = setBoolValue("POP3_USE_SSL",request,ms);		
 	}

	/**
	 * Follows the same helper pattern as the POP3 section, but this section has no failure-count,
	 * memory, log-session or agent-interval fields.
	 */
	public static void setImap4ServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		
		tmc.IMAP4_BADLOGIN_WAIT  = setIntValue("IMAP4_BADLOGIN_WAIT",request,ms);
		tmc.MAX_IMAP4_THREADS = setIntValue("MAX_IMAP4_THREADS",request,ms);
		tmc.STD_IMAP4_TIMEOUT  =setIntValue("STD_IMAP4_TIMEOUT",request,ms);
		tmc.IMAP4_LISTEN_SIZE  = setIntValue("IMAP4_LISTEN_SIZE",request,ms);
		tmc.IMAP4_PORT  = setIntValue("IMAP4_PORT",request,ms);
	 
		tmc.IMAP4_MAX_ACCESS_FREQ   = setIntValue("IMAP4_MAX_ACCESS_FREQ",request,ms);
		tmc.IMAP4_MAX_CUR_ACCESS   = setIntValue("IMAP4_MAX_CUR_ACCESS",request,ms);
		tmc.IMAP4_MAX_CMDNUM_BEFORE_AUTH   = setIntValue("IMAP4_MAX_CMDNUM_BEFORE_AUTH",request,ms);
		tmc.IMAP4_MAX_INVAILD_CMDNUM  = setIntValue("IMAP4_MAX_INVAILD_CMDNUM",request,ms);
		     
		tmc.IMAP4_HELLO_MESSAGE   = setStrValue("IMAP4_HELLO_MESSAGE",request,ms);
		tmc.IMAP4_USE_SSL = setBoolValue("IMAP4_USE_SSL",request,ms);		
	
 	}
	

	/**
	 * Stores the CTRL listen size, timeout, port and thread limit, plus its credentials, allowed
	 * addresses and server address, in tmc only.
	 */
	public static void setCTRLValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		
		tmc.CTRL_LISTEN_SIZE   = setIntValue("CTRL_LISTEN_SIZE",request,ms);
		tmc.STD_CTRL_TIMEOUT    = setIntValue("STD_CTRL_TIMEOUT",request,ms);
		tmc.CTRL_PORT = setIntValue("CTRL_PORT",request,ms);
		tmc.MAX_CTRL_THREADS = setIntValue("MAX_CTRL_THREADS",request,ms);
		tmc.CTRL_USERNAME   = setStrValue("CTRL_USERNAME",request,ms);
		tmc.CTRL_PASSWORD   = setStrValue("CTRL_PASSWORD",request,ms);
		tmc.CTRL_ALLOW_IP   = setStrValue("CTRL_ALLOW_IP",request,ms);
		tmc.CTRL_SERVER_IP  = setStrValue("CTRL_SERVER_IP",request,ms);
        
 	}
	
	
	/**
	 * Stores the SMTP server section through the helpers: thread, recipient and size limits,
	 * policy flags, gateway and DNS settings, abuse limits and the local address. None of it is
	 * applied to a live setting.
	 */
	public static void setSmtpServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		tmc.MAX_SMTP_THREADS = setIntValue("MAX_SMTP_THREADS",request,ms);
		tmc.SMTP_MAX_RCPTS  = setIntValue("SMTP_MAX_RCPTS",request,ms);
		tmc.MAX_MTA_OPS  = setIntValue("MAX_MTA_OPS",request,ms);
		tmc.SMTP_ENABLE_AUTH  = setBoolValue("SMTP_ENABLE_AUTH",request,ms);
		tmc.STD_SMTP_TIMEOUT   = setIntValue("STD_SMTP_TIMEOUT",request,ms);
		tmc.SMTP_LISTEN_SIZE   = setIntValue("SMTP_LISTEN_SIZE",request,ms);
		tmc.SMTP_PORT   = setIntValue("SMTP_PORT",request,ms);
		tmc.SMTP_MAX_MESSAGE_SIZE   = setIntValue("SMTP_MAX_MESSAGE_SIZE",request,ms);
		tmc.SMTP_MIN_DISK_SPACE  = setIntValue("SMTP_MIN_DISK_SPACE",request,ms);
		tmc.SMTP_MIN_VIRT_MEM_SPACE  = setIntValue("SMTP_MIN_VIRT_MEM_SPACE",request,ms);  

		tmc.SMTP_CHECK_MAILER_DOMAIN = setBoolValue("SMTP_CHECK_MAILER_DOMAIN",request,ms); 
		tmc.SMTP_ALLOW_RELAY = setBoolValue("SMTP_ALLOW_RELAY",request,ms); 
		tmc.SMTP_ALLOW_VRFY = setBoolValue("SMTP_ALLOW_VRFY",request,ms); 
		tmc.SMTP_ALLOW_ETRN = setBoolValue("SMTP_ALLOW_ETRN",request,ms); 
		tmc.SMTP_ALLOW_NULL_SENDER = setBoolValue("SMTP_ALLOW_NULL_SENDER",request,ms); 

		// Gateways and the DNS host are stored as text, and any list format inside them is left to
		// whatever reads the file.
		tmc.SMTP_DEFAULT_SMTP_GATEWAYS = setStrValue("SMTP_DEFAULT_SMTP_GATEWAYS",request,ms);
		tmc.SMTP_SMART_DNS_HOST =setStrValue("SMTP_SMART_DNS_HOST",request,ms);
		
		
		tmc.PRIORITY_OS_DNS= setBoolValue("PRIORITY_OS_DNS",request,ms); 
		tmc.SMTP_HELLO_MESSAGE   = setStrValue("SMTP_HELLO_MESSAGE",request,ms);
		 
		tmc.SMTP_MAX_FAILURE_NUM   = setIntValue("SMTP_MAX_FAILURE_NUM",request,ms);
		tmc.SMTP_MAX_ACCESS_FREQ   = setIntValue("SMTP_MAX_ACCESS_FREQ",request,ms);
		tmc.SMTP_MAX_CUR_ACCESS   = setIntValue("SMTP_MAX_CUR_ACCESS",request,ms);
		tmc.SMTP_MAX_SESSION_CMD_NUM   = setIntValue("SMTP_MAX_SESSION_CMD_NUM",request,ms);
	 
		tmc.SMTP_LOG_SESSION = setBoolValue("SMTP_LOG_SESSION",request,ms); 

		tmc.SMTP_ENABLE_NOBODY = setBoolValue("SMTP_ENABLE_NOBODY",request,ms); 	
		tmc.SMTP_USE_SSL = setBoolValue("SMTP_USE_SSL",request,ms); 
		tmc.SMTP_ENABLE_SMART_SPAM_IP= setBoolValue("SMTP_ENABLE_SMART_SPAM_IP",request,ms); 
		tmc.SMTP_LOCAL_IP = setStrValue("SMTP_LOCAL_IP",request,ms);

 	}

	
	/**
	 * The localmail section holds only the thread count.
	 */
	public static void setLocalMailServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{
		tmc.LMAIL_THREADS  = setIntValue("LMAIL_THREADS",request,ms);
  		     
	}	

	
	/**
	 * Stores the RBL and RWL text plus four checking flags, in tmc only.
	 */
	public static void setAntiSpamServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.RBL  = setStrValue("RBL",request,ms);
		tmc.RWL  = setStrValue("RWL",request,ms);
		tmc.PERFORM_REVERSE_DNS_LOOKUP  =setBoolValue("PERFORM_REVERSE_DNS_LOOKUP",request,ms);
		tmc.VERIFY_HELO_DOMAIN  = setBoolValue("VERIFY_HELO_DOMAIN",request,ms);
		tmc.ENABLE_RBL  = setBoolValue("ENABLE_RBL",request,ms);
		tmc.ENABLE_RWL  = setBoolValue("ENABLE_RWL",request,ms);
		     
	}

	/**
	 * Stores the SA section; only SA_SPAMBOX is also copied to ServerConf, after tmc holds it.
	 */
	public static void setSAServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.SA_ENABLE  = setBoolValue("SA_ENABLE",request,ms);		
		tmc.SA_ENABLE_IN_SAME_DOMAIN  = setBoolValue("SA_ENABLE_IN_SAME_DOMAIN",request,ms);		

		tmc.SA_SPAM_VALUE  = setIntValue("SA_SPAM_VALUE",request,ms);
		tmc.SA_DELETE_VALUE  = setIntValue("SA_DELETE_VALUE",request,ms);
		tmc.SA_SPAMBOX  = setStrValue("SA_SPAMBOX",request,ms);

		tmc.SA_UPGRADE_URL  = setStrValue("SA_UPGRADE_URL",request,ms);

		tmc.SA_UPGRADE_INTERVAL  = setIntValue("SA_UPGRADE_INTERVAL",request,ms); 
		
		ServerConf.SA_SPAMBOX = tmc.SA_SPAMBOX;
	}
	
	/**
	 * Stores the AV section; only AV_VIRUSBOX is copied to ServerConf for the running server.
	 */
	public static void setAVServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.AV_ENABLE  = setBoolValue("AV_ENABLE",request,ms);
		tmc.AV_ENABLE_IN_SAME_DOMAIN  = setBoolValue("AV_ENABLE_IN_SAME_DOMAIN",request,ms);

		// The log flag is read like the two enable flags above it.
		tmc.AV_ENABLE_CLAMAV_LOG  = setBoolValue("AV_ENABLE_CLAMAV_LOG",request,ms);

		tmc.AV_VIRUSBOX  = setStrValue("AV_VIRUSBOX",request,ms);
		tmc.AV_FRESHDB_CHECKS  = setIntValue("AV_FRESHDB_CHECKS",request,ms);
		tmc.AV_FRESHDB_MAXATTEMPTS  = setIntValue("AV_FRESHDB_MAXATTEMPTS",request,ms);
		tmc.AV_FRESHDB_DATABASEMIRROR  = setStrValue("AV_FRESHDB_DATABASEMIRROR",request,ms);
		tmc.AV_FRESHDB_DNSDATABASEINFO  = setStrValue("AV_FRESHDB_DNSDATABASEINFO",request,ms);
		
		ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
	}	

	/**
	 * Stores the two queue settings in tmc only.
	 */
	public static void setQueueServerServerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.QUE_ARENA_SCAN_INTERVAL  = setIntValue("QUE_ARENA_SCAN_INTERVAL",request,ms);
		tmc.QUE_FS_DIRS_X_LEVEL  = setIntValue("QUE_FS_DIRS_X_LEVEL",request,ms);
        
	}		
	
	
	/**
	 * Stores the web mail section and applies most of it live through ServerConf and
	 * MailMain.s_os.
	 */
	public static void setWebMailValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.WM_MAX_ATTACHMENT_SIZE  = setIntValue("WM_MAX_ATTACHMENT_SIZE",request,ms);
		tmc.WM_MAX_INACTIVE_INTERVAL  = setIntValue("WM_MAX_INACTIVE_INTERVAL",request,ms);
		tmc.WM_WINDOW_SHOWTYPE   = setStrValue("WM_WINDOW_SHOWTYPE",request,ms);

		tmc.WM_IE_RECORD_MAC  = setBoolValue("WM_IE_RECORD_MAC",request,ms);

		tmc.WM_REGUSER_DIRECT = setBoolValue("WM_REGUSER_DIRECT",request,ms);
		
		tmc.WM_URIENCODING   = setStrValue("WM_URIENCODING",request,ms);

		// Copied after parsing, so ServerConf holds the same values that will be written to the
		// file.
		ServerConf.b_WM_IE_RECORD_MAC = tmc.WM_IE_RECORD_MAC;
		ServerConf.b_WM_REGUSER_DIRECT = tmc.WM_REGUSER_DIRECT;
		
		// Replaces the encoding passed to every formatRequest call in this class, so from the next
		// request on, all parameters, including the subtype read in save, are decoded with the
		// newly chosen WM_URIENCODING.
		MailMain.s_os =tmc.WM_URIENCODING;
		
		
		ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL ;
		ServerConf.i_WM_MAX_ATTACHMENT_SIZE  = tmc.WM_MAX_ATTACHMENT_SIZE;
		ServerConf.s_WM_WINDOW_SHOWTYPE= tmc.WM_WINDOW_SHOWTYPE;
	}	

	
	
	/**
	 * Stores the upload size limit and enable flag, and copies both into ServerConf.
	 */
	public static void setFileManagerValue(HttpServletRequest request, HttpServletResponse response, MailSession ms,TMConfig tmc)
        throws ServletException, IOException
	{

		tmc.FM_MAX_UPLOAD_FILESIZE = setIntValue("FM_MAX_UPLOAD_FILESIZE",request,ms);
		tmc.FM_ENABLE = setBoolValue("FM_ENABLE",request,ms);
		
		ServerConf.i_FM_MAX_UPLOAD_FILESIZE = tmc.FM_MAX_UPLOAD_FILESIZE;
		ServerConf.b_FM_ENABLE = tmc.FM_ENABLE;
	}	
		
	
	
	
 	/**
 	 * Builds the path from the mail server path, a conf directory and server.xml, joined with
 	 * SysConts.FILE_SEPARATOR, and returns a TMConfig filled by init from that file. Each call
 	 * returns a new object, so two requests never edit the same instance.
 	 */
 	public static TMConfig  getTMConfig()
	{
		String strServerPath = MailMain.s_config.getMailServerPath()
		        + SysConts.FILE_SEPARATOR
		        + "conf" + SysConts.FILE_SEPARATOR
		        + "server.xml";
        TMConfig tmc = new TMConfig();
        tmc.init(strServerPath);
		return(tmc);
	}	
 
	/**
	 * Reads the named parameter, decodes it with the current MailMain.s_os, converts it with
	 * Util.getInt4String and returns the result for the caller to assign. The starting value of 0
	 * is always replaced by the conversion.
	 */
	public static int setIntValue(String strParam,HttpServletRequest request, MailSession ms)
	{
		int iRet = 0;
		String strTemp = request.getParameter(strParam);
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		iRet = Util.getInt4String(strTemp);
		return(iRet);
    }

    /**
     * Returns the decoded text without conversion.
     */
    public static String setStrValue(String strParam,HttpServletRequest request, MailSession ms)
	{
 		String strTemp = request.getParameter(strParam);
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
 		return(strTemp);
    }

    /**
     * Works like setIntValue, but converts with Util.getBool4String.
     */
    public static boolean setBoolValue(String strParam,HttpServletRequest request, MailSession ms)
	{
 		String strTemp = request.getParameter(strParam);
		strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
		boolean b = Util.getBool4String(strTemp);
 		return(b);
    }
}
