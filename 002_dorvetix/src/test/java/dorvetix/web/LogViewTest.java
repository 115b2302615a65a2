package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A13: the web log that a login has just written, read as the log page reads it (LogView.getLog)
 * and downloaded through mailmain/<file>?type=gl.
 */
public class LogViewTest extends WebTestBase
{
	private static boolean hasRecord(Hashtable log, String part)
	{
		Vector v = (Vector)log.get("LogRecord");
		for(int i = 0; i < v.size(); i++)
			if(((String)v.get(i)).contains(part))
				return true;
		return false;
	}

	@Test
	public void loginIsInTheWebLog() throws Exception
	{
		Browser b = admin();
		String id = "[" + b.cookie.split("=")[1].split("\\.")[0] + "]";
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		// the login line is written at level MESSAGE (2) with number 1001
		Hashtable log = LogView.getLog("webmail", today, "", "MESSAGE", "1001", "0", "1000", "postmaster@root");
		assertTrue(hasRecord(log, id));
		assertEquals("webmail" + today + ".log", ((java.io.File)((Vector)log.get("LogFile")).get(0)).getName());
		assertTrue(!hasRecord(LogView.getLog("webmail", today, "", "ERROR", "1001", "0", "1000", ""), id));

		b.get("mailmain/webmail" + today + ".log?type=gl&logtype=webmail");
		assertEquals(200, b.status);
		assertTrue(b.body.contains(id + "\t[2]\t[1001]\tpostmaster@root("));
	}
}
