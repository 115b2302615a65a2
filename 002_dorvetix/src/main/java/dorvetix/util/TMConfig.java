/*
 * Keeps the mail server's settings as public fields, gives them built-in defaults, replaces them
 * from an XML settings file and writes them back to that file. The constructor sets the defaults.
 * init stores the file path, opens the file through ConfParam and overwrites the fields from
 * dotted paths under DORVETIX; it applies Password.decode to the six password fields and rebuilds
 * the SMTP, POP3 and IMAP4 listener lists through getListener. save rebuilds the whole file from
 * the current field values and applies Password.encode to the same six fields. For each protocol,
 * save writes either a single port and SSL flag or a LISTENERS block, depending on whether that
 * protocol's list is empty. init must run before save, because save writes to the path that init
 * stored.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Instances are plain mutable holders. Every field is public, so callers read and change settings
 * directly, and nothing here checks ranges or formats between init and save.
 */
public class TMConfig {
	/**
	 * The fields from USER_AUTH_TYPE down to SYS_DEFAULT_ENCODING, together with the three JOB_
	 * values, map to child elements of DORVETIX.GENERAL in both init and save.
	 */
	public String USER_AUTH_TYPE;
	public String POSTMASTER;
	public String ERRORS_ADMIN;
	public String LOG_LEVEL;
	public int ALARM_MSGBOX_SIZE;
	public String SYS_MAILDIR;
	public String SYS_BACKUP_PATH;
	/**
	 * init converts boolean settings with Util.getBool4String, and save writes them back with
	 * Util.getStr4Bool. Apart from the two exceptions noted in save, each flag passes through that
	 * pair of helpers.
	 */
	public boolean	SYS_USE_TXTUSERCACHE;
	public int		SYS_CLEAR_TXTUSERCACHE_INTERVAL;
	public boolean	SYS_LOG_DIRECTLY;
	public boolean	SYS_LOG_MSGDETAIL;
	/**
	 * SYS_DEFAULT_ENCODING is one of three fields, along with WM_URIENCODING and AV_VIRUSBOX,
	 * where init keeps a fallback when the file yields an empty string. For the other fields,
	 * whatever the file lookup returns replaces the default.
	 */
	public String SYS_DEFAULT_ENCODING;
	public int JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
	public int JOB_AUTO_MAKEUSERINDEX_INTERVAL;
	public int JOB_SENDSOMETIME;
	/**
	 * The WM_SMS_ fields are read from DORVETIX.SMS and written inside the SMS element. The two
	 * WM_ flags declared just below them belong to the WEBMAIL element instead.
	 */
	public int		WM_SMS_SEND_INTERVAL;
	public boolean		WM_SMS_ENABLE;
	public String	WM_SMS_PORT;
	public int	WM_SMS_BAUD_RATE;
	public String WM_SMS_SMSC;	
	public int	WM_SMS_MAX_LEN;
	/**
	 * Although WM_IE_RECORD_MAC and WM_REGUSER_DIRECT sit among the SMS fields, both init and save
	 * use the DORVETIX.WEBMAIL path for them.
	 */
	public boolean	WM_IE_RECORD_MAC;
	public boolean	WM_REGUSER_DIRECT;
	/**
	 * The WM_MMS_ fields use the DORVETIX.MMS element. WM_MMS_SENDCLASS is kept as a plain string
	 * and is not loaded or checked here.
	 */
	public int		WM_MMS_SEND_INTERVAL;
	public boolean		WM_MMS_ENABLE;
	public String WM_MMS_GATEWAY;	
	public int	WM_MMS_PORT;
	public String	WM_MMS_URL;
	public String WM_MMS_SENDCLASS;
	/**
	 * The CTRL_ fields use the DORVETIX.CTRL element. CTRL_PASSWORD holds the decoded text in
	 * memory and is encoded again only when save writes it.
	 */
	public int		CTRL_LISTEN_SIZE;
	public int		STD_CTRL_TIMEOUT;
	public int		CTRL_PORT;
	public int		MAX_CTRL_THREADS;
	public String	CTRL_USERNAME;
	public String	CTRL_PASSWORD;
	public String	CTRL_ALLOW_IP;
	public String	CTRL_SERVER_IP;
	/**
	 * The DB_ fields use DORVETIX.DBAUTH. DB_PASSWORD holds the Password.decode result, so code
	 * that reads this field gets the decoded form, not the stored text.
	 */
	public String	DB_URL;
	public String	DB_DRIVER;
	public String	DB_USER;
	public String	DB_PASSWORD;
	public int		DB_MAXCONN;
	public int		DB_IDLETIMEOUT;
	public int		DB_CHECKOUTTIMEOUT;
	public int		DB_MAXCHECKOUT;
	/**
	 * The LDAP_ fields use DORVETIX.LDAPAUTH, and LDAP_PASSWORD follows the same decode-on-load
	 * and encode-on-save rule as the other password fields.
	 */
	public String	LDAP_SERVER;
	public int		LDAP_PORT;
	public String	LDAP_BASE_DN;
	public String	LDAP_ADMIN_DN;
	public String	LDAP_PASSWORD;
	/**
	 * The AUTHCENTER_ fields use DORVETIX.AUTHCENTER, and AUTHCENTER_PASSWORD is held decoded in
	 * memory.
	 */
	public String	AUTHCENTER_HOST;
	public int		AUTHCENTER_PORT;
	public String	AUTHCENTER_USER;
	public String	AUTHCENTER_PASSWORD;
	/**
	 * The DISTRIBUTE_ fields use DORVETIX.DISTRIBUTE. DISTRIBUTE_PASSWORD is decoded on load, and
	 * the three ENABLE/SENDMAILBYNODES flags go through the boolean helpers.
	 */
	public int		DISTRIBUTE_LISTEN_SIZE;
	public int		STD_DISTRIBUTE_TIMEOUT;
	public int		DISTRIBUTE_PORT;
	public int		MAX_DISTRIBUTE_SERVER_THREADS;
	public int		MAX_DISTRIBUTE_CLIENT_THREADS;
	public String	DISTRIBUTE_USERNAME;
	public String	DISTRIBUTE_PASSWORD;
	public String	DISTRIBUTE_ALLOW_IP;
	public boolean	DISTRIBUTE_SERVER_ENABLE; 
	public boolean	DISTRIBUTE_CLIENT_ENABLE;
	public boolean	DISTRIBUTE_SENDMAILBYNODES; 
	public String	DISTRIBUTE_LOCAL_IP;
	/**
	 * The PLUGINSERVER_ fields use the DORVETIX.PLUGINSERVER element.
	 */
	public int		PLUGINSERVER_PORT;
	public String	PLUGINSERVER_IP;
	public int		PLUGINSERVER_TIMEOUT;
	/**
	 * The SMAIL_ fields, including the remote-gateway group below, are all read from and written
	 * to DORVETIX.SENDMAIL.
	 */
	public int		MAX_SMAIL_THREADS;
	public int		SMAIL_RETRY_TIMEOUT;
	public int		SMAIL_RETRY_INCR_RATIO;
	public int		SMAIL_MAX_RETRY;
	public boolean		SMAIL_EXCEPTION_ENABLE;
	public boolean	SMAIL_GROUP_CONFIRM_ALL;	
	
	/**
	 * SMAIL_USE_REMOTEGATEWAY and SMAIL_REMOTEGATEWAY_AUTH are Strings, with defaults "0" and
	 * "NO". They are stored and written verbatim rather than through the boolean helpers, so
	 * whatever text the file holds survives a load and save unchanged.
	 */
	public String SMAIL_USE_REMOTEGATEWAY;
	public String SMAIL_REMOTEGATEWAY_SERVER;		
	public String SMAIL_REMOTEGATEWAY_MAILADDRESS;
	public String SMAIL_REMOTEGATEWAY_AUTH;
	public String SMAIL_REMOTEGATEWAY_USERNAME;
	public String SMAIL_REMOTEGATEWAY_PASSWORD;
	public int SMAIL_REMOTEGATEWAY_MAX_RETRY;
	public int SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE;		
	public boolean	SMAIL_LOG_SESSION;
	/**
	 * The POP3_ fields use DORVETIX.POP3SERVER. save writes POP3_PORT and POP3_USE_SSL only while
	 * ll_POP3 is empty; once listeners exist, those two values are not written.
	 */
	public int		POP3_BADLOGIN_WAIT;
	public int		MAX_POP3_THREADS;
	public int		STD_POP3_TIMEOUT;
	public int		POP3_LISTEN_SIZE;
	public int		POP3_PORT;
	public int		POP3_MIN_VIRT_MEM_SPACE;
	public int		POP3_MAX_FAILURE_NUM;
	public int		POP3_MAX_ACCESS_FREQ;
	public String POP3_HELLO_MESSAGE;
	public int		POP3_MAX_CUR_ACCESS; 
	public int		POP3_MAX_CMDNUM_BEFORE_AUTH;
	public int		POP3_MAX_INVAILD_CMDNUM;
	public boolean		POP3_LOG_SESSION;
	public int		POP3_AGENT_RUN_INTERVAL;
	public boolean POP3_USE_SSL;
	
	/**
	 * The IMAP4_ fields use DORVETIX.IMAP4SERVER. Like POP3, IMAP4_PORT and IMAP4_USE_SSL are
	 * written only while ll_IMAP4 holds no listeners.
	 */
	public int		IMAP4_BADLOGIN_WAIT;
	public int		MAX_IMAP4_THREADS;
	public int		STD_IMAP4_TIMEOUT;
	public int		IMAP4_LISTEN_SIZE;
	public int		IMAP4_PORT;
	public String IMAP4_HELLO_MESSAGE;
	public int		IMAP4_MAX_ACCESS_FREQ; 
	public int		IMAP4_MAX_CUR_ACCESS; 
	public boolean IMAP4_USE_SSL;
	public int		IMAP4_MAX_CMDNUM_BEFORE_AUTH;
	public int		IMAP4_MAX_INVAILD_CMDNUM;

