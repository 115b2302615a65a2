/*
 * Drives each of the mail user's own features by posting the forms a browser would post, then
 * checks the result in two ways: through the application's own loader classes, or by reading files
 * in the user's mail directory. Most tests make a fresh account through user(), so their data does
 * not mix. The redirect location or the text of the info page is the handler's answer. Tests that
 * change the static ServerConf flags set them back in finally blocks. faultPaths posts from
 * browsers with no login, and also covers registration errors, a duplicate address and a net-disk
 * quota of zero.
 */
package dorvetix.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

import dorvetix.addressbook.AddressList;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileSet;
import dorvetix.task.AllTask;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.POP3Agent;
import dorvetix.util.Util;

/**
 * W9-W16, the mail user's own jobs, over HTTP as a browser sends them: address book, filters,
 * personal black list, POP3 agents, SMS phrases, net disk, self-registration and the keep-alive.
 */
public class MailUserJobsTest extends WebTestBase
{
	/** Makes uid@root as the admin pages do and logs it in. */
	private static Browser user(String uid) throws Exception
	{
		// The default net-disk quota is 1 MB, which is enough for the small files these tests
		// upload.
		return user(uid, "1");
	}

	/** The same with a net-disk quota in MB. */
	private static Browser user(String uid, String fmSize) throws Exception
	{
		// The admin browser is made afresh on each call; the account gets unlimited mailbox size
		// and count, and net disk turned on.
		admin().post("mailmain", "type", "msaveuser", "subtype", "new", "username", uid, "domain", "root",
			"password", "pw", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1",
			"max_mailbox_msgs", "-1", "fm_enable", "true", "fm_size", fmSize);
		Browser b = new Browser().login(uid, "root", "pw");
		// A plain user's login redirects to main.jsp, unlike the admin's, which goes elsewhere;
		// this confirms the account was made as a plain user.
		assertTrue(b.location, b.location.endsWith("/main.jsp"));
		return b;
	}

