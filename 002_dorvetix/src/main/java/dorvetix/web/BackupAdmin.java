/*
 * Handles the administrator's backup actions: building an archive of every configured domain,
 * uploading archives, restoring one, deleting one and proposing a default archive name. save,
 * restore and delete join the given name to the configured backup folder and check it with
 * isInBackupPath before touching the disk. The three request handlers first require a session
 * known to MailMain.s_sessionadmin, refresh it, and then require a userinfo attribute in the HTTP
 * session.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.backup.Backup;
import dorvetix.backup.BackupCond;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class BackupAdmin
{
	/**
	 * Does nothing when the name resolves outside the backup folder or canonicalisation throws.
	 * Only regular files are deleted, so a name pointing at a directory is left alone, and the
	 * result of File.delete is ignored.
	 */
	public static void delete(String backupname)
	{
		
		String strBackupfile=MailMain.s_config.getBackupPath()+SysConts.FILE_SEPARATOR+backupname;
		
		try
		{
			if (!isInBackupPath(strBackupfile))
				return;
		}
		catch (IOException e)
		{
			return;
		}
		File fbc=new File(strBackupfile);
		if (fbc.isFile())
			fbc.delete();
	}
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so a name such as
	 * "../conf/x" that escapes the folder fails the prefix test. The appended separator stops a
	 * sibling such as "backup2" from matching "backup", and the length test rejects the folder
	 * itself.
	 */
	private static boolean isInBackupPath(String strFile) throws IOException
	{
		String base=new File(MailMain.s_config.getBackupPath()+SysConts.FILE_SEPARATOR).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base=base+File.separator;
		String path=new File(strFile).getCanonicalPath();
		return path.startsWith(base) && path.length()>base.length();
	}
	/**
	 * Date.getYear counts from 1900 and getMonth from 0, so both are shifted before use; a month
	 * index of 0 becomes 1. The month and day go through Util.formatDateNum before being joined
	 * into the "tmbackup" name with a .zip suffix.
	 */
	public static String getDefaultBackupName()
	{
		Date now = new Date();
		int iYear=now.getYear()+1900;
		int iMonth=now.getMonth()+1;
		int iDate=now.getDate();	
		String temp_file = "tmbackup"+String.valueOf(iYear) + "-"+Util.formatDateNum(String.valueOf(iMonth)) + "-" +Util.formatDateNum(String.valueOf(iDate)) + ".zip";
		return(temp_file);
	}
	
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id=hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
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
			
		String filename=request.getParameter("filename");
		filename=Util.formatRequest(filename,MailMain.s_os,SysConts.New_InCharSet);
		
		String strBackupfile=MailMain.s_config.getBackupPath()+SysConts.FILE_SEPARATOR+filename;
		// The folder check runs before the existence test, so a name outside the folder is
		// reported as a failure rather than as an existing backup, and an existing archive is
		// never overwritten.
		if (!isInBackupPath(strBackupfile))
		{
			XInfo.gotoInfo(hs,response,"info.backupfail",null,0);
			return;
		}
		File fBackup=new File(strBackupfile);
		if (fBackup.exists())
		{

			XInfo.gotoInfo(hs,response,"info.backupexist",null,0);
			return;
		}
		
		boolean bAddress=true;
		boolean bMail=true;
		boolean bNetDisk=false;
		
		String strTemp=request.getParameter("address");
		strTemp=Util.formatRequest(strTemp,MailMain.s_os,SysConts.New_InCharSet);
		// A missing or empty value counts as false; only the exact text "true" turns an option on,
		// so "TRUE" or "1" leave it off.
		if (strTemp.equals("")) strTemp="false";
		if (strTemp.equals("true"))
			bAddress=true;
		else
			bAddress=false;
		
		strTemp=request.getParameter("mail");
		strTemp=Util.formatRequest(strTemp,MailMain.s_os,SysConts.New_InCharSet);
		if (strTemp.equals("")) strTemp="false";
		if (strTemp.equals("true"))
			bMail=true;
		else
			bMail=false;
		
		strTemp=request.getParameter("netdisk");
		strTemp=Util.formatRequest(strTemp,MailMain.s_os,SysConts.New_InCharSet);
		if (strTemp.equals("")) strTemp="false";
		if (strTemp.equals("true"))
			bNetDisk=true;
		else
			bNetDisk=false;
		
		// One BackupCond is built for each domain read from the domains folder, each including
		// configuration data and the same three user choices.
		DomainList dl=new DomainList();
		dl.init(MailMain.s_config.getDomainsPath(),"");
		BackupCond bc=null;
		Domain tempDomain=null;
		ArrayList alBC=new ArrayList();
		for (int i=0; i<dl.alDomain.size(); i++)
		{
			tempDomain=(Domain)(dl.alDomain.get(i));
			bc=new BackupCond();
		
			bc.domain=tempDomain.DomainName;
			bc.bConfInfo=true;
			bc.bEmail=bMail;
			bc.bAddressBook=bAddress;
			bc.bNetDisk=bNetDisk;
			alBC.add(bc);
		}
		Backup bp=new Backup();
		try
		{
			bp.backup(alBC,strBackupfile);
		}
		catch(Exception e)
		{
			XInfo.gotoInfo(hs,response,"info.backupfail",null,0);
			return;
		}
		XInfo.gotoInfo(hs,response,"info.backupsus",null,0);
	}
	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
			HttpSession hs = request.getSession(true);
			String session_id=hs.getId();
			if(!MailMain.s_sessionadmin.hasSession(session_id)){
				response.sendRedirect("info/nologin.html");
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
			
		String strTempPath=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"temp";
		try
		{
			
			// The multipart parser first stores each uploaded file in the temp folder under the
			// mail server path; each one is then copied into the backup folder under its own name
			// and the temp copy removed.
			MultipartRequest req = new MultipartRequest(request,strTempPath,-1);
			Enumeration files = req.getFileNames();
			
			File tempfile=null;
			while(files.hasMoreElements()) 
			{
				String name;
				name = (String)files.nextElement();
				tempfile = req.getFile(name);
				
				
				String strBackupPath=MailMain.s_config.getBackupPath()+SysConts.FILE_SEPARATOR;
				File fbp=new File(strBackupPath+tempfile.getName());
				// A name clash stops the loop at that file, so files copied earlier in the same
				// request stay in the backup folder while the user sees the exists page.
				if (fbp.exists())
				{
					tempfile.delete();
					XInfo.gotoInfo(hs,response,"info.backupexist",null,0);
					return;
				}
				
				Util.copyFile(tempfile,fbp);
				tempfile.delete();
			}
			
		}
		
		catch (Exception e)
		{
			XInfo.gotoInfo(hs,response,"info.uploadbackupfail",null,0);
			return;
		}
				XInfo.gotoInfo(hs,response,"info.uploadbackupsus",null,0);
	}
	public static void restore(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id=hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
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
			
		String filename=request.getParameter("filename");
		filename=Util.formatRequest(filename,MailMain.s_os,SysConts.New_InCharSet);
		
		filename=MailMain.s_config.getBackupPath()+SysConts.FILE_SEPARATOR+filename;
		// Unlike the other handlers, restore reports its outcome by redirecting to static pages
		// rather than through XInfo.
		if (!isInBackupPath(filename))
		{
			response.sendRedirect("info/restorefail.html");
			return;
		}

		Backup bp=new Backup();
		try
		{
			bp.restore(filename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response.sendRedirect("info/restorefail.html");
			return;
		}
		response.sendRedirect("info/restoresus.html");
	}

}
