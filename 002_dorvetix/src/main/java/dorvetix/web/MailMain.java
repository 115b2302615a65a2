/*
 * Runs the webmail servlet, which keeps its shared state in public static fields. init copies the
 * servlet init parameters into a new ServerConf, creates the webmail and api logs, opens an
 * optional log stream, picks a default encoding, empties the web-root temp directory and
 * initialises the remote API. The first request then finishes setup from the server settings
 * returned by EditTMConfig.getTMConfig. It copies them into s_config, loads i18n resources, starts
 * the session admin, SMS, MMS, database and jobs, and builds m_defaultMs. After that, each request
 * is routed on its type parameter to a static handler.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.dbpool.DBInit;
import dorvetix.i18n.ResourceManager;
import dorvetix.init.ConvertFromOthermail;
import dorvetix.init.InitTxtUser;
import dorvetix.job.JobManager;
import dorvetix.job.SendMMS;
import dorvetix.log.Log;
import dorvetix.mime.MimeType;
import dorvetix.mobile.sms.SendSMS;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.search.Engine;
import dorvetix.task.AllTask;
import dorvetix.util.ServerInfo;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;

/**
 * One servlet entry point handles every action. Because the state lives in static fields, it is
 * shared by all instances and request threads.
 */
public class MailMain extends HttpServlet
{
    /**
     * Holds the init parameters in its conf map and, after the first request, the values copied
     * from the server settings. Its bSetDefaultPath flag marks first-request setup as done.
     */
    public static ServerConf s_config;	//服务器配置
    public static SessionAdmin s_sessionadmin;
    public static Log s_log;
    public static Log s_ApiLog;
    public static Auth s_auth;
    
    /**
     * Set in init from server.lang or the JVM default language, then replaced by WM_URIENCODING
     * during first-request setup.
     */
    public static String      s_os;            //系统的默认编码方式
    /**
     * Opened only when the log init parameter names a file that can be created. A missing
     * parameter or an open failure is swallowed, leaving this and ps_log null.
     */
    public static FileOutputStream fos_log = null;
    public static PrintStream ps_log = null;
    public static Properties ads_prop = null;
    public static int s_i = 0;
    
    public static ResourceManager i18n_resmgr = null; //国际化资源
    
    public static boolean bSetDefaultPath = false;  //是否加载了服务器默认路径
    /**
     * Server settings captured during first-request setup; null until that setup has run.
     */
    public static TMConfig m_tmc;   //turbomail服务器设置
    public static ServerInfo m_serverinfo = new ServerInfo();    //服务器运行信息
    /**
     * Session built during first-request setup for a fixed placeholder user, with no HttpSession
     * attached and the default resource bundle.
     */
    public static MailSession m_defaultMs = null;
    /**
     * 初始化
     *
     * @param config
     * @exception ServletException
     */
    public void init(ServletConfig config) throws ServletException
    {
        MessageAdmin.noop();
        FileManager.init();
        MimeType.init();
        
        super.init(config); 
        
        // A fresh ServerConf is created on every init, while the logs below are created only if
        // they don't exist yet.
        s_config = new ServerConf();	    
        // Each init parameter is copied unchanged, so keys such as server.lang, server.temppath
        // and server.logpath are later read from conf.
        Enumeration xenum =  config.getInitParameterNames();     
        while (xenum.hasMoreElements())
        {
            String s = (String)xenum.nextElement();
            s_config.conf.put(s,config.getInitParameter(s));
        }
        if(s_log==null){
        	s_log = new Log("webmail");
        }
        
        if(s_ApiLog==null){
        	s_ApiLog = new Log("api");
        }
        // With no log parameter, new FileOutputStream(null) throws, and the catch leaves fos_log
        // and ps_log null.
        try
        {
            String filename = config.getInitParameter("log");
            fos_log = new FileOutputStream(filename);
            ps_log = new PrintStream(fos_log);         
                        
        } catch ( Exception e ) {}           
        
        try
        {
            // If InnerAuth can't be built, only a trace is printed and s_auth keeps its earlier
            // value, which is null on the first init.
            s_auth = new InnerAuth();
        } 
        catch ( Exception e )
        {
            e.printStackTrace();
        }        
        
        // An explicit server.lang wins. Otherwise the encoding is derived from the JVM default
        // locale's language through Util.langToEncoding.
        String serverlang = (String)s_config.conf.get("server.lang");
        String str_local = Locale.getDefault().getLanguage();
        if(serverlang == null){
            s_os = Util.langToEncoding(str_local);
        }else{
            s_os =new String(serverlang);
        }
        /**
         * 清空temp目录下的文件 
         */
        String temp_path;
        // getRealPath returns null when the container can't map the web root to a disk path, and
        // then no temp cleanup happens here.
        temp_path = config.getServletContext().getRealPath("/");    
        if( temp_path != null )
        {
            // Adds a separator only when one is missing, so both /srv/app/ and /srv/app become
            // /srv/app/temp.
            if( temp_path.endsWith( System.getProperty("file.separator"))){
                temp_path = new StringBuffer(String.valueOf(temp_path)).append("temp").toString();
            }else{
                temp_path = new StringBuffer(String.valueOf(temp_path)).append(System.getProperty("file.separator")).append("temp").toString();
            }
            cleanTempPath(temp_path);            
        }
        
        // Runs last, after config, logs, auth and encoding have been set.
        RemoteAPIServer.init(config);
    }

