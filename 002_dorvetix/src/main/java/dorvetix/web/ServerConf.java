/*
 * Holds the web mail server's settings: a Properties table read through getters that turn missing
 * keys into empty strings, plus many static run-time options with built-in defaults. Directories
 * for accounts, spool, temp and backup are built from the mail server path and cached on first
 * use, so later changes to conf no longer reach them. setDefaultPath fills empty path keys from a
 * base directory and creates the certificate log directory. It then loads native libraries through
 * initLibrary, which also sets OSType.
 */
package dorvetix.web;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import dorvetix.util.SysConts;

public class ServerConf
{

  /**
   * Keys such as "server.temppath" and "server.mailserverpath" are read by the getters below, and
   * setDefaultPath fills them in when they are empty.
   */
  public Properties conf = null;
  /**
   * Only getBackupPath reads this field directly. It keeps this initial value until
   * getMailDirPath, getSpoolLocalPath, getSpoolMessagePath or getServerTempPath copies
   * "server.mailserverpath" into it.
   */
  private String MailServerPath = "m:\\turbomail";
  public String DomainsPath = "";
  public String MailDirPath = null;
  public String SpoolLocalPath = null;
  public String SpoolMessagePath = null;
  /**
   * getOSEngian returns one of these two codes.
   */
  private static int BIG_ENGIAN = 0;
  private static int LITTLE_ENGIAN = 1;

  public static String version = "3.8.3";
  public static String buildtime = "200609102110";
  public static String m_ServerHost = "";
  //Run param config
  public static String s_Default_Encoding = "GBK";
  /**
   * Measured in megabytes; getMaxAttachSize turns it into bytes.
   */
  public static int i_WM_MAX_ATTACHMENT_SIZE = 5;
  /**
   * Measured in seconds; getSessionTimeout turns it into milliseconds.
   */
  public static int i_WM_MAX_INACTIVE_INTERVAL = 310;
  public static boolean b_WM_IE_RECORD_MAC = false;
  public static boolean b_WM_REGUSER_DIRECT = true;
  public static String s_WM_WINDOW_SHOWTYPE = "0";
  public static int i_WM_SMS_SEND_INTERVAL = -1;
  public static boolean b_WM_SMS_ENABLE = false;
  public String s_WM_SMS_PORT = "com1:";
  public int i_WM_SMS_BAUD_RATE = 9600;
  public String str_WM_SMS_SMSC = "";
  public int i_SMS_MAX_LEN = 140;
  public int i_WM_MMS_SEND_INTERVAL = 10;
  public boolean b_WM_MMS_ENABLE = false;
  public String s_WM_MMS_GATEWAY = "10.0.0.172";
  public int i_WM_MMS_PORT = 9201;
  public String s_WM_MMS_URL = "http://mmsc.monternet.com";
  public static int i_FM_MAX_UPLOAD_FILESIZE = 5;
  public static boolean b_FM_ENABLE = false;
  public static int i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;
  public static int i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;
  public static int i_JOB_SENDSOMETIME = 10;
  //Ctrl config
  public static int i_CTRL_PORT = 9870;
  public static String s_CTRL_USERNAME = "";
  public static String s_CTRL_PASSWORD = "";
  public static String s_CTRL_SERVER_IP = "";
  //垃圾邮件和病毒邮件信箱
  public static String AV_VIRUSBOX = "postmaster@root";
  public static String SA_SPAMBOX = "postmaster@root";
  public static String NOBODY = "nobody@root";
  public static int SYS_PASSWORD_TYPE_INNER = 0;
  public static int SYS_PASSWORD_TYPE_MD5 = 1;
  /**
   * Starts as the inner type (0); SYS_PASSWORD_TYPE_MD5 is the other code.
   */
  public static int CURRENT_SYS_PASSWORD_TYPE = SYS_PASSWORD_TYPE_INNER;
  public static int UsersPerPage = 100;
  /**
   * 1 when the file separator is a backslash, 2 otherwise; initLibrary assigns it in every branch.
   */
  public static int OSType = 1;

  /**
   * Runs once when the class loads. If the local address cannot be resolved, the exception is
   * dropped and m_ServerHost stays "".
   */
  static
  {
    try
    {
      m_ServerHost = InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception e)
    {}
  }

