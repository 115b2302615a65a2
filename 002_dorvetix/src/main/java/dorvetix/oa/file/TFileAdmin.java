/*
 * Servlet helpers for a per-user file store kept under the mail directory. Each request helper
 * checks that the session carries a userinfo, redirecting to a login failure page and returning
 * null or 1 if not. It then loads the user's TFileSet index from fileset.xml via getTFileSet.
 * Virtual paths from the curpath parameter are resolved through that index to disk paths or
 * display names. uploadFile stores files under numeric names, checks the user's quota, records
 * each file and saves the index, while getCurpath builds the virtual path for one navigation step.
 */
package dorvetix.oa.file;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.UploadMoreException;
import dorvetix.web.UserInfo;

public class TFileAdmin
{
	public TFileAdmin() {
	}

	public static TFileSet getTFileSet(HttpServletRequest request,
									   HttpServletResponse response) throws ServletException,
		IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		if (userinfo == null) {
			response.sendRedirect("../info/loginfail.html");
			return null;
		}

		//准备文件系统的根目录
		String strFileFileName = new StringBuffer(String.valueOf(MailMain.
			s_config.getMailDirPath())).
			append(SysConts.FILE_SEPARATOR).append(userinfo.domain).
			append(SysConts.FILE_SEPARATOR).append(userinfo.getUid()).
			append(SysConts.FILE_SEPARATOR).append("file").toString();

		//如果邮箱的文件根目录不存在，则要创建该目录，并且在该目录下创建一个root的目录
		//作为相对文件系统的根目录
		File file = new File(strFileFileName);
		// On first use the folder is created together with a root subfolder; an existing folder is
		// left alone, even if root is missing.
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();

			String stRootFileName = new StringBuffer(String.valueOf(
				strFileFileName)).append(SysConts.FILE_SEPARATOR).append("root").
				toString();