    /**
     * 处理get 和post请求!
     * 
     *
     * @param request
     * @param response
     * @exception ServletException
     * @exception IOException
     */
    public void service(
                         HttpServletRequest request,
                         HttpServletResponse response)
    throws ServletException, IOException
    {
        // Read on every request, but used only by the one-time setup below.
        String path = request.getRealPath("/");
        // One-time setup, done lazily on the first request because the real path comes from the
        // request. It runs under a lock and counts as done only once it has completed, so
        // concurrent first requests wait for it and a failed setup is tried again by the next one.
        if( !s_config.bSetDefaultPath )    //加载路径
        synchronized( MailMain.class )
        {
        // Checked again inside the lock so that a thread which waited for another's setup does not
        // repeat it.
        if( !s_config.bSetDefaultPath )
        {    
            // Sets the server paths from the request's web root, then empties the temp directory
            // that s_config now reports.
            s_config.setDefaultPath(path);
            cleanTempPath(s_config.getTempPath());        
            
            TMConfig tmc = EditTMConfig.getTMConfig(); //获取服务器设置
            
            if(tmc.SYS_MAILDIR == null
            || tmc.SYS_MAILDIR.equals("")){
            }else{
                // One trailing separator is trimmed, so /data/mail/ becomes /data/mail. A null or
                // empty SYS_MAILDIR leaves the mail directory as it was.
                if(tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR)){
                    String strTempMaildir = tmc.SYS_MAILDIR.substring(0,tmc.SYS_MAILDIR.length()-1); 
                    s_config.setMailDirPath(strTempMaildir);
                }else{
                    s_config.setMailDirPath(tmc.SYS_MAILDIR);
                }
            }
            
            // The backup path is handled the same way: null or empty leaves it unchanged, and one
            // trailing separator is removed.
            if(tmc.SYS_BACKUP_PATH == null
            || tmc.SYS_BACKUP_PATH.equals("")){
                
            }else{
                if(tmc.SYS_BACKUP_PATH.endsWith(SysConts.FILE_SEPARATOR)){
                    String strTempMaildir = tmc.SYS_BACKUP_PATH.substring(0,tmc.SYS_BACKUP_PATH.length()-1); 
                    s_config.setBackupPath(strTempMaildir);
                }else{
                    s_config.setBackupPath(tmc.SYS_BACKUP_PATH);
                }
            }


            
            // The following assignments copy settings straight into s_config fields, with no
            // checks or conversion.
            s_config.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
            s_config.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
                    
            s_config.b_WM_IE_RECORD_MAC = tmc.WM_IE_RECORD_MAC;
            s_config.b_WM_REGUSER_DIRECT = tmc.WM_REGUSER_DIRECT;
            s_config.s_WM_WINDOW_SHOWTYPE = tmc.WM_WINDOW_SHOWTYPE;
            
            s_config.SA_SPAMBOX = tmc.SA_SPAMBOX;
            s_config.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
            s_config.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
            s_config.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = tmc.JOB_AUTO_MAKEUSERINDEX_INTERVAL;
            s_config.i_JOB_SENDSOMETIME = tmc.JOB_SENDSOMETIME;
            
            s_config.s_Default_Encoding = tmc.SYS_DEFAULT_ENCODING;
            
            // Overrides the encoding chosen in init with the configured URI encoding.
            s_os = tmc.WM_URIENCODING;
                 
            m_tmc = tmc; 
            // Each log gets its level before init is called on it.
            s_log.setLevel(tmc.LOG_LEVEL);
            s_log.init();
            s_ApiLog.setLevel(tmc.LOG_LEVEL);
            s_ApiLog.init();
            // The null check starts the session admin only once, even when a failed setup is
            // retried on a later request.
            if( s_sessionadmin == null )
            {
                s_sessionadmin = new SessionAdmin();
                s_sessionadmin.start();
            }
			// The resource directory is <mail server path>/conf/resource, and the file
			// resource.conf sits inside it.
			String sResFilePath = new StringBuffer(String.valueOf(s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("resource").toString();
			String sResFile = new StringBuffer(String.valueOf(s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("resource").append(SysConts.FILE_SEPARATOR).append("resource.conf").toString();
			try
			{															
				// A load failure is only printed. Startup continues, and later code still reads from
				// i18n_resmgr.
				i18n_resmgr = new ResourceManager();
				i18n_resmgr.load(sResFilePath,sResFile);
			} catch (Exception e)
			{ 
				e.printStackTrace();
			}  
	
            
			s_config.i_WM_SMS_SEND_INTERVAL = tmc.WM_SMS_SEND_INTERVAL;

			s_config.b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;
			s_config.s_WM_SMS_PORT = tmc.WM_SMS_PORT;
			s_config.i_WM_SMS_BAUD_RATE = tmc.WM_SMS_BAUD_RATE;
			s_config.str_WM_SMS_SMSC = tmc.WM_SMS_SMSC;
			s_config.i_WM_MMS_SEND_INTERVAL = tmc.WM_MMS_SEND_INTERVAL;
			s_config.b_WM_MMS_ENABLE = tmc.WM_MMS_ENABLE;
			s_config.s_WM_MMS_GATEWAY = tmc.WM_MMS_GATEWAY;
			s_config.i_WM_MMS_PORT = tmc.WM_MMS_PORT;
			s_config.s_WM_MMS_URL = tmc.WM_MMS_URL;
			// A non-empty WM_MMS_SENDCLASS is loaded by name and built with its no-argument
			// constructor. If the class is missing or not a dorvetix.mobile.mms.SendMMS, only a
			// trace is printed and the current sender is kept.
			if(tmc.WM_MMS_SENDCLASS != null
					&& !tmc.WM_MMS_SENDCLASS.equals("") )
			{
				try
				{
					SendMMS.m_SendMMS = (dorvetix.mobile.mms.SendMMS)Class.forName(tmc.WM_MMS_SENDCLASS).newInstance();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			s_config.i_FM_MAX_UPLOAD_FILESIZE = tmc.FM_MAX_UPLOAD_FILESIZE;
			s_config.b_FM_ENABLE = tmc.FM_ENABLE;
			
			s_config.i_CTRL_PORT = tmc.CTRL_PORT;
			s_config.s_CTRL_USERNAME =  tmc.CTRL_USERNAME;
			s_config.s_CTRL_PASSWORD =  tmc.CTRL_PASSWORD;
			s_config.s_CTRL_SERVER_IP =  tmc.CTRL_SERVER_IP;
			
			// Only the exact strings AUTHCENTER and LDAP select those types; any other value
			// selects the text type.
			if(tmc.USER_AUTH_TYPE.equals( "AUTHCENTER"))
			{
				s_config.i_AUTHTYPE =  Auth.AUTHTYPE_AUTHCENTER;
			} else if(tmc.USER_AUTH_TYPE.equals( "LDAP"))
			{
				s_config.i_AUTHTYPE =  Auth.AUTHTYPE_LDAP;
			} 
			else
			{
				s_config.i_AUTHTYPE =  Auth.AUTHTYPE_TXT;
			}
			
			// A zero or negative length falls back to 140, so 0 gives 140 while 70 stays 70.
			if(tmc.WM_SMS_MAX_LEN <= 0)
			    s_config.i_SMS_MAX_LEN = 140;
			else
			    s_config.i_SMS_MAX_LEN = tmc.WM_SMS_MAX_LEN;
		    
			// start send sms service 
			if(s_config.b_WM_SMS_ENABLE)
			{
			    // SMS sending starts only when it is enabled and an SMSC is set. The SendSMS
			    // object created is not stored.
			    if(!s_config.str_WM_SMS_SMSC.equals("")){
					new SendSMS();
			    }
			}
			
			try
            {
			    // The database pool is initialised and tested only for the authcenter type. A
			    // failure is logged with code 1200 and setup goes on.
			    if(s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER)
                {
				    DBInit.init();
				    DBInit.test();
                }
            }catch(Exception e){s_log.log("0",Log.LOG_LEV_ERROR,1200,e.getMessage());}
            // The lock directory is <mail server path>/locks/search. It is created if absent
            // (mkdir makes only the last level) or else emptied of locks left from a previous run.
            String sLockDir = new StringBuffer(String.valueOf(s_config.getMailServerPath())).
            append(SysConts.FILE_SEPARATOR).
            append("locks").
            append(SysConts.FILE_SEPARATOR).
            append("search").toString();
            File flock = new File(sLockDir);
            if(!flock.exists()){
                flock.mkdir();
            }else{
                Util.cleanDir(flock);//清除原有锁
            }
            // Placeholder user for the default session. The MailSession constructor also creates a
            // temp subdirectory named 0.
            UserInfo tempUserinfo = new UserInfo();            
            tempUserinfo.domain = "a.com";
            tempUserinfo.setUid("a1");
            m_defaultMs = new MailSession("0",tempUserinfo);
            // Uses the first local IP address if any is found, otherwise the loopback address.
            ArrayList alIP = Util.getAllIPAddresses();
            if(alIP != null
            && alIP.size()>0)
                m_defaultMs.Remote_addr = (String)alIP.get(0);
            else
                m_defaultMs.Remote_addr = "127.0.0.1";
            m_defaultMs.Header_user_agent = "firefox";
            m_defaultMs.encoding = SysConts.New_InCharSet;
            m_defaultMs.httpsession = null;
            // Reads i18n_resmgr, which exists here even if its load failed, because it is
            // constructed before load is called.
            m_defaultMs.resource = i18n_resmgr.getDefault("") ;
            // The Lucene lock directory property is set before stale lock files are cleaned and
            // before the jobs start.
            System.setProperty("org.apache.lucene.lockDir",sLockDir);
            Engine.cleanLockFile();            
            JobManager.startAllJob();
            s_config.bSetDefaultPath = true;
        }
        }
		
		// -------------------------------------------------
		// 根据请求类型分别处理
		// -------------------------------------------------
		String type = request.getParameter("type");
        // type is compared against fixed names in order. A value matching none of them falls
        // through with nothing written to the response.
        if( type.equals("login")) 		        Login.login(request,response); 
        else if( type.equals("logout"))         Logout.doGet(request,response); 
        else if( type.equals("showmsg"))        ShowMsg.show(request,response); 
        else if( type.equals("msgcontent"))     MsgContent.show(request,response); 
        else if( type.equals("sendmail"))       SendMail.doPost(request,response,SendMail.ACTION_SENDMAIL); 
        else if( type.equals("sendsometime"))	SendMail.doPost(request,response,SendMail.ACTION_SENDSOMETIME);
        else if( type.equals("savedraft"))		SendMail.doPost(request,response,SendMail.ACTION_SAVEDRAFT);
        else if( type.equals("notification"))	SendMail.doPost(request,response,SendMail.ACTION_NOTIFICATION);
        else if( type.equals("preview"))        SendMail.doPost(request,response,SendMail.ACTION_PREVIEW); 
        else if( type.equals("resend"))        SendMail.resend(request,response); 
        else if( type.equals("vieworg"))        ViewOrg.show(request,response); 
        else if( type.equals("index"))          response.sendRedirect("login.jsp"); 
        else if( type.equals("gf") || type.equals("gl") || type.equals("gbp") || type.equals("file_gf") || type.equals("outaddr") || type.equals("downmail") || type.equals("vf"))            GetFile.getfile(request,response); 
        else if( type.equals("profile"))        Profile.update(request,response); 
        else if( type.equals("changepwd"))       ChangePwd.change(request,response); 
        else if( type.equals("saveaddr"))       EditAddress.edit(request,response); 
        else if( type.equals("deladdr"))        EditAddress.del(request,response);
        else if( type.equals("deladdrfolder"))        EditAddress.delfoler(request,response);
        else if( type.equals("addfolder"))      EditFolder.add(request,response); 
        else if( type.equals("renamefolder"))   EditFolder.rename(request,response); 
        else if( type.equals("delfolder"))      EditFolder.del(request,response); 
        else if( type.equals("editfilter"))     EditFilter.doPost(request,response); 
        else if( type.equals("delfilter"))      EditFilter.del(request,response); 
        else if( type.equals("msaveuser"))    EditUserAccount.save(request,response);
        else if( type.equals("msavedomain"))    EditDomain.save(request,response);
        else if( type.equals("savetmc"))    EditTMConfig.save(request,response);
        else if( type.equals("reguser"))    RegUser.save(request,response);
        else if( type.equals("mnewbackup"))    BackupAdmin.save(request,response);
        else if( type.equals("muploadbackup"))    BackupAdmin.upload(request,response);
        else if( type.equals("mrestorebackup"))    BackupAdmin.restore(request,response);
        else if( type.equals("msaveusergroup"))    EditUserGroup.save(request,response);
        else if( type.equals("msavelic"))    EditLicence.save(request,response);
        else if( type.equals("msavebwlist"))    EditBWAddress.save(request,response);
        else if( type.equals("savepop3agent"))    POP3AgentAdmin.edit(request,response);
        else if( type.equals("delpop3agent"))    POP3AgentAdmin.del(request,response);
        else if( type.equals("msavecert"))    CertAdmin.edit(request,response);
        else if( type.equals("msavecm"))    CustomMessageAdmin.edit(request,response);
        else if( type.equals("mdelcert"))    CertAdmin.del(request,response);
        else if( type.equals("mdelcm"))    CustomMessageAdmin.del(request,response);
        else if( type.equals("msavelistener"))    EditTMConfig.save(request,response);
        else if( type.equals("testsms"))    new TestSMS().service(request,response);
        else if( type.equals("search"))         Engine.service(request,response,false);
        else if( type.equals("adsearch"))       Engine.service(request,response,true);
        else if( type.equals("savemailaddr"))       EditAddress.addFromMailAddress(request,response);
        else if( type.equals("savemailbl"))         EditBWAddress.addFromMailAddress(request,response);
        else if( type.equals("savemessagephrase"))  MessagePhraseAdmin.edit(request,response);
        else if( type.equals("delmessagephrase"))  MessagePhraseAdmin.del(request,response);
        else if( type.equals("file_upload"))        TFileAdmin.uploadFile(request,response);
        else if( type.equals("printview"))             ShowMsg.printview(request,response);
        else if( type.equals("refreshclient"))             RefreshClient.refresh(request,response);
        else if( type.equals("inittxtuser_upload"))             InitTxtUser.upload(request,response);
        else if( type.equals("msglist"))             MsgList.list(request,response);
        else if( type.equals("attach"))             AttAction.doAction(request,response);
        else if( type.equals("att2netdisk"))             GetFile.att2netdisk(request,response);
        else if( type.equals("convertothermail"))             ConvertFromOthermail.doConvert(request,response);
        else if( type.equals("msavepatchuser"))             EditUserAccount.savepatch(request,response);
        else if( type.equals("mresetuserspace"))             EditUserAccount.resetuserspace(request,response);
        else if( type.equals("mallresetuserspace"))             EditUserAccount.resetAllUserSpace(request,response);
        else if( type.equals("mregtaskagree"))             AllTask.regtaskagree(request,response);
        else if( type.equals("fielddefine"))             InAddr.fieldDefineUpload(request,response);
        else if( type.equals("inaddr"))             InAddr.upload(request,response);
        else if( type.equals("initcreateuser"))             InitTxtUser.doInit(request,response);
		else if( type.equals("editcontrolitem"))        NetworkControlAdmin.doPost(request,response); 
        else if( type.equals("delcontrolitem"))        NetworkControlAdmin.del(request,response);
        else if(type.equals("init")){
			//redirect uri;
			String strURL = request.getRequestURI();
			// Redirects to the directory part of the request URI, so /mail/servlet/main becomes
			// /mail/servlet/. A URI with no slash is used unchanged, and a null or empty one
			// redirects to /.
			if(strURL == null)
				strURL = "";

			int iIndex = strURL.lastIndexOf("/");
			if(iIndex>=0)
			{
                try{
                   strURL = strURL.substring(0,iIndex+1);
                }catch(Exception e){strURL="";}
			}

			if(strURL.equals(""))
				response.sendRedirect("/");
			else
                response.sendRedirect(strURL);
        }else if(type.equals("api"))
        {        	
        	// Remote API calls share this entry point and are passed on whole.
        	RemoteAPIServer.service(request,response);
        }else if(type.equals("msavenode"))
        {        	
            EditNodes.save(request,response);
        }
        else if(type.equals("savevirtualdomain"))
        {        	
            EditVirtualDomain.save(request,response);
        }
    }

    /**
     * 返回servlet信息
     * 
     *
     * @return String
     */
    public String getServletInfo()
    {
        return "ListMail Information";
    }
    public void notype(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
    }
    /**
     * Deletes each entry under temp_path with Util.deleteDir but keeps the directory itself. If
     * the path is missing or not a directory, listFiles returns null and the exception is
     * swallowed.
     */
    private void cleanTempPath(String temp_path){
        File file = new File(temp_path);
        try{
            File files[] = file.listFiles();
            for(int i = 0 ; i<files.length;i++)
            {
                Util.deleteDir(files[i]);
            }
        }catch(Exception e){}
    }
    /**
     * Fills server.temppath and server.logpath in conf with defaults under rootPath, but only when
     * the key is present and blank; absent keys stay absent. rootPath is joined without a
     * separator, so /web/ gives /web/temp and /web/temp<sep>log.
     */
    private void setDefaultPath(String rootPath){
        String strTemp = "";        
        strTemp = (String)s_config.conf.get("server.temppath");
        
        if(strTemp!=null)
        {
            strTemp = strTemp.trim();
            if(strTemp.equals(""))
            {
                strTemp = new StringBuffer(String.valueOf(rootPath)).
                append("temp").toString();
                s_config.conf.put("server.temppath",new String(strTemp) );
            }
        }
        strTemp = (String)s_config.conf.get("server.logpath");
        if(strTemp!=null)
        {
            strTemp = strTemp.trim();
            if(strTemp.equals(""))
            {
                strTemp = new StringBuffer(String.valueOf(rootPath)).
                append("temp").
                append(SysConts.FILE_SEPARATOR).
                append("log").toString();
                s_config.conf.put("server.logpath",new String(strTemp) );
            }
            
        }
        strTemp = (String)s_config.conf.get("server.logpath");
        if(strTemp!=null)
        {
            strTemp = strTemp.trim();
            if(strTemp.equals(""))
            {
                strTemp = new StringBuffer(String.valueOf(rootPath)).
                append("temp").
                append(SysConts.FILE_SEPARATOR).
                append("log").toString();
                s_config.conf.put("server.logpath",new String(strTemp) );
            }
        }
    }
}