  public ServerConf()
  {
      conf = new Properties();
  }

  public String getTempPath()
  {
    String value = (String) conf.get("server.temppath");    
    if (value == null)
      value = "";
    return value;
  }

  public String getLogPath()
  {
    String value = (String) conf.get("server.logpath");
    if (value == null)
      value = "";
    return value;
  }

  public long getSessionTimeout()
  {
    long temp_l = 0L;

    // A zero or negative setting falls back to 300000 ms (five minutes). The default of 310
    // seconds gives 310000 ms.
    if (this.i_WM_MAX_INACTIVE_INTERVAL <= 0)
    {
      temp_l = 300000L;
    }
    else
    {
      temp_l = this.i_WM_MAX_INACTIVE_INTERVAL * 1000;
    }
    return temp_l;
  }

  public String getDomainsPath()
  {
    String value =(String) conf.get("server.domainspath");
    if(value == null)
    	value = "";
    return value;
  }
  
  private String BackupPath = null;
  public void setBackupPath(String newBackupPath)
  {
	  BackupPath = newBackupPath;
  }

  public String getBackupPath()
  {
    // setBackupPath, or an earlier call, sets the cached value; only the first uncached call
    // builds it.
    if (BackupPath != null)
    {
      return BackupPath;
    }
    String value = MailServerPath + SysConts.FILE_SEPARATOR + "backup";
    BackupPath = value;
    return value;
  }
  
  public String getCertManagerLog()
  {
    String value = (String) conf.get("server.certmanagerlog");
    if (value == null)
      value = "";
    return value;
  }

  
  public String getMailServerPath()
  {
    String value = (String) conf.get("server.mailserverpath");
    if (value == null)
      value = "";
    return value;
  }

  /**
   * The comparison ignores case, so "big_engian" also returns BIG_ENGIAN (0). A missing key or any
   * other text returns LITTLE_ENGIAN (1).
   */
  public int getOSEngian()
  {
    String value = (String) conf.get("server.osengian");
    if (value == null)
    {
      value = "LITTLE_ENGIAN";
    }
    if (value.toUpperCase().equals("BIG_ENGIAN"))
    {
      return BIG_ENGIAN;
    }
    else
    {
      return LITTLE_ENGIAN;
    }
  }

  /**
   * A value set here is returned by getMailDirPath, and the path is no longer built from conf.
   */
  public void setMailDirPath(String newMaildir)
  {
    MailDirPath = newMaildir;
  }
  public String getMailDirPath()
  {
    if (MailDirPath != null)
    {
      return MailDirPath;
    }

    // The field is overwritten here, which also changes what a later getBackupPath builds.
    MailServerPath = (String) conf.get("server.mailserverpath");

    // Example: a mail server path of "/srv/mail" with separator "/" gives "/srv/mail/accounts".
    String value = MailServerPath + SysConts.FILE_SEPARATOR + "accounts";
    MailDirPath = value;
    return value;
  }

  public String getSpoolLocalPath()
  {
    if (SpoolLocalPath != null)
    {
      return SpoolLocalPath;
    }

    MailServerPath = (String) conf.get("server.mailserverpath");
    String value = MailServerPath + SysConts.FILE_SEPARATOR + "spool" + SysConts.FILE_SEPARATOR +
    "local";
    SpoolLocalPath = value;
    return value;
  }

  public String getSpoolMessagePath()
  {
    if (SpoolMessagePath != null)
    {
      return SpoolMessagePath;
    }
    MailServerPath = (String) conf.get("server.mailserverpath");
    String value = MailServerPath + SysConts.FILE_SEPARATOR + "spool" + SysConts.FILE_SEPARATOR +
    "message";
    SpoolMessagePath = value;
    return value;
  }

  private String ServerTempPath = null;

  public String getServerTempPath()
  {
    if (ServerTempPath != null)
    {
      return ServerTempPath;
    }
    MailServerPath = (String) conf.get("server.mailserverpath");

    String value = MailServerPath + SysConts.FILE_SEPARATOR + "temp";
    ServerTempPath = value;
    return value;
  }