			File rootfile = new File(stRootFileName);
			rootfile.mkdir();
		}

		// The index file sits beside root inside the user's file folder:
		// maildir/domain/uid/file/fileset.xml.
		strFileFileName = new StringBuffer(String.valueOf(strFileFileName)).
			append(SysConts.FILE_SEPARATOR).append("fileset.xml").toString();

		TFileSet tfs = new TFileSet();

		tfs.init(strFileFileName);

		return tfs;
	}

	/**
	 * Returns 0 after redirecting to the success page and 1 after redirecting to a failure page;
	 * every outcome sends a redirect.
	 */
	public static int uploadFile(HttpServletRequest request,
								 HttpServletResponse response) throws
		ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		if (ms != null) ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		if (ms == null || userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return 1;
		}

		// Called after the session check above, so the login redirect inside getTFileSet is not
		// reached here.
		TFileSet fs = TFileAdmin.getTFileSet(request, response);

		String strTempPath = new StringBuffer(String.valueOf(MailMain.s_config.
			getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("temp").
			toString();

		try {

			int iMaxSize = 0;
			// The limit is configured in megabytes: 5 gives 5 * 1048576 = 5242880 bytes, while 0
			// or less passes -1 to MultipartRequest.
			if (ServerConf.i_FM_MAX_UPLOAD_FILESIZE <= 0)
				iMaxSize = -1;
			else
				iMaxSize = ServerConf.i_FM_MAX_UPLOAD_FILESIZE * (1024 * 1024);

			MultipartRequest req = null;
			try {
				// Parsing places uploads in the temp folder; UploadMoreException leads to the
				// no-space page.
				req = new MultipartRequest(request, strTempPath, iMaxSize);
			}
			catch (UploadMoreException e) {
				response.sendRedirect("info/fmnospace.html");
				return 1;
			}

			String strCurpath = req.getParameter("curpath");

			// curpath passes through Util.formatRequest with the OS and the session encoding
			// before it is used as a virtual path.
			strCurpath = Util.formatRequest(strCurpath, MailMain.s_os,
											ms.encoding);

			Enumeration files = req.getFileNames();
			while (files.hasMoreElements()) {
				String name = (String) files.nextElement();

				File tempfile = req.getFile(name);

				// The path is looked up again for each file, although curpath is the same for all
				// of them.
				TPath path = fs.findPath(strCurpath, "path");
				String curpath = path.getRealPath(userinfo.domain,
					userinfo.getUid());

				String strUploadPath = new StringBuffer(String.valueOf(
					curpath)).
					append(SysConts.FILE_SEPARATOR).toString();

				//以当前时间作为存储的文件名
				String randFileName = getFreeFileName(strUploadPath);

				// The uploaded name is kept only in the index as name and desc; on disk the file
				// goes by the numeric name.
				String filename = tempfile.getName();

				File fbp = new File(new StringBuffer(String.valueOf(
					strUploadPath)).
									append(randFileName).toString());
				// Only reachable if another upload took the name between getFreeFileName and this
				// check.
				if (fbp.exists()) {
					tempfile.delete();
					//文件名重复
					response.sendRedirect("info/fileexist.html");
					return 1;
				}

				// createNewFile reserves the name; the bytes are copied in only after the quota
				// check below.
				if (!fbp.createNewFile()) {
					tempfile.delete();
					//文件创建失败
					response.sendRedirect("info/filefail.html");
					return 1;
				}

				//如果已经超过了规定的大小，则不能存储数据
				long iUsedSize = fs.getUsedSize(userinfo.domain,
											   userinfo.getUid());
				int iSize = userinfo.account.m_UserModule.fm_size;
				long lTempLength = tempfile.length();

				// fm_size is the quota in megabytes: 0 refuses every upload, a negative value
				// skips the check, and a positive one refuses a file that would push usage past
				// it, e.g. 10 with 9 MB used and a 2 MB file gives 11 MB > 10 MB.
				if (iSize == 0) {
					tempfile.delete();
					response.sendRedirect("info/fmnospace.html");

					return 1;
				}
				else if (iSize > 0) {
					// The cast to long keeps the byte limit from overflowing int for quotas of
					// 2048 MB or more.
					if (iUsedSize + lTempLength > (long) iSize * 1024 * 1024) {
						tempfile.delete();
						response.sendRedirect("info/fmnospace.html");
						return 1;
					}
				}

					// The temp copy is removed once copied, so a stored file leaves nothing in the
					// temp folder.
					Util.copyFile(tempfile, fbp);
					tempfile.delete();

					TFile tf = new TFile();
					tf.id = randFileName;
					tf.name = filename;
					tf.desc = filename;
					tf.modifytime = fbp.lastModified();
					tf.length = lTempLength;

					// The index is saved after each file, so files stored before a later failure
					// in the same request stay recorded.
					path.alFile.add(tf);
					fs.save();
			}
		}
		catch (Exception e) {
			// Any exception while parsing or storing ends on the upload failure page.
			e.printStackTrace();
			//文件上传失败
			response.sendRedirect("info/fileuploadfail.html");
			return 1;
		}

		response.sendRedirect("info/fileuploadsus.html");

		return 0;
	}

	/**
	 * The current time in milliseconds as the name of a new file in the folder strUploadPath
	 * (ending with a separator); a name already taken there (a file stored in the same
	 * millisecond) steps on to the next free millisecond.
	 */
	public static String getFreeFileName(String strUploadPath)
	{
		long lFileName = System.currentTimeMillis();
		while (new File(strUploadPath + lFileName).exists())
			lFileName++;
		return String.valueOf(lFileName);
	}

	/**
	 * Resolves filename in the folder named by curpath to its disk path; returns null when the
	 * index has no such file or the user is not logged in.
	 */
	public static String getRealFilePath(String filename,
										 HttpServletRequest request,
										 HttpServletResponse response) throws
		ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return null;
		}

		String strCurpath = request.getParameter("curpath");

		strCurpath = Util.formatRequest(strCurpath, MailMain.s_os,
										ms.encoding);
		// The lookup key is curpath, a slash, then filename, e.g. /root/docs and a.txt give
		// /root/docs/a.txt.
		strCurpath = new StringBuffer(String.valueOf(strCurpath)).append("/").
			append(filename).toString();

		TFileSet fs = TFileAdmin.getTFileSet(request, response);
		TFile tf = fs.findFile(strCurpath);

		if (tf == null) {
			return null;
		}

		String realfile = tf.getRealPath(userinfo.domain, userinfo.getUid());

		return realfile;
	}

	/**
	 * Works like getRealFilePath but for the folder curpath itself, returning null when the index
	 * has no such folder.
	 */
	public static String getRealPath(HttpServletRequest request,
									 HttpServletResponse response) throws
		ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return null;
		}

		String strCurpath = request.getParameter("curpath");

		strCurpath = Util.formatRequest(strCurpath, MailMain.s_os,
										ms.encoding);

		TFileSet fs = TFileAdmin.getTFileSet(request, response);
		TPath tp = fs.findPath(strCurpath, "path");

		if (tp == null)
			return null;

		String realpath = tp.getRealPath(userinfo.domain, userinfo.getUid());

		return realpath;
	}

	/**
	 * Looks a file up as getRealFilePath does, but returns its stored name field, which uploadFile
	 * sets to the uploaded file's name, rather than the numeric name on disk.
	 */
	public static String getShowFileName(String filename,
										 HttpServletRequest request,
										 HttpServletResponse response) throws
		ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");

		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return null;
		}

		String strCurpath = request.getParameter("curpath");

		strCurpath = Util.formatRequest(strCurpath, MailMain.s_os,
										ms.encoding);
		strCurpath = new StringBuffer(String.valueOf(strCurpath)).append("/").
			append(filename).toString();

		TFileSet fs = TFileAdmin.getTFileSet(request, response);
		TFile tf = fs.findFile(strCurpath);

		if (tf == null) {
			return null;
		}

		String realfile = tf.name;

		return realfile;
	}

	/**
	 * Applies one navigation step to a virtual path. A null step, a dot, or any step containing a
	 * slash or backslash leaves oldCurpath unchanged, so a step can only name a single child or
	 * the parent.
	 */
	public static String getCurpath(String oldCurpath, String subPath) {
		String strTemp = "";

		if (subPath == null) {
			return oldCurpath;
		}
		else if (subPath.equals(".")) {
			return oldCurpath;
		}
		else if (subPath.indexOf("/") >= 0) {
			return oldCurpath;
		}
		else if (subPath.indexOf("\\") >= 0) {
			return oldCurpath;
		}

		int iIndex = 0;

		if (subPath.equals("..")) {
			// For .., the part after the last slash is dropped: /root/docs gives /root, while
			// /root stays /root because its only slash is at 0, so the walk never rises above the
			// first segment.
			iIndex = oldCurpath.lastIndexOf("/");
			if (iIndex > 0)
				strTemp = oldCurpath.substring(0, iIndex);
			else
				strTemp = oldCurpath;

			return strTemp;
		}

		// Any other step is appended as a child: /root plus docs gives /root/docs.
		strTemp = new StringBuffer(String.valueOf(oldCurpath)).append("/").
			append(subPath).toString();

		return strTemp;
	}
}