	/**
	 * The SMTP_ fields, MAX_MTA_OPS and PRIORITY_OS_DNS use DORVETIX.SMTPSERVER. SMTP_PORT and
	 * SMTP_USE_SSL are written only while ll_SMTP is empty.
	 */
	public int		MAX_SMTP_THREADS;
	public int		SMTP_MAX_RCPTS;
	public int		MAX_MTA_OPS;
	public boolean SMTP_ENABLE_AUTH;
	public int		STD_SMTP_TIMEOUT;
	public int		SMTP_LISTEN_SIZE;
	public int		SMTP_PORT;
	public int		SMTP_MAX_MESSAGE_SIZE;
	public int		SMTP_MIN_DISK_SPACE;
	public int		SMTP_MIN_VIRT_MEM_SPACE;
	public boolean SMTP_CHECK_MAILER_DOMAIN;
	public boolean SMTP_ALLOW_RELAY;
	public boolean SMTP_ALLOW_VRFY;
	public boolean SMTP_ALLOW_ETRN;
	public boolean SMTP_ALLOW_NULL_SENDER; 
	public String SMTP_DEFAULT_SMTP_GATEWAYS;
	public String SMTP_SMART_DNS_HOST; 
	public boolean	PRIORITY_OS_DNS;
	public String SMTP_HELLO_MESSAGE;
	public int		SMTP_MAX_FAILURE_NUM;
	public int		SMTP_MAX_ACCESS_FREQ;
	public int		SMTP_MAX_CUR_ACCESS;
	public boolean SMTP_LOG_SESSION;
	public boolean SMTP_ENABLE_NOBODY;
	public int		SMTP_MAX_SESSION_CMD_NUM;
	public boolean SMTP_ENABLE_SMART_SPAM_IP; 
	public boolean SMTP_USE_SSL;
	public String SMTP_LOCAL_IP;
	/**
	 * The constructor creates each list once, and init clears and refills the same objects rather
	 * than replacing them. A reference to one of these ListenerList objects taken before init
	 * therefore sees the reloaded entries.
	 */
	public ListenerList ll_IMAP4;
	public ListenerList ll_POP3;
	public ListenerList ll_SMTP;


	
	/**
	 * LMAIL_THREADS uses DORVETIX.LOCALMAIL, and the two QUE_ values use DORVETIX.QUEUESERVER.
	 */
	public int		LMAIL_THREADS;
	public int		QUE_ARENA_SCAN_INTERVAL;
	public int		QUE_FS_DIRS_X_LEVEL;
	/**
	 * RBL, RWL and the four flags after them use DORVETIX.ANTISPAM directly. The SA_ values sit
	 * one level deeper, in its SA child.
	 */
	public String RBL;	
	public String RWL;
	public boolean		PERFORM_REVERSE_DNS_LOOKUP;
	public boolean		VERIFY_HELO_DOMAIN;
	public boolean		ENABLE_RBL;
	public boolean		ENABLE_RWL;
	/**
	 * init fills the SA_ fields by scanning the children of DORVETIX.ANTISPAM.SA and matching
	 * names, not through GetParamString. If that element is absent, all seven fields keep the
	 * values they had before init.
	 */
	public boolean		SA_ENABLE;
	public boolean		SA_ENABLE_IN_SAME_DOMAIN;
	public int		SA_SPAM_VALUE;
	public int		SA_DELETE_VALUE;
	public String SA_SPAMBOX;
	public String SA_UPGRADE_URL;
	public int		SA_UPGRADE_INTERVAL;
	/**
	 * The AV_ fields use DORVETIX.ANTIVIRUS. If the file yields an empty string, init resets
	 * AV_VIRUSBOX to "postmaster@root".
	 */
	public boolean		AV_ENABLE;
	public boolean		AV_ENABLE_IN_SAME_DOMAIN;
	public boolean		AV_ENABLE_CLAMAV_LOG;
	public String AV_VIRUSBOX;
	public int AV_FRESHDB_CHECKS;
	public int AV_FRESHDB_MAXATTEMPTS;
	public String AV_FRESHDB_DATABASEMIRROR;
	public String AV_FRESHDB_DNSDATABASEINFO;
	/**
	 * The WM_ fields below use DORVETIX.WEBMAIL. WM_URIENCODING keeps its previous value when the
	 * file yields an empty string.
	 */
	public int		WM_MAX_ATTACHMENT_SIZE;      
	public int		WM_MAX_INACTIVE_INTERVAL;
	public String WM_URIENCODING;
	public String WM_WINDOW_SHOWTYPE;
	/**
	 * init parses ModifyTime from the MODIFYTIME attribute of the root element as a millisecond
	 * count. save writes the root element without that attribute.
	 */
	public Date     ModifyTime;
	/**
	 * The FM_ fields use the DORVETIX.FILEMANAGER element.
	 */
	public boolean		FM_ENABLE;
	public int		FM_MAX_UPLOAD_FILESIZE; 

	
	/**
	 * m_ServerFile is the settings file path, set by init and used by save as the file to delete
	 * and rewrite. It is empty until init runs.
	 */
	public String m_ServerFile;
	
