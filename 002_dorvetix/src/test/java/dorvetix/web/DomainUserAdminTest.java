/*
 * Creates domains, aliases, accounts and groups through the mailmain admin jobs as postmaster,
 * then checks the XML files, folders and logins that result. assertInfo, read, newDomain and
 * newUser are static so the other admin tests can import them. newDomain and newUser post the full
 * form with unlimited values (-1) and fail at once unless the success page follows. Each test
 * works on its own domain name.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import dorvetix.util.UserSpace;

/**
 * A1-A3 as postmaster@root: domains, domain aliases, accounts, the account list and group
 * accounts. The shared helpers here are used by the other administration tests.
 */
public class DomainUserAdminTest extends WebTestBase
{
	/** The job sent the browser to the info page (directly or through info/<name>.html) showing key. */
	static void assertInfo(Browser b, String key) throws Exception
	{
		// Every job answers with a redirect. When it goes through info/<name>.html, the name is
		// the key without its 'info.' prefix, so info.susuccess gives info/susuccess.html, and
		// that page must redirect again.
		assertEquals(302, b.status);
		if(b.location.contains("/info/"))
			assertTrue(b.location, b.location.endsWith("/info/" + key.substring(5) + ".html") && b.follow().status == 302);
		assertTrue(b.location, b.location.endsWith("/xinfo.jsp"));
		String page = b.follow().body;
		assertTrue(page, page.contains(text(key)));
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(MAILSERVER, path).toPath()), "UTF-8");
	}

	static void newDomain(Browser b, String domain, String users) throws Exception
	{
		b.post("mailmain", "type", "msavedomain", "subtype", "new", "domain", domain, "users", users, "state", "1",
			"total_mailbox_size", "-1", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		assertInfo(b, "info.susuccess");
	}

	static void newUser(Browser b, String domain, String user, String quota) throws Exception
	{
		// The password is pw- plus the user name; the login checks below rely on that.
		b.post("mailmain", "type", "msaveuser", "subtype", "new", "domain", domain, "username", user, "password", "pw-" + user,
			"usertype", "U", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", quota, "max_mailbox_msgs", "-1");
		assertInfo(b, "info.suasuccess");
	}

	@Test
	public void domainAliasLoginAndDelete() throws Exception
	{
		Browser b = admin();
		newDomain(b, "d1.a1.test", "-1");
		// With no helodomain field, the domain is expected to get mail. plus its name, written
		// with two spaces after NAME.
		assertTrue(read("conf/domains.xml").contains("NAME=\"d1.a1.test\"  HELODOMAIN=\"mail.d1.a1.test\""));
		assertTrue(new File(MAILSERVER, "accounts/d1.a1.test").isDirectory());

		b.post("mailmain", "type", "msavedomain", "subtype", "edit", "domain", "d1.a1.test", "helodomain", "smtp.d1.a1.test",
			"users", "5", "state", "1", "total_mailbox_size", "-1", "enable", "true", "enable_webaccess", "true");
		assertInfo(b, "info.susuccess");
		String xml = read("conf/domains.xml");
		assertTrue(xml, xml.contains("HELODOMAIN=\"smtp.d1.a1.test\"") && xml.contains("USERS=\"5\""));

		b.post("mailmain", "type", "savevirtualdomain", "virtualname", "alias.a1.test", "realname", "d1.a1.test");
		assertInfo(b, "info.vdssus");
		assertTrue(read("conf/virtualdomains.xml").contains("<virtualname>alias.a1.test</virtualname>"));

		newUser(b, "d1.a1.test", "bob", "-1");
		// Logging in under the alias domain must reach the real domain's account.
		assertTrue(new Browser().login("bob", "alias.a1.test", "pw-bob").location.endsWith("/main.jsp"));

		b.get("maintdeldomain.jsp?domain=d1.a1.test");
		assertInfo(b, "info.delsuccess");
		assertFalse(read("conf/domains.xml").contains("d1.a1.test"));
		assertFalse(new File(MAILSERVER, "accounts/d1.a1.test").exists());
		// Once the domain is gone, the alias no longer logs in.
		assertInfo(new Browser().login("bob", "alias.a1.test", "pw-bob"), "info.loginfail");
	}

	@Test
	public void newUserGetsMailboxAndWelcome() throws Exception
	{
		Browser b = admin();
		// The welcome message must exist before the account is made, since the new mailbox is
		// expected to receive it.
		b.post("mailmain", "type", "msavecm", "id", "welcome", "subject", "Welcome aboard", "content", "Hello");
		newDomain(b, "d2.a1.test", "-1");
		newUser(b, "d2.a1.test", "ann", "1000");
		File home = new File(MAILSERVER, "accounts/d2.a1.test/ann");
		assertTrue(read("accounts/d2.a1.test/ann/account.xml").contains("<max_mailbox_size>1000</max_mailbox_size>"));
		assertTrue(read("accounts/d2.a1.test/ann/folder.xml").contains("foldercode=\"draft\""));
		for(String f : new String[] { "new", "cur", "draft", "send", "del", "spam", "virus", "exception" })
			assertTrue(f, new File(home, "Maildir/" + f).isDirectory());
		File[] inbox = new File(home, "Maildir/new").listFiles();
		// Deleted right after the inbox is read and before any assertion, so a failing check still
		// leaves no welcome message behind.
		b.post("mailmain", "type", "mdelcm", "id", "welcome"); // users of other tests get none
		assertEquals(1, inbox.length);
		String welcome = new String(Files.readAllBytes(inbox[0].toPath()), "UTF-8");
		// The subject is expected to appear Base64 encoded in the header.
		assertTrue(welcome, welcome.contains("To: ann@d2.a1.test") && welcome.contains(Base64.getEncoder().encodeToString("Welcome aboard".getBytes())));
		assertTrue(new Browser().login("ann", "d2.a1.test", "pw-ann").location.endsWith("/main.jsp"));

		b.post("mailmain", "type", "msaveuser", "subtype", "edit", "domain", "d2.a1.test", "username", "ann", "password", "pw-ann",
			"usertype", "U", "enable", "true", "max_mailbox_size", "3000", "first_name", "Ann");
		assertInfo(b, "info.suasuccess");
		assertEquals(3000, UserAccountAdmin.getUserAccount("d2.a1.test", "ann").max_mailbox_size);

		// No username is sent, yet the domain's single account is still expected to take both
		// limits.
		b.post("mailmain", "type", "msavepatchuser", "domain", "d2.a1.test", "max_mailbox_size", "2048", "max_mailbox_msgs", "50");
		assertInfo(b, "info.patchsus");
		assertEquals(2048, UserAccountAdmin.getUserAccount("d2.a1.test", "ann").max_mailbox_size);
		assertEquals(50, UserAccountAdmin.getUserAccount("d2.a1.test", "ann").max_mailbox_msgs);
	}

	@Test
	public void userSpaceIsRecounted() throws Exception
	{
		Browser b = admin();
		newDomain(b, "d3.a1.test", "-1");
		newUser(b, "d3.a1.test", "cy", "-1");
		UserInfo ui = MailMain.s_auth.createUserInfo("cy", "d3.a1.test");
		UserSpace before = ui.getUserSpace();
		Files.write(new File(MAILSERVER, "accounts/d3.a1.test/cy/Maildir/new/1.eml").toPath(), new byte[300]);
		// A file written straight into the Maildir is not counted until the usage is reset.
		assertEquals(before.iMsgNum, ui.getUserSpace().iMsgNum);

		b.post("mailmain", "type", "mresetuserspace", "domain", "d3.a1.test", "username", "cy");
		assertInfo(b, "info.resetuserspacesus");
		// After the reset there is one more message and 300 more bytes, the size of the file
		// written above.
		assertEquals(before.iMsgNum + 1, ui.getUserSpace().iMsgNum);
		assertEquals(before.iUsedSize_byte + 300, ui.getUserSpace().iUsedSize_byte);

		Files.write(new File(MAILSERVER, "accounts/d3.a1.test/cy/Maildir/new/2.eml").toPath(), new byte[100]);
		// The reset of all accounts is expected to count the second file too and to write the
		// postmaster's usedspace file.
		b.get("mailmain?type=mallresetuserspace");
		assertInfo(b, "info.resetuserspacesus");
		assertEquals(before.iMsgNum + 2, ui.getUserSpace().iMsgNum);
		assertTrue(new File(MAILSERVER, "accounts/root/postmaster/usedspace").exists());
	}

	@Test
	public void userListSortsAndDeletes() throws Exception
	{
		Browser b = admin();
		newDomain(b, "d4.a1.test", "-1");
		newUser(b, "d4.a1.test", "carl", "200");
		newUser(b, "d4.a1.test", "abe", "300");
		newUser(b, "d4.a1.test", "bea", "100");
		// The quotas are 200, 300 and 100, in creation order. sort=0 lists by name, sort=2 by
		// ascending quota and sort=3 in creation order, while key=e keeps the two names that hold
		// an e.
		assertEquals("abe bea carl", listed(b, "sort=0"));
		assertEquals("bea carl abe", listed(b, "sort=2"));
		assertEquals("carl abe bea", listed(b, "sort=3"));
		assertEquals("abe bea", listed(b, "sort=0&key=e"));

		// username is repeated to delete two accounts in one request.
		b.get("maintdeluser.jsp?domain=d4.a1.test&username=abe&username=carl");
		assertInfo(b, "info.delsuccess");
		assertEquals("bea", listed(b, "sort=0"));
		assertFalse(new File(MAILSERVER, "accounts/d4.a1.test/abe").exists());
	}

	private static String listed(Browser b, String query) throws Exception
	{
		// Rows are matched by their first cell, any second cell and the domain in the third cell;
		// names come back space-separated in page order.
		Matcher m = Pattern.compile("<td>(\\w+)</td><td>[^<]*</td><td>d4\\.a1\\.test</td>").matcher(b.get("maintlistuser.jsp?domain=d4.a1.test&" + query).body);
		String names = "";
		while(m.find())
			names += " " + m.group(1);
		return names.trim();
	}

	@Test
	public void groupIsSavedAndEdited() throws Exception
	{
		Browser b = admin();
		// room for one account: an edited group must not be counted as a second one
		newDomain(b, "d5.a1.test", "1");
		String[] group = { "type", "msaveusergroup", "subtype", "new", "domain", "d5.a1.test", "username", "team", "password", "pw",
			"enable", "true", "max_mailbox_size", "-1", "realname", "Team", "users", "a@d5.a1.test", "receivecond", "all" };
		b.post("mailmain", group);
		assertInfo(b, "info.sgasuccess");
		assertTrue(read("accounts/d5.a1.test/team/group.xml").contains("<users>a@d5.a1.test</users>"));

		// Index 3 is the subtype value and index 17 the users value, so the same form now edits
		// the group and gives it a second member.
		group[3] = "edit";
		group[17] = "a@d5.a1.test,b@d5.a1.test";
		b.post("mailmain", group);
		assertInfo(b, "info.sgasuccess");
		assertTrue(read("accounts/d5.a1.test/team/group.xml").contains("<users>a@d5.a1.test,b@d5.a1.test</users>"));
		// The account stays a group, usertype G, after the edit.
		assertEquals("G", UserAccountAdmin.getUserAccount("d5.a1.test", "team").usertype);
	}
}
