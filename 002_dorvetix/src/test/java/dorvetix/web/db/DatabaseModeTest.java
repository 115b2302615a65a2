/*
 * Runs the web tests against the database account mode. A static block switches the copied
 * server.xml to AUTHCENTER, re-creates the configured MariaDB database and loads conf/schema.sql;
 * an AfterClass method copies the file-mode server.xml back. The tests post the admin and user
 * forms through Browser, then check the results with SQL over DBInit.POOL_URL, with
 * UserAccountAdmin, DomainAdmin, UserAccountList and UserSignature called in this JVM, and with
 * later logins. They cover users, domains, groups, profile and signature saves, password changes,
 * limits that refuse a save, list sorting and search, and connections that must be released
 * afterwards.
 */
package dorvetix.web.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import dorvetix.dbpool.DBInit;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserSignature;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.WebTestBase;

/**
 * The database account mode (USER_AUTH_TYPE AUTHCENTER) over HTTP, on MariaDB: runs in a JVM of its
 * own (the db-test execution), which switches the fresh copy of the skeleton to this mode before
 * the first request starts MailMain, and loads conf/schema.sql into a fresh database.
 */
public class DatabaseModeTest extends WebTestBase
{
	/**
	 * WebTestBase's static block runs first, so the skeleton copy already exists when this edits
	 * it, and MailMain reads it only at the first request.
	 */
	static
	{
		try
		{
			Path conf = new File(MAILSERVER, "conf/server.xml").toPath();
			String xml = new String(Files.readAllBytes(conf), "UTF-8");
			// Only the exact text "<USER_AUTH_TYPE>TXT<" is replaced; if the skeleton lacks it,
			// the file is written back unchanged.
			Files.write(conf, xml.replace("<USER_AUTH_TYPE>TXT<", "<USER_AUTH_TYPE>AUTHCENTER<").getBytes("UTF-8"));
			TMConfig tmc = new TMConfig();
			// Parses the edited file to get the database URL, user and password.
			tmc.init(conf.toString());
			try(Connection c = DriverManager.getConnection(tmc.DB_URL, tmc.DB_USER, tmc.DB_PASSWORD); Statement st = c.createStatement())
			{
				// The database is named by the connection's current catalog; dropping and
				// re-creating it makes every run start from an empty schema.
				String db = c.getCatalog();
				st.execute("drop database " + db);
				st.execute("create database " + db);
				// Selects the re-created database again, because the drop removed the one in use.
				c.setCatalog(db);
				String schema = new String(Files.readAllBytes(new File(MAILSERVER, "conf/schema.sql").toPath()), "UTF-8");
				// Lines starting with "--" are removed and the rest is split on ";", so the schema
				// may use a semicolon only to end a statement.
				for(String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
					if(!sql.trim().isEmpty())
						st.execute(sql);
			}
		}
		catch(Exception e)
		{
			// Turns any failure into an error while the class initializes.
			throw new RuntimeException(e);
		}
	}

	/** Leaves target/mailserver in file mode again, for jetty:run. */
	@AfterClass
	public static void backToFileMode() throws Exception
	{
		// The source path is taken relative to the working directory.
		Files.copy(new File("src/main/mailserver/conf/server.xml").toPath(), new File(MAILSERVER, "conf/server.xml").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** The first column of each row the query gives, through the pool URL the code uses. */
	private static List<String> query(String sql, String... params) throws Exception
	{
		// Parameters are bound in order as strings; only the first column of each row is
		// collected.
		List<String> rows = new ArrayList<String>();
		try(Connection c = DriverManager.getConnection(DBInit.POOL_URL); PreparedStatement ps = c.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
				rows.add(rs.getString(1));
		}
		return rows;
	}

	/** The admin user form (EditUserAccount.save); answers the info text it leads to. */
	private static String saveUser(Browser b, String subtype, String domain, String user, String pwd, int size, String firstName) throws Exception
	{
		// Fixed fields: encodetype inner, city Lyon and a limit of 100 messages; only subtype,
		// names, password, size and first name vary.
		b.post("mailmain", "type", "msaveuser", "subtype", subtype, "domain", domain, "username", user, "usertype", "U",
			"password", pwd, "encodetype", "inner", "first_name", firstName, "city", "Lyon", "enable", "true",
			"enable_webaccess", "true", "enable_smtp", "true", "max_mailbox_size", String.valueOf(size), "max_mailbox_msgs", "100");
		// Follows the redirect and returns the info page's body, which callers search for a
		// resource text.
		return b.follow().body;
	}

	private static String saveDomain(Browser b, String subtype, String domain, int users) throws Exception
	{
		// Unlimited total size, with a per-user maximum size of 1000.
		b.post("mailmain", "type", "msavedomain", "subtype", subtype, "domain", domain, "users", String.valueOf(users),
			"total_mailbox_size", "-1", "state", "1", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "1000");
		return b.follow().body;
	}

	@Test
	public void postmasterLogsInFromTheDatabase() throws Exception
	{
		admin();
		// The auth type MailMain took from the edited server.xml.
		assertEquals(0, MailMain.s_config.i_AUTHTYPE);
		assertTrue(new Browser().login("postmaster", "root", "wrong").follow().body.contains(text("info.loginfail")));
	}

	@Test
	public void adminCreatesEditsAndDeletesUser() throws Exception
	{
		Browser b = admin();
		assertTrue(saveUser(b, "new", "root", "dbann", "secret1", 500, "Ann").contains(text("info.suasuccess")));
		// The stored password differs from the one sent, and must match this fixed stored form.
		assertEquals("[c2VjcmV0MQ==]", query("select tpassword from account where domain=? and username=?", "root", "dbann").toString());
		assertEquals("[Ann]", query("select first_name from profile where domain=? and username=?", "root", "dbann").toString());
		assertTrue(new Browser().login("dbann", "root", "secret1").location.endsWith("/main.jsp"));
		// A second "new" with the same name is refused with info.userexist.
		assertTrue(saveUser(b, "new", "root", "dbann", "x", 500, "Ann").contains(text("info.userexist")));

		// The edit sends the city again, which is why Lyon is still expected after it.
		saveUser(b, "edit", "root", "dbann", "secret2", 700, "Anne");
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "dbann");
		assertEquals(700, ua.max_mailbox_size);
		assertEquals("Anne", ua.m_UserProfile.first_name);
		assertEquals("Lyon", ua.m_UserProfile.city);
		assertTrue(new Browser().login("dbann", "root", "secret2").location.endsWith("/main.jsp"));

		// Called directly in the test JVM, which holds the server's MailMain state.
		UserAccountAdmin.deleteUser("root", new String[] { "dbann@root" });
		// union all over both tables, so an empty result means the account row and the profile row
		// are both gone.
		assertTrue(query("select username from account where username=? union all select username from profile where username=?", "dbann", "dbann").isEmpty());
		assertFalse(new File(MailMain.s_config.getMailDirPath(), "root/dbann").exists());
		// With the account deleted, the login ends on xinfo.jsp.
		assertTrue(new Browser().login("dbann", "root", "secret2").location.endsWith("/xinfo.jsp"));
	}

	@Test
	public void adminSavesAndListsDomainAndItsUserLimitHolds() throws Exception
	{
		Browser b = admin();
		// A limit of one user for this domain.
		assertTrue(saveDomain(b, "new", "dbdom.test", 1).contains(text("info.susuccess")));
		// The stored HELO name comes out as "mail." followed by the domain.
		assertEquals("[mail.dbdom.test]", query("select helodomain from domains where name=?", "dbdom.test").toString());
		assertTrue(new File(MailMain.s_config.getMailDirPath(), "dbdom.test").isDirectory());
		assertEquals(1, DomainAdmin.getDomain("dbdom.test").iUsers);

		assertTrue(saveUser(b, "new", "dbdom.test", "one", "p", 10, "One").contains(text("info.suasuccess")));
		// A second user goes over the limit of 1 and gets info.moreusers.
		assertTrue(saveUser(b, "new", "dbdom.test", "two", "p", 10, "Two").contains(text("info.moreusers")));

		// Raising the limit to 5 lets the same user be created.
		saveDomain(b, "edit", "dbdom.test", 5);
		assertEquals(5, DomainAdmin.getDomain("dbdom.test").iUsers);
		assertTrue(saveUser(b, "new", "dbdom.test", "two", "p", 10, "Two").contains(text("info.suasuccess")));
		// An unknown domain gives null.
		assertNull(DomainAdmin.getDomain("nodomain.test"));
	}

	@Test
	public void domainAndRefusedAccountSavesCloseTheirConnections() throws Exception
	{
		Browser b = admin();
		// Baseline count, taken before the saves whose connections have to be closed again.
		int before = connections();
		// Index 3 holds the subtype and index 9 the total_mailbox_size value.
		String[] domain = { "type", "msavedomain", "subtype", "new", "domain", "dbconn.test", "users", "-1", "total_mailbox_size", "100",
			"state", "1", "enable", "true", "max_mailbox_size", "50" };
		b.post("mailmain", domain);
		assertTrue(b.follow().body.contains(text("info.susuccess")));
		assertTrue(saveUser(b, "new", "dbconn.test", "one", "p", 50, "One").contains(text("info.suasuccess")));
		// the domain shrinks below what its account has: the account's next save is refused
		domain[3] = "edit";
		// The total drops from 100 to 10, below the account's 50.
		domain[9] = "10";
		b.post("mailmain", domain);
		assertTrue(b.follow().body.contains(text("info.susuccess")));
		assertTrue(saveUser(b, "edit", "dbconn.test", "one", "p", 50, "One").contains(text("info.moresize")));
		// so is the password the user changes: the page says so and the old password stays
		Browser one = new Browser().login("one", "dbconn.test", "p");
		// The same size rule refuses the user's own password change; the login below shows the old
		// password still works.
		one.post("mailmain", "type", "changepwd", "oldpassword", "p", "newpassword1", "q", "newpassword2", "q");
		assertTrue(one.follow().body.contains(text("info.error")));
		assertTrue(new Browser().login("one", "dbconn.test", "p").location.endsWith("/main.jsp"));
		// Allows up to 50 × 100 ms = 5 s for the open connections to fall back to the baseline.
		for(int i = 0; i < 50 && connections() > before; i++)
			Thread.sleep(100);
		assertTrue(connections() <= before);
	}

	/** The connections the database server has open for the application's database account. */
	private static int connections() throws Exception
	{
		// Counts the server's processlist rows for the user MailMain connects as.
		return Integer.parseInt(query("select count(*) from information_schema.processlist where user=?", MailMain.m_tmc.DB_USER).get(0));
	}

	@Test
	public void userSavesProfileAndSignaturesAndChangesPassword() throws Exception
	{
		saveUser(admin(), "new", "root", "dbbob", "old", 100, "Bob");
		Browser b = new Browser().login("dbbob", "root", "old");
		// Sets 30 items per page, a first name, a city and two signatures with titles.
		b.post("mailmain", "type", "profile", "items", "30", "first_name", "Robert", "city", "Paris",
			"signtitle1", "work", "sign1", "Bob at work", "signtitle2", "home", "sign2", "Bob at home");
		assertTrue(b.location, b.location.endsWith("/info/spsuccess.html"));
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "dbbob");
		assertEquals("Robert", ua.m_UserProfile.first_name);
		assertEquals(30, ua.m_UserProfile.items);
		// Reads the signatures directly from the database and looks them up by title.
		UserSignature us = new UserSignature();
		us.mysqlInit("root", "dbbob");
		assertEquals("Bob at home", us.find("home").content);
		assertEquals("Bob at work", us.find("work").content);
		// a title too long for its column: the save fails as a whole and says so
		b.post("mailmain", "type", "profile", "items", "30", "first_name", "Robert", "city", "Paris",
			"signtitle1", new String(new char[300]).replace('\0', 'w'), "sign1", "Bob at work", "signtitle2", "home", "sign2", "Bob at home");
		// A 300-character title is refused: the page is error.html, and both earlier signatures
		// are still in place afterwards.
		assertTrue(b.location, b.location.endsWith("/info/error.html"));
		us = new UserSignature();
		us.mysqlInit("root", "dbbob");
		assertEquals("Bob at home", us.find("home").content);
		assertEquals("Bob at work", us.find("work").content);

		// A wrong old password gives info.oldpwdnr and leaves the password as it was.
		b.post("mailmain", "type", "changepwd", "oldpassword", "wrong", "newpassword1", "new", "newpassword2", "new");
		assertTrue(b.follow().body.contains(text("info.oldpwdnr")));
		b.post("mailmain", "type", "changepwd", "oldpassword", "old", "newpassword1", "new", "newpassword2", "new", "encodetype", "inner");
		assertTrue(b.follow().body.contains(text("info.cpsuccess")));
		assertTrue(new Browser().login("dbbob", "root", "new").location.endsWith("/main.jsp"));
		// Only the new password works after the change.
		assertTrue(new Browser().login("dbbob", "root", "old").location.endsWith("/xinfo.jsp"));
	}

	@Test
	public void adminSavesGroupAccount() throws Exception
	{
		Browser b = admin();
		// users is the form's last value, so form.length - 1 addresses it when the group is
		// edited.
		String[] form = { "type", "msaveusergroup", "subtype", "new", "domain", "root", "username", "dbteam", "password", "g",
			"encodetype", "inner", "enable", "true", "max_mailbox_size", "10", "realname", "Team", "remaincopy", "true",
			"users", "a@root,b@root" };
		b.post("mailmain", form);
		assertTrue(b.follow().body.contains(text("info.sgasuccess")));
		// The group is stored with usertype G, and its members go to tgroup as sent.
		assertEquals("[G]", query("select usertype from account where domain=? and username=?", "root", "dbteam").toString());
		assertEquals("[a@root,b@root]", query("select users from tgroup where domain=? and username=?", "root", "dbteam").toString());

		form[3] = "edit";
		// The edit cuts the members down to a@root.
		form[form.length - 1] = "a@root";
		b.post("mailmain", form);
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "dbteam");
		assertEquals("a@root", ua.m_Group.users);
		assertEquals("true", ua.m_Group.remaincopy);

		UserAccountList groups = new UserAccountList();
		// With 1 as the third argument, the list for root holds exactly one account here: the
		// group.
		groups.init("", "root", 1, "", -1, -1, 0);
		assertEquals(1, groups.getTotalAccounts());
		assertEquals("dbteam", ((UserAccount)groups.alUserAccount.get(0)).username);
	}

