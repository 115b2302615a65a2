/*
 * Drives a logged-in web mail user through the mailmain servlet and its JSP pages, using the
 * Browser helper from WebTestBase to post forms and follow redirects. Each test makes its own user
 * in the root domain through the admin form and plants messages with deliver. It then checks the
 * redirect target or the info key left in the HTTP session, the files under the user's mail
 * directory, and the spool files queued for the mail server. The static helpers find the
 * server-side MailSession from the browser's cookie and read files as ISO-8859-1, so each byte
 * maps to one character. Some tests change static ServerConf fields and restore them in finally
 * blocks, because all tests share the server and its configuration.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;

import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.search.SearchEntity;
import dorvetix.search.SearchResultSet;
import dorvetix.util.Folder;
import dorvetix.util.Util;

/** W3-W8: a mail user's jobs over HTTP, for users the postmaster makes. */
public class MailUserTest extends WebTestBase
{
	/**
	 * A multipart message with a plain text part, a notes.txt attachment and a
	 * Disposition-Notification-To header. Several tests deliver it as it stands, and the search
	 * test makes variants by replacing its subject or date with String.replace.
	 */
	static final String MAIL = "From: Alice <alice@example.com>\r\n"
		+ "To: Bob <bob@example.com>\r\n"
		+ "Subject: Quarterly report\r\n"
		+ "Date: Mon, 5 Jun 2006 10:00:00 +0800\r\n"
		+ "Disposition-Notification-To: alice@example.com\r\n"
		+ "MIME-Version: 1.0\r\n"
		+ "Content-Type: multipart/mixed; boundary=\"==b==\"\r\n"
		+ "\r\n"
		+ "--==b==\r\n"
		+ "Content-Type: text/plain; charset=us-ascii\r\n"
		+ "\r\n"
		+ "Plain body of the quarterly figures\r\n"
		+ "--==b==\r\n"
		+ "Content-Type: text/plain; name=\"notes.txt\"\r\n"
		+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\n"
		+ "\r\n"
		+ "attached notes\r\n"
		+ "--==b==--\r\n";

