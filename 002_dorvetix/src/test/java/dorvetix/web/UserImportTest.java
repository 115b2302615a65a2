/*
 * Tests bulk user creation from an uploaded list, and mail conversion from qmail-style and
 * Cyrus-style folder trees, both run through mailmain by a logged-in admin. The user list is
 * uploaded as multipart into the server's temp folder, then initcreateuser is driven by poll,
 * which reposts the same form until the reply ends with a line holding only ".". The checks cover
 * each result row, the stored quota, that a repeated name keeps the first password, that a file
 * outside temp and concurrent requests get "FAIL", and which files the conversion writes into the
 * users' Maildir/new.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A14 and A15 as the admin pages send them: users made from an uploaded text file, and mail
 * imported from a qmail-style vpasswd/Maildir tree and from a Cyrus-style tree; both polled until
 * the closing "." line.
 */
public class UserImportTest extends WebTestBase
{
	/**
	 * Creates a domain with no limit on users or sizes (-1), follows the redirect and requires the
	 * success text.
	 */
	static void makeDomain(Browser b, String d) throws Exception
	{
		b.post("mailmain", "type", "msavedomain", "subtype", "new", "domain", d, "users", "-1", "state", "1",
			"total_mailbox_size", "-1", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		assertTrue(b.follow().body.contains(text("info.susuccess")));
	}

	/**
	 * Creates an ordinary user (type U) with password "pw" and unlimited quotas, requiring the
	 * success text on the followed page.
	 */
	static void makeUser(Browser b, String d, String u) throws Exception
	{
		b.post("mailmain", "type", "msaveuser", "subtype", "new", "domain", d, "username", u, "password", "pw", "usertype", "U",
			"enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		assertTrue(b.follow().body.contains(text("info.suasuccess")));
	}

	/** Polls a job until its closing line; returns all it answered. */
	public static String poll(Browser b, String... form) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// At most 40 posts; the loop stops as soon as the collected text ends with ".\r\n". When
		// 40 posts are used up first, the partial text is returned and the caller has to poll
		// again.
		for(int i = 0; i < 40 && !sb.toString().endsWith(".\r\n"); i++)
		{
			String s = b.post("mailmain", form).body;
			// A "CONTINUE" reply carries no rows and is dropped; every other reply is appended
			// unchanged.
			if(!s.equals("CONTINUE"))
				sb.append(s);
		}
		return sb.toString();
	}

	private static void write(File f, String s) throws Exception
	{
		// Creates the parent folders, so deep tree paths can be written in one call.
		f.getParentFile().mkdirs();
		// ISO-8859-1 turns each char into exactly one byte.
		Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
	}

	@Test
	public void usersFromUploadedFile() throws Exception
	{
		Browser b = admin();
		makeDomain(b, "a2imp.test");
		// a blank line makes no user and does not end the list
		String file = "a2imp.test Alice pw1 -1 -1 Alice\r\n\r\na2imp.test bob pw2 2048 100\r\na2imp.test alice pw9 -1 -1\r\n";
		String bd = "a2boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Hand-built multipart body: a charset field, then the file part as userfile with the list
		// placed raw between its headers and the closing boundary.
		body.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"charset\"\r\n\r\nUTF-8\r\n--" + bd
			+ "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"a2users.txt\"\r\nContent-Type: text/plain\r\n\r\n"
			+ file + "\r\n--" + bd + "--\r\n").getBytes("UTF-8"));
		b.send("mailmain?type=inittxtuser_upload", "multipart/form-data; boundary=" + bd, body.toByteArray());
		assertTrue(AdminConfJobsTest.info(b).contains(text("info.uploadinitsus")));
		File up = new File(MAILSERVER, "temp/a2users.txt");
		// The upload is stored under temp with its original file name, and its content must be
		// unchanged.
		assertEquals(file, new String(Files.readAllBytes(up.toPath()), "UTF-8"));

