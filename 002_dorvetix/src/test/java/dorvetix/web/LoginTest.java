package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** W1 and W2: log in, a failed login, log out, and an info page, over HTTP. */
public class LoginTest extends WebTestBase
{
	@Test
	public void postmasterLogsInAndOut() throws Exception
	{
		// the session the login page opened gets a new id at the login
		Browser b = new Browser().get("login.jsp");
		String before = b.cookie;
		b.login("postmaster", "root", "postmaster");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith("/maintmain.jsp"));
		// A non-null cookie before the login shows the login page already opened a session.
		assertTrue(before != null && !before.equals(b.cookie));
		String id = b.cookie.split("=")[1].split("\\.")[0];
		assertTrue(MailMain.s_sessionadmin.hasSession(id));

		b.get("mailmain?type=logout");
		// logging out ends the HTTP session, so the key comes in the query
		assertTrue(b.location.endsWith("/xinfo.jsp?info=info.logout"));
		assertFalse(MailMain.s_sessionadmin.hasSession(id));
		assertTrue(b.follow().body.contains(text("info.logout")));
		// a second logout has no session left
		assertTrue(b.get("mailmain?type=logout").follow().body.contains(text("info.nologin")));
	}

	@Test
	public void wrongPasswordShowsLoginFailure() throws Exception
	{
		Browser b = new Browser().login("postmaster", "root", "wrong");
		assertTrue(b.location.endsWith("/xinfo.jsp"));
		String page = b.follow().body;
		assertTrue(page, page.contains(text("info.loginfail")));
		// contains("") is always true, so an empty text would let the check above pass on any
		// page.
		assertFalse(text("info.loginfail").isEmpty());
	}

	@Test
	public void infoPageShowsItsMessage() throws Exception
	{
		// the info servlet leaves its key in an existing session
		Browser b = new Browser().get("mailmain?type=logout");
		b.get("info/domaindisable.html");
		assertTrue(b.location.endsWith("/xinfo.jsp"));
		assertTrue(b.follow().body.contains(text("info.domaindisable")));
	}
}
