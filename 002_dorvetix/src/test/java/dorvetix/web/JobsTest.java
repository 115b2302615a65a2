/*
 * Tests three background jobs by queueing work through the web layer, waking the job's real
 * thread, and polling until the effect shows on disk or in the session table. One account,
 * jobsuser@root, is made once for the class and logged in by user(). Each test uses wake() on the
 * relevant job class and then await() with a check of its own. The SMS test changes static SMS
 * settings and puts them back when it ends.
 */
package dorvetix.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1 to J3: the background threads started at the first request. Each sleeps for its interval
 * (minutes for the scheduled send), so a test wakes the real thread with interrupt(), which its
 * loop takes as the end of the sleep.
 */
public class JobsTest extends WebTestBase
{
	/**
	 * The account's directory under the mail server tree; its "sometime" subfolder holds scheduled
	 * messages until the job moves them.
	 */
	private static final File USERDIR = new File(MAILSERVER, "accounts/root/jobsuser");

	@BeforeClass
	public static void makeUser() throws Exception
	{
		// Runs once before any test, so every test shares this one account and whatever it has
		// queued.
		Browser admin = admin();
		admin.post("mailmain", "type", "msaveuser", "subtype", "new", "username", "jobsuser", "domain", "root",
			"usertype", "U", "first_name", "Jobs", "password", "jobspw", "encodetype", "inner", "enable", "true",
			"enable_webaccess", "true", "max_mailbox_size", "-1", "max_mailbox_msgs", "-1");
		// Passing the redirect location as the message shows where the admin form went if the
		// account was not made.
		assertTrue(admin.location, USERDIR.isDirectory());
	}

	private static Browser user() throws Exception
	{
		Browser b = new Browser().login("jobsuser", "root", "jobspw");
		// A successful login answers with a redirect, so any other status means the account or
		// password was refused.
		assertEquals(302, b.status);
		return b;
	}

	private static void wake(Class job)
	{
		// getAllStackTraces covers every live thread, so every running instance of the job class
		// is interrupted, not just the first one found.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(job.isInstance(t))
				t.interrupt();
	}

	private static void await(BooleanSupplier done) throws Exception
	{
		// Checks up to 100 times, 100 ms apart, so it waits about 10 seconds in all before giving
		// up.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		// The condition is checked once more here, so a timeout fails the test instead of
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	private static String[] schedule(Browser b, Calendar when, String subject) throws Exception
	{
		// Calendar.MONTH counts from zero, so January is sent as 1. Each date field goes as a
		// decimal string.
		b.post("mailmain", "type", "sendsometime", "to", "friend@example.com", "subject", subject, "cb1", "text",
			"body", "see you", "year", "" + when.get(Calendar.YEAR), "month", "" + (when.get(Calendar.MONTH) + 1),
			"datex", "" + when.get(Calendar.DATE), "hour", "" + when.get(Calendar.HOUR_OF_DAY),
			"minute", "" + when.get(Calendar.MINUTE));
		assertTrue(b.location, b.location.endsWith("/xinfo.jsp"));
		// Returns the names of every file then waiting in the folder, not just the new one, so a
		// caller comparing two calls can tell which file is new.
		return new File(USERDIR, "sometime").list();
	}

	@Test
	public void scheduledMessageGoesToTheLocalSpoolWhenDue() throws Exception
	{
		Browser b = user();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.YEAR, 1);
		String notDue = schedule(b, later, "next year")[0];
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DATE, -1);
		String[] both = schedule(b, past, "yesterday");
		// File.list gives no order, so the due file is whichever of the two names is not the one
		// from the first call.
		String due = both[0].equals(notDue) ? both[1] : both[0];
		byte[] scheduled = Files.readAllBytes(new File(USERDIR, "sometime/" + due).toPath());
		// Queued files start with a SOMETIME line, which the job must strip when it spools the
		// message.
		assertTrue(new String(scheduled).startsWith("SOMETIME: "));

