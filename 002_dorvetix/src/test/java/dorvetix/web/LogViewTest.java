package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * A13: the web log that a login has just written, filtered on the log page maintmain.jsp links to
 * and downloaded through mailmain/<file>?type=gl.
 */
public class LogViewTest extends WebTestBase
{
	@Test
	public void logViewFiltersByLevel() throws Exception
	{
		Browser b = admin();
		// The session id in brackets, as log lines carry it.
		String id = "[" + b.cookie.split("=")[1].split("\\.")[0] + "]";
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(b.get("maintmain.jsp").body.contains("href=\"maintlogview.jsp\""));

		// the login line is written at level MESSAGE (2) with number 1001
		String[] form = { "logtype", "webmail", "startdate", today, "enddate", "", "level", "MESSAGE", "bugnum", "1001",
			"start", "0", "num", "1000", "content", "postmaster@root" };
		assertTrue(b.post("maintlogview.jsp", form).body.contains(id));
		// form[7] is the level value; at ERROR the MESSAGE line is not listed.
		form[7] = "ERROR";
		assertFalse(b.post("maintlogview.jsp", form).body.contains(id));

		// the mail server's own log, not written here: no lines
		form[1] = "system";
		assertEquals(200, b.post("maintlogview.jsp", form).status);
		// No table rows means no log lines were listed.
		assertFalse(b.body.contains("<tr>"));

		// One webmail log file per day, named with the date in yyyy-MM-dd form.
		b.get("mailmain/webmail" + today + ".log?type=gl&logtype=webmail");
		assertEquals(200, b.status);
		// Tab-separated fields: session id, level, number, then the user.
		assertTrue(b.body.contains(id + "\t[2]\t[1001]\tpostmaster@root("));
	}
}
