/*
 * Builds and queries a per-user Lucene index over the user's Maildir messages, driven by a servlet
 * request. service checks the session and user, creates a per-user temp directory, and holds the
 * user's inout lock while makeIndex updates the index. It then reads simple or advanced search
 * parameters, calls search, and stores the result set and parameters in the HTTP session before
 * redirecting. makeIndex does a full rebuild when the index directory holds no regular file;
 * otherwise it replays the "inout" change log. makeMsgIndex deletes or adds one document keyed by
 * the "msguid" term folder@msgid.
 */
package dorvetix.search;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.html.dom.HTMLDocumentImpl;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

import dorvetix.io.ReadLineInput;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class Engine {
	/**
	 * One analyzer is shared by document writing, query parsing and query tokenizing for
	 * highlighting, so indexed terms and searched terms are split the same way.
	 */
	private static Analyzer analyzer = new StandardAnalyzer();

	// 清除临时目录中残留的 Lucene 锁文件
	public static void cleanLockFile() {
		String strPathTemp = System.getProperty("java.io.tmpdir");
		File fTemp = new File(strPathTemp);
		if (!fTemp.exists()) {
			return;
		}
		if (!fTemp.isDirectory()) {
			return;
		}
		File[] fFS = fTemp.listFiles();
		for (int i = 0; i < fFS.length; i++) {
			if (fFS[i].isFile() && !fFS[i].getName().equals(".")
					&& !fFS[i].getName().equals("..")) {
				// Only regular files are deleted, and only when the lower-cased name starts with
				// "lucene" and the raw name ends with "lock". For example "Lucene-a1.lock" is
				// deleted, but "lucene-a1.LOCK" is kept because the endsWith check is
				// case-sensitive.
				if (fFS[i].getName().toLowerCase().startsWith("lucene")) {
					if (fFS[i].getName().endsWith("lock")) {
						fFS[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Indexing runs before the query, so mail added or removed since the last search is reflected;
	 * bAdvanced chooses between the single query box and the per-field form.
	 */
	public static void service(HttpServletRequest request,
			HttpServletResponse response, boolean bAdvanced)
			throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		// The session must be known to the mail session admin before any file work is done;
		// otherwise the user is sent to the not-logged-in page.
		if (!MailMain.s_sessionadmin.hasSession(session_id)) {
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String prefix = ms.temp_path;
		String tempBase = new StringBuffer(String.valueOf(prefix))
				.append(SysConts.FILE_SEPARATOR).append(userinfo.getUid())
				.append("@").append(userinfo.domain).toString();

		File file = new File(tempBase);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}

		// temp dir used while building the search index
		tempBase = new StringBuffer(String.valueOf(tempBase))
				.append(SysConts.FILE_SEPARATOR).append("search").toString();

		file = new File(tempBase);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}

		// The per-user inout lock keeps two indexing runs for the same user from overlapping; if
		// it is not granted, the temp directory is removed and the search is refused.
		boolean bLock = userinfo.LockUserInout();
		if (!bLock) {
			Util.deleteDir(file); /** del the temp files */
			response.sendRedirect("info/searchlockfail.html");
			return;
		}

		// Indexing errors are only printed; the search still runs against whatever index is
		// already on disk.
		try {
			makeIndex(userinfo, tempBase);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Exceptions from makeIndex are caught above, so this unlock is always reached once the
		// lock was taken.
		userinfo.UnLockUserInout();
		Util.deleteDir(file); /** del the temp files */

		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";

		String strQuery = "";
		int iStart = 0;
		Hashtable hsParam = null;
		// Only a "pagesearch" request reads a start offset; a missing or non-numeric "start" falls
		// back to 0 through the caught exception.
		if (bAdvanced) {
			if (subtype.equals("pagesearch")) {
				String strStart = request.getParameter("start");
				try {
					iStart = Integer.parseInt(strStart);
				} catch (Exception e) {
					iStart = 0;
				}
			}

			// Only non-empty values are put in hsParam, so its size later shows whether any
			// criterion was given. Text fields go through Util.formatRequest; hasatt, the times
			// and folder are stored as sent.
			hsParam = new Hashtable();
			String subject = request.getParameter("subject");
			subject = Util.formatRequest(subject, MailMain.s_os,
					SysConts.New_InCharSet);
			if (subject == null) {
				subject = "";
			}
			if (!subject.equals("")) {
				hsParam.put("subject", subject);
			}

			String sender = request.getParameter("sender");
			sender = Util.formatRequest(sender, MailMain.s_os,
					SysConts.New_InCharSet);
			if (sender == null) {
				sender = "";
			}
			if (!sender.equals("")) {
				hsParam.put("sender", sender);
			}

			String rcpt = request.getParameter("rcpt");
			rcpt = Util.formatRequest(rcpt, MailMain.s_os,
					SysConts.New_InCharSet);
			if (rcpt == null) {
				rcpt = "";
			}
			if (!rcpt.equals("")) {
				hsParam.put("rcpt", rcpt);
			}

			String content = request.getParameter("content");
			content = Util.formatRequest(content, MailMain.s_os,
					SysConts.New_InCharSet);
			if (content == null) {
				content = "";
			}
			if (!content.equals("")) {
				hsParam.put("content", content);
			}

			String attname = request.getParameter("attname");
			attname = Util.formatRequest(attname, MailMain.s_os,
					SysConts.New_InCharSet);
			if (attname == null) {
				attname = "";
			}
			if (!attname.equals("")) {
				hsParam.put("attname", attname);
			}

			String hasatt = request.getParameter("hasatt");
			if (hasatt == null) {
				hasatt = "";
			}
			if (!hasatt.equals("")) {
				hsParam.put("hasatt", hasatt);
			}

			String starttime = request.getParameter("starttime");
			if (starttime == null) {
				starttime = "";
			}
			if (!starttime.equals("")) {
				hsParam.put("starttime", starttime);
			}

			String endtime = request.getParameter("endtime");
			if (endtime == null) {
				endtime = "";
			}
			if (!endtime.equals("")) {
				hsParam.put("endtime", endtime);
			}

			String folder = request.getParameter("folder");
			if (folder == null) {
				folder = "";
			}
			if (!folder.equals("")) {
				hsParam.put("folder", folder);
			}
		} else {
			// When paging in simple mode, the previous query comes back as "curquery" instead of
			// "query".
			if (subtype.equals("pagesearch")) {
				strQuery = request.getParameter("curquery");
				String strStart = request.getParameter("start");
				try {
					iStart = Integer.parseInt(strStart);
				} catch (Exception e) {
					iStart = 0;
				}
			} else {
				strQuery = request.getParameter("query");
			}
			strQuery = Util.formatRequest(strQuery, MailMain.s_os,
					SysConts.New_InCharSet);
			strQuery = strQuery.trim();
		}

		// An empty simple query or an advanced form with no criteria goes to the empty-search page
		// without touching the index.
		if ((strQuery.equals("") && !bAdvanced)
				|| (bAdvanced && hsParam.size() == 0)) {
			response.sendRedirect("info/searchempty.html");
			return;
		}

		SearchResultSet rs = null;
		try {
			rs = search(userinfo, strQuery, iStart, hsParam);
		} catch (FileNotFoundException fe) {
			response.sendRedirect("info/searchfilenotexist.html");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect("info/searchfail.html");
			return;
		}

		// The old attributes are removed first, so a null result, or a simple search after an
		// advanced one, leaves no stale value; "adparam" is set only in advanced mode.
		hs.removeAttribute("searchresult");
		if (rs != null) {
			hs.setAttribute("searchresult", rs);
		}
		hs.removeAttribute("adparam");
		if (hsParam != null) {
			hs.setAttribute("adparam", hsParam);
		}
		response.sendRedirect("searchresult.jsp");
		return;
	}

	/**
	 * Standalone entry that sets a fixed user and mail directory, builds the index into a fixed
	 * temp path, and then runs an advanced search with one subject criterion.
	 */
	public static void main(String[] args) {

		String ss = "";
		try {
			ss = Util.getDateFromString("2006-3-9").toLocaleString();
		} catch (Exception e) {
		}

		UserInfo userinfo = new UserInfo();

		userinfo.domain = "mailhost.example";
		userinfo.setUid("a1");

		MailMain.s_config = new ServerConf();
		MailMain.s_config.MailDirPath = "e:\\jdmail\\accounts_dist";
		String tempBase = "e:\\temp";
		try {
			Hashtable hs = new Hashtable();
			hs.put("subject", "\ufffd\ufffd\ufffd");
			makeIndex(userinfo, tempBase);
			SearchResultSet rs = null;
			rs = search(userinfo, "\ufffd\ufffd\ufffd\ufffd", 0, hs);
			int i = 9;

			i = 10;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both paths hang off MailDirPath/domain/uid; with "/mail", "d" and "u" they are
	 * "/mail/d/u/inout" and "/mail/d/u/index".
	 */
	public static void makeIndex(UserInfo userinfo, String tempBase)
			throws Exception {

		String inoutPath = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(
				userinfo.domain).append(SysConts.FILE_SEPARATOR).append(
				userinfo.getUid()).append(SysConts.FILE_SEPARATOR)
				.append("inout").toString();
		String indexPath = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(
				userinfo.domain).append(SysConts.FILE_SEPARATOR).append(
				userinfo.getUid()).append(SysConts.FILE_SEPARATOR).append(
				"index").toString();
		File fIndexPath = new File(indexPath);
		if (!fIndexPath.exists()) {
			fIndexPath.mkdir();
		} else {
			// A plain file standing at the index path is replaced by a directory.
			if (!fIndexPath.isDirectory()) {
				fIndexPath.delete();
				fIndexPath.mkdir();
			}
		}
		File[] fIndexFiles = fIndexPath.listFiles();
		int i = 0;
		boolean hasIndex = false;
		// Any regular file in the index directory counts as an existing index, which selects the
		// incremental replay; subdirectories alone lead to a full rebuild.
		if (fIndexFiles != null) {
			for (i = 0; i < fIndexFiles.length; i++) {
				if (!fIndexFiles[i].isFile()) {
					continue;
				}
				if (fIndexFiles[i].getName().equals(".")
						|| fIndexFiles[i].getName().equals("..")) {
					continue;
				}
				hasIndex = true;
				break;
			}
		}

		if (hasIndex) {
			makeInoutIndex(userinfo, indexPath, inoutPath, tempBase);
		} else {
			makeAllMsgIndex(userinfo, indexPath, inoutPath, tempBase);
		}

	}

	/**
	 * Works in two phases. First, under an exclusive lock on "inout", the log is copied to
	 * "inout.old" and then emptied, so new entries can be appended while the copy is replayed.
	 * Then each line of "inout.old" is applied to the index.
	 */
	private static void makeInoutIndex(UserInfo userinfo, String indexPath,
			String inoutPath, String tempBase) throws Exception {
		String strMaildir = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(
				userinfo.domain).append(SysConts.FILE_SEPARATOR).append(
				userinfo.getUid()).append(SysConts.FILE_SEPARATOR).append(
				"Maildir").append(SysConts.FILE_SEPARATOR).toString();

		File fInoutPath = new File(inoutPath);
		if (!fInoutPath.exists()) {
			return;
		}
		if (!fInoutPath.isDirectory()) {
			return;
		}

		String inoutFile = new StringBuffer(String.valueOf(inoutPath)).append(
				SysConts.FILE_SEPARATOR).append("inout").toString();
		String inoutFile_old = new StringBuffer(String.valueOf(inoutPath))
				.append(SysConts.FILE_SEPARATOR).append("inout.old").toString();

		fInoutPath = new File(inoutFile);
		if (!fInoutPath.exists()) {
			return; // no in/out entity's index need to do
		}

		File fOld = new File(inoutFile_old);
		if (fOld.exists()) {
			fOld.delete();
		}
		// "inout.old" is recreated empty on each run, so entries left from an earlier run are not
		// replayed a second time.
		fOld.createNewFile();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(inoutFile, "rw");
			FileChannel fc = raf.getChannel();
			FileLock fl = null;
			int iTry = 5;
			int i = 0;
			// tryLock is tried up to 7 times, with six 2-second sleeps between tries. When i
			// reaches 6 the method returns without replaying anything, and "inout" keeps its
			// entries for a later run.
			while ((fl = fc.tryLock()) == null) {
				if (i > iTry) {
					fc.close();
					raf.close();
					return;
				}
				i++;
				Thread.sleep(2000);
			}

			RandomAccessFile rafOld = new RandomAccessFile(inoutFile_old, "rw");
			// The log is copied before truncate(0) empties it; reversing these two steps would
			// lose the pending entries.
			Util.copyFile(raf, rafOld, 0);
			rafOld.close();
			fc.truncate(0);
			fl.release();
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String strTempPath = "";
		String strMsgFile = "";
		InoutEntity tempInoutEntity = null;
		raf = null;
		try {
			// Lines that parseInoutEntity cannot parse come back as null and are skipped. For
			// folder "1" and msgid "abc", the message is read from Maildir/1/abc and unpacked
			// under tempBase/1_abc.
			raf = new RandomAccessFile(inoutFile_old, "r");
			LongObj lo = new LongObj();
			byte[] bs = null;
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				String strTemp = new String(bs);
				tempInoutEntity = InoutEntity.parseInoutEntity(strTemp);
				if (tempInoutEntity == null)
					continue;

				strMsgFile = new StringBuffer(String.valueOf(strMaildir))
						.append(tempInoutEntity.sFolderCode).append(
								SysConts.FILE_SEPARATOR).append(
								tempInoutEntity.sMsgid).toString();
				strTempPath = new StringBuffer(String.valueOf(tempBase))
						.append(SysConts.FILE_SEPARATOR).append(
								tempInoutEntity.sFolderCode).append("_").append(
								tempInoutEntity.sMsgid).toString();

				File fileTempPath = new File(strTempPath);
				if (fileTempPath.exists()) {
					if (fileTempPath.isFile()) {
						fileTempPath.delete();
					} else {
						Util.deleteDir(fileTempPath);
					}
				}

				// mkdir for the per-message directory needs its parent, so tempBase is recreated
				// whenever it is missing.
				File ftempBase = new File(tempBase);
				if (!ftempBase.exists()) {
					ftempBase.mkdir();
				}
				fileTempPath.mkdir();

				try {
					// bCreate is false here, so entries are applied to the existing index. A
					// non-zero action deletes the message's document instead of adding one.
					makeMsgIndex(tempInoutEntity.iAction,
							tempInoutEntity.sFolderCode, tempInoutEntity.sMsgid,
							strMsgFile, indexPath, strTempPath, false);
				} catch (Exception e) {
					e.printStackTrace();
					Util.deleteDir(fileTempPath);
					// A failed entry is skipped; the replay goes on with the rest of "inout.old".
					continue;
				}
				Util.deleteDir(fileTempPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "inout.old" is removed after the replay, so entries that failed above are not retried.
		fOld.delete();
	}

	/**
	 * Indexes each regular file in each subdirectory of Maildir as an add. The first successful
	 * add creates a fresh index, which drops any old documents, and later adds append to it.
	 * Afterwards the inout log is emptied without being replayed, because the full scan already
	 * covers the current mailbox.
	 */
	private static void makeAllMsgIndex(UserInfo userinfo, String indexPath,
			String inoutPath, String tempBase) throws Exception {
		String strMaildir = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(
				userinfo.domain).append(SysConts.FILE_SEPARATOR).append(
				userinfo.getUid()).append(SysConts.FILE_SEPARATOR).append(
				"Maildir").toString();

		File fMaildir = new File(strMaildir);
		File fFolder = null;
		File fMsg = null;
		String strTempPath = "";
		String strMbType = "";
		String strMsgid = "";

		boolean bCreate = true;
		if (fMaildir.isDirectory()) {
			File[] fFolders = fMaildir.listFiles();
			for (int i = 0; i < fFolders.length; i++) {
				fFolder = fFolders[i];
				if (!fFolder.isDirectory()) {
					continue;
				}
				File[] fMsgs = fFolder.listFiles();
				for (int j = 0; j < fMsgs.length; j++) {
					fMsg = fMsgs[j];
					if (!fMsg.isFile()) {
						continue;
					}
					if (fMsg.getName().equals(".")
							|| fMsg.getName().equals("..")) {
						continue;
					}

					strMbType = fFolder.getName();
					strMsgid = fMsg.getName();

					strTempPath = new StringBuffer(String.valueOf(tempBase))
							.append(SysConts.FILE_SEPARATOR).append(strMbType)
							.append("_").append(strMsgid).toString();

					File fileTempPath = new File(strTempPath);
					if (fileTempPath.exists()) {
						if (fileTempPath.isFile()) {
							fileTempPath.delete();
						} else {
							Util.deleteDir(fileTempPath);
						}
					}
					fileTempPath.mkdir();
					try {
						// bCreate is cleared only after a true result. If the first message fails
						// to open or throws, the next message still creates the index.
						if (makeMsgIndex(0, strMbType, strMsgid, fMsg
								.getAbsolutePath(), indexPath, strTempPath,
								bCreate)) {
							if (bCreate) {
								bCreate = false;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Util.deleteDir(fileTempPath);
				} // end for j
			} // end for i
		}

		File fInoutPath = new File(inoutPath);
		if (!fInoutPath.exists()) {
			return;
		}
		if (!fInoutPath.isDirectory()) {
			return;
		}

		String inoutFile = new StringBuffer(String.valueOf(inoutPath)).append(
				SysConts.FILE_SEPARATOR).append("inout").toString();

		fInoutPath = new File(inoutFile);
		if (!fInoutPath.exists()) {
			return; // no in/out entity's index need to do
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(inoutFile, "rw");
			FileChannel fc = raf.getChannel();
			FileLock fl = null;
			int iTry = 5;
			int i = 0;
			while ((fl = fc.tryLock()) == null) {
				if (i > iTry) {
					fc.close();
					raf.close();
					return;
				}
				i++;
				Thread.sleep(2000);
			}
			// The entries are discarded here rather than replayed; the lock retry works as in
			// makeInoutIndex, giving up after 7 tries.
			fc.truncate(0);
			fl.release();
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends the values of text nodes depth-first in document order, with no separators between
	 * them; "<p>a</p><p>b</p>" yields "ab".
	 */
	private static void getHtmlText(StringBuffer sb, Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getNodeValue());
		}

		// get the children of the elements
		NodeList children = node.getChildNodes();
		if (children != null) {
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				getHtmlText(sb, children.item(i));
			}
		}
	}

	/**
	 * A non-zero iAction deletes every document whose msguid equals mbtype@msgid and returns true
	 * even if none matched. Action 0 opens the message; a non-zero OpenWhole result returns false
	 * and nothing is indexed. Otherwise one document is built and added through a writer opened
	 * for this message alone.
	 */
	private static boolean makeMsgIndex(int iAction, String mbtype,
			String msgid, String msgFile, String indexPath, String tempPath,
			boolean bCreate) throws Exception {
		File indexDir = new File(indexPath);
		if (iAction != 0) {
			IndexReader reader = IndexReader.open(indexDir);
			reader.delete(new Term("msguid", new StringBuffer(String
					.valueOf(mbtype)).append("@").append(msgid).toString()));
			reader.close();
			return true;
		} else {
			Message tempMsg = null;
			tempMsg = new Message(Message.MSG_MAILDIR);
			tempMsg.m_iMsgid = msgid;
			tempMsg.m_Mbtype = mbtype;
			int iRet = tempMsg.OpenWhole(msgFile, tempPath);
			if (iRet != 0) {
				return false;
			}

			IndexWriter writer = null;
			try {
				// With bCreate true, IndexWriter starts a new index in indexDir and discards any
				// documents already there.
				writer = new IndexWriter(indexDir, analyzer, bCreate);
				writer.setUseCompoundFile(false);

				String strTemp = "";
				Document doc = new Document();

				strTemp = tempMsg.getSubject();
				if (strTemp != null) {
					doc.add(Field.Text("subject", strTemp));
				}
				StringBuffer sbEncode = new StringBuffer();
				// A show type of 0 is indexed as plain text. Any other type is parsed as an HTML
				// fragment so that only text nodes are indexed; if parsing throws, the raw string
				// is indexed instead.
				String strContent = tempMsg.GetShowMsg("", 0, false, sbEncode);
				if (strContent != null) {
					if (tempMsg.m_iShowType == 0) {
						doc.add(Field.Text("content", strContent));
					} else {
						DOMFragmentParser parser = new DOMFragmentParser();
						HTMLDocument document = new HTMLDocumentImpl();
						DocumentFragment fragment = document
								.createDocumentFragment();
						try {
							parser.parse(new InputSource(new StringReader(
									strContent)), fragment);

							StringBuffer sb = new StringBuffer();
							sb.setLength(0);
							getHtmlText(sb, fragment);
							strContent = sb.toString();
							doc.add(Field.Text("content", strContent));
						} catch (Exception e) {
							doc.add(Field.Text("content", strContent));
						}
					}
				}

				strTemp = tempMsg.getFrom();
				if (strTemp != null) {
					doc.add(Field.Text("from", strTemp));
				}

				strTemp = tempMsg.getTo();
				if (strTemp != null) {
					doc.add(Field.Text("to", strTemp));
				}

				Enumeration xenum = tempMsg.m_hsMimeAttach.elements();
				MimeAttach tempMa = null;
				while (xenum.hasMoreElements()) {
					tempMa = (MimeAttach) xenum.nextElement();
					// Only parts flagged IsAttachment add their FileName, and each one adds
					// another "hasatt" keyword with the value "true".
					if (tempMa.IsAttachment) {
						doc.add(Field.Text("attachment", tempMa.FileName));
						doc.add(Field.Keyword("hasatt", "true"));
					}
				}

				// Keyword fields are not tokenized. "comparedate" is the field used for range
				// queries and sorting, and "msguid" is the exact term that deletions match.
				doc.add(Field.Keyword("date", tempMsg.m_MessageDate));
				doc.add(Field.Keyword("comparedate", Util
						.getString4DateX(tempMsg.m_MessageDate)));
				doc.add(Field.Keyword("showdate", Util
						.getString4Date(tempMsg.m_MessageDate)));

				doc.add(Field.Keyword("msgid", msgid));
				doc.add(Field.Keyword("foldercode", mbtype));

				doc.add(Field.Keyword("msguid", new StringBuffer(String
						.valueOf(mbtype)).append("@").append(msgid).toString()));
				writer.addDocument(doc);
				// optimize runs after every single added message, before the writer is closed.
				writer.optimize();
				writer.close();

			} catch (Exception e) {
				// On failure the writer is closed quietly and the original exception is rethrown.
				// makeAllMsgIndex then prints it, and makeInoutIndex prints it, removes the temp
				// directory and moves on.
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e1) {
				}
				throw e;
			}
		}
		return true;
	}

	/**
	 * Returns null when the index directory does not exist. Lucene's add(query, required,
	 * prohibited) is used with required false in simple mode, so a match in any of the five fields
	 * is enough; in advanced mode every given criterion is required.
	 */
	public static SearchResultSet search(UserInfo userinfo, String strQuery,
			int iStart, Hashtable hsParam) throws Exception {

		String indexPath = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(
				userinfo.domain).append(SysConts.FILE_SEPARATOR).append(
				userinfo.getUid()).append(SysConts.FILE_SEPARATOR)
				.append("index").toString();

		File indexDir = new File(indexPath);
		if (!indexDir.exists()) {
			return null;
		}

		Directory fsDir = FSDirectory.getDirectory(indexDir, false);
		IndexSearcher searcher = new IndexSearcher(fsDir);

		BooleanQuery bq = new BooleanQuery();
		if (hsParam == null) {
			Query queryContent = QueryParser
					.parse(strQuery, "content", analyzer);
			bq.add(queryContent, false, false);

			Query querySubject = QueryParser
					.parse(strQuery, "subject", analyzer);
			bq.add(querySubject, false, false);

			Query queryFrom = QueryParser.parse(strQuery, "from", analyzer);
			bq.add(queryFrom, false, false);

			Query queryTo = QueryParser.parse(strQuery, "to", analyzer);
			bq.add(queryTo, false, false);

			Query queryAttachment = QueryParser.parse(strQuery, "attachment",
					analyzer);
			bq.add(queryAttachment, false, false);
		} else {
			String strTemp = (String) hsParam.get("content");
			if (strTemp != null) {
				Query queryContent = QueryParser.parse(strTemp, "content",
						analyzer);
				bq.add(queryContent, true, false);
			}
			strTemp = (String) hsParam.get("subject");
			if (strTemp != null) {
				Query queryContent = QueryParser.parse(strTemp, "subject",
						analyzer);
				bq.add(queryContent, true, false);
			}
			strTemp = (String) hsParam.get("sender");
			if (strTemp != null) {
				Query queryContent = QueryParser.parse(strTemp, "from",
						analyzer);
				bq.add(queryContent, true, false);
			}
			strTemp = (String) hsParam.get("rcpt");
			if (strTemp != null) {
				Query queryContent = QueryParser.parse(strTemp, "to", analyzer);
				bq.add(queryContent, true, false);
			}
			strTemp = (String) hsParam.get("attname");
			if (strTemp != null) {
				Query queryContent = QueryParser.parse(strTemp, "attachment",
						analyzer);
				bq.add(queryContent, true, false);
			}
			strTemp = (String) hsParam.get("folder");
			if (strTemp != null) {
				// Folder and attachment filters are exact term matches on untokenized keywords.
				// For "hasatt", only the presence of the parameter matters, not its value.
				TermQuery tq = new TermQuery(new Term("foldercode", strTemp));
				bq.add(tq, true, false);
			}
			strTemp = (String) hsParam.get("hasatt");
			if (strTemp != null) {
				TermQuery tq = new TermQuery(new Term("hasatt", "true"));
				bq.add(tq, true, false);
			}
			String strStarttime = (String) hsParam.get("starttime");
			String strEndtime = (String) hsParam.get("endtime");

			// A missing or unparsable bound falls back to "1900-01-01" or "9999-99-99". RangeQuery
			// compares term text lexically and includes both ends.
			if ((strStarttime != null) || (strEndtime != null)) {
				Term tstart = null;
				if (strStarttime != null) {
					try {
						tstart = new Term("comparedate", Util
								.getString4DateX(Util
										.getDateFromString(strStarttime)));
					} catch (Exception de) {
						tstart = new Term("comparedate", "1900-01-01");
					}
				} else {
					tstart = new Term("comparedate", "1900-01-01");
				}

				Term tend = null;
				if (strEndtime != null) {
					try {
						tend = new Term("comparedate", Util
								.getString4DateX(Util
										.getDateFromString(strEndtime)));
					} catch (Exception de) {
						tend = new Term("comparedate", "9999-99-99");
					}
				} else {
					tend = new Term("comparedate", "9999-99-99");
				}
				RangeQuery rq = new RangeQuery(tstart, tend, true);
				bq.add(rq, true, false);
			}
		}

		Hits hits = null;
		long usedtime = System.currentTimeMillis();
		// The sort is reversed, so hits come in descending order of the comparedate string.
		// usedtime covers only this call.
		hits = searcher.search(bq, new Sort("comparedate", true));
		usedtime = System.currentTimeMillis() - usedtime;

		SearchResultSet resultset = new SearchResultSet(hits, iStart, 20, 1000);
		resultset.usedtime = usedtime;
		resultset.query = strQuery;

		int iSize = resultset.reLists.size();
		SearchEntity tempEntity = null;

		// Simple mode highlights the analyzer's tokens from the query, so "Meeting Notes" gives
		// "meeting" and "notes". Advanced mode uses the raw parameter values, including the time,
		// folder and hasatt values.
		ArrayList tokens = new ArrayList();
		if (hsParam == null) {
			StringReader stringReader = new StringReader(strQuery);
			TokenStream tokenStream = analyzer.tokenStream("", stringReader);
			Token token = tokenStream.next();
			while (token != null) {
				tokens.add(token.termText());
				token = tokenStream.next();
			}
		} else {
			Collection col = hsParam.values();
			String strValue = "";
			Iterator iter = col.iterator();
			while (iter.hasNext()) {
				strValue = (String) iter.next();
				tokens.add(strValue);
			}
		}
		TMHighlighter highlighter = new TMHighlighter(tokens);
		String highlightTag = "U";
		highlighter.setHighlightTag(highlightTag);

		// The content and subject of each entity in reLists are replaced in place with highlighted
		// text, using tag "U" and a length argument of 128.
		for (int k = 0; k < iSize; k++) {
			tempEntity = (SearchEntity) resultset.reLists.get(k);
			tempEntity.sContent = highlighter.highlight(tempEntity.sContent,
					128);
			tempEntity.sSubject = highlighter.highlight(tempEntity.sSubject,
					128);
		}

		// The searcher is closed before the directory it reads from.
		searcher.close();
		fsDir.close();

		return resultset;

	}
}