  private int m_iSerail = 0;
  /**
   * Gives a unique file path under the server temp directory.
   */
  public String getServerTempFile()
  {
    String strPath = getServerTempPath();
    if (strPath == null)
    {
      return null;
    }
    String filename = "";
    // The lock makes reading and incrementing the counter one step, so two threads in the same
    // millisecond get different serials.
    synchronized (this)
    {
      // The counter wraps to 0 once it exceeds 20000000.
      if (m_iSerail > 20000000)
      {
        m_iSerail = 0;
      }
      // Example: time 1000 with serial 12 gives "wm.100012".
      filename = "wm." + String.valueOf(System.currentTimeMillis())
          + String.valueOf(m_iSerail);
      m_iSerail++;
    }
    strPath = strPath + SysConts.FILE_SEPARATOR + filename;
    return strPath;
  }
  public int getMaxAttachSize()
  {
    // Zero or negative returns -1. Otherwise megabytes become bytes, so the default 5 gives
    // 5242880.
    if (i_WM_MAX_ATTACHMENT_SIZE <= 0)
    {
      return -1;
    }
    return 1024 * 1024 * i_WM_MAX_ATTACHMENT_SIZE;
  }
  
  public volatile boolean bSetDefaultPath = false;
  /**
   * Fills in any empty path settings relative to curPath, then loads the native libraries. The
   * log path defaults to "log" beside the temp folder (which is emptied at startup), the log file
   * to webmail.log in the log path; the domains, backup and certificate paths are built from the
   * mail server path. MailMain sets bSetDefaultPath once its whole first-request setup is done.
   */
  public void setDefaultPath(String curPath)
  {
    String dp = "";
    String strTemp = (String) conf.get("server.temppath");
    if (strTemp == null)
    {
      strTemp = "";
    }
    if (strTemp.equals(""))
    {
      // curPath is joined with no separator, so it is expected to end with one; for example,
      // "/app/" gives "/app/temp".
      dp = curPath + "temp";
      conf.put("server.temppath", dp);
    }
    strTemp = (String) conf.get("server.logpath");
    if (strTemp == null)
    {
      strTemp = "";
    }
    if (strTemp.equals(""))
    {
      dp = curPath + "log";
      conf.put("server.logpath", dp);
    }
    else
      dp = strTemp;
    strTemp = (String) conf.get("log");
    if (strTemp == null)
    {
      strTemp = "";
    }
    if (strTemp.equals(""))
    {
      // The "log" key is only filled when it is empty, and then with webmail.log in the log path
      // chosen above.
      dp = dp + SysConts.FILE_SEPARATOR + "webmail.log";
      conf.put("log", dp);
    }
    strTemp = (String) conf
        .get("server.mailserverpath");
    if (strTemp == null)
    {
      strTemp = "";
    }
    if (strTemp.equals(""))
    {
      // The default mail server path is three levels above curPath.
      dp = curPath + ".." + SysConts.FILE_SEPARATOR + ".." + SysConts.FILE_SEPARATOR + ".."; 
      conf.put("server.mailserverpath", dp);
    }
    else
      dp = strTemp;
    
    //domains.xml path;
    String strDomainsPath = dp +SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"domains.xml";
       // The domains and backup paths are always overwritten, built from the mail server path.
       conf.put("server.domainspath", strDomainsPath);
       
       //backupPath
       String strBackupPath = dp +SysConts.FILE_SEPARATOR+"backup";
          conf.put("server.backuppath", strBackupPath); 
       
       //CertManagerLog;
    String CertManagerLog = dp +SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR+"cert";
    // If a plain file is at the certificate log path, it is deleted and a directory is made there.
    // mkdir creates only the last level, so the parent "logs" directory must already exist.
    File filePath = new File(CertManagerLog);
    if(filePath.exists())
    	{
    		if(filePath.isFile())
    		{
    			filePath.delete();
    			filePath.mkdir();
    		}
    	}
    else
    	filePath.mkdir();
    	
    CertManagerLog += SysConts.FILE_SEPARATOR + "CertManager.log";
    conf.put("server.certmanagerlog", CertManagerLog);     
    
    // This runs last because initLibrary reads "server.mailserverpath", which may have been filled
    // just above.
    initLibrary();
  } 
  
