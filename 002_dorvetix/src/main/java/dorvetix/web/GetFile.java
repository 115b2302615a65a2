/*
 * Serves file downloads to logged-in mail users and copies saved mail attachments into a user's
 * network-disk folder. getfile checks the session and its userinfo, then uses the "type" parameter
 * to choose a directory, a full file path, a download name and a start offset, and passes them to
 * FileManager.GetFile. isWithin compares canonical paths so that paths built from request
 * parameters stay under a base directory. att2netdisk checks each selected temp attachment against
 * the user's quota, copies it under a free name into the chosen disk path, records a TFile entry,
 * and saves the file set before redirecting.
 */
package dorvetix.web;

import java.io.File;
import java.net.URLDecoder;

import javax.servlet.http.HttpSession;

import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;

public class GetFile
{

	public GetFile(){
	}
	static public void getfile(javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException
	{
		HttpSession hs=request.getSession(true);
		String session_id=hs.getId();
		// The session check runs before any parameter is read, so a request without a registered
		// session is redirected without touching the file system.
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect(request.getContextPath()+"/info/nologin.html");
			return;
		}
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		// Missing parameters fall back to defaults: msgid becomes "0", and mbtype and logtype
		// become empty strings.
		String strMsgid=request.getParameter("msgid");
		if(strMsgid==null)
			strMsgid="0";
		String mbtype=request.getParameter("mbtype");
		if(mbtype==null)
			mbtype="";
		String logtype=request.getParameter("logtype");
		if(logtype == null) logtype = "";
		String qs = request.getQueryString();
		String sURI = request.getRequestURI();
		String filename = "";

		try {
			// The download name is cut from the raw query string and skips the 10 characters of
			// "filename=/", so "msgid=3&filename=/a%20b.txt" yields "a%20b.txt" before decoding.
			// Any exception is swallowed and leaves filename empty.
			if(sURI != null && !qs.equals("")) {
				int lIndex = qs.indexOf("filename=/");
				if(lIndex != -1) {
					filename = qs.substring(lIndex+10);
					filename = Util.decodeURL(filename,ms.encoding);
				}
			}
		}catch(Exception e) {
		}

		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo==null)
		{
			response.sendRedirect(request.getContextPath()+"/info/loginfail.html");
			return;
		}
		String type=request.getParameter("type");
		if(type==null)
			type="";


		// The last segment of the request URI, decoded with the server charset, is the default
		// file name; fname and fisoname start out equal.
		String orgFname = Util.getURLLastName(request.getRequestURI());
		String fname = URLDecoder.decode(orgFname,MailMain.s_os);
		String fisoname = URLDecoder.decode(orgFname,MailMain.s_os);