		// The sid names the job; poll reposts this same form each time.
		String result = poll(b, "type", "initcreateuser", "sid", "a2sid", "initfilename", up.getCanonicalPath(),
			"initshortname", "a2users.txt", "initfilecharset", "UTF-8");
		// Rows are number, domain, username, name, size, message count and result. "Alice" is
		// stored as alice with name Alice, bob gets his username as name, the repeated alice gets
		// result 2, and the blank line makes no row.
		assertEquals("1\ta2imp.test\talice\tAlice\t-1\t-1\t0\r\n2\ta2imp.test\tbob\tbob\t2048\t100\t0\r\n"
			+ "3\ta2imp.test\talice\talice\t-1\t-1\t2\r\n.\r\n", result);
		assertEquals(2048, UserAccountAdmin.getUserAccount("a2imp.test", "bob").max_mailbox_size);
		// the first password stays: the repeated line did not overwrite the account
		assertTrue(new Browser().login("alice", "a2imp.test", "pw1").location.endsWith("/main.jsp"));
		// a file outside the temp folder is refused
		assertEquals("FAIL", b.post("mailmain", "type", "initcreateuser", "sid", "a2sid2",
			"initfilename", new File(MAILSERVER, "conf/domains.xml").getCanonicalPath()).body);
	}

	@Test
	public void requestWithoutLoginLeavesTheRunningImportAlone() throws Exception
	{
		Browser b = admin();
		makeDomain(b, "a2many.test");
		StringBuilder list = new StringBuilder();
		// 3000 users, so the job is still running after the first post.
		for(int i = 0; i < 3000; i++)
			list.append("a2many.test u" + i + " pw -1 -1\r\n");
		upload(b, "inittxtuser_upload", "a2many.txt", list.toString().getBytes("UTF-8"), "charset", "UTF-8");
		String[] form = {"type", "initcreateuser", "sid", "a2many", "initfilename",
			new File(MAILSERVER, "temp/a2many.txt").getCanonicalPath(), "initshortname", "a2many.txt", "initfilecharset", "UTF-8"};
		// The first post starts the job and returns only its first part.
		String result = b.post("mailmain", form).body;
		// while the import runs, a request without a login is refused and a second import is not started
		assertEquals("FAIL", new Browser().post("mailmain", form).body);
		// A second admin session with another sid is refused while the first job runs.
		form[3] = "a2other";
		assertEquals("FAIL", admin().post("mailmain", form).body);
		// The sid is set back so that polling continues the original job.
		form[3] = "a2many";
		// This loop has no limit on its own; each poll call makes up to 40 more posts.
		while(!result.endsWith(".\r\n"))
			result += poll(b, form);
		// The last user in the list must be created with result 0.
		assertTrue(result.contains("\ta2many.test\tu2999\tu2999\t-1\t-1\t0\r\n"));
	}

	@Test
	public void mailFromQmailAndCyrus() throws Exception
	{
		Browser b = admin();
		makeDomain(b, "a2conv.test");
		makeUser(b, "a2conv.test", "carol");
		makeUser(b, "a2conv.test", "dave");
		// Absolute path, because the server receives it as domainspath.
		File qmail = new File("target/a2qmail").getAbsoluteFile();
		// Clears trees left by earlier runs, so the counts below see only the files written here.
		WebTestBase.deleteTree(qmail.toPath());
		File home = new File(qmail, "a2conv.test/carol");
		// vpasswd line whose home field points at carol's folder in this tree.
		write(new File(qmail, "a2conv.test/vpasswd"), "carol:x:89:89:Carol:" + home.getPath() + ":/bin/false\n");
		write(new File(home, "Maildir/new/1.host"), "Subject: first\r\n\r\nnew one\r\n");
		// One message in new and one in cur, the cur one with the ":2,S" suffix in its name.
		write(new File(home, "Maildir/cur/2.host:2,S"), "Subject: second\r\n\r\nread one\r\n");

		String result = poll(b, "type", "convertothermail", "sid", "a2q", "sourcetype", "qmail", "users", "carol@a2conv.test",
			"domainspath", qmail.getPath());
		// One row for carol with 2 messages, any field without tabs, result 0, then the closing
		// line.
		assertTrue(result, result.matches("1\ta2conv\\.test\tcarol\t2\t[^\t]+\t0\r\n\\.\r\n"));
		File[] got = new File(MailMain.s_config.getMailDirPath(), "a2conv.test/carol/Maildir/new").listFiles();
		assertEquals(2, got.length);
		String all = "";
		for(int i = 0; i < got.length; i++)
		{
			String s = new String(Files.readAllBytes(got[i].toPath()), "ISO-8859-1");
			// Records each stored file's first char together with its source; the new-folder mail
			// is expected to start with N and the cur one with R.
			all += s.charAt(0) + (s.contains("new one") ? "new" : "cur");
		}
		// listFiles gives no fixed order, so both orders are accepted.
		assertTrue(all, all.equals("NnewRcur") || all.equals("RcurNnew"));

		// Cyrus: the users of a domain are the folders of <domainspath>/<domain>
		File cyrus = new File("target/a2cyrus").getAbsoluteFile();
		WebTestBase.deleteTree(cyrus.toPath());
		// A message file named "1.", a cyrus.header file, and a dave folder under another domain;
		// only the first may be converted.
		write(new File(cyrus, "a2conv.test/dave/1."), "Subject: cyrus\r\n\r\nfrom cyrus\r\n");
		write(new File(cyrus, "a2conv.test/dave/cyrus.header"), "not a message");
		write(new File(cyrus, "other.test/dave/1."), "Subject: other\r\n\r\nother domain\r\n");
		result = poll(b, "type", "convertothermail", "sid", "a2c", "sourcetype", "cyrusimap", "users", "dave@a2conv.test",
			"domainspath", cyrus.getPath());
		// A count of 1 shows that neither the header file nor the other domain's folder was taken.
		assertTrue(result, result.matches("1\ta2conv\\.test\tdave\t1\t[^\t]+\t0\r\n\\.\r\n"));
		got = new File(MailMain.s_config.getMailDirPath(), "a2conv.test/dave/Maildir/new").listFiles();
		assertEquals(1, got.length);
		// The converted Cyrus mail is stored starting with R.
		assertTrue(new String(Files.readAllBytes(got[0].toPath()), "ISO-8859-1").startsWith("R"));
		assertTrue(new String(Files.readAllBytes(got[0].toPath()), "ISO-8859-1").contains("from cyrus"));
	}
}