		wake(dorvetix.job.SendSomeTime.class);
		File spooled = new File(MAILSERVER, "spool/local/" + due);
		// The due file leaving the queue is the sign that the job has run; the spool check follows
		// only after that.
		await(() -> !new File(USERDIR, "sometime/" + due).exists());
		assertTrue(spooled.exists());
		// the envelope and message as scheduled, without the SOMETIME line
		byte[] sent = Files.readAllBytes(spooled.toPath());
		// ISO-8859-1 maps each byte to one char, so the char index of the first CRLF is also its
		// byte index. Adding 2 gives the start of the second line: a CRLF at 20 gives 22.
		int firstLine = new String(scheduled, "ISO-8859-1").indexOf("\r\n") + 2;
		assertArrayEquals(Arrays.copyOfRange(scheduled, firstLine, scheduled.length), sent);
		assertTrue(new String(sent).startsWith("MAIL FROM: <jobsuser@root>\r\nRCPT TO: <friend@example.com>\r\n"));
		// The file due next year must stay queued and must not be spooled.
		assertTrue(new File(USERDIR, "sometime/" + notDue).exists());
		assertFalse(new File(MAILSERVER, "spool/local/" + notDue).exists());
	}

	/** The line the modem stand-in writes for one message. */
	private static String modemLine(String to, String text) throws Exception
	{
		// UTF-16LE writes no byte order mark, so "Test" becomes the 16 hex digits
		// 5400650073007400, two per byte, lower case.
		StringBuilder hex = new StringBuilder();
		for(byte x : text.getBytes("UTF-16LE"))
			hex.append(String.format("%02x", x));
		return "port=com1: baud=9600 smsc=+8613800100500 to=" + to + " text=" + hex;
	}

	@Test
	public void smsGoesThroughTheModem() throws Exception
	{
		// These are static settings shared by every test, so the finally block below turns SMS off
		// again and clears the centre number.
		ServerConf.b_WM_SMS_ENABLE = true;
		MailMain.s_config.str_WM_SMS_SMSC = "+8613800100500";
		try
		{
			// mail sent with an SMS to the spool: a short text goes as it is, a long one is cut to
			// 140 bytes (the byte order mark and 69 characters)
			String[] texts = {"Mail for you", "Mail for you: the job sends at most 140 bytes, the mark and 69 characters."};
			Browser b = user();
			for(String text : texts)
				b.post("mailmain", "type", "sendmail", "to", "friend@example.com", "subject", "hi", "cb1", "text",
					"body", "hello", "mobile", "13912345678", "selfmessage", text);
			// Skips hidden names starting with a dot, so that only the two message files are
			// counted.
			File[] spool = new File(MAILSERVER, "spool/message").listFiles((d, n) -> !n.startsWith("."));
			assertEquals(2, spool.length);
			// Only the first listed file is checked; both messages come from the same user to the
			// same mobile, so either one carries this header.
			assertTrue(new String(Files.readAllBytes(spool[0].toPath())).startsWith("MESSAGE TYPE: WEB_MAIL\r\nFILTER:jobsuser@root#send#13912345678\r\n"));
			// the test message goes to the modem at once
			b.post("mailmain", "type", "testsms", "testmobile", "013812345678", "testcontent", "Test");

			wake(dorvetix.job.SendSMS.class);
			await(() -> !spool[0].exists() && !spool[1].exists());
			// The expected lines put numbers in international form: 13912345678 becomes
			// +8613912345678, and 013812345678 loses its leading zero before the prefix is added.
			String[] lines = {modemLine("+8613812345678", "Test"), modemLine("+8613912345678", texts[0]),
				modemLine("+8613912345678", texts[1].substring(0, 69))};
			String[] log = new String(Files.readAllBytes(new File(MAILSERVER, "logs/sms.log").toPath())).split("\n");
			// The test message is logged at once and the spooled ones later, in no set order, so
			// both arrays are sorted before they are compared.
			Arrays.sort(lines);
			Arrays.sort(log);
			assertArrayEquals(lines, log);
		}
		finally
		{
			ServerConf.b_WM_SMS_ENABLE = false;
			MailMain.s_config.str_WM_SMS_SMSC = "";
		}
	}

	@Test
	public void idleSessionExpires() throws Exception
	{
		Browser b = user();
		// Takes the text between the first "=" and the first "." of the cookie, so a cookie of
		// name=abc.n gives the session id abc.
		String id = b.cookie.split("=")[1].split("\\.")[0];
		MailSession ms = MailMain.s_sessionadmin.getSession(id);
		File temp = new File(ms.temp_path);
		assertTrue(temp.isDirectory());
		// Moves the last activity back by the timeout plus 1000, so the session is already past
		// its limit when the manager next checks.
		ms.last_update -= MailMain.s_config.getSessionTimeout() + 1000;

		// Wakes the session manager's own thread so it checks at once instead of finishing its
		// sleep.
		MailMain.s_sessionadmin.interrupt();
		await(() -> !MailMain.s_sessionadmin.hasSession(id));
		assertFalse(temp.exists());
		// Once the session has expired, the same browser cookie no longer logs in, and any handler
		// sends it to the no-login page.
		b.post("mailmain", "type", "sendsometime");
		assertTrue(b.follow().body.contains(text("info.nologin")));
	}
}