		String prefix = "";
		String path = "";
		String baseDir = null;
		String AllFileName = null;
		long lStartPos = 0;
		String ContenttypeName = fname;
		// For log downloads, baseDir is the logs directory, so the check before sending rejects a
		// logtype or name that resolves outside it.
		if(type.equals("gl"))
		{
			baseDir=MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"logs";
			path=baseDir + SysConts.FILE_SEPARATOR + logtype;

		}
		else if(type.equals("gbp"))
		{
			// Backup files use the backup path as both path and base, and the type is rewritten to
			// "gl" so FileManager serves them like log files.
			path=MailMain.s_config.getBackupPath();
			baseDir=path;
			type = "gl";
		}
		else if(type.equals("file_gf")) {

			// TFileAdmin supplies the real path and display name. The name's bytes in the session
			// encoding are reread in the server charset. baseDir stays null, so the containment
			// check before sending is skipped.
			type="gf";
			AllFileName = TFileAdmin.getRealFilePath(orgFname,request,response);
			path = TFileAdmin.getRealPath(request,response);
			fname = TFileAdmin.getShowFileName(orgFname,request,response);
			byte[] bs=(fname).getBytes(ms.encoding);
			fisoname=new String(bs,MailMain.s_os);
			ContenttypeName= fisoname;
		}
		else if(type.equals("outaddr")) {

			// Address book export; foldertype defaults to personal and format to xml, and any
			// unknown foldertype falls through to the personal book.
			type="gf";
			String foldertype = request.getParameter("foldertype");
			if(foldertype==null) foldertype="personal";

			String format =request.getParameter("format");
			if(format == null) format = "xml";

			UserAddrBook uab = (userinfo).getAddrBook();
			if(format.equals("xml")) {
				if(foldertype.equals("public"))
				{
					path = uab.m_PublicAddress.m_FilePath;
					AllFileName = uab.m_PublicAddress.m_File;
					fisoname = uab.m_PublicAddress.m_ShortFileName;
					ContenttypeName =fisoname;
				}
				else if(foldertype.equals("domain"))
				{
					path = uab.m_DomainAddress.m_FilePath;
					AllFileName = uab.m_DomainAddress.m_File;
					fisoname = uab.m_DomainAddress.m_ShortFileName;
					ContenttypeName =fisoname;
				}
				else
				{
					path = uab.m_PersonalAddress.m_FilePath;
					AllFileName = uab.m_PersonalAddress.m_File;
					fisoname = uab.m_PersonalAddress.m_ShortFileName;
					ContenttypeName =fisoname;
				}
			}
			else if(format.equals("csv")) {
				// CSV export writes the chosen book into the server temp file using the Outlook
				// mapping resource, then serves that file as "address.csv".
				String strTempFile = MailMain.s_config.getServerTempFile();
				String strMap = ms.resource.getString("addressbook.map.outlook");
				String charset =request.getParameter("charset");
				if(charset==null) charset = ServerConf.s_Default_Encoding;
				if(foldertype.equals("public"))
					uab.m_PublicAddress.outputOutlook(strTempFile,charset,strMap); //导出为CSV格式
				else if(foldertype.equals("domain")) {
					uab.m_DomainAddress.outputOutlook(strTempFile,charset,strMap); //导出为CSV格式
				}
				else {
					uab.m_PersonalAddress.outputOutlook(strTempFile,charset,strMap); //导出为CSV格式
				}

				path = MailMain.s_config.getTempPath();
				AllFileName = strTempFile;
				fisoname = "address.csv";
				ContenttypeName = fisoname;
			}
			lStartPos = 0;
		}
		else if(type.equals("downmail")) {
			// Mail download builds user, mailbox and message directories one level at a time;
			// mkdir creates only the last component, so each parent must exist first.
			type="gf";
			prefix=ms.temp_path;
			path=prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain;
			File file=new File(path);
			if(!file.exists() || !file.isDirectory()){
				file.mkdir();
			}
			String userBase=path;
			path=prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain+SysConts.FILE_SEPARATOR+Util.GBToISO(mbtype,ms.encoding,MailMain.s_os);
			// The mailbox and message id are checked against the user directory before any
			// directory beneath it is created.
			if(!isWithin(userBase,path+SysConts.FILE_SEPARATOR+strMsgid)){
				response.sendRedirect(request.getContextPath()+"/info/filedownerror.html");
				return ;
			}
			file=new File(path);
			if(!file.exists() || !file.isDirectory()){
				file.mkdir();
			}

			path=path+SysConts.FILE_SEPARATOR+strMsgid;
			file=new File(path);
			if(!file.exists() || !file.isDirectory()){
				file.mkdir();
			}
			// A null message sends the user to the download error page instead of serving an empty
			// file.
			Message msg = MessageAdmin.getMsgWhole(userinfo.domain,userinfo.getUid(),mbtype,strMsgid,path);
			if(msg == null) {
				response.sendRedirect(request.getContextPath()+"/info/filedownerror.html");
				return ;
			}
			File pathFile = msg.getPath();
			path = pathFile.getCanonicalPath();
			AllFileName = msg.m_MsgFileName;
			HeaderPair pHP = null;
			// A missing subject header or an empty value gives "nosubject"; otherwise the raw
			// header bytes are decoded. The result plus ".eml" is the download name.
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
			byte[] bsTemp=null;
			String strSubject="";
			if (pHP == null) {
				strSubject = "nosubject";
			}
			else if(pHP.m_pValue.equals(""))
			{
				strSubject = "nosubject";
			}
			else
			{
				bsTemp=pHP.m_bsValue;
				strSubject=MailCoder.ext_decode(bsTemp);
			}
			fisoname = strSubject+".eml";
			byte[] bs=fisoname.getBytes(ms.encoding);
			ContenttypeName = fisoname;
			fisoname=new String(bs,MailMain.s_os);
			// The message's start offset is passed on, so the download begins at that position in
			// the message file.
			lStartPos = msg.m_i_MsgStart;
		}else{
			// Default case: an attachment under user/mailbox/msgid in the session temp directory,
			// with the user directory as the base for the containment check.
			prefix=ms.temp_path;
			path=prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain;
			baseDir=path;

			path=path+SysConts.FILE_SEPARATOR+Util.GBToISO(mbtype,ms.encoding,MailMain.s_os);
			path=path+SysConts.FILE_SEPARATOR+strMsgid;
			byte[] bs=filename.getBytes(ms.encoding);
			fisoname=new String(bs,MailMain.s_os);
			ContenttypeName = filename;
		}

