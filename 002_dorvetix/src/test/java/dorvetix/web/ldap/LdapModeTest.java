/*
 * Tests the LDAP account mode over HTTP against the in-memory directory that LdapMode started.
 * Each test logs in as admin, drives the web forms through a Browser, then checks the directory
 * entries, the account objects, the mail folders and the rendered pages. The saveUser and
 * saveDomain helpers post an admin form and follow its redirect, so tests match the answer page
 * against the localized info texts. All tests share one server and one mail-server copy, so each
 * works on account or domain names of its own.
 */
package dorvetix.web.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;

import dorvetix.util.UserAccount;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserImportTest;
import dorvetix.web.WebTestBase;

/**
 * The LDAP account mode (USER_AUTH_TYPE LDAP) over HTTP, on the stand-in directory server that
 * LdapMode starts: domains, accounts, profiles and groups are entries under dc=dorvetix.
 */
public class LdapModeTest extends WebTestBase
{
	/** The directory entry with these RDNs under the base DN, or null. */
	private static Entry entry(String rdns) throws Exception
	{
		// The DN is the RDNs plus the base, so "username=ldann,domain=root" becomes
		// "username=ldann,domain=root,dc=dorvetix". getEntry answers null for an absent DN, which
		// is what the delete checks rely on.
		return LdapMode.server.getEntry(rdns + ",dc=dorvetix");
	}

	/** The admin user form (EditUserAccount.save); answers the info text it leads to. */
	private static String saveUser(Browser b, String subtype, String domain, String user, String pwd, int size, String firstName, String enable) throws Exception
	{
		// Only the named arguments vary. The user type U, the encode type inner, the city Lyon and
		// the message limit 100 are fixed, so every edit posts them again.
		b.post("mailmain", "type", "msaveuser", "subtype", subtype, "domain", domain, "username", user, "usertype", "U",
			"password", pwd, "encodetype", "inner", "first_name", firstName, "city", "Lyon", "enable", enable,
			"enable_webaccess", "true", "enable_smtp", "true", "max_mailbox_size", String.valueOf(size), "max_mailbox_msgs", "100");
		return b.follow().body;
	}

	private static String saveDomain(Browser b, String subtype, String domain, int users) throws Exception
	{
		// users is the domain's account limit, which later user saves and imports are checked
		// against.
		b.post("mailmain", "type", "msavedomain", "subtype", subtype, "domain", domain, "users", String.valueOf(users),
			"total_mailbox_size", "-1", "state", "1", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "1000");
		return b.follow().body;
	}

	@Test
	public void postmasterLogsInFromTheDirectory() throws Exception
	{
		admin();
		// The configuration loaded from the server.xml that LdapMode rewrote must carry auth type
		// 2. A wrong password and an unknown user must both end on the login failure text.
		assertEquals(2, MailMain.s_config.i_AUTHTYPE);
		assertTrue(new Browser().login("postmaster", "root", "wrong").follow().body.contains(text("info.loginfail")));
		assertTrue(new Browser().login("nobody", "root", "x").follow().body.contains(text("info.loginfail")));
	}

	@Test
	public void adminCreatesEditsAndDeletesUser() throws Exception
	{
		Browser b = admin();
		assertTrue(saveUser(b, "new", "root", "ldann", "secret1", 500, "Ann", "true").contains(text("info.suasuccess")));
		Entry e = entry("username=ldann,domain=root");
		assertTrue(e.hasObjectClass("mailuser"));
		// The stored tpassword must be the encoded form that the inner encode type makes from
		// secret1.
		assertEquals("c2VjcmV0MQ==", e.getAttributeValue("tpassword"));
		assertEquals("Ann", e.getAttributeValue("firstname"));
		// A successful login redirects to main.jsp. A refused one goes to xinfo.jsp, as the
		// disabled-account check below shows.
		assertTrue(new Browser().login("ldann", "root", "secret1").location.endsWith("/main.jsp"));
		// A second "new" save under a name that already exists is answered with info.userexist.
		assertTrue(saveUser(b, "new", "root", "ldann", "x", 500, "Ann", "true").contains(text("info.userexist")));

		saveUser(b, "edit", "root", "ldann", "secret2", 700, "Anne", "true");
		// Reads the account back through UserAccountAdmin rather than the raw entry, so the
		// profile fields are checked as the application maps them.
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "ldann");
		assertEquals(700, ua.max_mailbox_size);
		assertEquals("Anne", ua.m_UserProfile.first_name);
		assertEquals("Lyon", ua.m_UserProfile.city);
		assertTrue(new Browser().login("ldann", "root", "secret2").location.endsWith("/main.jsp"));
		// a disabled account can no longer log in
		saveUser(b, "edit", "root", "ldann", "secret2", 700, "Anne", "false");
		assertEquals("false", entry("username=ldann,domain=root").getAttributeValue("enable"));
		assertTrue(new Browser().login("ldann", "root", "secret2").location.endsWith("/xinfo.jsp"));

