/*
 * Checks that the pages handlers redirect to show the results those handlers produced. One account
 * with one multipart message is made before the tests, and each test logs in afresh. Each test
 * then follows a handler's redirect or fetches a page directly, and checks fragments of its HTML.
 * The last test fetches each protected page with no session and expects the no-login page.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.util.Util;

/** The pages the handlers send the browser to show what the handlers produced. */
public class PagesTest extends WebTestBase
{
	/**
	 * Used both when delivering the message and in the links expected on the pages.
	 */
	private static final String MSGID = "1150000000000.pages.wm";

	/** Saves a new account of domain root as the admin pages do. */
	private static Browser saveUser(Browser admin, String name, String fullName) throws Exception
	{
		// Returns the admin browser after the post, so callers can check where the save
		// redirected.
		return admin.post("mailmain", "type", "msaveuser", "subtype", "new", "username", name, "domain", "root",
			"password", "secret", "usertype", "U", "first_name", fullName, "enable", "true", "enable_webaccess", "true",
			"max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
	}

	@BeforeClass
	public static void userWithOneMessage() throws Exception
	{
		// Runs once for the class, so both reading tests see the same single message.
		saveUser(admin(), "pagereader", "Page Reader");
		// A multipart message with an HTML body and a text attachment, so that the body view and
		// the attachment link can each be checked.
		String mail = "From: Alice <alice@example.com>\r\n"
			+ "To: pagereader@root\r\n"
			+ "Subject: Quarterly report\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"==mixed==\"\r\n"
			+ "\r\n"
			+ "--==mixed==\r\n"
			+ "Content-Type: text/html; charset=us-ascii\r\n"
			+ "\r\n"
			+ "<b>HTML body</b>\r\n"
			+ "--==mixed==\r\n"
			+ "Content-Type: text/plain; name=\"notes.txt\"\r\n"
			+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\n"
			+ "\r\n"
			+ "attached notes\r\n"
			+ "--==mixed==--\r\n";
		deliver("pagereader", "new", MSGID, mail);
	}

	@Test
	public void mainListsFoldersAndMessages() throws Exception
	{
		Browser b = new Browser().login("pagereader", "root", "secret");
		assertTrue(b.location, b.location.endsWith("/main.jsp"));
		String page = b.follow().body;
		// The Inbox row counts the one delivered message and Trash counts none.
		assertTrue(page, page.contains("Inbox</a></td><td>1</td>"));
		assertTrue(page, page.contains("Trash</a></td><td>0</td>"));
		// The sender is shown HTML-escaped in the list.
		assertTrue(page, page.contains("Alice &lt;alice@example.com&gt;"));
		assertTrue(page, page.contains("href=\"mailmain?type=showmsg&mbtype=new&msgid=" + MSGID + "\">Quarterly report</a>"));
	}

	@Test
	public void msgmainShowsTheMessageItsHandlerOpened() throws Exception
	{
		Browser b = new Browser().login("pagereader", "root", "secret");
		// showmsg opens the message and redirects to msgmain.jsp, which shows what the handler
		// loaded.
		b.get("mailmain?type=showmsg&mbtype=new&msgid=" + MSGID);
		assertTrue(b.location, b.location.endsWith("/msgmain.jsp"));
		String page = b.follow().body;
		assertTrue(page, page.contains("<td>Quarterly report</td>"));
		assertTrue(page, page.contains("<td>Alice &lt;alice@example.com&gt;</td>"));
		// the body through msgcontent, the attachment through its link
		assertTrue(page, page.contains("src=\"mailmain?type=msgcontent\""));
		// The HTML body is not in msgmain.jsp itself; it is loaded from msgcontent and comes back
		// unescaped.
		assertTrue(b.get("mailmain?type=msgcontent").body.contains("<b>HTML body</b>"));
		// Captures the download path of the attachment link, so it can be fetched with the same
		// session.
		Matcher m = Pattern.compile("href=\"(mailmain/[^\"]+)\">notes.txt</a>").matcher(page);
		assertTrue(page, m.find());
		assertEquals("attached notes", b.get(m.group(1)).body);
	}

	@Test
	public void userListAfterSave() throws Exception
	{
		Browser admin = admin();
		assertTrue(saveUser(admin, "pagelisted", "Listed Person").location.endsWith("/xinfo.jsp"));
		// The info page after the save links to the user list of the domain.
		assertTrue(admin.follow().body.contains("href=\"maintlistuser.jsp?domain=root\""));
		String page = admin.get("maintlistuser.jsp?domain=root").body;
		assertTrue(page, page.contains("<td>pagelisted</td><td>Listed Person</td>"));
		assertTrue(page, page.contains("<td>postmaster</td>"));
		page = admin.get("maintmain.jsp").body;
		// The admin main page lists each domain as a heading, with its users below it.
		assertTrue(page, page.contains("<h3>root</h3>") && page.contains("<li>pagelisted</li>"));
	}

	@Test
	public void pagesSendABrowserWithoutSessionToTheNoLoginPage() throws Exception
	{
		String[] pages = { "main.jsp", "maintmain.jsp", "msgmain.jsp", "printview.jsp", "searchresult.jsp", "att.jsp",
			"filterlist.jsp", "maintsysfilterlist.jsp", "maintdomainfilterlist.jsp", "maintmonitorlist.jsp",
			"maintlistuser.jsp", "maintlistusergroup.jsp", "maintblacklist.jsp", "maintwhitelist.jsp",
			"userblacklist.jsp", "addressbook/fielddefine.jsp", "maintqueue.jsp", "maintsmartspamip.jsp", "maintserverinfo.jsp",
			"maintlogview.jsp" };
		for(String p : pages)
		{
			Browser b = new Browser().get(p);
			// Each page redirects a browser with no session; the page name in each message shows
			// which page failed.
			assertEquals(p, 302, b.status);
			assertTrue(p, b.location.endsWith("/xinfo.jsp"));
			assertTrue(p, b.follow().body.contains(text("info.nologin")));
		}
		// The index handler shows the login form, which is found here by its uid field.
		assertTrue(new Browser().get("mailmain?type=index").follow().body.contains("name=\"uid\""));
	}
}
