/*
 * Checks three control pages linked from maintmain.jsp. The mail queue page lists two spooled
 * mails and deletes one by its message id. The smart spam IP page adds and removes an IP, both on
 * the page and in smartspamip.txt. The server information page shows the mail server path.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A12: the mail queue, the smart spam IPs and the mail-server information, through the pages
 * maintmain.jsp links to once postmaster@root is logged in (served by the control stand-in).
 */
public class ControlAdminTest extends WebTestBase
{
	@Test
	public void queueListsSentMailsAndDeletesOne() throws Exception
	{
		Browser u = MailUserTest.user("a12queue");
		u.post("mailmain", "type", "sendmail", "to", "bob@example.com", "subject", "First", "body", "queued");
		u.post("mailmain", "type", "sendmail", "to", "bob@example.com", "subject", "Second", "body", "queued");
		// Each send is expected to leave one spool file whose name has this ending.
		File[] sent = MailUserTest.files(new File(MailMain.s_config.getSpoolLocalPath()), ".a12queue.root.wm");
		assertEquals(2, sent.length);
		Browser b = admin();
		assertTrue(b.get("maintmain.jsp").body.contains("href=\"maintqueue.jsp\""));
		String page = b.get("maintqueue.jsp").body;
		assertFalse(page, page.contains(".keep"));
		// Captures the message id from the checkbox value in the row holding the first spool
		// file's name; the value's angle brackets are HTML-escaped.
		Matcher m = Pattern.compile("value=\"&lt;([^\"]+)&gt;\"></td><td>" + Pattern.quote(sent[0].getName()) + "</td>").matcher(page);
		assertTrue(page, m.find() && page.contains("<td>" + sent[1].getName() + "</td>"));

		// The id goes back with its angle brackets. The page must report one deletion and still
		// list the second mail.
		page = b.post("maintqueue.jsp", "queue", "0", "msgid", "<" + m.group(1) + ">").body;
		assertTrue(page, page.contains("deleted::1") && !page.contains(sent[0].getName()) && page.contains(sent[1].getName()));
		assertFalse(sent[0].exists());
	}

	@Test
	public void smartSpamIPAddedListedAndDeleted() throws Exception
	{
		Browser b = admin();
		assertTrue(b.get("maintmain.jsp").body.contains("href=\"maintsmartspamip.jsp\""));
		File list = new File(MAILSERVER, "conf/smartspamip.txt");
		assertTrue(b.post("maintsmartspamip.jsp", "addip", "192.0.2.91").body.contains("<td>192.0.2.91</td>"));
		assertTrue(MailUserTest.read(list).contains("192.0.2.91"));
		assertFalse(b.post("maintsmartspamip.jsp", "delip", "192.0.2.91").body.contains("192.0.2.91"));
		assertFalse(MailUserTest.read(list).contains("192.0.2.91"));
	}

	@Test
	public void mailServerInfoShowsThePath() throws Exception
	{
		Browser b = admin();
		assertTrue(b.get("maintmain.jsp").body.contains("href=\"maintserverinfo.jsp\""));
		String page = b.get("maintserverinfo.jsp").body;
		assertTrue(page, page.contains("<td>" + MAILSERVER.getAbsolutePath() + "</td>"));
	}
}