		// deleteUser takes user@domain strings and must remove both the directory entry and the
		// user's mail folder.
		UserAccountAdmin.deleteUser("root", new String[] { "ldann@root" });
		assertNull(entry("username=ldann,domain=root"));
		assertFalse(new File(MailMain.s_config.getMailDirPath(), "root/ldann").exists());
	}

	@Test
	public void adminSavesListsAndDeletesDomain() throws Exception
	{
		Browser b = admin();
		assertTrue(saveDomain(b, "new", "ldom.test", 1).contains(text("info.susuccess")));
		Entry e = entry("domain=ldom.test");
		assertTrue(e.hasObjectClass("maildomain"));
		assertEquals("mail.ldom.test", e.getAttributeValue("helodomain"));
		assertTrue(new File(MailMain.s_config.getMailDirPath(), "ldom.test").isDirectory());
		// no key lists every domain
		DomainList dl = new DomainList();
		// An empty key with no second argument lists every domain, as the comment above says.
		dl.init4key("", null);
		assertTrue(dl.find("root") != null && dl.find("ldom.test") != null);

		// the domain's user limit counts the accounts in the directory
		assertTrue(saveUser(b, "new", "ldom.test", "one", "p", 10, "One", "true").contains(text("info.suasuccess")));
		// With a limit of 1 and "one" already saved, the second account is refused with
		// info.moreusers. After the limit is raised to 5, the same save succeeds.
		assertTrue(saveUser(b, "new", "ldom.test", "two", "p", 10, "Two", "true").contains(text("info.moreusers")));
		saveDomain(b, "edit", "ldom.test", 5);
		assertEquals(5, DomainAdmin.getDomain("ldom.test").iUsers);
		assertTrue(saveUser(b, "new", "ldom.test", "two", "p", 10, "Two", "true").contains(text("info.suasuccess")));
		String page = b.get("maintmain.jsp").body;
		assertTrue(page, page.contains("<h3>ldom.test</h3>") && page.contains("<li>one</li>") && page.contains("<li>two</li>"));

		DomainAdmin.delete(new String[] { "ldom.test" });
		assertNull(entry("domain=ldom.test"));
		assertNull(entry("username=one,domain=ldom.test"));
		assertFalse(new File(MailMain.s_config.getMailDirPath(), "ldom.test").exists());
		assertFalse(b.get("maintmain.jsp").body.contains("ldom.test"));
	}

	@Test
	public void importStopsAtTheDomainUserLimit() throws Exception
	{
		Browser b = admin();
		saveDomain(b, "new", "limp.test", 1);
		// Each uploaded line holds the domain, user, password and two -1 fields. The import is
		// then polled until it ends.
		upload(b, "inittxtuser_upload", "limp.txt", "limp.test one pw -1 -1\r\nlimp.test two pw -1 -1\r\n".getBytes("UTF-8"));
		String result = UserImportTest.poll(b, "type", "initcreateuser", "sid", "limp", "initfilename",
			new File(MAILSERVER, "temp/limp.txt").getCanonicalPath(), "initshortname", "limp.txt", "initfilecharset", "UTF-8");
		// the second account would pass the domain's limit of one: 4, too many users
		assertEquals("1\tlimp.test\tone\tone\t-1\t-1\t0\r\n2\tlimp.test\ttwo\ttwo\t-1\t-1\t4\r\n.\r\n", result);
		assertNull(entry("username=two,domain=limp.test"));
	}

	@Test
	public void userSavesProfileAndChangesPassword() throws Exception
	{
		saveUser(admin(), "new", "root", "ldbob", "old", 100, "Bob", "true");
		Browser b = new Browser().login("ldbob", "root", "old");
		// items is posted as text and must come back as the integer 30 in the profile.
		b.post("mailmain", "type", "profile", "items", "30", "first_name", "Robert", "city", "Paris", "mobile", "0612");
		assertTrue(b.location, b.location.endsWith("/info/spsuccess.html"));
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "ldbob");
		assertEquals("Robert", ua.m_UserProfile.first_name);
		assertEquals("Paris", ua.m_UserProfile.city);
		assertEquals("0612", ua.m_UserProfile.mobile);
		assertEquals(30, ua.m_UserProfile.items);

		// A wrong old password is refused with info.oldpwdnr. The later login with "old" still
		// working until the real change shows nothing was changed.
		b.post("mailmain", "type", "changepwd", "oldpassword", "wrong", "newpassword1", "new", "newpassword2", "new");
		assertTrue(b.follow().body.contains(text("info.oldpwdnr")));
		b.post("mailmain", "type", "changepwd", "oldpassword", "old", "newpassword1", "new", "newpassword2", "new", "encodetype", "inner");
		assertTrue(b.follow().body.contains(text("info.cpsuccess")));
		// The entry now holds the inner encoding of "new". Only the new password logs in after
		// this.
		assertEquals("bmV3", entry("username=ldbob,domain=root").getAttributeValue("tpassword"));
		assertTrue(new Browser().login("ldbob", "root", "new").location.endsWith("/main.jsp"));
		assertTrue(new Browser().login("ldbob", "root", "old").location.endsWith("/xinfo.jsp"));
	}

	@Test
	public void adminSavesGroupAccount() throws Exception
	{
		Browser b = admin();
		// The form is kept as one array so that the edit below can reuse it. Index 3 is the value
		// after "subtype", and the last element is the value of users.
		String[] form = { "type", "msaveusergroup", "subtype", "new", "domain", "root", "username", "ldteam", "password", "g",
			"encodetype", "inner", "enable", "true", "max_mailbox_size", "10", "realname", "Team", "remaincopy", "true",
			"users", "a@root,b@root" };
		b.post("mailmain", form);
		assertTrue(b.follow().body.contains(text("info.sgasuccess")));
		Entry e = entry("username=ldteam,domain=root");
		assertEquals("G", e.getAttributeValue("usertype"));
		assertEquals("a@root,b@root", e.getAttributeValue("users"));

		// Switches the same post to an edit and narrows the members to a@root alone.
		form[3] = "edit";
		form[form.length - 1] = "a@root";
		b.post("mailmain", form);
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "ldteam");
		assertEquals("a@root", ua.m_Group.users);
		assertEquals("Team", ua.m_Group.realname);
		assertEquals("true", ua.m_Group.remaincopy);
		String page = b.get("maintlistusergroup.jsp?domain=root").body;
		// The group list of root must show ldteam and must not show postmaster, an ordinary user
		// account.
		assertTrue(page, page.contains("<td>ldteam</td>") && !page.contains("postmaster"));
	}
}