	/**
	 * Gives each field a value so that, if init returns early because Open failed, the object
	 * still holds these values rather than Java's zero and null defaults.
	 */
	public TMConfig(){
		USER_AUTH_TYPE = "TXT";
		POSTMASTER = "postmaster@root";
		ERRORS_ADMIN = "errors_admin@root";
		LOG_LEVEL = "ERROR";
		ALARM_MSGBOX_SIZE = 50;
		SYS_MAILDIR = "";
		SYS_BACKUP_PATH = "";
		SYS_USE_TXTUSERCACHE = false;
		// 30 * 60 evaluates to 1800. The product is stored as a single int, and the file value
		// replaces it on load.
		SYS_CLEAR_TXTUSERCACHE_INTERVAL = 30 * 60;
		SYS_LOG_DIRECTLY = false;
		SYS_LOG_MSGDETAIL = false;
		SYS_DEFAULT_ENCODING = "GBK";
		JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;
		JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;
		JOB_SENDSOMETIME = 10;
		
		WM_SMS_SEND_INTERVAL = 10;
		WM_SMS_ENABLE = false;
		WM_SMS_PORT = "com1:";
		WM_SMS_BAUD_RATE = 9600;
		WM_SMS_SMSC = "";
		WM_SMS_MAX_LEN = 140;
		WM_IE_RECORD_MAC = false;
		WM_REGUSER_DIRECT = true;
		WM_MMS_SEND_INTERVAL = 10;
		WM_MMS_ENABLE = false;
		WM_MMS_GATEWAY = "10.0.0.172";
		WM_MMS_PORT = 9201;
		WM_MMS_URL = "http://mmsc.monternet.com";
		WM_MMS_SENDCLASS = "";
		
		
		CTRL_LISTEN_SIZE = 64;
		STD_CTRL_TIMEOUT = 30;
		CTRL_PORT = 9870;
		MAX_CTRL_THREADS = 128;
		CTRL_USERNAME = "";
		CTRL_PASSWORD = "";
		CTRL_ALLOW_IP = "";
		CTRL_SERVER_IP = "";		
		DB_URL = "jdbc:mysql://127.0.0.1/maildata";
		DB_DRIVER = "com.mysql.jdbc.Driver";
		DB_USER = "";
		DB_PASSWORD = "";
		DB_MAXCONN = 10;
		DB_IDLETIMEOUT = 30;
		DB_CHECKOUTTIMEOUT = 600;
		DB_MAXCHECKOUT = 10;
		LDAP_SERVER = "127.0.0.1";
		LDAP_PORT = 389;
		LDAP_BASE_DN = "";
		LDAP_ADMIN_DN = "";
		LDAP_PASSWORD = "";
		AUTHCENTER_HOST = "127.0.0.1";
		AUTHCENTER_PORT = 8764;
		AUTHCENTER_USER = "";
		AUTHCENTER_PASSWORD = "";
		DISTRIBUTE_LISTEN_SIZE = 32;
		STD_DISTRIBUTE_TIMEOUT = 30;
		DISTRIBUTE_PORT = 9835;
		MAX_DISTRIBUTE_SERVER_THREADS = 16;
		MAX_DISTRIBUTE_CLIENT_THREADS = 16;
		DISTRIBUTE_USERNAME = "";
		DISTRIBUTE_PASSWORD = "";
		DISTRIBUTE_ALLOW_IP = "";
		DISTRIBUTE_SERVER_ENABLE = false; 
		DISTRIBUTE_CLIENT_ENABLE = false;
		DISTRIBUTE_SENDMAILBYNODES = false; 
		DISTRIBUTE_LOCAL_IP = "";
		PLUGINSERVER_PORT = 8989;
		PLUGINSERVER_IP = "";
		PLUGINSERVER_TIMEOUT = 60;
		MAX_SMAIL_THREADS = 25;
		SMAIL_RETRY_TIMEOUT = 480;
		SMAIL_RETRY_INCR_RATIO = 16;
		SMAIL_MAX_RETRY = 16;
		SMAIL_EXCEPTION_ENABLE = false;
		SMAIL_GROUP_CONFIRM_ALL = false;
		
		// "0" here is text, not a number. save writes this field back exactly as held.
		SMAIL_USE_REMOTEGATEWAY = "0";
		SMAIL_REMOTEGATEWAY_SERVER = "";
		SMAIL_REMOTEGATEWAY_MAILADDRESS = "";
		SMAIL_REMOTEGATEWAY_AUTH = "NO";
		SMAIL_REMOTEGATEWAY_USERNAME = "";
		SMAIL_REMOTEGATEWAY_PASSWORD = "";
		SMAIL_REMOTEGATEWAY_MAX_RETRY = 3;
		// Negative defaults such as -1 here, and in POP3_MIN_VIRT_MEM_SPACE,
		// SMTP_MAX_SESSION_CMD_NUM, SA_UPGRADE_INTERVAL and AV_FRESHDB_CHECKS, are stored as-is;
		// nothing in this class treats them specially.
		SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE = -1;		
		SMAIL_LOG_SESSION = false;
		POP3_BADLOGIN_WAIT = 5;
		MAX_POP3_THREADS = 25;
		STD_POP3_TIMEOUT = 30;
		POP3_LISTEN_SIZE = 64;
		POP3_PORT = 110;
		POP3_MIN_VIRT_MEM_SPACE = -1;
		POP3_MAX_FAILURE_NUM = 32;
		POP3_MAX_ACCESS_FREQ = 5;
		POP3_HELLO_MESSAGE = "";
		POP3_MAX_CUR_ACCESS = 5;
		POP3_MAX_CMDNUM_BEFORE_AUTH = 32;
		POP3_MAX_INVAILD_CMDNUM = 32;
		POP3_LOG_SESSION = false;
		POP3_AGENT_RUN_INTERVAL = 300;
		POP3_USE_SSL = false;
		
		IMAP4_BADLOGIN_WAIT = 5;
		MAX_IMAP4_THREADS = 25;
		STD_IMAP4_TIMEOUT = 30;
		IMAP4_LISTEN_SIZE = 64;
		IMAP4_PORT = 143;
		IMAP4_HELLO_MESSAGE = "";
		// IMAP4 starts these two limits at 0, while POP3 and SMTP start theirs at 5. Each is
		// overwritten by init from its own path.
		IMAP4_MAX_ACCESS_FREQ = 0; 
		IMAP4_MAX_CUR_ACCESS = 0; 
		IMAP4_USE_SSL = false;
		IMAP4_MAX_CMDNUM_BEFORE_AUTH = 32;
		IMAP4_MAX_INVAILD_CMDNUM = 32;
		MAX_SMTP_THREADS = 16;
		SMTP_MAX_RCPTS = 16;
		MAX_MTA_OPS = 32;
		SMTP_ENABLE_AUTH = false;
		STD_SMTP_TIMEOUT = 300;
		SMTP_LISTEN_SIZE = 32;
		SMTP_PORT = 25;
		// 100 * 1024 evaluates to 102400. The two lines after this produce 200 * 1024 = 204800
		// each.
		SMTP_MAX_MESSAGE_SIZE = 100 * 1024;
		SMTP_MIN_DISK_SPACE = 200 * 1024;
		SMTP_MIN_VIRT_MEM_SPACE = 200 * 1024;
		SMTP_CHECK_MAILER_DOMAIN= false;
		SMTP_ALLOW_RELAY = false;
		SMTP_ALLOW_VRFY = true;
		SMTP_ALLOW_ETRN = true;
		SMTP_ALLOW_NULL_SENDER = true;				
		SMTP_DEFAULT_SMTP_GATEWAYS = "";
		SMTP_SMART_DNS_HOST = "202.96.128.68"; 
		PRIORITY_OS_DNS = false;
		SMTP_HELLO_MESSAGE = "DorveTix SMTP Service ready";
		SMTP_MAX_FAILURE_NUM = 5;
		SMTP_MAX_ACCESS_FREQ = 5;
		SMTP_MAX_CUR_ACCESS = 5;
		SMTP_LOG_SESSION = false;
		SMTP_ENABLE_NOBODY = false;
		SMTP_MAX_SESSION_CMD_NUM = -1;
		SMTP_ENABLE_SMART_SPAM_IP = true;
		SMTP_USE_SSL = false;
		SMTP_LOCAL_IP = "";

		// The three lists start empty, so a save before any listeners are loaded writes the single
		// PORT and USE_SSL form for every protocol.
		ll_IMAP4 = new ListenerList();
		ll_POP3 = new ListenerList();
		ll_SMTP = new ListenerList();
		LMAIL_THREADS = 16;
		QUE_ARENA_SCAN_INTERVAL = 16;
		QUE_FS_DIRS_X_LEVEL = 2;
		RBL = "";
		RWL = "";
		PERFORM_REVERSE_DNS_LOOKUP = false;
		VERIFY_HELO_DOMAIN = false;
		ENABLE_RBL = false;
		ENABLE_RWL = false;
		SA_ENABLE = false;
		SA_ENABLE_IN_SAME_DOMAIN= false;
		SA_SPAM_VALUE = 8;
		SA_DELETE_VALUE = 12;
		SA_SPAMBOX = "postmaster@root";
		SA_UPGRADE_URL = "http://www.ccert.edu.cn/spam/sa/Chinese_rules.cf";
		SA_UPGRADE_INTERVAL = -1;
		AV_ENABLE = false;
		AV_ENABLE_IN_SAME_DOMAIN = true;
		AV_ENABLE_CLAMAV_LOG = false;
		AV_VIRUSBOX = "postmaster@root";
		AV_FRESHDB_CHECKS = -1;
		AV_FRESHDB_MAXATTEMPTS = 5;
		AV_FRESHDB_DATABASEMIRROR= "database.clamav.net";
		AV_FRESHDB_DNSDATABASEINFO = "current.cvd.clamav.net";
		WM_MAX_ATTACHMENT_SIZE = 5;
		WM_MAX_INACTIVE_INTERVAL = 300;
		WM_URIENCODING = "iso-8859-1";
		WM_WINDOW_SHOWTYPE = "0";
		// ModifyTime defaults to the moment of construction and is replaced only by a successful
		// parse in init.
		ModifyTime = new Date();
		FM_ENABLE = false;
		FM_MAX_UPLOAD_FILESIZE = 5;
		m_ServerFile = "";
	}

	
	/**
	 * Loads settings from filename. It first records the path, then reads the root attribute, then
	 * the scalar values by dotted path, the SA children by name match, and finally the three
	 * listener lists. Each assignment replaces the field's current value, so calling init again
	 * reloads the fields from the file.
	 */
	public void init(String filename){
		
		// The path is stored before Open is tried, so save targets this file even when loading
		// fails. A null filename makes new String throw NullPointerException before anything is
		// read.
		m_ServerFile = new String(filename);

		ConfParam tempCF = new ConfParam();
		// A positive return from Open makes init stop here. All fields, including the listener
		// lists, keep their current contents, which are the constructor defaults on a fresh
		// object.
		if(tempCF.Open(m_ServerFile) > 0)
			return;

		// The root DORVETIX element is fetched for its MODIFYTIME attribute. tempParam is reused
		// below for the SA element and each LISTENERS element.
		Param tempParam = tempCF.GetParam("DORVETIX");
		
		String strDateTemp = tempParam.getAttribte("MODIFYTIME");
		// Long.valueOf accepts an optional sign followed by decimal digits. For example, "1500"
		// gives a Date 1.5 seconds after the epoch. A null or non-numeric string throws
		// NumberFormatException and falls back to the current time.
		try{
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		}
		catch(Exception e){
			ModifyTime = new Date();
		}
		
		USER_AUTH_TYPE = tempCF.GetParamString("DORVETIX.GENERAL.USER_AUTH_TYPE");
		POSTMASTER = tempCF.GetParamString("DORVETIX.GENERAL.POSTMASTER");
		ERRORS_ADMIN = tempCF.GetParamString("DORVETIX.GENERAL.ERRORS_ADMIN");
		LOG_LEVEL = tempCF.GetParamString("DORVETIX.GENERAL.LOG_LEVEL");
		// sTemp is checked before assignment so that an empty entry keeps the "GBK" default or the
		// previous value. The same variable is reused for WM_URIENCODING further down.
		String sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_DEFAULT_ENCODING");
		if (!sTemp.equals("")) {
		    SYS_DEFAULT_ENCODING = sTemp;
		}
		// Numeric settings go through Util.getInt4String. init neither range-checks nor clamps the
		// result, so any int it returns, including zero or a negative, is stored as given.
		ALARM_MSGBOX_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_MSGBOX_SIZE"));		
		SYS_MAILDIR = tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR");
		SYS_BACKUP_PATH = tempCF.GetParamString("DORVETIX.GENERAL.SYS_BACKUP_PATH");
		SYS_USE_TXTUSERCACHE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_USE_TXTUSERCACHE"));
		SYS_CLEAR_TXTUSERCACHE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_CLEAR_TXTUSERCACHE_INTERVAL"));
		SYS_LOG_DIRECTLY = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_DIRECTLY"));
		SYS_LOG_MSGDETAIL = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MSGDETAIL"));
		JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL"));
		JOB_AUTO_MAKEUSERINDEX_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_AUTO_MAKEUSERINDEX_INTERVAL"));
		JOB_SENDSOMETIME = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_SENDSOMETIME"));
		
		WM_SMS_SEND_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SEND_INTERVAL"));
		WM_SMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_ENABLE"));
		WM_SMS_PORT = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_PORT");
		WM_SMS_BAUD_RATE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_BAUD_RATE"));		
		WM_SMS_SMSC = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SMSC");		
		WM_SMS_MAX_LEN = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_MAX_LEN"));
		
		WM_MMS_SEND_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_SEND_INTERVAL"));
		WM_MMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_ENABLE"));
		WM_MMS_GATEWAY = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_GATEWAY");		
		WM_MMS_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_PORT"));
		WM_MMS_URL = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_URL");
		WM_MMS_SENDCLASS = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_SENDCLASS");				
		
		DB_URL = tempCF.GetParamString("DORVETIX.DBAUTH.DB_URL");
		DB_DRIVER = tempCF.GetParamString("DORVETIX.DBAUTH.DB_DRIVER");
		DB_USER = tempCF.GetParamString("DORVETIX.DBAUTH.DB_USER");		
		DB_PASSWORD = tempCF.GetParamString("DORVETIX.DBAUTH.DB_PASSWORD");
		// Each password field is read and then replaced by its decoded form on the next line. save
		// applies Password.encode to the same field, so a save followed by init restores the value
		// only if encode and decode undo each other.
		DB_PASSWORD = Password.decode(DB_PASSWORD);
		DB_MAXCONN = Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCONN"));
		DB_IDLETIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_IDLETIMEOUT"));
		DB_CHECKOUTTIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_CHECKOUTTIMEOUT"));
		DB_MAXCHECKOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCHECKOUT"));	
		LDAP_SERVER = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_SERVER");
		LDAP_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PORT"));
		LDAP_BASE_DN = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_BASE_DN");		
		LDAP_ADMIN_DN = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_ADMIN_DN");
		LDAP_PASSWORD = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD");
		LDAP_PASSWORD = Password.decode(LDAP_PASSWORD);
		AUTHCENTER_HOST = tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_HOST");
		AUTHCENTER_USER = tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_USER");		
		AUTHCENTER_PASSWORD = tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PASSWORD");
		AUTHCENTER_PASSWORD = Password.decode(AUTHCENTER_PASSWORD);
		// AUTHCENTER_PORT is read after the password rather than with the host. The assignments
		// are independent, so their order does not change the result.
		AUTHCENTER_PORT= Util.getInt4String(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PORT"));
		DISTRIBUTE_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LISTEN_SIZE"));
		STD_DISTRIBUTE_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.STD_DISTRIBUTE_TIMEOUT"));
		DISTRIBUTE_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PORT"));		
		MAX_DISTRIBUTE_SERVER_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_SERVER_THREADS"));
		MAX_DISTRIBUTE_CLIENT_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_CLIENT_THREADS"));
		DISTRIBUTE_USERNAME = tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_USERNAME");
		DISTRIBUTE_PASSWORD = tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PASSWORD");
		DISTRIBUTE_PASSWORD = Password.decode(DISTRIBUTE_PASSWORD);
		DISTRIBUTE_ALLOW_IP = tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_ALLOW_IP");
		DISTRIBUTE_LOCAL_IP = tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LOCAL_IP");
		DISTRIBUTE_SERVER_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SERVER_ENABLE"));
		DISTRIBUTE_CLIENT_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_CLIENT_ENABLE"));
		DISTRIBUTE_SENDMAILBYNODES = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SENDMAILBYNODES"));
		PLUGINSERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_PORT"));
		PLUGINSERVER_IP = tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_IP");
		PLUGINSERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_TIMEOUT"));
		MAX_SMAIL_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.MAX_SMAIL_THREADS"));
		SMAIL_RETRY_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RETRY_TIMEOUT"));		
		SMAIL_RETRY_INCR_RATIO = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RETRY_INCR_RATIO"));
		SMAIL_MAX_RETRY = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_MAX_RETRY"));
		SMAIL_EXCEPTION_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_EXCEPTION_ENABLE"));
		SMAIL_GROUP_CONFIRM_ALL = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_GROUP_CONFIRM_ALL"));
		SMAIL_LOG_SESSION = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_LOG_SESSION"));
		
		// The remote-gateway group is read in a different order than save writes it. Each value is
		// fetched by its full path, so this ordering has no effect on what is loaded.
		SMAIL_USE_REMOTEGATEWAY = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_USE_REMOTEGATEWAY");
		SMAIL_REMOTEGATEWAY_MAILADDRESS = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAILADDRESS");		
		SMAIL_REMOTEGATEWAY_AUTH  = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_AUTH");
		SMAIL_REMOTEGATEWAY_USERNAME = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_USERNAME");
		SMAIL_REMOTEGATEWAY_PASSWORD = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_PASSWORD");
		SMAIL_REMOTEGATEWAY_PASSWORD = Password.decode(SMAIL_REMOTEGATEWAY_PASSWORD);
		SMAIL_REMOTEGATEWAY_SERVER = tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_SERVER");
		SMAIL_REMOTEGATEWAY_MAX_RETRY = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_RETRY"));
		SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE"));
		
		CTRL_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_LISTEN_SIZE"));
		STD_CTRL_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.STD_CTRL_TIMEOUT"));		
		CTRL_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_PORT"));
		MAX_CTRL_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.MAX_CTRL_THREADS"));
		CTRL_USERNAME = tempCF.GetParamString("DORVETIX.CTRL.CTRL_USERNAME");
		CTRL_PASSWORD = tempCF.GetParamString("DORVETIX.CTRL.CTRL_PASSWORD");
		CTRL_PASSWORD = Password.decode(CTRL_PASSWORD);
		CTRL_ALLOW_IP = tempCF.GetParamString("DORVETIX.CTRL.CTRL_ALLOW_IP");
		CTRL_SERVER_IP = tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_IP");
		POP3_BADLOGIN_WAIT = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_BADLOGIN_WAIT"));
		MAX_POP3_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.MAX_POP3_THREADS"));
		STD_POP3_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.STD_POP3_TIMEOUT"));
		POP3_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_LISTEN_SIZE"));		
		POP3_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_PORT"));
		POP3_MIN_VIRT_MEM_SPACE = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MIN_VIRT_MEM_SPACE"));
		POP3_MAX_FAILURE_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_FAILURE_NUM"));
		POP3_MAX_ACCESS_FREQ = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_ACCESS_FREQ"));
		POP3_HELLO_MESSAGE = tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_HELLO_MESSAGE");
		POP3_MAX_CUR_ACCESS = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_CUR_ACCESS"));		
		POP3_MAX_CMDNUM_BEFORE_AUTH = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_CMDNUM_BEFORE_AUTH"));
		POP3_MAX_INVAILD_CMDNUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_INVAILD_CMDNUM"));
		POP3_LOG_SESSION =(Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_LOG_SESSION")));
		POP3_AGENT_RUN_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_AGENT_RUN_INTERVAL"));
		POP3_USE_SSL = Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_USE_SSL"));
		IMAP4_BADLOGIN_WAIT =  Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_BADLOGIN_WAIT"));
		MAX_IMAP4_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.MAX_IMAP4_THREADS"));
		STD_IMAP4_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.STD_IMAP4_TIMEOUT"));
		IMAP4_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LISTEN_SIZE"));		
		IMAP4_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_PORT"));
		IMAP4_MAX_ACCESS_FREQ = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_ACCESS_FREQ"));
		IMAP4_MAX_CUR_ACCESS = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_CUR_ACCESS"));		
		IMAP4_MAX_CMDNUM_BEFORE_AUTH = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_CMDNUM_BEFORE_AUTH"));
		IMAP4_MAX_INVAILD_CMDNUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_INVAILD_CMDNUM"));
		IMAP4_HELLO_MESSAGE = tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_HELLO_MESSAGE");		
		IMAP4_USE_SSL = Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_USE_SSL"));
		MAX_SMTP_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_SMTP_THREADS"));
		SMTP_MAX_RCPTS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_RCPTS"));
		MAX_MTA_OPS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_MTA_OPS"));
		SMTP_ENABLE_AUTH = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_AUTH"));
		STD_SMTP_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.STD_SMTP_TIMEOUT"));
		SMTP_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LISTEN_SIZE"));		
		SMTP_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_PORT"));
		SMTP_MAX_MESSAGE_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_MESSAGE_SIZE"));
		SMTP_MIN_DISK_SPACE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_DISK_SPACE"));
		SMTP_MIN_VIRT_MEM_SPACE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_VIRT_MEM_SPACE"));
		SMTP_CHECK_MAILER_DOMAIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_CHECK_MAILER_DOMAIN"));		
		SMTP_ALLOW_RELAY = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_RELAY"));
		SMTP_ALLOW_VRFY = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_VRFY"));
		SMTP_ALLOW_ETRN = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_ETRN"));
		SMTP_ALLOW_NULL_SENDER = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_NULL_SENDER"));
		SMTP_DEFAULT_SMTP_GATEWAYS = tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_DEFAULT_SMTP_GATEWAYS");
		SMTP_SMART_DNS_HOST = tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_SMART_DNS_HOST");		
		PRIORITY_OS_DNS = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.PRIORITY_OS_DNS"));		
		SMTP_HELLO_MESSAGE = tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_HELLO_MESSAGE");	
		SMTP_MAX_FAILURE_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_FAILURE_NUM"));
		SMTP_MAX_ACCESS_FREQ = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_ACCESS_FREQ"));
		SMTP_MAX_CUR_ACCESS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_CUR_ACCESS"));
		SMTP_MAX_SESSION_CMD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_SESSION_CMD_NUM"));
		SMTP_LOG_SESSION = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LOG_SESSION"));
		SMTP_ENABLE_NOBODY =  Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_NOBODY"));
		SMTP_USE_SSL =  Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_USE_SSL"));		
		SMTP_ENABLE_SMART_SPAM_IP = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_SMART_SPAM_IP"));		
		SMTP_LOCAL_IP = tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LOCAL_IP");
		LMAIL_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOCALMAIL.LMAIL_THREADS"));
		QUE_ARENA_SCAN_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_ARENA_SCAN_INTERVAL"));
		QUE_FS_DIRS_X_LEVEL = Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_FS_DIRS_X_LEVEL"));
		PERFORM_REVERSE_DNS_LOOKUP = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.PERFORM_REVERSE_DNS_LOOKUP"));
		VERIFY_HELO_DOMAIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.VERIFY_HELO_DOMAIN"));
		ENABLE_RBL = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RBL"));
		ENABLE_RWL = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RWL"));
		// subParam and strTemp are shared scratch variables, reused by the SA scan, the
		// AV_VIRUSBOX fallback and the three listener loops.
		Param subParam = null;
		String strTemp = "";
		// Unlike the listener blocks, this check guards only tempParam itself. The loop then calls
		// size on alSubParam directly.
		tempParam = tempCF.GetParam("DORVETIX.ANTISPAM.SA");
		if(tempParam != null){
			int iSize = tempParam.alSubParam.size();
			// The children are scanned in file order, and each recognised name assigns its field.
			// A name that appears twice leaves the later value, and names matching none of the
			// seven are skipped without error.
			for(int i =0;i<iSize;i++){
				subParam = (Param)tempParam.alSubParam.get(i);

				// The comparison uses the full dotted path, not the element name, so the match
				// depends on ParamName carrying the DORVETIX.ANTISPAM.SA prefix.
				if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_ENABLE")){
					SA_ENABLE = Util.getBool4String(subParam.ParamValue);
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_ENABLE_IN_SAME_DOMAIN")){
					SA_ENABLE_IN_SAME_DOMAIN= Util.getBool4String(subParam.ParamValue);
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_SPAM_VALUE")){
					SA_SPAM_VALUE= Util.getInt4String(subParam.ParamValue);
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_DELETE_VALUE")){
					SA_DELETE_VALUE= Util.getInt4String(subParam.ParamValue);
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_SPAMBOX")){
					SA_SPAMBOX= subParam.ParamValue;
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_UPGRADE_URL")){
					SA_UPGRADE_URL= subParam.ParamValue;
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.SA.SA_UPGRADE_INTERVAL")){
					SA_UPGRADE_INTERVAL= Util.getInt4String(subParam.ParamValue);
				}

			}
		}
		// AV settings return to GetParamString lookups after the SA block, which is the only
		// section read by scanning children.
		AV_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE"));
		AV_ENABLE_IN_SAME_DOMAIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_IN_SAME_DOMAIN"));
		AV_ENABLE_CLAMAV_LOG = Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_CLAMAV_LOG"));
		// The value is read into strTemp first so the field can be set to "postmaster@root" and
		// overridden only by a non-empty entry. An empty entry therefore restores that address
		// even if the field had been changed before init.
		strTemp = tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_VIRUSBOX");
		AV_VIRUSBOX = "postmaster@root";
		if(!strTemp.equals(""))
			AV_VIRUSBOX = strTemp;
		AV_FRESHDB_CHECKS = Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_CHECKS"));
		AV_FRESHDB_MAXATTEMPTS = Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_MAXATTEMPTS"));
		AV_FRESHDB_DATABASEMIRROR = tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DATABASEMIRROR");	
		AV_FRESHDB_DNSDATABASEINFO = tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DNSDATABASEINFO");
		WM_MAX_ATTACHMENT_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_ATTACHMENT_SIZE"));
		WM_MAX_INACTIVE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_INACTIVE_INTERVAL"));
		// This is the second use of the sTemp fallback pattern. An empty WM_URIENCODING entry
		// keeps the previous value, which is "iso-8859-1" on a fresh object.
		sTemp = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_URIENCODING");
		if (!sTemp.equals("")) {
		    WM_URIENCODING = sTemp;
		}
		// These three WEBMAIL values are read without a fallback, so an empty WM_WINDOW_SHOWTYPE
		// replaces the "0" default.
		WM_WINDOW_SHOWTYPE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WINDOW_SHOWTYPE");	
		WM_IE_RECORD_MAC = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_IE_RECORD_MAC"));	
		WM_REGUSER_DIRECT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_REGUSER_DIRECT"));	
		FM_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_ENABLE"));
		FM_MAX_UPLOAD_FILESIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_MAX_UPLOAD_FILESIZE"));
		// RBL and RWL are read last among the ANTISPAM values. Each is a separate path lookup, so
		// placing them here does not affect the SA block above.
		RBL =  tempCF.GetParamString("DORVETIX.ANTISPAM.RBL");
		RWL =  tempCF.GetParamString("DORVETIX.ANTISPAM.RWL");
		Listener tempLie = null;
		Listener retLie = null;
		// The list is cleared before parsing so that a repeated init does not keep entries from an
		// earlier load. If the file has no SMTP_LISTENERS element, the list stays empty and save
		// falls back to writing SMTP_PORT.
		ll_SMTP.alListener.clear();
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_LISTENERS");
		// Both tempParam and its alSubParam must be non-null before iterating. A missing LISTENERS
		// element or one with no children leaves the list empty.
		if(tempParam != null && tempParam.alSubParam != null){
			int iSize = tempParam.alSubParam.size();

			for(int i =0;i<iSize;i++){
				subParam = (Param)tempParam.alSubParam.get(i);

				// Only children whose ElementName is LISTENER become entries; null entries and
				// other element names are skipped.
				if (subParam != null && subParam.ElementName.equals("LISTENER")){
					retLie = getListener(subParam);
					// findListener looks for an existing entry with the same ip and port, so the
					// first occurrence of a pair wins. For example, two LISTENER entries with the
					// same IP and port 25 add only one listener, and the second one's SSL flag is
					// ignored.
					tempLie = ll_SMTP.findListener(retLie.ip,retLie.port);
					if (tempLie == null){
						ll_SMTP.alListener.add(retLie);						
					}
				}
			}
		}
		// POP3 listeners follow the same clear, filter, build and de-duplicate steps as SMTP, into
		// ll_POP3 from POP3SERVER.POP3_LISTENERS.
		ll_POP3.alListener.clear();
		tempParam = tempCF.GetParam("DORVETIX.POP3SERVER.POP3_LISTENERS");
		if(tempParam != null && tempParam.alSubParam != null){
			int iSize = tempParam.alSubParam.size();
			
			for(int i =0;i<iSize;i++){
				subParam = (Param)tempParam.alSubParam.get(i);

				if (subParam != null && subParam.ElementName.equals("LISTENER")){
					retLie = getListener(subParam);
					tempLie = ll_POP3.findListener(retLie.ip,retLie.port);
					if (tempLie == null){
						ll_POP3.alListener.add(retLie);						
					}
				}
			}
		}
		// IMAP4 listeners repeat the same steps into ll_IMAP4 from IMAP4SERVER.IMAP4_LISTENERS.
		ll_IMAP4.alListener.clear();
		tempParam = tempCF.GetParam("DORVETIX.IMAP4SERVER.IMAP4_LISTENERS");
		if(tempParam != null && tempParam.alSubParam != null){
			int iSize = tempParam.alSubParam.size();
			
			for(int i =0;i<iSize;i++){
				subParam = (Param)tempParam.alSubParam.get(i);

				if (subParam != null && subParam.ElementName.equals("LISTENER")){
					retLie = getListener(subParam);
					tempLie = ll_IMAP4.findListener(retLie.ip,retLie.port);
					if (tempLie == null){
						ll_IMAP4.alListener.add(retLie);						
					}
				}
			}
		}
		
	}
	/**
	 * Builds one Listener from the IP, PORT and SSL children of a LISTENER element. Children with
	 * other names are skipped. A repeated name leaves the last value, and a child that is missing
	 * leaves whatever Listener's constructor set. alSubParam is dereferenced without a null check.
	 */
	private Listener getListener(Param listenerParam){
		Param subParam = null;
		
		int iSize = listenerParam.alSubParam.size();
		int k = 0;

		Listener tempListener = new Listener();
		
		for(k =0;k<iSize;k++){
			subParam = (Param)listenerParam.alSubParam.get(k);
			
			if (subParam.ElementName.equals("IP")){
				// IP is copied only when its value is non-null, so an IP element with no value
				// leaves ip as Listener initialised it.
				if (subParam.ParamValue != null)					
					tempListener.ip = new String(subParam.ParamValue);
			}
			else if (subParam.ElementName.equals("PORT")){
				if (subParam.ParamValue != null){
					// parseInt needs plain decimal digits: "8025" gives 8025, but " 8025" or "abc"
					// throws NumberFormatException. Nothing in init catches it, so the load stops
					// partway with that protocol's list partly filled.
					tempListener.port = Integer.parseInt(subParam.ParamValue);
				}
				else{
					// A PORT element with a null value sets port to 0 rather than leaving it
					// unset.
					tempListener.port = 0;
				}
			}
			else if(subParam.ElementName.equals("SSL") && subParam.ParamValue != null){
				// SSL is converted only when a value is present, so an empty SSL element keeps the
				// Listener's initial ssl value.
				tempListener.ssl = Util.getBool4String(subParam.ParamValue);
			}
		}
		return tempListener;
	}
	/**
	 * Rebuilds the settings file from the current field values. It deletes and recreates the file
	 * at m_ServerFile, builds the whole XML document in memory, then writes it in one call. Any
	 * exception, including an empty m_ServerFile before init has run, is only printed, so callers
	 * get no signal that saving failed.
	 */
	public void save(){
		try{
			// Deleting and recreating the file gives an empty file. RandomAccessFile in "rw" mode
			// does not truncate, so without this a shorter document would leave trailing bytes
			// from the old file.
			File f= new File(m_ServerFile); 
			f.delete();
			f.createNewFile();
			String retXML = "";
			
			RandomAccessFile raf = new RandomAccessFile(m_ServerFile,"rw");
			
			// The full document is assembled before anything is written, so the write on the final
			// step is a single call.
			StringBuffer sbContent = new StringBuffer();

			// The XML declaration names the same SysConts.New_FileCharSet used by getBytes at the
			// end, which keeps the declared encoding and the actual bytes in step.
			sbContent.append("<?xml encoding=\""+SysConts.New_FileCharSet+"\"?>\r\n");
			
			// The root element is written without a MODIFYTIME attribute, even though init reads
			// ModifyTime from that attribute.
			sbContent.append("<DORVETIX>\r\n");
			sbContent.append("   <GENERAL>\r\n");			
			// Values are concatenated without XML escaping, so a value containing markup
			// characters such as < or & ends up in the file as raw text.
			sbContent.append("      <USER_AUTH_TYPE>"+USER_AUTH_TYPE+"</USER_AUTH_TYPE>\r\n");
			sbContent.append("      <POSTMASTER>"+POSTMASTER+"</POSTMASTER>\r\n");
			sbContent.append("      <ERRORS_ADMIN>"+ERRORS_ADMIN+"</ERRORS_ADMIN>\r\n");
			
			sbContent.append("      <LOG_LEVEL>"+LOG_LEVEL+"</LOG_LEVEL>\r\n");
			sbContent.append("      <ALARM_MSGBOX_SIZE>"+ALARM_MSGBOX_SIZE+"</ALARM_MSGBOX_SIZE>\r\n");
			sbContent.append("      <JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>"+JOB_CLEAN_SPAMVIRUSMSG_INTERVAL+"</JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>\r\n");
			sbContent.append("      <JOB_AUTO_MAKEUSERINDEX_INTERVAL>"+JOB_AUTO_MAKEUSERINDEX_INTERVAL+"</JOB_AUTO_MAKEUSERINDEX_INTERVAL>\r\n");
			sbContent.append("      <SYS_DEFAULT_ENCODING>"+SYS_DEFAULT_ENCODING+"</SYS_DEFAULT_ENCODING>\r\n");
			sbContent.append("      <SYS_MAILDIR>"+SYS_MAILDIR+"</SYS_MAILDIR>\r\n");			
			sbContent.append("      <SYS_BACKUP_PATH>"+SYS_BACKUP_PATH+"</SYS_BACKUP_PATH>\r\n");			
			sbContent.append("      <SYS_USE_TXTUSERCACHE>"+Util.getStr4Bool(SYS_USE_TXTUSERCACHE)+"</SYS_USE_TXTUSERCACHE>\r\n");
			sbContent.append("      <SYS_CLEAR_TXTUSERCACHE_INTERVAL>"+SYS_CLEAR_TXTUSERCACHE_INTERVAL+"</SYS_CLEAR_TXTUSERCACHE_INTERVAL>\r\n");			
			sbContent.append("      <JOB_SENDSOMETIME>"+JOB_SENDSOMETIME+"</JOB_SENDSOMETIME>\r\n");
			sbContent.append("      <SYS_LOG_DIRECTLY>"+Util.getStr4Bool(SYS_LOG_DIRECTLY)+"</SYS_LOG_DIRECTLY>\r\n");
			sbContent.append("      <SYS_LOG_MSGDETAIL>"+Util.getStr4Bool(SYS_LOG_MSGDETAIL)+"</SYS_LOG_MSGDETAIL>\r\n");
			sbContent.append("   </GENERAL>\r\n");
			
			sbContent.append("   <SMS>\r\n");			
			sbContent.append("      <WM_SMS_SEND_INTERVAL>"+WM_SMS_SEND_INTERVAL+"</WM_SMS_SEND_INTERVAL>\r\n");
			sbContent.append("      <WM_SMS_ENABLE>"+Util.getStr4Bool(WM_SMS_ENABLE)+"</WM_SMS_ENABLE>\r\n");			
			sbContent.append("      <WM_SMS_PORT>"+WM_SMS_PORT+"</WM_SMS_PORT>\r\n");
			sbContent.append("      <WM_SMS_BAUD_RATE>"+WM_SMS_BAUD_RATE+"</WM_SMS_BAUD_RATE>\r\n");
			sbContent.append("      <WM_SMS_SMSC>"+WM_SMS_SMSC+"</WM_SMS_SMSC>\r\n");			
			sbContent.append("      <WM_SMS_MAX_LEN>"+WM_SMS_MAX_LEN+"</WM_SMS_MAX_LEN>\r\n");
			sbContent.append("   </SMS>\r\n");
			
			sbContent.append("   <MMS>\r\n");			
			sbContent.append("      <WM_MMS_SEND_INTERVAL>"+WM_MMS_SEND_INTERVAL+"</WM_MMS_SEND_INTERVAL>\r\n");
			sbContent.append("      <WM_MMS_ENABLE>"+Util.getStr4Bool(WM_MMS_ENABLE)+"</WM_MMS_ENABLE>\r\n");
			sbContent.append("      <WM_MMS_GATEWAY>"+WM_MMS_GATEWAY+"</WM_MMS_GATEWAY>\r\n");			
			sbContent.append("      <WM_MMS_PORT>"+WM_MMS_PORT+"</WM_MMS_PORT>\r\n");
			sbContent.append("      <WM_MMS_URL>"+WM_MMS_URL+"</WM_MMS_URL>\r\n");			
			sbContent.append("      <WM_MMS_SENDCLASS>"+WM_MMS_SENDCLASS+"</WM_MMS_SENDCLASS>\r\n");
			sbContent.append("   </MMS>\r\n");			
			
			sbContent.append("   <DBAUTH>\r\n");			
			sbContent.append("      <DB_URL>"+DB_URL+"</DB_URL>\r\n");
			sbContent.append("      <DB_DRIVER>"+DB_DRIVER+"</DB_DRIVER>\r\n");			
			sbContent.append("      <DB_USER>"+DB_USER+"</DB_USER>\r\n");
			
			// Each of the six password fields is written through Password.encode, matching the
			// Password.decode that init applied on load.
			sbContent.append("      <DB_PASSWORD>"+Password.encode(DB_PASSWORD)+"</DB_PASSWORD>\r\n");			
			sbContent.append("      <DB_MAXCONN>"+DB_MAXCONN+"</DB_MAXCONN>\r\n");
			
			sbContent.append("      <DB_IDLETIMEOUT>"+DB_IDLETIMEOUT+"</DB_IDLETIMEOUT>\r\n");
			
			sbContent.append("      <DB_CHECKOUTTIMEOUT>"+DB_CHECKOUTTIMEOUT+"</DB_CHECKOUTTIMEOUT>\r\n");			
			sbContent.append("      <DB_MAXCHECKOUT>"+DB_MAXCHECKOUT+"</DB_MAXCHECKOUT>\r\n");
			sbContent.append("   </DBAUTH>\r\n");
			
			sbContent.append("   <LDAPAUTH>\r\n");			
			sbContent.append("      <LDAP_SERVER>"+LDAP_SERVER+"</LDAP_SERVER>\r\n");
			sbContent.append("      <LDAP_PORT>"+LDAP_PORT+"</LDAP_PORT>\r\n");
			sbContent.append("      <LDAP_BASE_DN>"+LDAP_BASE_DN+"</LDAP_BASE_DN>\r\n");			
			sbContent.append("      <LDAP_ADMIN_DN>"+LDAP_ADMIN_DN+"</LDAP_ADMIN_DN>\r\n");
			
			sbContent.append("      <LDAP_PASSWORD>"+Password.encode(LDAP_PASSWORD)+"</LDAP_PASSWORD>\r\n");
			sbContent.append("   </LDAPAUTH>\r\n");
			
			sbContent.append("   <AUTHCENTER>\r\n");			
			sbContent.append("      <AUTHCENTER_HOST>"+AUTHCENTER_HOST+"</AUTHCENTER_HOST>\r\n");
			sbContent.append("      <AUTHCENTER_PORT>"+AUTHCENTER_PORT+"</AUTHCENTER_PORT>\r\n");
			sbContent.append("      <AUTHCENTER_USER>"+AUTHCENTER_USER+"</AUTHCENTER_USER>\r\n");
			sbContent.append("      <AUTHCENTER_PASSWORD>"+Password.encode(AUTHCENTER_PASSWORD)+"</AUTHCENTER_PASSWORD>\r\n");
			
			sbContent.append("   </AUTHCENTER>\r\n");
			
			sbContent.append("   <DISTRIBUTE>\r\n");			
			sbContent.append("      <DISTRIBUTE_LISTEN_SIZE>"+DISTRIBUTE_LISTEN_SIZE+"</DISTRIBUTE_LISTEN_SIZE>\r\n");
			sbContent.append("      <STD_DISTRIBUTE_TIMEOUT>"+STD_DISTRIBUTE_TIMEOUT+"</STD_DISTRIBUTE_TIMEOUT>\r\n");
			sbContent.append("      <DISTRIBUTE_PORT>"+DISTRIBUTE_PORT+"</DISTRIBUTE_PORT>\r\n");			
			sbContent.append("      <MAX_DISTRIBUTE_SERVER_THREADS>"+MAX_DISTRIBUTE_SERVER_THREADS+"</MAX_DISTRIBUTE_SERVER_THREADS>\r\n");
			
			sbContent.append("      <MAX_DISTRIBUTE_CLIENT_THREADS>"+MAX_DISTRIBUTE_CLIENT_THREADS+"</MAX_DISTRIBUTE_CLIENT_THREADS>\r\n");			
			sbContent.append("      <DISTRIBUTE_USERNAME>"+DISTRIBUTE_USERNAME+"</DISTRIBUTE_USERNAME>\r\n");
			sbContent.append("      <DISTRIBUTE_PASSWORD>"+Password.encode(DISTRIBUTE_PASSWORD)+"</DISTRIBUTE_PASSWORD>\r\n");
			
			sbContent.append("      <DISTRIBUTE_ALLOW_IP>"+DISTRIBUTE_ALLOW_IP+"</DISTRIBUTE_ALLOW_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_LOCAL_IP>"+DISTRIBUTE_LOCAL_IP+"</DISTRIBUTE_LOCAL_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_SERVER_ENABLE>"+Util.getStr4Bool(DISTRIBUTE_SERVER_ENABLE)+"</DISTRIBUTE_SERVER_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_CLIENT_ENABLE>"+Util.getStr4Bool(DISTRIBUTE_CLIENT_ENABLE)+"</DISTRIBUTE_CLIENT_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_SENDMAILBYNODES>"+Util.getStr4Bool(DISTRIBUTE_SENDMAILBYNODES)+"</DISTRIBUTE_SENDMAILBYNODES>\r\n");			
			sbContent.append("   </DISTRIBUTE>\r\n");			
			
			sbContent.append("   <PLUGINSERVER>\r\n");
			sbContent.append("      <PLUGINSERVER_IP>"+PLUGINSERVER_IP+"</PLUGINSERVER_IP>\r\n");
			sbContent.append("      <PLUGINSERVER_PORT>"+PLUGINSERVER_PORT+"</PLUGINSERVER_PORT>\r\n");			
			sbContent.append("      <PLUGINSERVER_TIMEOUT>"+PLUGINSERVER_TIMEOUT+"</PLUGINSERVER_TIMEOUT>\r\n");
			sbContent.append("   </PLUGINSERVER>\r\n");
			
			sbContent.append("   <SENDMAIL>\r\n");
			sbContent.append("      <MAX_SMAIL_THREADS>"+MAX_SMAIL_THREADS+"</MAX_SMAIL_THREADS>\r\n");
			sbContent.append("      <SMAIL_RETRY_TIMEOUT>"+SMAIL_RETRY_TIMEOUT+"</SMAIL_RETRY_TIMEOUT>\r\n");			
			sbContent.append("      <SMAIL_RETRY_INCR_RATIO>"+SMAIL_RETRY_INCR_RATIO+"</SMAIL_RETRY_INCR_RATIO>\r\n");
			
			sbContent.append("      <SMAIL_MAX_RETRY>"+SMAIL_MAX_RETRY+"</SMAIL_MAX_RETRY>\r\n");			
			sbContent.append("      <SMAIL_EXCEPTION_ENABLE>"+Util.getStr4Bool(SMAIL_EXCEPTION_ENABLE)+"</SMAIL_EXCEPTION_ENABLE>\r\n");
			sbContent.append("      <SMAIL_GROUP_CONFIRM_ALL>"+Util.getStr4Bool(SMAIL_GROUP_CONFIRM_ALL)+"</SMAIL_GROUP_CONFIRM_ALL>\r\n");
			sbContent.append("      <SMAIL_LOG_SESSION>"+Util.getStr4Bool(SMAIL_LOG_SESSION)+"</SMAIL_LOG_SESSION>\r\n");					

			sbContent.append("      <SMAIL_USE_REMOTEGATEWAY>"+SMAIL_USE_REMOTEGATEWAY+"</SMAIL_USE_REMOTEGATEWAY>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_SERVER>"+SMAIL_REMOTEGATEWAY_SERVER+"</SMAIL_REMOTEGATEWAY_SERVER>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAILADDRESS>"+SMAIL_REMOTEGATEWAY_MAILADDRESS+"</SMAIL_REMOTEGATEWAY_MAILADDRESS>\r\n");			
			sbContent.append("      <SMAIL_REMOTEGATEWAY_AUTH>"+SMAIL_REMOTEGATEWAY_AUTH+"</SMAIL_REMOTEGATEWAY_AUTH>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_USERNAME>"+SMAIL_REMOTEGATEWAY_USERNAME+"</SMAIL_REMOTEGATEWAY_USERNAME>\r\n");			
			sbContent.append("      <SMAIL_REMOTEGATEWAY_PASSWORD>"+Password.encode(SMAIL_REMOTEGATEWAY_PASSWORD)+"</SMAIL_REMOTEGATEWAY_PASSWORD>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_RETRY>"+SMAIL_REMOTEGATEWAY_MAX_RETRY+"</SMAIL_REMOTEGATEWAY_MAX_RETRY>\r\n");
			
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>"+SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE+"</SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>\r\n");			
			sbContent.append("   </SENDMAIL>\r\n");
			
			sbContent.append("   <POP3SERVER>\r\n");
			sbContent.append("      <POP3_BADLOGIN_WAIT>"+POP3_BADLOGIN_WAIT+"</POP3_BADLOGIN_WAIT>\r\n");
			sbContent.append("      <MAX_POP3_THREADS>"+MAX_POP3_THREADS+"</MAX_POP3_THREADS>\r\n");			
			sbContent.append("      <STD_POP3_TIMEOUT>"+STD_POP3_TIMEOUT+"</STD_POP3_TIMEOUT>\r\n");
			
			sbContent.append("      <POP3_LISTEN_SIZE>"+POP3_LISTEN_SIZE+"</POP3_LISTEN_SIZE>\r\n");
			// The single-port form is written only when no POP3 listeners exist. When listeners
			// are present, ports live inside the LISTENERS block instead.
			if (ll_POP3.alListener.size() == 0)
				sbContent.append("      <POP3_PORT>"+POP3_PORT+"</POP3_PORT>\r\n");
			sbContent.append("      <POP3_MIN_VIRT_MEM_SPACE>"+POP3_MIN_VIRT_MEM_SPACE+"</POP3_MIN_VIRT_MEM_SPACE>\r\n");			
			sbContent.append("      <POP3_MAX_FAILURE_NUM>"+POP3_MAX_FAILURE_NUM+"</POP3_MAX_FAILURE_NUM>\r\n");
			sbContent.append("      <POP3_MAX_ACCESS_FREQ>"+POP3_MAX_ACCESS_FREQ+"</POP3_MAX_ACCESS_FREQ>\r\n");			
			sbContent.append("      <POP3_HELLO_MESSAGE>"+POP3_HELLO_MESSAGE+"</POP3_HELLO_MESSAGE>\r\n");
			sbContent.append("      <POP3_MAX_CUR_ACCESS>"+POP3_MAX_CUR_ACCESS+"</POP3_MAX_CUR_ACCESS>\r\n");			
			sbContent.append("      <POP3_MAX_CMDNUM_BEFORE_AUTH>"+POP3_MAX_CMDNUM_BEFORE_AUTH+"</POP3_MAX_CMDNUM_BEFORE_AUTH>\r\n");
			sbContent.append("      <POP3_MAX_INVAILD_CMDNUM>"+POP3_MAX_INVAILD_CMDNUM+"</POP3_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <POP3_LOG_SESSION>"+Util.getStr4Bool(POP3_LOG_SESSION)+"</POP3_LOG_SESSION>\r\n");
			sbContent.append("      <POP3_AGENT_RUN_INTERVAL>"+POP3_AGENT_RUN_INTERVAL+"</POP3_AGENT_RUN_INTERVAL>\r\n");			
			if (ll_POP3.alListener.size() == 0)
				sbContent.append("      <POP3_USE_SSL>"+Util.getStr4Bool(POP3_USE_SSL)+"</POP3_USE_SSL>\r\n");

			// getListXML receives a nine-space indent so that its entries nest one level inside
			// the POP3_LISTENERS tags, which sit at six spaces.
			if(ll_POP3.alListener.size() > 0){
				sbContent.append("      <POP3_LISTENERS>\r\n");	
				retXML = ll_POP3.getListXML("         ");
				sbContent.append(retXML);			
				sbContent.append("      </POP3_LISTENERS>\r\n");
			}			
			sbContent.append("   </POP3SERVER>\r\n");
			
			sbContent.append("   <IMAP4SERVER>\r\n");
			sbContent.append("      <IMAP4_BADLOGIN_WAIT>"+IMAP4_BADLOGIN_WAIT+"</IMAP4_BADLOGIN_WAIT>\r\n");
			sbContent.append("      <MAX_IMAP4_THREADS>"+MAX_IMAP4_THREADS+"</MAX_IMAP4_THREADS>\r\n");			
			sbContent.append("      <STD_IMAP4_TIMEOUT>"+STD_IMAP4_TIMEOUT+"</STD_IMAP4_TIMEOUT>\r\n");
			
			sbContent.append("      <IMAP4_LISTEN_SIZE>"+IMAP4_LISTEN_SIZE+"</IMAP4_LISTEN_SIZE>\r\n");
			// IMAP4 uses the same rule: IMAP4_PORT here and IMAP4_USE_SSL below appear only while
			// ll_IMAP4 is empty.
			if (ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_PORT>"+IMAP4_PORT+"</IMAP4_PORT>\r\n");
			sbContent.append("      <IMAP4_MAX_ACCESS_FREQ>"+IMAP4_MAX_ACCESS_FREQ+"</IMAP4_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <IMAP4_MAX_CUR_ACCESS>"+IMAP4_MAX_CUR_ACCESS+"</IMAP4_MAX_CUR_ACCESS>\r\n");			
			sbContent.append("      <IMAP4_MAX_CMDNUM_BEFORE_AUTH>"+IMAP4_MAX_CMDNUM_BEFORE_AUTH+"</IMAP4_MAX_CMDNUM_BEFORE_AUTH>\r\n");
			sbContent.append("      <IMAP4_MAX_INVAILD_CMDNUM>"+IMAP4_MAX_INVAILD_CMDNUM+"</IMAP4_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <IMAP4_HELLO_MESSAGE>"+IMAP4_HELLO_MESSAGE+"</IMAP4_HELLO_MESSAGE>\r\n");
			if (ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_USE_SSL>"+Util.getStr4Bool(IMAP4_USE_SSL)+"</IMAP4_USE_SSL>\r\n");
			// The IMAP4_LISTENERS block is written only when the list has entries, using the same
			// nine-space indent.
			if(ll_IMAP4.alListener.size() > 0){
				sbContent.append("      <IMAP4_LISTENERS>\r\n");	
				retXML = ll_IMAP4.getListXML("         ");
				sbContent.append(retXML);			
				sbContent.append("      </IMAP4_LISTENERS>\r\n");
			}			
			sbContent.append("   </IMAP4SERVER>\r\n");

			sbContent.append("   <SMTPSERVER>\r\n");
			sbContent.append("      <MAX_SMTP_THREADS>"+MAX_SMTP_THREADS+"</MAX_SMTP_THREADS>\r\n");			
			sbContent.append("      <SMTP_MAX_RCPTS>"+SMTP_MAX_RCPTS+"</SMTP_MAX_RCPTS>\r\n");
			
			sbContent.append("      <MAX_MTA_OPS>"+MAX_MTA_OPS+"</MAX_MTA_OPS>\r\n");			
			sbContent.append("      <SMTP_ENABLE_AUTH>"+Util.getStr4Bool(SMTP_ENABLE_AUTH)+"</SMTP_ENABLE_AUTH>\r\n");
			
			sbContent.append("      <STD_SMTP_TIMEOUT>"+STD_SMTP_TIMEOUT+"</STD_SMTP_TIMEOUT>\r\n");			
			sbContent.append("      <SMTP_LISTEN_SIZE>"+SMTP_LISTEN_SIZE+"</SMTP_LISTEN_SIZE>\r\n");
			// SMTP_PORT appears only while ll_SMTP is empty; otherwise each listener carries its
			// own port.
			if (ll_SMTP.alListener.size() == 0)
				sbContent.append("      <SMTP_PORT>"+SMTP_PORT+"</SMTP_PORT>\r\n");
			sbContent.append("      <SMTP_MAX_MESSAGE_SIZE>"+SMTP_MAX_MESSAGE_SIZE+"</SMTP_MAX_MESSAGE_SIZE>\r\n");			
			sbContent.append("      <SMTP_MIN_DISK_SPACE>"+SMTP_MIN_DISK_SPACE+"</SMTP_MIN_DISK_SPACE>\r\n");
			
			sbContent.append("      <SMTP_MIN_VIRT_MEM_SPACE>"+SMTP_MIN_VIRT_MEM_SPACE+"</SMTP_MIN_VIRT_MEM_SPACE>\r\n");			
			sbContent.append("      <SMTP_CHECK_MAILER_DOMAIN>"+Util.getStr4Bool(SMTP_CHECK_MAILER_DOMAIN)+"</SMTP_CHECK_MAILER_DOMAIN>\r\n");
			
			sbContent.append("      <SMTP_ALLOW_RELAY>"+Util.getStr4Bool(SMTP_ALLOW_RELAY)+"</SMTP_ALLOW_RELAY>\r\n");			
			sbContent.append("      <SMTP_ALLOW_VRFY>"+Util.getStr4Bool(SMTP_ALLOW_VRFY)+"</SMTP_ALLOW_VRFY>\r\n");
			sbContent.append("      <SMTP_ALLOW_ETRN>"+Util.getStr4Bool(SMTP_ALLOW_ETRN)+"</SMTP_ALLOW_ETRN>\r\n");
			// This flag is concatenated directly, so Java writes "true" or "false" rather than the
			// text produced by Util.getStr4Bool used for the other flags.
			sbContent.append("      <SMTP_ALLOW_NULL_SENDER>"+SMTP_ALLOW_NULL_SENDER+"</SMTP_ALLOW_NULL_SENDER>\r\n");
			sbContent.append("      <SMTP_DEFAULT_SMTP_GATEWAYS>"+SMTP_DEFAULT_SMTP_GATEWAYS+"</SMTP_DEFAULT_SMTP_GATEWAYS>\r\n");			
			sbContent.append("      <SMTP_SMART_DNS_HOST>"+SMTP_SMART_DNS_HOST+"</SMTP_SMART_DNS_HOST>\r\n");
			
			sbContent.append("      <PRIORITY_OS_DNS>"+Util.getStr4Bool(PRIORITY_OS_DNS)+"</PRIORITY_OS_DNS>\r\n");			
			sbContent.append("      <SMTP_HELLO_MESSAGE>"+SMTP_HELLO_MESSAGE+"</SMTP_HELLO_MESSAGE>\r\n");
			sbContent.append("      <SMTP_MAX_FAILURE_NUM>"+SMTP_MAX_FAILURE_NUM+"</SMTP_MAX_FAILURE_NUM>\r\n");			
			sbContent.append("      <SMTP_MAX_ACCESS_FREQ>"+SMTP_MAX_ACCESS_FREQ+"</SMTP_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <SMTP_MAX_CUR_ACCESS>"+SMTP_MAX_CUR_ACCESS+"</SMTP_MAX_CUR_ACCESS>\r\n");
			sbContent.append("      <SMTP_MAX_SESSION_CMD_NUM>"+SMTP_MAX_SESSION_CMD_NUM+"</SMTP_MAX_SESSION_CMD_NUM>\r\n");			
			sbContent.append("      <SMTP_LOG_SESSION>"+Util.getStr4Bool(SMTP_LOG_SESSION)+"</SMTP_LOG_SESSION>\r\n");
			sbContent.append("      <SMTP_ENABLE_NOBODY>"+Util.getStr4Bool(SMTP_ENABLE_NOBODY)+"</SMTP_ENABLE_NOBODY>\r\n");
			sbContent.append("      <SMTP_LOCAL_IP>"+SMTP_LOCAL_IP+"</SMTP_LOCAL_IP>\r\n");			
			sbContent.append("      <SMTP_ENABLE_SMART_SPAM_IP>"+Util.getStr4Bool(SMTP_ENABLE_SMART_SPAM_IP)+"</SMTP_ENABLE_SMART_SPAM_IP>\r\n");

			// SMTP_USE_SSL is written only in the single-port form, and the SMTP_LISTENERS block
			// only when the list is non-empty. Exactly one of the two is written.
			if (ll_SMTP.alListener.size() == 0)
				sbContent.append("      <SMTP_USE_SSL>"+Util.getStr4Bool(SMTP_USE_SSL)+"</SMTP_USE_SSL>\r\n");			
			if(ll_SMTP.alListener.size() > 0){				
				sbContent.append("      <SMTP_LISTENERS>\r\n");	
				retXML = ll_SMTP.getListXML("         ");
				sbContent.append(retXML);			
				sbContent.append("      </SMTP_LISTENERS>\r\n");
			}			
			sbContent.append("   </SMTPSERVER>\r\n");

			sbContent.append("   <LOCALMAIL>\r\n");
			sbContent.append("      <LMAIL_THREADS>"+LMAIL_THREADS+"</LMAIL_THREADS>\r\n");			
			sbContent.append("   </LOCALMAIL>\r\n");
			
			sbContent.append("   <WEBMAIL>\r\n");
			sbContent.append("      <WM_MAX_ATTACHMENT_SIZE>"+WM_MAX_ATTACHMENT_SIZE+"</WM_MAX_ATTACHMENT_SIZE>\r\n");			
			sbContent.append("      <WM_MAX_INACTIVE_INTERVAL>"+WM_MAX_INACTIVE_INTERVAL+"</WM_MAX_INACTIVE_INTERVAL>\r\n");
			sbContent.append("      <WM_WINDOW_SHOWTYPE>"+WM_WINDOW_SHOWTYPE+"</WM_WINDOW_SHOWTYPE>\r\n");
			sbContent.append("      <WM_IE_RECORD_MAC>"+Util.getStr4Bool(WM_IE_RECORD_MAC)+"</WM_IE_RECORD_MAC>\r\n");			
			sbContent.append("      <WM_URIENCODING>"+WM_URIENCODING+"</WM_URIENCODING>\r\n");
			// Like SMTP_ALLOW_NULL_SENDER, this flag is written as Java's own "true" or "false"
			// text rather than through Util.getStr4Bool.
			sbContent.append("      <WM_REGUSER_DIRECT>"+WM_REGUSER_DIRECT+"</WM_REGUSER_DIRECT>\r\n");			
			sbContent.append("   </WEBMAIL>\r\n");
			
			sbContent.append("   <FILEMANAGER>\r\n");
			sbContent.append("      <FM_ENABLE>"+Util.getStr4Bool(FM_ENABLE)+"</FM_ENABLE>\r\n");			
			sbContent.append("      <FM_MAX_UPLOAD_FILESIZE>"+FM_MAX_UPLOAD_FILESIZE+"</FM_MAX_UPLOAD_FILESIZE>\r\n");
			sbContent.append("   </FILEMANAGER>\r\n");
			
			sbContent.append("   <QUEUESERVER>\r\n");
			sbContent.append("      <QUE_ARENA_SCAN_INTERVAL>"+QUE_ARENA_SCAN_INTERVAL+"</QUE_ARENA_SCAN_INTERVAL>\r\n");			
			sbContent.append("      <QUE_FS_DIRS_X_LEVEL>"+QUE_FS_DIRS_X_LEVEL+"</QUE_FS_DIRS_X_LEVEL>\r\n");
			sbContent.append("   </QUEUESERVER>\r\n");
			
			sbContent.append("   <ANTISPAM>\r\n");
			sbContent.append("      <ENABLE_RBL>"+Util.getStr4Bool(ENABLE_RBL)+"</ENABLE_RBL>\r\n");
			sbContent.append("      <ENABLE_RWL>"+Util.getStr4Bool(ENABLE_RWL)+"</ENABLE_RWL>\r\n");
			sbContent.append("      <RBL>"+RBL+"</RBL>\r\n");			
			sbContent.append("      <RWL>"+RWL+"</RWL>\r\n");
			sbContent.append("      <PERFORM_REVERSE_DNS_LOOKUP>"+Util.getStr4Bool(PERFORM_REVERSE_DNS_LOOKUP)+"</PERFORM_REVERSE_DNS_LOOKUP>\r\n");
			sbContent.append("      <VERIFY_HELO_DOMAIN>"+Util.getStr4Bool(VERIFY_HELO_DOMAIN)+"</VERIFY_HELO_DOMAIN>\r\n");
			// The SA settings are nested one level deeper than the other ANTISPAM entries. init
			// reads them back through the DORVETIX.ANTISPAM.SA path, so moving them out of this
			// element would stop them loading.
			sbContent.append("      <SA>\r\n");			
			// The tab after the six spaces only changes indentation. The element names inside SA
			// must still match the DORVETIX.ANTISPAM.SA.* names that init compares against.
			sbContent.append("      \t<SA_ENABLE>"+Util.getStr4Bool(SA_ENABLE)+"</SA_ENABLE>\r\n");
			sbContent.append("      \t<SA_ENABLE_IN_SAME_DOMAIN>"+Util.getStr4Bool(SA_ENABLE_IN_SAME_DOMAIN)+"</SA_ENABLE_IN_SAME_DOMAIN>\r\n");
			sbContent.append("      \t<SA_SPAM_VALUE>"+SA_SPAM_VALUE+"</SA_SPAM_VALUE>\r\n");
			sbContent.append("      \t<SA_DELETE_VALUE>"+SA_DELETE_VALUE+"</SA_DELETE_VALUE>\r\n");
			sbContent.append("      \t<SA_SPAMBOX>"+SA_SPAMBOX+"</SA_SPAMBOX>\r\n");
			sbContent.append("      \t<SA_UPGRADE_URL>"+SA_UPGRADE_URL+"</SA_UPGRADE_URL>\r\n");
			sbContent.append("      \t<SA_UPGRADE_INTERVAL>"+SA_UPGRADE_INTERVAL+"</SA_UPGRADE_INTERVAL>\r\n");
			sbContent.append("      </SA>\r\n");			
			sbContent.append("   </ANTISPAM>\r\n");
			
			sbContent.append("   <ANTIVIRUS>\r\n");
			sbContent.append("      <AV_ENABLE>"+Util.getStr4Bool(AV_ENABLE)+"</AV_ENABLE>\r\n");			
			sbContent.append("      <AV_ENABLE_IN_SAME_DOMAIN>"+Util.getStr4Bool(AV_ENABLE_IN_SAME_DOMAIN)+"</AV_ENABLE_IN_SAME_DOMAIN>\r\n");
			sbContent.append("      <AV_ENABLE_CLAMAV_LOG>"+Util.getStr4Bool(AV_ENABLE_CLAMAV_LOG)+"</AV_ENABLE_CLAMAV_LOG>\r\n");			
			// AV_VIRUSBOX is written as held, which after init is never empty, because init
			// substitutes "postmaster@root" for an empty entry.
			sbContent.append("      <AV_VIRUSBOX>"+AV_VIRUSBOX+"</AV_VIRUSBOX>\r\n");
			sbContent.append("      <AV_FRESHDB_CHECKS>"+AV_FRESHDB_CHECKS+"</AV_FRESHDB_CHECKS>\r\n");
			sbContent.append("      <AV_FRESHDB_MAXATTEMPTS>"+AV_FRESHDB_MAXATTEMPTS+"</AV_FRESHDB_MAXATTEMPTS>\r\n");			
			sbContent.append("      <AV_FRESHDB_DATABASEMIRROR>"+AV_FRESHDB_DATABASEMIRROR+"</AV_FRESHDB_DATABASEMIRROR>\r\n");
			sbContent.append("      <AV_FRESHDB_DNSDATABASEINFO>"+AV_FRESHDB_DNSDATABASEINFO+"</AV_FRESHDB_DNSDATABASEINFO>\r\n");
			sbContent.append("   </ANTIVIRUS>\r\n");
			
			sbContent.append("   <CTRL>\r\n");
			sbContent.append("      <CTRL_LISTEN_SIZE>"+CTRL_LISTEN_SIZE+"</CTRL_LISTEN_SIZE>\r\n");			
			sbContent.append("      <STD_CTRL_TIMEOUT>"+STD_CTRL_TIMEOUT+"</STD_CTRL_TIMEOUT>\r\n");
			sbContent.append("      <CTRL_PORT>"+CTRL_PORT+"</CTRL_PORT>\r\n");			
			sbContent.append("      <MAX_CTRL_THREADS>"+MAX_CTRL_THREADS+"</MAX_CTRL_THREADS>\r\n");
			sbContent.append("      <CTRL_USERNAME>"+CTRL_USERNAME+"</CTRL_USERNAME>\r\n");
			// CTRL_PASSWORD is the last of the six encoded password fields.
			sbContent.append("      <CTRL_PASSWORD>"+Password.encode(CTRL_PASSWORD)+"</CTRL_PASSWORD>\r\n");			
			sbContent.append("      <CTRL_ALLOW_IP>"+CTRL_ALLOW_IP+"</CTRL_ALLOW_IP>\r\n");
			sbContent.append("      <CTRL_SERVER_IP>"+CTRL_SERVER_IP+"</CTRL_SERVER_IP>\r\n");
			sbContent.append("   </CTRL>\r\n");
			
			sbContent.append("</DORVETIX>\r\n");

			// getBytes with a charset name throws UnsupportedEncodingException for an unknown
			// name. That exception lands in the catch below after the file has already been
			// recreated empty.
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			
			raf.close();
		}
		catch(Exception e)
		{
			// A failure at any step is printed and swallowed. Depending on where it happened, the
			// file may be left deleted, empty or unchanged, and the fields in memory are
			// untouched.
			e.printStackTrace();			
		}
	}	
}