	@Test
	public void userListSortsPagesAndSearchesByKey() throws Exception
	{
		Browser b = admin();
		saveDomain(b, "new", "dblist.test", -1);
		// made in this order, so by modification time: carol, alice, bob
		saveUser(b, "new", "dblist.test", "carol", "p", 20, "C");
		saveUser(b, "new", "dblist.test", "alice", "p", 30, "A");
		saveUser(b, "new", "dblist.test", "bob", "p", 10, "B");

		assertEquals("[alice, bob, carol]", names("dblist.test", "", -1, 0));
		// Sort 2 orders by size: bob 10, carol 20, alice 30.
		assertEquals("[bob, carol, alice]", names("dblist.test", "", -1, 2));
		assertEquals("[carol, alice, bob]", names("dblist.test", "", -1, 3));
		// a page of one from the second, by name
		assertEquals("[bob]", names("dblist.test", "", 1, 0));
		// the key matches the start of the name, whatever its case, in every domain or in one
		assertEquals("[alice@dblist.test]", names("", "ALI", -1, 1));
		// A key with @domain restricts the search to that domain.
		assertEquals("[alice]", names("", "ali@dblist.test", -1, 0));
		List<String> all = new ArrayList<String>();
		UserAccountList ual = new UserAccountList();
		// Sort 1 across every domain must return the accounts ordered by domain.
		ual.init("", "", 2, "", -1, -1, 1);
		for(Object o : ual.alUserAccount)
			all.add(((UserAccount)o).m_domain);
		List<String> sorted = new ArrayList<String>(all);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, all);
		assertTrue(all.contains("root") && all.contains("dblist.test"));
	}

	private static String names(String domain, String key, int start, int sort) throws Exception
	{
		UserAccountList ual = new UserAccountList();
		ual.init("", domain, 0, key, start, 1, sort);
		List<String> names = new ArrayList<String>();
		for(Object o : ual.alUserAccount)
		{
			UserAccount ua = (UserAccount)o;
			names.add(sort == 1 ? ua.username + "@" + ua.m_domain : ua.username);
		}
		return names.toString();
	}
}