  /**
   * A failed load, such as a library built for another architecture, is printed and the remaining
   * libraries are still attempted.
   */
  private void loadLib(String libPath)
  {
	 try
	 {
		// System.load takes only an absolute path; the mail server path may be relative.
		System.load(new File(libPath).getAbsolutePath());
	 }
	 catch(Exception | UnsatisfiedLinkError e)
	 {
		e.printStackTrace();
	 }
  }
  
  private void initLibrary()
  {
	  // Relative library names are resolved against this mail server path.
	  String mailroot = getMailServerPath();
	  File testFile = null;
	  String dllPath = null;
	  // "server.lib" lists library paths separated by ';' or ','. When it is empty, a fixed set of
	  // file names in the mail server path is tried instead.
	  String strlib = (String) conf.get("server.lib");

      if (strlib == null)
      {
        strlib = "";
      }
      if (!strlib.equals(""))
      {
    	  if(SysConts.FILE_SEPARATOR.equals("\\"))
    	  {
    		  OSType = 1;
    	  }
    	  else
    	  {
    		  OSType = 2;
    	  }

    	  // Example: "a.dll;b.dll,c.dll" splits into three entries.
    	  String[] sstrlib = strlib.split("[;,]");
    	  for(int i=0;i<sstrlib.length;i++)
    	  {
    		  if(OSType == 1 ) //windows
    		  {
    			  // On Windows, forward slashes are turned into backslashes so that "C:/lib/x.dll"
    			  // matches the drive-letter test below.
    			  sstrlib[i] = sstrlib[i].replace('/', '\\');
    			  // Only a drive letter, colon and backslash mark an absolute path. Any other
    			  // entry, such as "lib\x.dll", becomes the mail server path plus "\lib\x.dll".
    			  if(sstrlib[i].matches("^[a-zA-Z]:\\\\(.)*"))
    			  {  				  
    				  testFile = new File(sstrlib[i]);
    			  
    				  // Missing files and entries that are not regular files are skipped silently;
    				  // only existing files reach loadLib.
    				  if(testFile.exists() && testFile.isFile())
    				  	  loadLib(sstrlib[i]);
    			  }
    			  else
    			  {
    				  dllPath = mailroot + "\\" + sstrlib[i];
    				  testFile = new File(dllPath);
    				  if(testFile.exists() && testFile.isFile())
    					  loadLib(dllPath);
    			  }
    		  }
    		  else
    		  {
    			  sstrlib[i] = sstrlib[i].replace('\\', '/');
    			  // On other systems a leading '/' marks an absolute path; anything else is
    			  // resolved under the mail server path.
    			  if(sstrlib[i].startsWith("/"))
    			  { 
    				 
    				  testFile = new File(sstrlib[i]);
    				  if(testFile.exists() && testFile.isFile())    				  
    				  	  loadLib(sstrlib[i]);
    			  }
    			  else
    			  {
    				  dllPath = mailroot + "/"+ sstrlib[i];
    				  testFile = new File(dllPath);
    				  if(testFile.exists() && testFile.isFile())
    					  loadLib(dllPath);
    			  }
    		  }
    		  
    		 
    	  }
       }
      else
      {
    	  if(SysConts.FILE_SEPARATOR.equals("\\"))
    	  {
    		  //windows
    		  dllPath = mailroot + "\\libeay32.dll";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  dllPath = mailroot + "\\ssleay32.dll";
    		  testFile = new File(dllPath);
    		   if(testFile.exists() && testFile.isFile())
    			   loadLib(dllPath);
    		  dllPath = mailroot + "\\CertManager.dll";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			 loadLib(dllPath);
    		  dllPath = mailroot + "\\libgnokii.dll";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  dllPath = mailroot + "\\SendSMS.dll";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  dllPath = mailroot + "\\sqlite_jni.dll";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  
    		  OSType = 1;
    	  }
    	  else 
    	  {
    	      //linux
    		  dllPath = mailroot + "/certmanager.so";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  dllPath = mailroot + "/SendSMS.so";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  dllPath = mailroot + "/sqlite_jni.so";
    		  testFile = new File(dllPath);
    		  if(testFile.exists() && testFile.isFile())
    			  loadLib(dllPath);
    		  
    		  OSType = 2;
    	  }
      }
  }
  
  public static int i_AUTHTYPE = Auth.AUTHTYPE_TXT;
}