	private static File home(String uid)
	{
		// The account directory is the domain folder under the configured mail directory, with the
		// user folder inside it, for example root/w2bl.
		return new File(MailMain.s_config.getMailDirPath(), "root" + File.separator + uid);
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The browser was sent to the info view, which shows the text of key. */
	private static void assertInfo(Browser b, String key) throws Exception
	{
		assertTrue(b.location, b.location.endsWith("/xinfo.jsp"));
		// The page is fetched by following the redirect, and text() gives the expected message for
		// the key, so the check does not depend on the wording.
		assertTrue(b.follow().body.contains(text(key)));
	}

	private static String sessionId(Browser b)
	{
		// Same cookie parsing as elsewhere: the part after "=" up to the first ".".
		return b.cookie.split("=")[1].split("\\.")[0];
	}

	private static AddressList book(String uid)
	{
		// Loads a fresh copy of the personal book on each call, so each check sees what the last
		// handler saved to disk, not an older copy held in memory.
		AddressList al = new AddressList();
		al.init("root", uid, "personal");
		return al;
	}

	@Test
	public void addressBookEntries() throws Exception
	{
		Browser b = user("w2addr");
		// The form names the owner's domain and user, as the address page sends them.
		b.post("mailmain", "type", "saveaddr", "foldertype", "personal", "domain", "root", "username", "w2addr",
			"name", "Ann", "users", "ann@a.com", "city", "Rome");
		assertInfo(b, "info.addrsus");
		// Entries are found by path: the folder path, then the name, so "/Ann" is Ann in the top
		// folder.
		assertEquals("Rome", book("w2addr").findAddress("/Ann").City);

		b.post("mailmain", "type", "savemailaddr", "mailaddr", "Bob <bob@b.com>, carol@c.com", "selfolderid", "/");
		assertTrue(b.location.endsWith("/info/savemailaddrsus.html"));
		AddressList al = book("w2addr");
		assertEquals("Bob <bob@b.com>", al.findAddress("/Bob").EmailAddress);
		assertNotNull(al.findAddress("/carol"));

		b.post("mailmain", "type", "deladdr", "foldertype", "personal",
			"addressid", "/" + al.findAddress("/Ann").m_id + ";/" + al.findAddress("/carol").m_id);
		assertInfo(b, "info.addrdelsus");
		al = book("w2addr");
		assertNull(al.findAddress("/Ann"));
		// Of the three entries, only Bob is left.
		assertEquals(1, al.alAddress.size());
	}

	@Test
	public void addressBookImportAndExport() throws Exception
	{
		Browser b = user("w2imp");
		String xml = "<?xml encoding=\"UTF-8\"?>\r\n<addresslist><folder name=\"club\" id=\"\"><address><name>Dan</name>"
			+ "<email>dan@d.com</email></address></folder></addresslist>";
		// With intype add, the imported folder and its entry are added to the book, so Dan ends up
		// at /club/Dan.
		upload(b, "inaddr", "book.xml", xml.getBytes("UTF-8"), "inoutformat", "xml", "intype", "add");
		assertTrue(b.location, b.location.endsWith("/info/inaddrsus.html"));
		assertEquals("dan@d.com", book("w2imp").findAddress("/club/Dan").EmailAddress);

		// a plain list: the user names its columns on the field page
		upload(b, "inaddr", "list.txt", "Eve;eve@e.com\r\nFay;fay@f.com\r\n".getBytes("UTF-8"),
			"inoutformat", "normal", "incharset", "UTF-8");
		// A plain list has no field names, so the handler first sends the user to a page to name
		// the columns before anything is stored.
		assertTrue(b.location.endsWith("/addressbook/fielddefine.jsp"));
		// ignorelines 1 skips the first line of the file, which is why Eve is missing and only Fay
		// is imported.
		b.post("mailmain", "type", "fielddefine", "colsize", "2", "field0", "name", "field1", "email", "ignorelines", "1");
		assertTrue(b.location.endsWith("/info/inaddrsus.html"));
		AddressList al = book("w2imp");
		assertEquals("fay@f.com", al.findAddress("/Fay").EmailAddress);
		assertNull(al.findAddress("/Eve"));

		// The CSV export includes both the XML import in folder club and the list import in the
		// top folder.
		b.get("mailmain/address.csv?type=outaddr&format=csv&charset=UTF-8");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.startsWith("\"Name\",\"E-mail Address\""));
		assertTrue(b.body.contains("\"Dan\",\"dan@d.com\"") && b.body.contains("\"Fay\",\"fay@f.com\""));
		String xmlOut = b.get("mailmain/address.xml?type=outaddr&foldertype=personal&format=xml").body;
		// The XML export of the personal book must match the stored address.xml exactly, read as
		// UTF-8.
		assertEquals(read(new File(home("w2imp"), "address.xml")), xmlOut);

		// Deleting the folder removes Dan along with it, while Fay, in the top folder, stays.
		b.post("mailmain", "type", "deladdrfolder", "subtype", "personal", "foldername", "club");
		assertInfo(b, "info.addrdelfoldersus");
		al = book("w2imp");
		assertTrue(al.alAddressFolder.isEmpty());
		assertNotNull(al.findAddress("/Fay"));
	}

	@Test
	public void filtersAutoForwardAndAutoReply() throws Exception
	{
		Browser b = user("w2filt");
		b.post("mailmain", "type", "editfilter", "subtype", "add", "systype", "user", "name", "news",
			"subject", "offer", "statesubject", "include", "action", "moveto", "folder", "spam", "benable", "true");
		assertInfo(b, "info.sfsuccess");
		File file = new File(home("w2filt"), "filter.xml");
		FilterList fl = new FilterList();
		fl.init(file.getAbsolutePath());
		// The user's filters are reloaded from filter.xml, and the one added is expected first in
		// the list.
		Filter f = (Filter)fl.alFilter.get(0);
		assertEquals("offer", f.getCond("subject").CondContent);
		assertEquals("spam", f.getAction("moveto").ActionContent);

		// The edit names the filter by id and does not send benable, so the saved filter is
		// disabled; its condition becomes "all" and its action becomes reject.
		b.post("mailmain", "type", "editfilter", "filterid", f.Id, "name", "news", "all", "true", "action", "reject");
		assertInfo(b, "info.sfsuccess");
		fl = new FilterList();
		fl.init(file.getAbsolutePath());
		assertNotNull(((Filter)fl.alFilter.get(0)).getAction("reject"));
		assertFalse(((Filter)fl.alFilter.get(0)).bEnable);

		b.post("mailmain", "type", "delfilter", "systype", "user", "delid", f.Id);
		assertInfo(b, "info.dfsuccess");
		fl = new FilterList();
		fl.init(file.getAbsolutePath());
		assertTrue(fl.alFilter.isEmpty());

		// The auto-forward form sends a subject condition, but the saved rule has an "all"
		// condition, as checked below.
		b.post("mailmain", "type", "editfilter", "subtype", "add", "systype", "autoforward", "action", "forward",
			"forward", "me@else.com", "subject", "x", "statesubject", "include", "benable", "true");
		assertInfo(b, "info.sfsuccess");
		f = FilterAdmin.getAutoForward("root", "w2filt");
		assertEquals("me@else.com", f.getAction("forward").ActionContent);
		assertNotNull(f.getCond("all"));
		b.post("mailmain", "type", "editfilter", "subtype", "add", "systype", "autoreply", "action", "reply",
			"reply", "Away until Monday", "benable", "true");
		assertInfo(b, "info.sfsuccess");
		assertEquals("Away until Monday", FilterAdmin.getAutoReply("root", "w2filt").getAction("reply").ActionContent);
	}

