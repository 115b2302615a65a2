/*
 * Imports mail from qmail Maildir trees or Cyrus IMAP mailbox directories into the server's own
 * account tree, copying each message file into the target user's Maildir/new behind a freshly
 * written header. A servlet request to doConvert starts one background thread when none is
 * running, then polls until enough result lines have built up or the thread is done, and returns
 * and clears that text. Later requests with the same sid drain further lines, while a request with
 * another sid gets FAIL until the run ends. The thread walks domain directories, builds a
 * user-to-path table per domain, and calls convertRawPath or convertCyrusImap for each user. Those
 * helpers reset and fill static counters that the thread reads right after each call, so all state
 * here is static and shared by every request.
 */
package dorvetix.init;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.mime.Message;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class ConvertFromOthermail extends Thread
{
	/**
	 * Appended to each generated file name next to the millisecond time, so two files made in the
	 * same millisecond still get distinct names; it only grows for the life of the process.
	 */
	private static int m_iSerialNum = 0;
	/**
	 * True from thread start in doConvert until run ends or bails out early; while true, only a
	 * request whose sid equals m_CurSid is served.
	 */
	private static boolean m_bProcessing = false;
	private static String m_CurSid = "";
	
	/**
	 * Maps a domain name to a Hashtable of user name to source path; replaced by an empty table at
	 * the start of every run and filled one domain at a time.
	 */
	private static Hashtable m_hsVpasswd = null;
	/**
	 * Result lines appended by run and handed out, then cleared, by doConvert under m_sycobj.
	 */
	private static String m_responseText = "";
	/**
	 * Counts user lines added since the last drain; doConvert stops waiting once it reaches
	 * MAX_RETURN_LINES.
	 */
	private static int m_iCurConvert = 0;
	private static boolean m_bCommandEnd = false;
	private static int MAX_RETURN_LINES = 10;
	
	// type
	public static final int ST_QMAIL = 0;
	public static final int ST_CYRUSIMAP = 1;
	/**
	 * Picks the branch run takes; doConvert sets it from the sourcetype parameter and leaves the
	 * earlier value if the parameter matches neither name.
	 */
	private static int m_iSourceType = ST_QMAIL;
	
	/**
	 * Runs one import of a single user's Maildir/new directly on the calling thread, with
	 * hard-coded paths and bNew false, without the thread or the servlet.
	 */
	public static void main(String[] args)
	{
		readVpasswd("E:\\misc\\qmail\\a.com\\vpasswd");
		
		m_iSourceType = ST_CYRUSIMAP;
		
		Hashtable hs = new Hashtable();
		String s = (String) hs.get("dd"); 
		
		File fpath = getMaildirOrgFilePath("E:\\misc\\qmail\\a.com\\bing", "new");
		MailMain.s_config = new ServerConf();
		MailMain.s_config.MailDirPath = "c:\\jdmail\\accounts";
		
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		
		if(fpath != null)
		{
			UserInfo tempuserinfo = new UserInfo();
			tempuserinfo.domain = "a.com";
			tempuserinfo.setUid("bing");
			
			convertRawPath(tempuserinfo, fpath, false);

			// 更新从本次开始到现在的用户当前拾取量
			lCurConvertTotalSize += m_lCurConvertTotalSize;
			iCurConvertTotalNum += m_iCurConvertTotalNum;
		}
	}

	// 将 raw 文件拷贝到新建的文件，即拾取邮件
	private static int convertRaw(UserInfo userinfo, File orgmail, boolean bNew)
	{
		try
		{
			Date date = new Date();
			// Name has the form <millis>.<serial>.<uid>.<domain>.cq; for serial 3, uid bing and
			// domain a.com it is <millis>.3.bing.a.com.cq.
			String msgfile = new StringBuffer(String.valueOf(date.getTime())).append(".").append(String.valueOf(m_iSerialNum)).append(".").append(userinfo.getUid()).append(".").append(userinfo.domain).append(".cq").toString();
			m_iSerialNum++;
			
			String targetname;
			
			// Target is <MailDirPath>/<domain>/<uid>/Maildir/new/<msgfile>; if that directory is
			// absent the open throws and the method returns 1.
			targetname = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(System.getProperty("file.separator")).append(userinfo.domain).append(System.getProperty("file.separator")).append(userinfo.getUid())
						 .append(System.getProperty("file.separator")).append("Maildir").append(System.getProperty("file.separator")).append("new").append(System.getProperty("file.separator")).append(msgfile).toString();
			RandomAccessFile raf = new RandomAccessFile(targetname, "rw");
			// The header goes in first and the source file is then appended line by line, so the
			// new file is header plus original message; bNew is only passed through.
			Message.writeMaildirHeader(userinfo, raf, bNew);

			Util.catFile_ByLine(raf, orgmail);
			
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Returns 0 on success and 1 on any exception; callers count a message only on 0.
			return 1;
		}

		return 0;
	}
	
	/**
	 * Reset at the start of convertRawPath and convertCyrusImap and read by the caller right after
	 * each returns, so they hold the totals of the latest call only.
	 */
	private static long m_lCurConvertTotalSize = 0;
	private static int m_iCurConvertTotalNum = 0; 
	
	// 将 raw 文件拷贝到新建的文件，即拾取邮件
	private static int convertCyrusImap(UserInfo userinfo, File userpath)
	{
		try
		{
			m_lCurConvertTotalSize = 0;
			m_iCurConvertTotalNum = 0;
			
			File[] fsmail = userpath.listFiles();
			File tempFile = null;
			String filename = null;
			
			for(int i=0; i<fsmail.length; i++)
			{
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (tempFile.exists())
				{
					
					// Skips names starting with cyrus. and all subdirectories, so only plain files
					// at the top level of the mailbox are copied, with no recursion.
					if (filename.equals(".") || filename.equals("..") || filename.startsWith("cyrus.") || tempFile.isDirectory())
						continue;
					
					// 如果有设置服务器配额功能
					// 检测配额，如果长度溢出
					int iRet = userinfo.WriteUserSpace_check(tempFile.length(), 1);
					// A quota result of 1 or 2 ends this user at once with that code; messages
					// already copied stay copied and counted.
					if (iRet == 1) return 1;
					if (iRet == 2) return 2;
					
					if (tempFile.isFile())
					{
						// A failed copy is neither counted nor reported; the loop simply moves on.
						if(convertRaw(userinfo, tempFile, false) == 0)
						{
							m_lCurConvertTotalSize += tempFile.length();
							m_iCurConvertTotalNum++;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Codes are 0 done, 1 or 2 from the quota check, and 3 on an exception, for example
			// when listFiles returns null for an unreadable directory and the loop throws.
			return 3;
		}
		
		return 0;
	}
	
	// 将 raw 文件拷贝到新建的文件，即拾取邮件
	private static int convertRawPath(UserInfo userinfo, File orgmailpath, boolean bNew)
	{
		// Same walk as convertCyrusImap but with no cyrus. filter and bNew passed through;
		// subdirectories are still quota-checked by their length before isFile drops them.
		try
		{
			m_lCurConvertTotalSize = 0;
			m_iCurConvertTotalNum = 0;
			
			File[] fsmail = orgmailpath.listFiles();
			File tempFile = null;
			String filename = null; 
			
			for(int i=0; i<fsmail.length; i++)
			{
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (tempFile.exists())
				{
					if (filename.equals(".") || filename.equals(".."))
						continue;

					// 如果有设置服务器配额功能
					// 检测配额，如果长度溢出
					int iRet = userinfo.WriteUserSpace_check(tempFile.length(), 1);
					if (iRet == 1) return 1;
					if (iRet == 2) return 2;
					
					if(tempFile.isFile())
					{
						if(convertRaw(userinfo, tempFile, bNew) == 0)
						{
							m_lCurConvertTotalSize += tempFile.length();
							m_iCurConvertTotalNum++;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return 3;
		}
		
		return 0;
	}
	
	/**
	 * Builds <userpath>/Maildir/<folderpath> and returns it only when it exists as a directory, so
	 * a null lets the caller skip that folder.
	 */
	private static File getMaildirOrgFilePath(String userpath, String folderpath)
	{
		String targetname;
		targetname = new StringBuffer(String.valueOf(userpath)).append(System.getProperty("file.separator")).append("Maildir").append(System.getProperty("file.separator")).append(folderpath).toString();
		
		File path = new File(targetname);
		if(path.exists() && path.isDirectory())
			return path;
		else
			return null;
	}
	
	/**
	 * Returns <domainspath>/<domain>/<user>, used by run as a prefix to spot users stored in the
	 * regular layout.
	 */
	private static String getRegOrgFilePath(String domainspath, String domain, String user)
	{
		String targetname;
		targetname = new StringBuffer(String.valueOf(domainspath)).append(System.getProperty("file.separator")).append(domain).append(System.getProperty("file.separator")).append(user).toString();
        return targetname;
	}
	
	// 读取 vpasswd 文件
	private static Hashtable readVpasswd(String vpasswdFile)
	{
		// Each line is split on ':' and needs at least 6 fields; field 0 becomes the key and field
		// 5 the value, so name:f1:f2:f3:f4:/path/x:f6 maps name to /path/x. A later duplicate name
		// replaces the earlier one, and a missing file, a non-file or any exception yields null.
		Hashtable hsRet = null;
		
		try
		{
			File ftemp = new File(vpasswdFile);
			if(!ftemp.exists())
				return null;
			
			if(!ftemp.isFile())
				return null;
			
			RandomAccessFile fis = new RandomAccessFile(vpasswdFile, "r");
			byte[] bs = null;
			hsRet = new Hashtable();
			LongObj lReadBytes = new LongObj();
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			
			// ReadLine returns null at end of file; lReadBytes, bb and temp_bs are scratch state
			// reused on every call.
			while((bs = ReadLineInput.ReadLine(fis, false, lReadBytes, bb, temp_bs)) != null)
			{
				String sLine = new String(bs);
				String[] sFields = sLine.split(":");
				if(sFields == null || sFields.length < 6)
					continue;
				hsRet.put(sFields[0], sFields[5]);
			}
			
			fis.close();
			
			return hsRet;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			hsRet = null;
		}
		
		return hsRet;
	}
	
	// read cyrusimap file
	private static Hashtable readCyrusImap(String domainspath)
	{
		// Maps each subdirectory name to its absolute path, ignoring plain files; returns null if
		// the path is missing or not a directory.
		File fPath = new File(domainspath);
		if(!fPath.exists())
			return null;
		
		if(!fPath.isDirectory())
			return null;
		
	    Hashtable hsRet = new Hashtable();
	
	    File[] subFiles = fPath.listFiles();
	    for(int i=0; i<subFiles.length; i++)
	    	if(subFiles[i].isDirectory())
	    		hsRet.put(subFiles[i].getName(), subFiles[i].getAbsolutePath());
	    
		return hsRet;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	
	private String m_sid = "";
	private String m_domainspath = "";
	private String m_users = "";
	private boolean m_onlysub = false;
	
	// 初始化拾取线程
	public ConvertFromOthermail(String domainspath, String users, String sid, String onlysub)
	{
		// The request values are copied into instance fields so the thread reads them later;
		// onlysub is true only for exactly "1".
		m_sid = sid;
		m_domainspath = domainspath;
		m_users = users;
		if(onlysub == null)
			m_onlysub = false;
		else if(onlysub.equals("1"))
			m_onlysub = true;
		else
			m_onlysub = false;
	}
	
	/**
	 * The thread started by the most recent idle-time request.
	 */
	private static ConvertFromOthermail m_CurCFQ = null;
	
	// 处理拾取请求
	public static void doConvert(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Plain-text reply: FAIL, or a batch of tab-separated result lines ending with a "." line
		// once the run is over.
		response.setContentType("text/plain");
		
		// 初始化参数
		String sid = request.getParameter("sid");
		if(sid == null) sid = "";
		String onlysub = request.getParameter("onlysub"); if(onlysub == null) onlysub = "0";
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		// Both a server-side MailSession and a userinfo attribute are required, else FAIL.
		if(ms == null || userinfo == null)
		{
			response.getWriter().write("FAIL");
			return;
		}
		ms.update();
		
		// 获取源数据类型
		String sourcetype = request.getParameter("sourcetype");
		sourcetype = Util.formatRequest(sourcetype, MailMain.s_os, ms.encoding);
		if(sourcetype.equals("qmail"))
			m_iSourceType = ST_QMAIL;
		else if(sourcetype.equals("cyrusimap"))
			m_iSourceType = ST_CYRUSIMAP;
		
		// 获取用户、域名信息
		String users = request.getParameter("users");
		users = Util.formatRequest(users, MailMain.s_os, ms.encoding);
		
		String domainspath = request.getParameter("domainspath");
		domainspath = Util.formatRequest(domainspath, MailMain.s_os, ms.encoding);
		
		// 线程进入处理状态
		if(m_bProcessing == true && m_CurSid.equals(sid) == false)
		{
		    response.getWriter().write("FAIL");
		    return;
		}
		
		// 线程存在且目前为空闲状态
		if(m_bProcessing == false)
		{
			m_CurSid = sid;
			m_bProcessing = true;
			m_bCommandEnd = false;
			m_CurCFQ = new ConvertFromOthermail(domainspath, users, sid, onlysub);
			m_CurCFQ.start();
		}
		
		// Polls every 500 ms; with MAX_RETURN_LINES at 10, it returns once 10 user lines are
		// pending or the thread has set m_bCommandEnd.
		while(m_iCurConvert < MAX_RETURN_LINES && m_bCommandEnd == false)
		{
			try
			{
				Thread.sleep(500L);
			} catch (Exception e){}
		}
		
		String sTemp = "";
		// Reading and clearing under the same lock run appends with means no line added between
		// the read and the clear is lost.
		synchronized(m_sycobj)
		{
			sTemp = new String(m_responseText);
			m_responseText = "";
			m_iCurConvert = 0;
		}
		
		response.getWriter().write(sTemp);
	}
	
	private static Object m_sycobj = new Object();
	
	// 进入拾取邮件状态
	public void run()
	{
		String sid = m_sid;
		if(sid == null) sid = "";
		m_hsVpasswd = null;
		m_hsVpasswd = new Hashtable();
		
		String domainspath = m_domainspath;
		
		String users = m_users;
		String username = "";
		String domain = "";
		if(users.indexOf("@") != -1)
		{
			String s1 = ""; String s2 = "";
			try {
				s1 = users.substring(0, users.indexOf("@"));
			} catch (Exception e){}
			try {
				s2 = users.substring(users.indexOf("@")+1);
			} catch (Exception e){}
			username = s1;
			domain = s2;
		}
		else
			domain = users;
		
		File dfAccounts = null;
		File[] fsDomain = null;
		
		File fpath = null;
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		
		// 定义系统当前已拾取邮件的个数
		int iNum = 0;
		
		//获取帐户主目录路径
		String strAccountsPath = MailMain.s_config.getMailDirPath();
		//创建该目录的file对象
		dfAccounts = new File(strAccountsPath);
		//如果帐户主目录不存在，直接返回。
		if (!dfAccounts.exists())
		{
			m_bProcessing = false;
			m_responseText = "FAIL";
			m_bCommandEnd = true;
			return ;
		}
		//如果帐户主目录不是目录
		if (!dfAccounts.isDirectory())
		{
			m_bProcessing = false;
			m_responseText = "FAIL";
			m_bCommandEnd = true;
			return ;
		}
		
		MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9000, "Start input othermail message");
		
		//获取帐户主目录下所有的目录名，就是域名
		fsDomain = dfAccounts.listFiles();
		String tempDomain = "";
		Hashtable hsDomain = null;

		//遍历所有的目录，处理每个用户
		for(int ii=0; ii<fsDomain.length; ii++)
		{
			//如果不是目录，结束本次处理，继续下次遍历
			if (fsDomain[ii].isFile())
				continue;
			
			//获取目录名，就是域名
			tempDomain = fsDomain[ii].getName();
			
			// 如果指定了域名并且该域名与当前域名不匹配，则放弃继续操作
			if(domain.equals("") == false && domain.equals(tempDomain) == false)
				continue;
			
			///////////////////////////////////////////////////
			if (m_iSourceType == ST_QMAIL)
			{
				//以 帐户主目录－》域名 形式构造路径
				String strDomainsPath = new StringBuffer(String.valueOf(strAccountsPath)).append(System.getProperty("file.separator")).append(tempDomain).toString();
				//如果路径不存在，结束本次处理，继续下一次循环。
				File df = new File(strDomainsPath);
				if (!df.exists() || !df.isDirectory())
					continue;
			}
			///////////////////////////////////////////////////
			
			// 获取该域名下的用户名的hash表
			hsDomain = (Hashtable) m_hsVpasswd.get(tempDomain);
			// The table is read from the source tree only if this run has not cached it yet; a
			// domain with no readable source is skipped.
			if(hsDomain == null)
			{
				if (m_iSourceType == ST_QMAIL)
				{
					//以 domainspath＝D－》domain＝B－》vpasswd 形式构造路径，该形式其实就是路径D＼各个domain\vpasswd文件，存放的用户名转换成小写后比较。
					String vpasswdfile = new StringBuffer(String.valueOf(domainspath)).append(System.getProperty("file.separator")).append(tempDomain.toLowerCase()).append(System.getProperty("file.separator")).append("vpasswd").toString();
					//读取该文件中所有的用户信息（在vpasswd文件中，有多行，每行包括7个用户信息，分别为用户名，密码，用户的id，用户组的id，用户的描述信息，用户主目录路径，用户SHELL路径），并构造hash表。
					hsDomain = readVpasswd(vpasswdfile);
					if(hsDomain == null)
						continue;
					
					// 将该域名下用户名的hash表存储到对象m_hsVpasswd中的以域名为key的位置处。
					m_hsVpasswd.put(tempDomain, hsDomain);
				}
				//处理cyrusimap
				else if (m_iSourceType == ST_CYRUSIMAP)
				{
					hsDomain = readCyrusImap(new StringBuffer(String.valueOf(domainspath)).append(System.getProperty("file.separator")).append(tempDomain.toLowerCase()).toString());
					if(hsDomain == null)
						continue;
					m_hsVpasswd.put(tempDomain, hsDomain);
				}
			}
			
			//当前域名下的所有用户名的枚举
			Enumeration username_enum = hsDomain.keys();
			//定义当前用户名
			String strUserName;
			String userpath;
			//遍历当前域名下的所有用户名
			while (username_enum.hasMoreElements())
			{
				//获取当前枚举中的值
				strUserName = (String)username_enum.nextElement();
				// The requested user is lower-cased before comparing, so only lower-case keys can
				// match a named user.
				if (strUserName.equals(".") || strUserName.equals("..")) continue;
				
				//如果指定了用户名并且该用户名与当前用户名不匹配，则继续下次循环。
				if(username.equals("") == false && strUserName.equals(username.toLowerCase()) == false)
					continue;
				
				//获取当前用户名的当前域名下的用户主目录。
				userpath = (String)hsDomain.get(strUserName);
				if (userpath == null)
					continue;

				// 如果只更新自导入项，跳过存储路径在常规导入路径下的用户
				if(m_onlysub)
				{
					String sRegOrgPath = getRegOrgFilePath(domainspath, tempDomain.toLowerCase(), strUserName);
					if(userpath.toLowerCase().indexOf(sRegOrgPath.toLowerCase()) == 0)
					{
						continue;
					}
				}
				
				UserInfo tempuserinfo;
				try{
					
					//接着利用当前用户名和当前域名创建用户，并装载邮件数据。
					tempuserinfo = MailMain.s_auth.createUserInfo(strUserName, tempDomain);

					// A user the auth layer cannot create is skipped with no result line.
					if(tempuserinfo == null)
						continue;

					lCurConvertTotalSize = 0;
					iCurConvertTotalNum = 0;
					
					// 拾取开始
					int iRetConvert = 0;
					
					// qmail reads new with bNew true, then cur with bNew false only if new
					// returned 0, and both sums go into this user's totals.
					if (m_iSourceType == ST_QMAIL)
					{
						// 检测用户的new文件夹
						fpath = getMaildirOrgFilePath(userpath, "new");
						if(fpath != null)
						{
							iRetConvert = convertRawPath(tempuserinfo, fpath, true);
						
							// 更新从本次开始到现在的用户当前拾取量
							lCurConvertTotalSize += m_lCurConvertTotalSize;
							iCurConvertTotalNum += m_iCurConvertTotalNum;
						}
						
						// 如果用户配额已满，则不再拾取
						if(iRetConvert == 0)
						{
							// 检测用户的cur文件夹
							fpath = getMaildirOrgFilePath(userpath, "cur");
							if(fpath != null)
							{
								iRetConvert = convertRawPath(tempuserinfo, fpath, false);
							
								// 更新从本次开始到现在的用户当前拾取量
								lCurConvertTotalSize += m_lCurConvertTotalSize;
								iCurConvertTotalNum += m_iCurConvertTotalNum;
							}
						}
					}
					else if (m_iSourceType == ST_CYRUSIMAP)
					{
						// 检测用户的邮件目录
						fpath = new File(userpath);
						
						// Cyrus copies the user's whole top-level mailbox directory with bNew
						// false.
						iRetConvert = convertCyrusImap(tempuserinfo, fpath);
						
						// 更新从本次开始到现在的用户当前拾取量
						lCurConvertTotalSize += m_lCurConvertTotalSize;
						iCurConvertTotalNum += m_iCurConvertTotalNum;
					}

					MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9001, new StringBuffer("success to input other message(").append(strUserName).append("@").append(tempDomain).append(")").toString());
					
					// 此处返回值形式为： 1 <tab> 域名 <tab> 用户名 <tab> 导入封数 <tab> 导入总字节数 <tab> 返回码
					iNum++;
					synchronized(m_sycobj)
					{
						m_responseText += new StringBuffer().append(iNum).append("\t").append(tempDomain).append("\t").append(strUserName).append("\t").append(iCurConvertTotalNum)
												.append("\t").append(Util.formatbytesString(lCurConvertTotalSize)).append("\t").append(iRetConvert).append("\r\n").toString();
					}
					m_iCurConvert++;
				}
				catch(Exception e)
				{
					// An exception drops this user's line but the loop goes on to the next user.
					e.printStackTrace();
				}
			}
		}

		// The closing "." line marks the end of output, and only then are the flags released.
		m_responseText += ".\r\n";
		m_bCommandEnd = true;
		m_bProcessing = false;

		MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9001, new StringBuffer("success to input all other message(total:").append(iNum).append(")").toString());
	}
}
