package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import dorvetix.util.MailServerInfo;

/**
 * A12: the mail-server queue, the smart spam IPs and the server information, as the admin pages
 * call ControlAdmin and MailServerInfo once postmaster@root is logged in; through the control
 * stand-in on spool files the test writes.
 */
public class ControlAdminTest extends WebTestBase
{
	private static File spool(String name, String msgid) throws Exception
	{
		File f = new File(MAILSERVER, "spool/local/" + name);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(("MAIL FROM: <a2from@root>\r\nRCPT TO: <a2to@a2q.test>\r\n\r\nMessage-ID: <" + msgid
			+ ">\r\nSubject: queued\r\n\r\nbody\r\n").getBytes("ISO-8859-1"));
		fos.close();
		return f;
	}

	@Test
	public void queueListingAndDeletion() throws Exception
	{
		admin();
		File f1 = spool("a2q1.eml", "a2q1@root");
		File f2 = spool("a2q2.eml", "a2q2@root");
		String queue = ControlAdmin.getQueue(0);
		assertTrue(queue, queue.contains("a2q1.eml::<a2q1@root>::a2from@root::a2to@a2q.test::" + f1.length() + "\r\n"));
		assertTrue(queue.contains("a2q2.eml::"));

		assertEquals("deleted::1\r\n", ControlAdmin.deleteQueue_msgid(0, new String[] { "<a2q1@root>" }));
		assertFalse(f1.exists());
		assertTrue(f2.exists());
		assertFalse(ControlAdmin.getQueue(0).contains("a2q1.eml"));
		assertEquals("FAIL", ControlAdmin.deleteQueue_msgid(0, new String[0]));
		f2.delete();
	}

	@Test
	public void smartSpamIPs() throws Exception
	{
		admin();
		assertEquals("added::2\r\n", ControlAdmin.addSmartSpamIP(new String[] { "192.0.2.91", "192.0.2.92" }));
		String list = ControlAdmin.getSmartSpamIP();
		assertTrue(list, list.contains("192.0.2.91\r\n") && list.contains("192.0.2.92\r\n"));
		assertEquals("deleted::1\r\n", ControlAdmin.delSmartSpamIP(new String[] { "192.0.2.91" }));
		list = ControlAdmin.getSmartSpamIP();
		assertFalse(list.contains("192.0.2.91"));
		assertTrue(list.contains("192.0.2.92"));
		ControlAdmin.delSmartSpamIP(new String[] { "192.0.2.92" });
	}

	@Test
	public void mailServerInfo() throws Exception
	{
		admin();
		MailServerInfo info = new MailServerInfo();
		info.init();
		assertFalse(info.getMailServerVersion().equals(""));
		assertEquals(MAILSERVER.getCanonicalPath(), new File(info.getMailpath()).getCanonicalPath());
		assertEquals(new File(MailMain.s_config.getMailDirPath()).getCanonicalPath(), new File(info.getMaildir()).getCanonicalPath());
	}
}