	@Test
	public void systemFiltersAreTheAdministrators() throws Exception
	{
		// form[5] holds the systype value; the domain-admin case below changes it from sys to
		// domain and keeps the other fields.
		String[] form = { "type", "editfilter", "subtype", "add", "systype", "sys", "filtertype", "send", "name", "big",
			"size", "5000000", "action", "reject", "benable", "true", "domain", "root" };
		// the system-wide lists are the administrator's: a user is refused
		Browser b = user("w2sysf");
		// A plain user posting a system filter gets the no-login page, while the same user
		// deleting one gets the login-failure page.
		assertInfo(b.post("mailmain", form), "info.nologin");
		Browser adm = admin();
		assertInfo(adm.post("mailmain", form), "info.sfsuccess");
		FilterList fl = FilterAdmin.getSysFilterList("send");
		// The new filter is expected at the end of the system send list, so the last element is
		// checked and then deleted.
		Filter f = (Filter)fl.alFilter.get(fl.alFilter.size() - 1);
		assertEquals("big", f.Name);
		b.post("mailmain", "type", "delfilter", "systype", "sys", "filtertype", "send", "delid", f.Id);
		assertTrue(b.location.endsWith("/info/loginfail.html"));
		assertInfo(adm.post("mailmain", "type", "delfilter", "systype", "sys", "filtertype", "send", "delid", f.Id), "info.dfsuccess");

		// a domain administrator keeps the lists of the own domain
		adm.post("mailmain", "type", "msaveuser", "subtype", "new", "username", "w2dadm", "domain", "root", "usertype", "D",
			"password", "pw", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		form[5] = "domain";
		Browser d = new Browser().login("w2dadm", "root", "pw");
		assertInfo(d.post("mailmain", form), "info.sfsuccess");
		fl = FilterAdmin.getDomainFilterList("root", "send");
		f = (Filter)fl.alFilter.get(fl.alFilter.size() - 1);
		assertEquals("big", f.Name);
		assertInfo(d.post("mailmain", "type", "delfilter", "systype", "domain", "domain", "root", "filtertype", "send",
			"delid", f.Id), "info.dfsuccess");
	}

	@Test
	public void personalBlackList() throws Exception
	{
		Browser b = user("w2bl");
		// Both an address and an IP go into the personal list in one post.
		b.post("mailmain", "type", "msavebwlist", "listtype", "blacklist", "usertype", "personal",
			"address", "spam@s.com", "ip", "10.1.2.3");
		assertInfo(b, "info.blacklistsus");
		String list = read(new File(home("w2bl"), "blacklist.xml"));
		assertTrue(list.contains("<address>spam@s.com</address>") && list.contains("<ip>10.1.2.3</ip>"));

		// the message page keeps the sender under a key; its link sends the key
		deliver("w2bl", "new", "1.a.wm", "From: Mallory <mal@m.com>\r\nSubject: offer\r\n\r\nbuy\r\n");
		b.get("mailmain?type=showmsg&mbtype=new&msgid=1.a.wm");
		assertTrue(b.get("msgmain.jsp").body.contains("mailmain?type=savemailbl&mailaddr=from"));
		// The link sends only the key "from", and the handler finds the sender from the message
		// opened before. The body "OK" is the handler's answer, not a page.
		b.get("mailmain?type=savemailbl&mailaddr=from");
		assertEquals("OK", b.body);
		// The saved address is stored with a * on each side, unlike the one typed into the form.
		assertTrue(read(new File(home("w2bl"), "blacklist.xml")).contains("<address>*mal@m.com*</address>"));
	}

	@Test
	public void pop3AgentsAndPhrases() throws Exception
	{
		Browser b = user("w2pop");
		b.post("mailmain", "type", "savepop3agent", "server", "pop.x.com", "username", "joe", "password", "secret",
			"port", "995", "removemessage", "true", "moveto", "new");
		assertTrue(b.location.endsWith("/info/sesuccess.html"));
		POP3Agent agent = (POP3Agent)POP3AgentAdmin.getPOP3AgentList("root", "w2pop").alPOP3Agent.get(0);
		assertEquals(995, agent.port);
		assertEquals("secret", agent.password);
		// The loaded agent gives back the plain password, but pop3agent.xml does not hold it in
		// that form.
		assertFalse(read(new File(home("w2pop"), "pop3agent.xml")).contains("secret"));
		b.post("mailmain", "type", "delpop3agent", "id", agent.id);
		assertTrue(b.location.endsWith("/info/delsuccess.html"));
		assertTrue(POP3AgentAdmin.getPOP3AgentList("root", "w2pop").alPOP3Agent.isEmpty());

		b.post("mailmain", "type", "savemessagephrase", "topic", "late", "content", "Running late");
		assertTrue(b.location.endsWith("/info/sesuccess.html"));
		MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList("root", "w2pop");
		// The phrase id is assigned on save, so it is read from the list and then used to fetch
		// and delete the phrase.
		String id = ((dorvetix.util.MessagePhrase)mpl.alMessagePhrase.get(0)).id;
		assertEquals("Running late", MessagePhraseAdmin.getMessagePhrase("root", "w2pop", id).content);
		b.post("mailmain", "type", "delmessagephrase", "id", id);
		assertTrue(b.location.endsWith("/info/delsuccess.html"));
		assertNull(MessagePhraseAdmin.getMessagePhrase("root", "w2pop", id));
	}

	@Test
	public void netDisk() throws Exception
	{
		Browser b = user("w2disk");
		// upload() sends a multipart form for the named handler, with the file and the extra
		// fields; curpath "/" puts the file at the top of the disk.
		upload(b, "file_upload", "notes.txt", "hello disk".getBytes("UTF-8"), "curpath", "/");
		assertTrue(b.location, b.location.endsWith("/info/fileuploadsus.html"));
		TFileSet fs = new TFileSet();
		fs.init(new File(home("w2disk"), "file/fileset.xml").getAbsolutePath());
		TFile tf = (TFile)fs.m_RootPath.alFile.get(0);
		assertEquals("notes.txt", tf.name);
		// The file is downloaded by its id, which is part of the path, with type file_gf; the body
		// is the raw content.
		assertEquals("hello disk", b.get("mailmain/" + tf.id + "?type=file_gf&curpath=/").body);

		// a mail with an attachment, opened, then its attachment kept on the disk
		byte[] att = new byte[200];
		// A seeded Random makes the 200 attachment bytes the same on every run.
		new java.util.Random(7).nextBytes(att);
		String mail = "From: a@a.com\r\nTo: w2disk@root\r\nSubject: data\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nsee file\r\n"
			+ "--b1\r\nContent-Type: application/octet-stream; name=\"data.bin\"\r\nContent-Transfer-Encoding: base64\r\n"
			+ "Content-Disposition: attachment; filename=\"data.bin\"\r\n\r\n"
			+ java.util.Base64.getMimeEncoder().encodeToString(att) + "\r\n--b1--\r\n";
		String msgid = "1150000000000.a.a.com.wm";
		deliver("w2disk", "new", msgid, mail);
		b.get("mailmain?type=showmsg&mbtype=new&msgid=" + msgid);
		// Opening the message writes its parts under the session's temp path, in user@domain, then
		// the mailbox type, then the message id.
		File opened = new File(MailMain.s_sessionadmin.getSession(sessionId(b)).temp_path, "w2disk@root/new/" + msgid);
		String fileid = null;
		// The attachment is found by size: it is the file whose length equals the 200 attachment
		// bytes.
		for(File f : opened.listFiles())
			if(Files.size(f.toPath()) == att.length)
				fileid = f.getName();
		b.post("mailmain", "type", "att2netdisk", "mbtype", "new", "msgid", msgid, "selpathid", "/",
			"selatt", "0|" + fileid + "|data.bin");
		assertTrue(b.location, b.location.endsWith("/info/att2netsus.html"));
		fs = new TFileSet();
		fs.init(new File(home("w2disk"), "file/fileset.xml").getAbsolutePath());
		// Index 1, because notes.txt, uploaded first, is at index 0.
		tf = (TFile)fs.m_RootPath.alFile.get(1);
		assertEquals("data.bin", tf.name);
		assertArrayEquals(att, Files.readAllBytes(new File(tf.getRealPath("root", "w2disk")).toPath()));

		// several files in one request, and several attachments kept in one request by a user with
		// a quota of 2 GB: each file is kept under a name of its own
		b = user("w2disks", "2048");
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		// The body is built by hand because it carries ten file fields, plus the curpath field, in
		// one request.
		bos.write("--XyZ\r\nContent-Disposition: form-data; name=\"curpath\"\r\n\r\n/\r\n".getBytes("UTF-8"));
		mail = "From: a@a.com\r\nTo: w2disks@root\r\nSubject: data\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n";
		for(int i = 0; i < 10; i++)
		{
			bos.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"n" + i + ".txt\"\r\n\r\nnote " + i + "\r\n").getBytes("UTF-8"));
			// The mail gets ten text attachments, a0.txt to a9.txt, each with the body "att i".
			mail += "\r\n--b1\r\nContent-Type: text/plain; name=\"a" + i + ".txt\"\r\nContent-Disposition: attachment; filename=\"a" + i + ".txt\"\r\n\r\natt " + i;
		}
		bos.write("--XyZ--\r\n".getBytes("UTF-8"));
		b.send("mailmain?type=file_upload", "multipart/form-data; boundary=XyZ", bos.toByteArray());
		assertTrue(b.location, b.location.endsWith("/info/fileuploadsus.html"));
		deliver("w2disks", "new", msgid, mail + "\r\n--b1--\r\n");
		b.get("mailmain?type=showmsg&mbtype=new&msgid=" + msgid);
		opened = new File(MailMain.s_sessionadmin.getSession(sessionId(b)).temp_path, "w2disks@root/new/" + msgid);
		String selatt = "";
		// Each part's body gives back its name: "att 3" becomes "a3" and then "a3.txt". The
		// selections are joined by ";".
		for(File f : opened.listFiles())
			selatt += "0|" + f.getName() + "|" + read(f).replace("att ", "a") + ".txt;";
		b.post("mailmain", "type", "att2netdisk", "mbtype", "new", "msgid", msgid, "selpathid", "/", "selatt", selatt);
		assertTrue(b.location, b.location.endsWith("/info/att2netsus.html"));
		fs = new TFileSet();
		fs.init(new File(home("w2disks"), "file/fileset.xml").getAbsolutePath());
		// 20 files: ten uploaded in one request and ten attachments kept in one request.
		assertEquals(20, fs.m_RootPath.alFile.size());
		for(Object o : fs.m_RootPath.alFile)
		{
			tf = (TFile)o;
			// "n3.txt" and "a3.txt" both give "3" after the first letter and the ".txt" are cut
			// off, so the content expected is "note 3" or "att 3".
			assertEquals((tf.name.startsWith("n") ? "note " : "att ") + tf.name.substring(1, tf.name.length() - 4),
				read(new File(tf.getRealPath("root", "w2disks"))));
		}
	}

	private static Browser register(String uid, String domain) throws Exception
	{
		Browser b = new Browser();
		// The code shown by randomnumber.jsp is tied to this browser's session, so the same
		// browser must post the registration.
		String code = b.get("randomnumber.jsp").body.trim();
		return b.post("mailmain", "type", "reguser", "randomnumber", code, "username", uid, "domain", domain,
			"password", "pw", "first_name", "Reg");
	}

	@Test
	public void registrationDirectAndApproved() throws Exception
	{
		Browser adm = admin();
		// A new domain with enablereg on; -1 removes the user and size limits.
		adm.post("mailmain", "type", "msavedomain", "subtype", "new", "domain", "w2reg.com", "enablereg", "true",
			"users", "-1", "state", "1", "total_mailbox_size", "-1", "enable", "true", "enable_webaccess", "true",
			"max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		assertInfo(adm, "info.susuccess");

		assertTrue(register("ann", "w2reg.com").location.endsWith("/info/regsus.html"));
		assertTrue(new Browser().login("ann", "w2reg.com", "pw").location.endsWith("/main.jsp"));
		// a code serves one registration
		Browser b = new Browser();
		String[] form = { "type", "reguser", "randomnumber", b.get("randomnumber.jsp").body.trim(), "username", "cy",
			"domain", "w2reg.com", "password", "pw" };
		assertTrue(b.post("mailmain", form).location.endsWith("/info/regsus.html"));
		// form[5] is the username value, so the same code is sent again for a new name and must be
		// refused.
		form[5] = "dee";
		assertTrue(b.post("mailmain", form).location.endsWith("/info/randnomatch.html"));

		// With direct registration off, the request waits for approval; a second request for the
		// same name is refused as an existing user.
		ServerConf.b_WM_REGUSER_DIRECT = false;
		try
		{
			assertTrue(register("bob", "w2reg.com").location.endsWith("/info/regsus.html"));
			assertTrue(register("bob", "w2reg.com").location.endsWith("/info/userexist.html"));
		}
		finally
		{
			ServerConf.b_WM_REGUSER_DIRECT = true;
		}
		File bob = new File(MailMain.s_config.getMailDirPath(), "w2reg.com" + File.separator + "bob");
		// No mailbox exists until the administrator approves the request.
		assertFalse(bob.exists());
		adm.post("mailmain", "type", "mregtaskagree", "username", "bob", "domain", "w2reg.com");
		assertInfo(adm, "info.suasuccess");
		assertTrue(new File(bob, "account.xml").isFile());
		// Approval also removes the request from the pending registration tasks.
		assertTrue(AllTask.m_TMReg.m_alTask.isEmpty());
	}

	@Test
	public void refreshKeepsTheSessionAlive() throws Exception
	{
		Browser b = user("w2ping");
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionId(b));
		// Setting the last activity to 0 shows whether the keep-alive request changed it.
		ms.last_update = 0;
		b.get("mailmain?type=refreshclient");
		assertEquals("OK", b.body);
		assertTrue(ms.last_update > 0);
	}

	@Test
	public void faultPaths() throws Exception
	{
		// no login: the no-login page rather than a server error
		String[] types = { "saveaddr", "savemailaddr", "deladdr", "deladdrfolder", "editfilter", "msavebwlist", "refreshclient" };
		// These handlers send a browser with no login to the no-login info page.
		for(int i = 0; i < types.length; i++)
			assertInfo(new Browser().post("mailmain", "type", types[i], "subtype", "add"), "info.nologin");
		types = new String[] { "inaddr", "fielddefine", "delfilter", "savepop3agent", "delpop3agent", "savemessagephrase",
			"delmessagephrase", "file_upload" };
		// These handlers answer no login with the login-failure page instead.
		for(int i = 0; i < types.length; i++)
			assertTrue(types[i], new Browser().post("mailmain", "type", types[i]).location.endsWith("/info/loginfail.html"));
		// This handler answers with the plain body FAIL instead of a redirect.
		assertEquals("FAIL", new Browser().post("mailmain", "type", "savemailbl", "mailaddr", "x").body);

		// registration: unknown domain, a domain closed to it, a wrong code
		assertTrue(register("zed", "nosuch.com").location.endsWith("/info/nodomain.html"));
		// root does not allow self-registration, while w2reg.com does.
		assertTrue(register("zed", "root").location.endsWith("/info/notallowreg.html"));
		assertTrue(new Browser().post("mailmain", "type", "reguser", "randomnumber", "1", "username", "zed",
			"domain", "root").location.endsWith("/info/randnomatch.html"));

		// a second address of the same name is refused; a net-disk quota of 0 refuses uploads
		Browser b = user("w2dup", "0");
		b.post("mailmain", "type", "saveaddr", "foldertype", "personal", "domain", "root", "username", "w2dup", "name", "Al");
		b.post("mailmain", "type", "saveaddr", "foldertype", "personal", "domain", "root", "username", "w2dup", "name", "Al");
		assertInfo(b, "info.addrexist");
		upload(b, "file_upload", "a.txt", new byte[10], "curpath", "/");
		assertTrue(b.location.endsWith("/info/fmnospace.html"));
	}
}