	/** Makes uid@root with password "secret" as the admin page does, and logs the user in. */
	static Browser user(String uid) throws Exception
	{
		// The admin saves the user, and the admin session's info attribute must read
		// info.suasuccess before the new user logs in; a successful login redirects to main.jsp.
		Browser admin = admin();
		admin.post("mailmain", "type", "msaveuser", "subtype", "new", "username", uid, "domain", "root",
			"usertype", "U", "password", "secret", "enable", "true", "enable_webaccess", "true",
			"max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		assertEquals("info.suasuccess", session(admin).httpsession.getAttribute("info"));
		Browser b = new Browser().login(uid, "root", "secret");
		assertTrue(b.location, b.location.endsWith("/main.jsp"));
		return b;
	}

	static MailSession session(Browser b)
	{
		// Takes the cookie value after '=' and drops everything from the first '.', so a cookie of
		// the form name=abc.x yields the session id abc.
		return MailMain.s_sessionadmin.getSession(b.cookie.split("=")[1].split("\\.")[0]);
	}

	static Object info(Browser b)
	{
		return session(b).httpsession.getAttribute("info");
	}

	static File dir(String uid, String sub)
	{
		// sub may be a nested path such as Maildir/new or inout/inout.
		return new File(MailMain.s_config.getMailDirPath() + "/root/" + uid + "/" + sub);
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/** The files the user's jobs left in a directory, newest last. */
	static File[] files(File d, String suffix)
	{
		// listFiles returns no fixed order, so the names are sorted; callers index the result by
		// position, such as spooled[1] for a second send, which depends on later spool names
		// sorting after earlier ones. If d does not exist, listFiles returns null and the sort
		// throws.
		File[] fs = d.listFiles((x, n) -> n.endsWith(suffix));
		java.util.Arrays.sort(fs);
		return fs;
	}

	static String b64(String s)
	{
		// Encodes with the platform's default charset; every caller passes ASCII text, for which
		// the charset makes no difference.
		return java.util.Base64.getEncoder().encodeToString(s.getBytes());
	}

	/** The value of a form field of a page. */
	static String field(String page, String name)
	{
		// Expects the name attribute to be followed directly by value, as the pages render them;
		// for example, name="mbid" value="3" gives 3. The name goes into the regex unescaped, and
		// the assert names the field when the page lacks it.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(name, m.find());
		return m.group(1);
	}

	static Folder folder(String uid, String desc)
	{
		// Matches by FolderDesc, the name the user typed, because FolderName is the directory
		// under Maildir. Returns null when no folder matches, which the rename test uses to show
		// that the old name is gone.
		ArrayList al = MessageAdmin.getFolderList("root", uid, 1);
		for(Object o : al)
			if(((Folder)o).FolderDesc.equals(desc))
				return (Folder)o;
		return null;
	}

	@Test
	public void foldersAddRenameDeleteAndCount() throws Exception
	{
		Browser b = user("w1fold");
		// main.jsp lists the folders and keeps that list for its folder forms
		assertTrue(b.get("main.jsp").body.contains("mailmain?type=addfolder"));
		assertTrue(b.post("mailmain", "type", "addfolder", "newfolder", "Work").location.endsWith("/info/efsuccess.html"));
		assertTrue(b.post("mailmain", "type", "addfolder", "newfolder", "Work").location.endsWith("/info/folderexist.html"));
		Folder work = folder("w1fold", "Work");
		assertTrue(dir("w1fold", "Maildir/" + work.FolderName).isDirectory());

		// Two messages are delivered and only the second is shown, so the folder must count 2 in
		// total, 1 read and 1 new.
		deliver("w1fold", work.FolderName, "1.a.wm", MAIL);
		File read = deliver("w1fold", work.FolderName, "2.a.wm", MAIL);
		b.get("mailmain?type=showmsg&mbid=0&mbtype=" + work.FolderName + "&msgid=2.a.wm");
		work = folder("w1fold", "Work");
		assertEquals(2, work.iTotalMsg);
		assertEquals(1, work.iReadMsg);
		assertEquals(1, work.iNewMsg);

		// Renaming moves the messages to a new directory: the old directory is gone, the count
		// moves along, and the inout log records a removal under the old folder name and an
		// addition under the new one.
		b.post("mailmain", "type", "renamefolder", "folder", work.FolderName, "renamefolder", "Projects");
		assertTrue(b.location.endsWith("/info/efsuccess.html"));
		Folder projects = folder("w1fold", "Projects");
		assertEquals(2, projects.iTotalMsg);
		assertFalse(read.getParentFile().exists());
		assertNull(folder("w1fold", "Work"));
		String inout = read(dir("w1fold", "inout/inout"));
		assertTrue(inout, inout.contains("-mail_" + work.FolderName + "@2.a.wm\r\n") && inout.contains("+mail_" + projects.FolderName + "@2.a.wm\r\n"));

		// The built-in folder new cannot be deleted, and the attempt redirects to bebl.html. A
		// user folder is deleted together with its directory and its folder.xml entry.
		assertTrue(b.post("mailmain", "type", "delfolder", "folder", "new").location.endsWith("/info/bebl.html"));
		assertTrue(b.post("mailmain", "type", "delfolder", "folder", projects.FolderName).location.endsWith("/info/efsuccess.html"));
		assertFalse(dir("w1fold", "Maildir/" + projects.FolderName).exists());
		assertFalse(read(dir("w1fold", "folder.xml")).contains("Projects"));

		// a name with an ampersand and quotes is kept as given
		assertTrue(b.post("mailmain", "type", "addfolder", "newfolder", "R&D \"east\"").location.endsWith("/info/efsuccess.html"));
		assertNotNull(folder("w1fold", "R&D \"east\""));
	}

	@Test
	public void readShowContentPrintSourceAttachmentAndReceipt() throws Exception
	{
		Browser b = user("w1read");
		File f = deliver("w1read", "new", "1150000000000.alice.example.com.wm", MAIL);
		b.get("mailmain?type=showmsg&mbid=0&mbtype=new&msgid=" + f.getName());
		assertTrue(b.location.endsWith("/msgmain.jsp"));
		// Showing the message rewrites its stored file, whose first byte must then be 'R'.
		assertEquals('R', read(f).charAt(0));
		// the list dates the message by the time its name starts with, not by when its flags were written
		assertTrue(b.get("main.jsp").body.contains("<td>" + new java.util.Date(1150000000000L) + "</td>"));
		MailSession ms = session(b);
		Message shown = (Message)ms.httpsession.getAttribute("showmsg");
		assertEquals("Quarterly report", shown.getSubject());

		// msgcontent renders the text part with each space as &nbsp;, so the search string has
		// them too.
		assertTrue(b.get("mailmain?type=msgcontent").body.contains("Plain&nbsp;body&nbsp;of&nbsp;the&nbsp;quarterly"));
		assertTrue(b.get("mailmain?type=printview").location.endsWith("/printview.jsp"));
		assertTrue(((String)ms.httpsession.getAttribute("printcontent")).contains("Plain&nbsp;body"));
		b.get("mailmain?type=vieworg");
		// vieworg shows the raw source with each CRLF as <br>, ending at the closing boundary.
		assertTrue(b.body.contains("<br>Subject:&nbsp;Quarterly&nbsp;report<br>") && b.body.endsWith("--==b==--<br></body></html>"));
		// the message page links each attachment by the name it was unpacked under
		MimeAttach att = (MimeAttach)shown.m_hsMimeAttach.elements().nextElement();
		assertEquals("notes.txt", att.FileName);
		// The path segment after mailmain/ is the unpacked file name, while the filename parameter
		// carries the original name with a leading slash.
		b.get("mailmain/" + att.RealFileName + "?type=gf&mbid=0&mbtype=new&msgid=" + f.getName() + "&filename=/notes.txt");
		assertEquals("attached notes", b.body.trim());
		// a missing file: the info page says so
		b.get("mailmain/gone.txt?type=gf&mbid=0&mbtype=new&msgid=" + f.getName() + "&filename=/gone.txt");
		assertTrue(b.location, b.location.endsWith("/info/filedownerror.html"));
		// Two redirects lead from the info page to the localized text of info.filedownerror.
		assertTrue(b.follow().follow().body.contains(text("info.filedownerror")));

		// the read receipt goes to the spool and marks the message as answered
		b.post("mailmain", "type", "notification", "to", "alice@example.com", "subject", "Read: Quarterly report", "body", "It was read.");
		assertTrue(b.location.endsWith("/info/sendnotificationsuccess.html"));
		// After the receipt is sent, the byte at offset 0x12 of the stored file must read 'S', and
		// exactly one spool file may exist for this user.
		assertEquals('S', read(f).charAt(0x12));
		File[] spooled = files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1read.root.wm");
		assertEquals(1, spooled.length);
		// The spool file opens with the envelope lines, then a blank line, then the message
		// headers starting with X-TM.
		assertTrue(read(spooled[0]).startsWith("MAIL FROM: <w1read@root>\r\nRCPT TO: <alice@example.com>\r\n\r\nX-TM: "));
	}

	/** A request as the browser sends it, for the headers and bytes of the answer. */
	static java.net.HttpURLConnection raw(Browser b, String path) throws Exception
	{
		// Unlike Browser, this connection exposes the response headers and the raw body stream;
		// the session cookie is copied over so the server sees the logged-in user.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + port + "/" + path).openConnection();
		c.setRequestProperty("Cookie", b.cookie);
		return c;
	}

	@Test
	public void downloadNameAndSourceKeepTheirText() throws Exception
	{
		Browser b = user("w1text");
		File f = deliver("w1text", "new", "1.a.wm", "From: Alice <alice@example.com>\r\nSubject: Menu\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"==b==\"\r\n\r\n--==b==\r\nContent-Type: text/plain; charset=utf-8\r\n"
			+ "Content-Transfer-Encoding: 8bit\r\n\r\nCAFE\r\n--==b==\r\nContent-Type: application/octet-stream; name=\"Q&A\"\r\n"
			+ "Content-Disposition: attachment; filename=\"Q&A\"\r\n\r\nanswers\r\n--==b==--\r\n");
		// an 8-bit body, as mail servers store it
		Files.write(f.toPath(), read(f).replace("CAFE", new String("Caf\u00e9".getBytes("UTF-8"), "ISO-8859-1")).getBytes("ISO-8859-1"));
		b.get("mailmain?type=showmsg&mbid=0&mbtype=new&msgid=1.a.wm");
		// The attachment link is read from the message page rather than built, so the test follows
		// whatever name the server chose.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(mailmain/[^\"]*type=gf[^\"]*)\"").matcher(b.get("msgmain.jsp").body);
		assertTrue(b.body, m.find());
		// The filename keeps its ampersand unescaped in the header.
		assertEquals("attachment; filename=\"Q&A\"", raw(b, m.group(1)).getHeaderField("Content-Disposition"));
		// the source page in the charset it declares, also where the platform has another one
		String enc = ServerConf.s_Default_Encoding;
		// The default encoding is a static field shared with the running server, so the finally
		// block restores it even when the assert fails.
		ServerConf.s_Default_Encoding = "GBK";
		try
		{
			java.net.HttpURLConnection c = raw(b, "mailmain?type=vieworg");
			// Decodes the page with the charset named in Content-Type; the split throws
			// ArrayIndexOutOfBoundsException when none is named. The \A delimiter makes the whole
			// stream one token.
			String page = new java.util.Scanner(c.getInputStream(), c.getContentType().split("charset=")[1]).useDelimiter("\\A").next();
			assertTrue(page, page.contains("Caf\u00e9<br>"));
		}
		finally
		{
			ServerConf.s_Default_Encoding = enc;
		}
	}

	@Test
	public void htmlMailShowsItsInlineImage() throws Exception
	{
		Browser b = user("w1html");
		deliver("w1html", "new", "1.a.wm", "From: Alice <alice@example.com>\r\nSubject: Picture\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/related; boundary=\"==r==\"\r\n\r\n--==r==\r\nContent-Type: text/html; charset=us-ascii\r\nContent-Transfer-Encoding: 7bit\r\n\r\n"
			+ "<html><body><img src=\"cid:pic1@example.com\"></body></html>\r\n--==r==\r\nContent-Type: image/png; name=\"pic.png\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\nContent-ID: <pic1@example.com>\r\n\r\n" + b64("image bytes") + "\r\n--==r==--\r\n");
		b.get("mailmain?type=showmsg&mbtype=new&msgid=1.a.wm");
		// The cid: reference must be rewritten to a viewfile/ URL, and fetching that URL returns
		// the image part decoded from base64.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<img src=\"(viewfile/[^\"]*)\">").matcher(b.get("mailmain?type=msgcontent").body);
		assertTrue(b.body, m.find());
		assertEquals("image bytes", b.get(m.group(1)).body);
	}

	@Test
	public void writeUploadSendSaveDraftPreviewScheduleAndResend() throws Exception
	{
		Browser b = user("w1write");
		// the compose page starts a fresh attachment list in its attachment frame
		assertTrue(b.get("compose.jsp").body.contains("src=\"mailmain?type=attach&request=new\""));
		// Starts the attachment list as the compose frame does, so the upload adds to an empty
		// list.
		b.get("mailmain?type=attach&request=new");
		upload(b, "attach", "hello.txt", "hello attachment".getBytes("US-ASCII"), "request", "Add", "filecount", "0");
		// the compose form sends the aliases and names that the attachment page lists
		String alias = field(b.body, "filealias1");
		assertEquals("hello.txt", field(b.body, "filename1"));

		// The attachment is referred to by the alias the upload page gave it; savesend keeps a
		// copy in Maildir/send, which is checked below.
		b.post("mailmain", "type", "sendmail", "to", "bob@example.com", "cc", "carol@example.com", "subject", "Hello",
			"body", "Hi Bob", "savesend", "true", "attachfilealias", alias, "attachfilename", "hello.txt");
		assertEquals("info.success", info(b));
		File[] spooled = files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1write.root.wm");
		String spool = read(spooled[0]);
		// The To and Cc addresses end up in one RCPT TO line joined by ';', and the subject is
		// sent as a UTF-8 base64 encoded word.
		assertTrue(spool, spool.startsWith("MAIL FROM: <w1write@root>\r\nRCPT TO: <bob@example.com;carol@example.com>\r\n\r\nX-TM: "));
		assertTrue(spool.contains("Subject: =?UTF-8?B?" + b64("Hello") + "?=") && spool.contains(b64("hello attachment")));
		File[] sent = dir("w1write", "Maildir/send").listFiles();
		assertEquals(1, sent.length);
		assertTrue(read(sent[0]).contains(b64("Hi Bob")));
		assertTrue(read(dir("w1write", "inout/inout")).contains("+mail_send@" + sent[0].getName()));

		b.post("mailmain", "type", "savedraft", "to", "bob@example.com", "subject", "Draft", "body", "unfinished");
		assertEquals("info.savedraftsuccess", info(b));
		// At this point the draft folder holds only this one file.
		File draft = dir("w1write", "Maildir/draft").listFiles()[0];
		assertTrue(read(draft).contains(b64("unfinished")));
		// saving the draft again replaces it: the message count stays
		int count = session(b).userinfo.getUserSpace().iMsgNum;
		// Passing the draft's msgid makes the server overwrite that file instead of adding a new
		// one, so the folder still holds a single draft and the user's message count is unchanged.
		b.post("mailmain", "type", "savedraft", "msgid", draft.getName(), "to", "bob@example.com", "subject", "Draft", "body", "done");
		assertEquals("info.savedraftsuccess", info(b));
		assertTrue(read(dir("w1write", "Maildir/draft").listFiles()[0]).contains(b64("done")));
		assertEquals(1, dir("w1write", "Maildir/draft").list().length);
		assertEquals(count, session(b).userinfo.getUserSpace().iMsgNum);

		// Preview stores the message in Maildir/tmp and redirects to showmsg for that file with
		// preview=1.
		b.post("mailmain", "type", "preview", "to", "bob@example.com", "subject", "Look", "body", "preview me");
		String tmp = dir("w1write", "Maildir/tmp").list()[0];
		assertTrue(b.location, b.location.endsWith("/mailmain?type=showmsg&mbid=0&msgid=" + tmp + "&mbtype=tmp&page=0&preview=1"));
		assertTrue(b.follow().location.endsWith("/msgmain.jsp"));

		b.post("mailmain", "type", "sendsometime", "to", "bob@example.com", "subject", "Later", "body", "in time",
			"year", "2030", "month", "2", "datex", "3", "hour", "4", "minute", "5");
		assertEquals("info.success", info(b));
		File later = dir("w1write", "sometime").listFiles()[0];
		assertTrue(later.getName().startsWith("sendmail."));
		// Calendar months start at 0, so month 1 here is the form's month 2, February. clear()
		// zeroes the seconds and milliseconds, so the time matches the form to the minute.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, 1, 3, 4, 5);
		// the send time, to the second
		String head = "SOMETIME: " + c.getTimeInMillis() / 1000;
		assertTrue(read(later), read(later).startsWith(head) && read(later).contains("\r\nMAIL FROM: <w1write@root>\r\nRCPT TO: <bob@example.com>\r\n\r\n"));
		// reading a scheduled message leaves its first line whole
		assertTrue(b.get("mailmain?type=showmsg&mbid=0&mbtype=sometime&msgid=" + later.getName()).location.endsWith("/msgmain.jsp"));
		assertTrue(read(later).startsWith(head));
		// its source is read from the scheduled box
		assertTrue(b.get("mailmain?type=vieworg").body.contains("Subject:&nbsp;=?UTF-8?B?" + b64("Later") + "?=<br>"));

		// Resending the saved copy from send queues a second spool file; files() sorts by name, so
		// spooled[1] is taken as the newer one.
		b.post("mailmain", "type", "resend", "mbid", "0", "mbtype", "send", "msgid", sent[0].getName());
		assertEquals("info.success", info(b));
		spooled = files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1write.root.wm");
		assertEquals(2, spooled.length);
		assertTrue(read(spooled[1]).startsWith("MAIL FROM: <w1write@root>\r\nRCPT TO: <bob@example.com"));

		// a long body goes out in base64 lines of 76 characters
		String longBody = "0123456789012345678901234567890123456789012345678901234567890123456789";
		b.post("mailmain", "type", "sendmail", "to", "bob@example.com", "subject", "Long", "body", longBody);
		spooled = files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1write.root.wm");
		// The 70-character body splits at 57 bytes, because 57 bytes encode to exactly 76 base64
		// characters; the remaining 13 bytes make a second line of 20 characters, padding
		// included.
		assertTrue(read(spooled[2]).contains("\r\n" + b64(longBody.substring(0, 57)) + "\r\n" + b64(longBody.substring(57)) + "\r\n"));
	}

	@Test
	public void forwardCarriesTheAttachments() throws Exception
	{
		Browser b = user("w1fwd");
		deliver("w1fwd", "new", "1.a.wm", MAIL);
		b.get("mailmain?type=showmsg&mbtype=new&msgid=1.a.wm");
		// The message page offers the forward link, and the compose page prefixes the subject with
		// Fw:.
		assertTrue(b.get("msgmain.jsp").body.contains("compose.jsp?subtype=forward"));
		assertTrue(b.get("compose.jsp?subtype=forward").body.contains("Fw: Quarterly report"));
		// the attachment page starts from the shown message's attachments
		b.get("mailmain?type=attach&request=new");
		assertEquals("notes.txt", field(b.body, "filename1"));
		b.post("mailmain", "type", "sendmail", "to", "carol@example.com", "subject", "Fw: Quarterly report", "body", "FYI",
			"attachfilealias", field(b.body, "filealias1"), "attachfilename", "notes.txt");
		assertEquals("info.success", info(b));
		// The forwarded attachment's text must appear in the spool file, base64 encoded.
		String spool = read(files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1fwd.root.wm")[0]);
		assertTrue(spool, spool.contains(b64("attached notes")));
	}

	@Test
	public void moveDeleteReportAndLearn() throws Exception
	{
		Browser b = user("w1manage");
		MailSession ms = session(b);
		for(String n : new String[] {"1.a.wm", "2.a.wm", "3.a.wm", "4.a.wm"})
			deliver("w1manage", "new", n, MAIL);
		// the message list page opens the mailbox it lists
		String mbid = field(b.get("main.jsp?mbtype=new").body, "mbid");
		// Each moved message is sent as its own msgnum value; the inout log must record the
		// addition to del before the removal from new.
		b.post("mailmain", "type", "msglist", "mbid", mbid, "subtype", "move", "mbtype", "new", "move", "del", "msgnum", "1.a.wm", "msgnum", "2.a.wm");
		assertEquals(2, dir("w1manage", "Maildir/del").list().length);
		assertFalse(new File(dir("w1manage", "Maildir/new"), "1.a.wm").exists());
		assertTrue(read(dir("w1manage", "inout/inout")).contains("+mail_del@1.a.wm\r\n-mail_new@1.a.wm\r\n"));

		// The used size is read before the delete, so the test can check that it drops by exactly
		// the deleted file's length.
		int used = ms.userinfo.getUserSpace().iUsedSize_byte;
		long size = new File(dir("w1manage", "Maildir/del"), "1.a.wm").length();
		assertTrue(b.get("main.jsp?mbtype=del").body.contains("&subtype=del&mbtype=del&delnum=1.a.wm\""));
		b.get("mailmain?type=msglist&mbid=" + field(b.body, "mbid") + "&subtype=del&mbtype=del&delnum=1.a.wm");
		assertEquals(1, dir("w1manage", "Maildir/del").list().length);
		assertEquals(used - size, ms.userinfo.getUserSpace().iUsedSize_byte);

		// moved to spam: reported to the spam box; to virus: to the virus box
		b.post("mailmain", "type", "msglist", "mbid", mbid, "subtype", "move", "mbtype", "new", "move", "spam", "msgnum", "3.a.wm");
		assertTrue(new File(dir("w1manage", "Maildir/spam"), "3.a.wm").exists());
		// A move to spam also copies the file into the postmaster's spambox.
		assertTrue(new File(MailMain.s_config.getMailDirPath() + "/root/postmaster/spambox/3.a.wm").exists());
		String virusbox = ServerConf.AV_VIRUSBOX;
		// Points AV_VIRUSBOX at this user so the virus copy lands in w1manage's own virusbox; the
		// finally block restores the static field.
		ServerConf.AV_VIRUSBOX = "w1manage@root";
		try
		{
			b.post("mailmain", "type", "msglist", "mbid", mbid, "subtype", "move", "mbtype", "new", "move", "virus", "msgnum", "4.a.wm");
		}
		finally
		{
			ServerConf.AV_VIRUSBOX = virusbox;
		}
		assertTrue(new File(dir("w1manage", "virusbox"), "4.a.wm").exists());
		// the box's owner reads it as a folder
		assertEquals(1, MessageAdmin.getMsgCount("root", "w1manage", "virusbox"));

		// learning runs the server's scripts, which keep the corpus in <server>/sa
		b.post("learn.jsp", "mbid", mbid, "mbtype", "spam", "msgnum", "3.a.wm", "learn", "spam");
		assertEquals("info.sesuccess", info(b));
		b.post("learn.jsp", "mbid", mbid, "mbtype", "del", "msgnum", "2.a.wm", "learn", "ham");
		assertEquals("info.sesuccess", info(b));
		File spam = new File(MAILSERVER, "sa/spam/3.a.wm"), ham = new File(MAILSERVER, "sa/ham/2.a.wm");
		// The corpus files can appear some time after the reply, so the test polls up to 100 times
		// at 100 ms, about 10 seconds, before asserting.
		for(int i = 0; i < 100 && !(spam.exists() && ham.exists()); i++)
			Thread.sleep(100);
		assertTrue(read(spam).contains("Quarterly report"));
		assertTrue(ham.exists());
	}

	@Test
	public void searchBuildsTheIndexFromFoldersThenFromTheInoutLog() throws Exception
	{
		Browser b = user("w1search");
		deliver("w1search", "new", "1.a.wm", MAIL);
		// The first search builds the index from the folders and finds the one delivered message.
		assertTrue(b.post("mailmain", "type", "search", "query", "quarterly").location.endsWith("/searchresult.jsp"));
		SearchResultSet rs = (SearchResultSet)session(b).httpsession.getAttribute("searchresult");
		assertEquals(1, rs.iTotal);
		assertEquals("1.a.wm", ((SearchEntity)rs.reLists.get(0)).sMsgid);

		// a later mail is indexed from the change the mail server logs for it
		deliver("w1search", "new", "2.a.wm", MAIL.replace("Quarterly report", "Budget plan"));
		// Logs the addition as the mail server would, so the next search indexes 2.a.wm from the
		// log.
		MessageAdmin.inoutMsg("root", "w1search", "+", "mail", "new", "2.a.wm");
		b.post("mailmain", "type", "adsearch", "subject", "budget", "folder", "new");
		rs = (SearchResultSet)session(b).httpsession.getAttribute("searchresult");
		assertEquals(1, rs.iTotal);
		assertEquals("2.a.wm", ((SearchEntity)rs.reLists.get(0)).sMsgid);
		// adsearch keeps its parameters in the session under adparam; posting adsearch with no
		// fields then redirects to searchempty.html.
		assertNotNull(session(b).httpsession.getAttribute("adparam"));
		assertTrue(b.post("mailmain", "type", "adsearch").location.endsWith("/info/searchempty.html"));

		// a logged mail that cannot be indexed (dated at 1970-01-01 +0800, before the index's
		// first date) does not keep the changes logged after it from the index
		deliver("w1search", "new", "3.a.wm", MAIL.replace("Mon, 5 Jun 2006 10:00:00", "Thu, 1 Jan 1970 00:00:00"));
		deliver("w1search", "new", "4.a.wm", MAIL.replace("Quarterly report", "Holiday plan"));
		MessageAdmin.inoutMsg("root", "w1search", "+", "mail", "new", "3.a.wm");
		MessageAdmin.inoutMsg("root", "w1search", "+", "mail", "new", "4.a.wm");
		b.post("mailmain", "type", "search", "query", "holiday");
		rs = (SearchResultSet)session(b).httpsession.getAttribute("searchresult");
		assertEquals("4.a.wm", ((SearchEntity)rs.reLists.get(0)).sMsgid);
	}

	@Test
	public void profileSignatureAndPasswordChange() throws Exception
	{
		Browser b = user("w1prof");
		// One form saves the page size, the profile fields and two titled signatures, which are
		// written to profile.xml and signature.xml.
		b.post("mailmain", "type", "profile", "items", "30", "first_name", "Walter", "city", "Oslo",
			"signtitle1", "Work", "sign1", "-- Walter, Oslo office", "signtitle2", "Home \"H\"", "sign2", "-- Walter at home");
		assertTrue(b.location.endsWith("/info/spsuccess.html"));
		String profile = read(dir("w1prof", "profile.xml"));
		assertTrue(profile, profile.contains("<first_name>Walter</first_name>") && profile.contains("<items>30</items>"));
		assertTrue(read(dir("w1prof", "signature.xml")).contains("-- Walter, Oslo office"));
		b.post("mailmain", "type", "sendmail", "to", "bob@example.com", "subject", "Signed", "body", "Hi", "signature", "Work");
		File[] spooled = files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1prof.root.wm");
		// The chosen signature is appended to the body after a blank line, and the body is base64
		// encoded in the spool.
		assertTrue(read(spooled[0]).contains(b64("Hi\r\n\r\n-- Walter, Oslo office")));

		// The calls run in this order because only the third one changes the password: a wrong old
		// password gives info.oldpwdnr, and mismatched new ones give info.newpwdnr.
		b.post("mailmain", "type", "changepwd", "oldpassword", "wrong", "newpassword1", "n3w", "newpassword2", "n3w");
		assertEquals("info.oldpwdnr", info(b));
		b.post("mailmain", "type", "changepwd", "oldpassword", "secret", "newpassword1", "n3w", "newpassword2", "other");
		assertEquals("info.newpwdnr", info(b));
		b.post("mailmain", "type", "changepwd", "oldpassword", "secret", "newpassword1", "n3w", "newpassword2", "n3w");
		assertEquals("info.cpsuccess", info(b));
		assertTrue(new Browser().login("w1prof", "root", "n3w").location.endsWith("/main.jsp"));
		// A refused login redirects to xinfo.jsp instead of main.jsp.
		assertTrue(new Browser().login("w1prof", "root", "secret").location.endsWith("/xinfo.jsp"));
		// a signature title with quotes is read back whole at the next login
		b = new Browser().login("w1prof", "root", "n3w");
		b.post("mailmain", "type", "sendmail", "to", "bob@example.com", "subject", "Home", "body", "Hi", "signature", "Home \"H\"");
		String all = "";
		// The spool files are joined because the second send's file is not picked out by index.
		for(File f : files(new File(MailMain.s_config.getSpoolLocalPath()), ".w1prof.root.wm"))
			all += read(f);
		assertTrue(all.contains(b64("Hi\r\n\r\n-- Walter at home")));
	}

	@Test(timeout = 20000)
	public void withoutLoginTheJobsShowTheNoLoginPage() throws Exception
	{
		// Without a session, these job types redirect to nologin.html.
		for(String type : new String[] {"addfolder", "renamefolder", "delfolder", "profile", "search", "adsearch", "showmsg", "msglist"})
			assertTrue(type, new Browser().get("mailmain?type=" + type).location.endsWith("/info/nologin.html"));
		// These job types instead answer 302 with a redirect to xinfo.jsp.
		for(String type : new String[] {"changepwd", "sendmail", "attach"})
		{
			Browser b = new Browser().get("mailmain?type=" + type);
			assertEquals(type, 302, b.status);
			assertTrue(type, b.location.endsWith("/xinfo.jsp"));
		}
		// releasing a POP3 lock that was never taken (no lock file) returns
		UserInfo.UnLockUserPop3("root", "w1nobody");
	}
}