		// When no branch set a full file name, it is the chosen path plus the URL-derived name.
		if(AllFileName == null)
		AllFileName = path+SysConts.FILE_SEPARATOR+fname;
		if(baseDir != null && !isWithin(baseDir,AllFileName)) {
			response.sendRedirect(request.getContextPath()+"/info/filedownerror.html");
			return ;
		}
		FileManager.GetFile(type,path,AllFileName,fisoname,request,response,ContenttypeName,lStartPos);

	}

	/**
	 * Canonical paths resolve ".." before comparing, so base /tmp/u and target /tmp/u/../v give
	 * /tmp/v and fail. The separator is appended so /tmp/ab is not accepted as inside /tmp/a.
	 */
	private static boolean isWithin(String base, String target) throws java.io.IOException {
		String b = new File(base).getCanonicalPath();
		String t = new File(target).getCanonicalPath();
		if(t.equals(b)) return true;
		return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

	static public void att2netdisk(javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException{
		HttpSession hs=request.getSession(true);
		String session_id=hs.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			// Redirects here are relative to the current URL, unlike getfile, which prefixes the
			// context path.
			response.sendRedirect("info/nologin.html");
			return;
		}
		//获得Session资源
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo==null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String strMsgid=request.getParameter("msgid");
		if(strMsgid==null)
			strMsgid="0";
		String mbtype=request.getParameter("mbtype");
		if(mbtype==null)
			mbtype="";

		String prefix=ms.temp_path;
		String path=prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain;
		String userBase=path;

		path=path+SysConts.FILE_SEPARATOR+Util.GBToISO(mbtype,ms.encoding,MailMain.s_os);
		path=path+SysConts.FILE_SEPARATOR+strMsgid;

		String selpathid = request.getParameter("selpathid");//长传到网络硬盘文件时,选定的存储区域
		if(selpathid==null){
			response.sendRedirect("info/nonetdiskpath.html");
			return;
		}

		String selatt = request.getParameter("selatt");//长传到网络硬盘文件时,选定的等待长传的附件列表
		if(selatt==null){
			response.sendRedirect("info/noselatt.html");
			return;
		}
		selatt = Util.formatRequest(selatt,MailMain.s_os,SysConts.New_InCharSet);

		//2.1 获取FTree文件列表类
		TFileSet fs= TFileAdmin.getTFileSet(request,response);

		//2.2 复制临时的附件到网络硬盘, 并构造网络硬盘文件对象
		//判断网络硬盘目录将用的空间有没有超过指定值. 如果有则不能复制临时的附件到网络硬盘
		//空闲空间的计算是根据目录树文件中已有的文件列表来定的.
		//复制临时的附件到网络硬盘的方式是拷贝, 即拷贝后保留原附件.

		String[] ss = selatt.split(";");
		String sAtt = "";
		for(int i=0;i<ss.length;i++){
			sAtt = ss[i];
			// Each ";"-separated item is split on "|"; field 1 is the file id, field 2 the name,
			// and field 0 is ignored. "x|12|a.doc" gives id "12" and name "a.doc"; missing fields
			// stay empty.
			String id_file_name[] = sAtt.split("\\|");
			String fileid = "";
			String filename = "";
			for(int j=0;j<id_file_name.length;j++){
				if(j==1) fileid = id_file_name[j];
				if(j==2) filename = id_file_name[2];
			}

			// An unknown target path redirects without saving, so entries added by earlier items
			// are not written.
			TPath tpath = fs.findPath(selpathid,"path");
			if(tpath==null){
				response.sendRedirect("info/notpath.html");
				return;
			}
			String curpath = tpath.getRealPath(userinfo.domain,userinfo.getUid());
			String strUploadPath = curpath + SysConts.FILE_SEPARATOR ;

			String orgfilepath = path+SysConts.FILE_SEPARATOR +fileid;
			// Items that resolve outside the user's temp directory, or are not existing regular
			// files, are skipped silently.
			if(!isWithin(userBase, orgfilepath)) continue;
			File orgfile = new File(orgfilepath);
			if(!orgfile.exists() || !orgfile.isFile()) continue;
			//2.3.2 finally deal with the length of temp file
			//get the used space in the domain
			long iUsedSize = fs.getUsedSize(userinfo.domain,userinfo.getUid());
			// fm_size is in megabytes: 0 allows no space, a negative value skips the limit, and 10
			// allows 10*1024*1024 = 10485760 bytes. The long cast keeps the product from
			// overflowing int.
			int iSize = userinfo.account.m_UserModule.fm_size;
			long lTempLength = orgfile.length(); //the length of temp file 
			if( iSize == 0 )
			{
				response.sendRedirect("info/fmnospace.html");
				// Saving before the redirect keeps the entries for files already copied in earlier
				// items.
				fs.save();
				return;
			}
			if (iSize > 0)
			{
				//if the length of upload file is longer than the configure size. reject upload it and divide the type.
				if (iUsedSize + lTempLength > (long) iSize*1024*1024 )
				{
	 				response.sendRedirect("info/fmnospace.html");
	 				fs.save();
					return;
				}
			}
			//以附件的方式将文件添加到列表中, 将文件固定到指定的目录下.
			String randFileName = TFileAdmin.getFreeFileName(strUploadPath);
			File fbp = new File(strUploadPath + randFileName);
			Util.copyFile(orgfile, fbp); //使用Util类的复制文件方法

			TFile tf = new TFile();
			tf.id = randFileName; //根据以后数据库的习惯为准.
			tf.name = filename;   //根据以后数据库的习惯为准.
			tf.desc = filename;   //根据以后数据库的习惯为准.
			tf.modifytime = fbp.lastModified();
			tf.length = lTempLength;
			tpath.alFile.add(tf);

		}
		// All entries added in the loop are written to disk with a single save before the success
		// page.
		if(ss.length>0) fs.save(); //将数据写入硬盘
		response.sendRedirect("info/att2netsus.html");
	}

}
