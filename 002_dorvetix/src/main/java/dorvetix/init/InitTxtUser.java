/*
 * Imports mail users from an uploaded, whitespace-separated text file, running one background
 * thread at a time and reporting progress through repeated polling requests. upload saves the
 * multipart file into the server temp folder and records its path, short name and charset in the
 * HTTP session. doInit, polled with a sid, starts a new import thread when none is running, waits
 * until enough rows are pending or the run has ended, and returns one queued chunk of result text.
 * run creates an account for each usable line and appends a tab-separated row to a static buffer.
 * That buffer is moved into the shared queue every 30 rows and again at the end, followed by a
 * chunk holding only ".\r\n". All state is static, shared by every request, and the buffer and
 * queue are guarded by m_sycobj.
 */
package dorvetix.init;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class InitTxtUser extends Thread {

	/**
	 * True while an import thread is active; doInit sets it before start() and run clears it at
	 * each of its exits.
	 */
	private static boolean m_bProcessing = false;
	/**
	 * Sid of the client that started the current or last run; while a run is active, any other sid
	 * gets FAIL.
	 */
	private static String m_CurSid = "";
	/**
	 * Set by run when it finishes, which releases doInit's wait loop at once.
	 */
	private static boolean m_bCommandEnd = false;
	private String m_initfilename = "";
	private String m_initshortname = "";
	private String m_initfilecharset = "";
	/**
	 * doInit waits until at least this many rows have been added since the last flush, unless the
	 * run has ended.
	 */
	private static int MAX_RETURN_LINES = 10;
	private static int m_iSourceType = 0;
	private static Object m_sycobj = new Object();
	/**
	 * Rows collected since the last flush that are not yet in m_alResponseTxt.
	 */
	private static StringBuffer m_responseText = new StringBuffer();// 进度响应
	/**
	 * Count of rows in m_responseText; it is reset to 0 whenever the buffer is moved into the
	 * queue.
	 */
	private static int m_iCurConvert = 0;
	/**
	 * Mail session of the latest authorized doInit caller; run uses its resource bundle when
	 * creating accounts.
	 */
	private static MailSession m_ms = null;

	/**
	 * Stores the uploaded user list file and its charset in the session.
	 * 
	 * @param Request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void upload(javax.servlet.http.HttpServletRequest Request,
			javax.servlet.http.HttpServletResponse response)
			throws javax.servlet.ServletException, IOException {
		// Both the mail session registered under this HTTP session id and the userinfo attribute
		// must exist, otherwise the browser goes to the login failure page.
		HttpSession hs = Request.getSession(true);
		String session_id = hs.getId();

		MailSession ms = MailMain.s_sessionadmin
				.getSession(session_id);
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (ms == null || userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		ms.update();
		// The upload folder is "<mail server path><separator>temp", the same folder isInTempFolder
		// accepts.
		String strTempPath = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailServerPath())).append(
				System.getProperty("file.separator")).append("temp").toString();
		try {
			MultipartRequest req = new MultipartRequest(Request, strTempPath,
					-1);
			String strCharset = req
					.getParameter("charset");
			hs.removeAttribute("initfilecharset");
			hs.setAttribute("initfilecharset", strCharset);
			Enumeration files = req.getFileNames();

			// Each file overwrites the same two attributes, so with several files only the last
			// one's path and name stay in the session.
			while (files.hasMoreElements()) {
				String name = (String) files.nextElement();
				File tempfile = req.getFile(name);

				hs.removeAttribute("initfilename");
				hs.removeAttribute("initshortname");
				hs.setAttribute("initfilename", tempfile.getCanonicalPath());
				hs.setAttribute("initshortname", tempfile.getName());
			}

		} catch (Exception e) {
			response.sendRedirect("info/uploadinitfail.html");
			return;
		}

		response.sendRedirect("info/uploadinitsus.html");
	}

	public InitTxtUser(String initfilename, String initshortname, String initfilecharset) {
		m_initfilename = initfilename;
		m_initshortname = initshortname;
		m_initfilecharset = initfilecharset;
	}

	private static InitTxtUser m_ITU = null;
	/**
	 * Queue of finished text chunks; each doInit call removes at most one from the front.
	 */
	private static ArrayList m_alResponseTxt = new ArrayList();
	private static long m_lastFinish = 0;// 最近完成时间

	/**
	 * Starts the import thread if none is running and returns the next chunk
	 * of progress text, "CONTINUE" or "FAIL".
	 * 
	 * @param Request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void doInit(javax.servlet.http.HttpServletRequest Request,
			javax.servlet.http.HttpServletResponse response)
			throws javax.servlet.ServletException, IOException {
		// The reply is plain text: FAIL, CONTINUE, or one chunk of rows or the end marker.
		response.setContentType("text/plain;charset=UTF-8");

		String sid = Request.getParameter("sid");
		if (sid == null)
			sid = "";
		HttpSession hs = Request.getSession(true);
		String session_id = hs.getId();

		MailSession ms = MailMain.s_sessionadmin
				.getSession(session_id);
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (ms == null || userinfo == null) {
			response.getWriter().write("FAIL");
			return;
		}
		ms.update();
		// Overwritten on every authorized call, even when no new run is started.
		m_ms = ms;

		if (m_bProcessing && !m_CurSid.equals(sid)) {// 有处理过程的session,则在本过程未完成，session不同
														// fail返回
			response.getWriter().write("FAIL");
			return;
		}

		// The path comes from the request parameters, not from the session attribute that upload
		// set.
		String filename = Request.getParameter("initfilename");
		filename = Util.formatRequest(filename, MailMain.s_os,
				SysConts.New_InCharSet);
		String shortname = Request.getParameter("initshortname");
		shortname = Util.formatRequest(shortname, MailMain.s_os,
				SysConts.New_InCharSet);
		String initfilecharset = Request.getParameter("initfilecharset");
		if (initfilecharset == null)
			initfilecharset = "";

		int iSize = m_alResponseTxt.size();

		// A new run starts unless the caller's sid matches m_CurSid and chunks are still queued.
		// For example, if sid "a" finished and left 3 chunks, "a" keeps draining them, but a poll
		// from "b" clears them and starts a new run.
		if (!m_bProcessing) {
			boolean bCanStartNew = true;
			if (iSize > 0 && sid.equals(m_CurSid))// 有处理过程的session,却与当前处理过程session一样
				bCanStartNew = false;
			// The path check happens before any shared state changes, so a rejected file leaves
			// the queue as it was.
			if (bCanStartNew && !isInTempFolder(filename)) {
				response.getWriter().write("FAIL");
				return;
			}
			if (bCanStartNew) {
				// Counters and flags are reset before start() so the wait loop below cannot see
				// the previous run's end flag.
				m_CurSid = sid;
				m_alResponseTxt.clear();
				m_bProcessing = true;
				m_bCommandEnd = false;
				m_iCurConvert = 0;
				m_ITU = new InitTxtUser(filename, shortname, initfilecharset);
				m_ITU.start();
			}
		}

		// Sleeps in 500 ms steps until 10 rows are pending or the run has ended; a caller that is
		// only draining a finished run returns at once.
		while (m_iCurConvert < MAX_RETURN_LINES && (!m_bCommandEnd)) {
			try {
				sleep(500);
			} catch (Exception e) {
			}
		}

		// CONTINUE means nothing is queued yet and the client should poll again; the ".\r\n" chunk
		// marks the end of the import.
		String sTemp = "CONTINUE";
		synchronized (m_sycobj) {
			iSize = m_alResponseTxt.size();
			StringBuffer tempBuf = null;
			if (iSize > 0) {
				tempBuf = (StringBuffer) m_alResponseTxt.remove(0);
				if (tempBuf != null)
					sTemp = tempBuf.toString();
			}
		}
		response.getWriter().write(sTemp);
	}

	/**
	 * Canonical paths resolve ".." and links, so /srv/mail/temp/../conf/x becomes /srv/mail/conf/x
	 * and is rejected. The trailing separator rejects the temp folder itself and sibling folders
	 * such as "temp2". An IOException also yields false.
	 */
	private static boolean isInTempFolder(String filename) {
		if (filename == null || filename.length() == 0)
			return false;
		try {
			File base = new File(new StringBuffer(String.valueOf(MailMain.s_config
					.getMailServerPath())).append(
					System.getProperty("file.separator")).append("temp").toString())
					.getCanonicalFile();
			File target = new File(filename).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void run() {
		UserAccount ua = null;
		int iNum = 0;
		long lStart = System.currentTimeMillis();
		try {
			// The file is closed only when the loop ends normally.
			RandomAccessFile raf = new RandomAccessFile(m_initfilename, "r");

			// These buffers are reused by every ReadLine call, which returns null at end of file.
			LongObj lo = new LongObj();
			byte[] bs = null;
			String strTemp = "";
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			String sMaildirpath = MailMain.s_config.getMailDirPath();

			String domain = "";
			String username = "";
			String password = "";
			String maxsize = "";
			String maxmsgs = "";

			String first_name = "";

			int i = 0;
			int iRet = 0;
			m_ms.resource
					.getString("setting.inittxtuser.result0");
			m_ms.resource
					.getString("setting.inittxtuser.result1");
			m_ms.resource
					.getString("setting.inittxtuser.result2");
			m_ms.resource
					.getString("setting.inittxtuser.result3");
			m_ms.resource
					.getString("setting.inittxtuser.result4");

			// One UserAccount is reused for all lines, so last_name, items and the enable flags
			// set here apply to every imported user.
			ua = new UserAccount();
			ua.m_UserProfile = new UserProfile();
			ua.m_UserModule = new UserModule();

			ua.m_UserProfile.last_name = "";
			ua.m_UserProfile.organiztion = "";
			ua.m_UserProfile.department = "";
			ua.m_UserProfile.address = "";
			ua.m_UserProfile.telephone = "";
			ua.m_UserProfile.mobile = "";
			ua.m_UserProfile.city = "";
			ua.m_UserProfile.state_province = "";
			ua.m_UserProfile.postalcode = "";
			ua.m_UserProfile.country = "";
			ua.m_UserProfile.items = 50;

			ua.enable = "true";
			ua.enable_smtp = "true";
			ua.enable_pop3 = "true";
			ua.enable_imap4 = "true";
			ua.enable_webaccess = "true";
			ua.enable_localdomain = "false";

			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				strTemp = "";

				// An empty charset decodes with the server's default encoding.
				if (m_initfilecharset.equals(""))
					strTemp = new String(bs, ServerConf.s_Default_Encoding);
				else
					strTemp = new String(bs, m_initfilecharset);

				// fields: domain user password maxsize maxmsgs [name org dept address tel mobile city state postcode country]
				String[] tokenstrTemp = strTemp.split("(\\s)+");
				if (tokenstrTemp.length < 5)
					continue; // a blank or short line makes no user
				i = 0;

				domain = "";
				username = "";
				password = "";
				maxsize = "";
				maxmsgs = "";
				first_name = "";

				// Optional profile columns are cleared so values from a previous line do not carry
				// over to a shorter one.
				ua.m_UserProfile.organiztion = "";
				ua.m_UserProfile.department = "";
				ua.m_UserProfile.address = "";
				ua.m_UserProfile.telephone = "";
				ua.m_UserProfile.mobile = "";
				ua.m_UserProfile.city = "";
				ua.m_UserProfile.state_province = "";
				ua.m_UserProfile.postalcode = "";
				ua.m_UserProfile.country = "";

				// Columns map by position and tokens past the fifteenth are ignored. For
				// "Example.com Bob secret 100 500", domain is "example.com", user and first name
				// are "bob", and the profile fields stay empty.
				for (i = 0; i < tokenstrTemp.length; i++) {
					if (i == 0) {
						domain = tokenstrTemp[i].toLowerCase();
					} else if (i == 1) {
						username = tokenstrTemp[i].toLowerCase();
						first_name = username;
					} else if (i == 2)
						password = tokenstrTemp[i];
					else if (i == 3)
						maxsize = tokenstrTemp[i];
					else if (i == 4)
						maxmsgs = tokenstrTemp[i];
					else if (i == 5)
						first_name = tokenstrTemp[i];
					else if (i == 6)
						ua.m_UserProfile.organiztion = tokenstrTemp[i];
					else if (i == 7)
						ua.m_UserProfile.department = tokenstrTemp[i];
					else if (i == 8)
						ua.m_UserProfile.address = tokenstrTemp[i];
					else if (i == 9)
						ua.m_UserProfile.telephone = tokenstrTemp[i];
					else if (i == 10)
						ua.m_UserProfile.mobile = tokenstrTemp[i];
					else if (i == 11)
						ua.m_UserProfile.city = tokenstrTemp[i];
					else if (i == 12)
						ua.m_UserProfile.state_province = tokenstrTemp[i];
					else if (i == 13)
						ua.m_UserProfile.postalcode = tokenstrTemp[i];
					else if (i == 14)
						ua.m_UserProfile.country = tokenstrTemp[i];
				}

				ua.username = username;

				// Passwords with the "{md5}" prefix go to setPassword, all others to
				// setPassword_sys.
				if (password.startsWith("{md5}"))
					ua.setPassword(password);
				else
					ua.setPassword_sys(password);

				ua.usertype = "U";
				ua.m_domain = domain;
				ua.m_UserProfile.first_name = first_name;

				// A non-numeric size or count throws outside the inner try, so the outer catch
				// ends the whole run rather than skipping the line.
				ua.max_mailbox_size = Integer.parseInt(maxsize);
				ua.max_mailbox_msgs = Integer.parseInt(maxmsgs);

				iRet = 0;
				try {
					iRet = ua.makeUserAccount(sMaildirpath, m_ms.resource,
							false);
					MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9100,
							new StringBuffer(
									"success to create user(").append(username)
									.append("@").append(domain).append(")")
									.toString());

					iNum++;
					// When a 31st row arrives, the 30 pending rows become a queued chunk first, so
					// chunks hold 30 rows each.
					synchronized (m_sycobj) {
						if (m_iCurConvert > 29) {
							int iSize = m_alResponseTxt.size();
							// More than 200 unread chunks are dropped before the new one is
							// queued.
							if (iSize > 200)
								m_alResponseTxt.clear();
							m_alResponseTxt.add(m_responseText);
							m_responseText = new StringBuffer();
							m_iCurConvert = 0;
						}

						// Row: count, domain, user, first name, max size, max messages and
						// makeUserAccount's return code, tab-separated and ending in CRLF.
						m_responseText.append(iNum);
						m_responseText.append("\t");
						m_responseText.append(domain);
						m_responseText.append("\t");
						m_responseText.append(username);
						m_responseText.append("\t");
						m_responseText.append(first_name);
						m_responseText.append("\t");
						m_responseText.append(maxsize);
						m_responseText.append("\t");
						m_responseText.append(maxmsgs);
						m_responseText.append("\t");
						m_responseText.append(iRet);
						m_responseText.append("\r\n");
					}
					m_iCurConvert++;
				} catch (Exception ec) {
					ec.printStackTrace();
					// Pending rows are queued as their own chunk, then the end marker follows as a
					// separate chunk, matching the normal finish.
					synchronized (m_sycobj) {
						if (m_responseText.length() > 0) {
							m_alResponseTxt.add(m_responseText);
							m_responseText = new StringBuffer();
							m_iCurConvert = 0;
						}
					}
					
					m_responseText.append(".\r\n");
					synchronized (m_sycobj) {
						m_alResponseTxt.add(m_responseText);
						m_responseText = new StringBuffer();
						m_iCurConvert = 0;
					}
					
					// The flags change only after the marker is queued, so a poller released by
					// m_bCommandEnd finds it.
					m_bCommandEnd = true;
					m_bProcessing = false;
					m_lastFinish = System.currentTimeMillis();
					return;
				}
			}// end while

			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (m_sycobj) {
				if (m_responseText.length() > 0) {
					m_alResponseTxt.add(m_responseText);
					m_responseText = new StringBuffer();
					m_iCurConvert = 0;
				}
			}
			
			m_responseText.append(".\r\n");
			synchronized (m_sycobj) {
				m_alResponseTxt.add(m_responseText);
				m_responseText = new StringBuffer();
				m_iCurConvert = 0;
			}
			
			m_bCommandEnd = true;
			m_bProcessing = false;
			m_lastFinish = System.currentTimeMillis();
			return;
		}

		// Elapsed time in whole seconds, truncated: 2500 ms gives 2.
		long lEnd = System.currentTimeMillis();
		lEnd = lEnd - lStart;
		lEnd = lEnd / 1000;

		synchronized (m_sycobj) {
			if (m_responseText.length() > 0) {
				m_alResponseTxt.add(m_responseText);
				m_responseText = new StringBuffer();
				m_iCurConvert = 0;
			}
		}
		
		m_responseText
				.append(".\r\n");

		synchronized (m_sycobj) {
			m_alResponseTxt.add(m_responseText);
			m_responseText = new StringBuffer();
			m_iCurConvert = 0;
		}
		
		m_bCommandEnd = true;
		m_bProcessing = false;
		m_lastFinish = System.currentTimeMillis();
		MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9101,
				new StringBuffer("success to create users(total:").append(iNum)
						.append(") ").append(",spent time:").append(lEnd)
						.append("seconds").toString());
	}

}
