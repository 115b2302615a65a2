/*
 * Drives admin jobs through the mailmain servlet as postmaster. It checks both the info page each
 * job ends on and the files or registries the job changes: certificates in CertAdmin, custom
 * messages in CustomMessageAdmin, the system black list in blacklist.xml and pop3 rules in
 * NetworkControlAdmin. info follows the redirect chain to the rendered info page, and conf locates
 * files under the server's conf folder. Without a live session the last test expects three kinds
 * of refusal: the nologin page, the loginfail page, or a bare FAIL body.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

import dorvetix.networkcontrol.ControlItem;
import dorvetix.util.BWAddressList;

/**
 * A8 to A11 as the admin pages send them, logged in as postmaster@root: certificates, custom
 * messages, the system black list and network-control rules; and the no-login answer of these
 * and the other admin jobs of this group.
 */
public class AdminConfJobsTest extends WebTestBase
{
	/** Follows the redirect to xinfo.jsp (also through info/<key>.html) and returns the page. */
	static String info(Browser b) throws Exception
	{
		// Some jobs first redirect to info/<key>.html, which redirects on to xinfo.jsp; the extra
		// hop is taken only in that case.
		if(b.location.contains("/info/"))
			b.follow();
		assertTrue(b.location, b.location.endsWith("/xinfo.jsp"));
		return b.follow().body;
	}

	static File conf(String name)
	{
		return new File(MAILSERVER, "conf/" + name);
	}

	@Test
	public void certificateIsMadeAndDeleted() throws Exception
	{
		Browser b = admin();
		// Name and value pairs. The same form is posted twice, the second time to check that a
		// duplicate is refused.
		String[] form = { "type", "msavecert", "domain", "a2cert.test", "PrivateKeyLen", "2048", "days", "30",
			"countryName", "DE", "stateOrProvinceName", "Berlin", "localityName", "Berlin",
			"organizationName", "A2 Org", "organizationalUnitName", "Mail" };
		assertTrue(info(b.post("mailmain", form)).contains(text("info.certsuccess")));
		File pem = conf("cert/a2cert.test.pem");
		X509Certificate c = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(pem));
		c.verify(c.getPublicKey());	// self-signed
		assertTrue(c.getSubjectX500Principal().getName(), c.getSubjectX500Principal().getName().contains("CN=a2cert.test"));
		// 86400000 is the number of milliseconds in a day. The integer division truncates, so any
		// span from 30 up to just under 31 days counts as 30.
		long days = (c.getNotAfter().getTime() - c.getNotBefore().getTime()) / 86400000L;
		assertEquals(30, days);
		assertEquals("a2cert.test.pem", CertAdmin.getCert("a2cert.test").x509pem);
		// a second certificate for the domain is refused
		assertTrue(info(b.post("mailmain", form)).contains(text("info.certexist")));

		assertTrue(info(b.post("mailmain", "type", "mdelcert", "domain", "a2cert.test")).contains(text("info.delcertsus")));
		// Deleting must remove both the pem file and the registry entry.
		assertFalse(pem.exists());
		assertNull(CertAdmin.getCert("a2cert.test"));
	}

	@Test
	public void customMessageIsSavedAndDeleted() throws Exception
	{
		Browser b = admin();
		// post returns the same Browser, so info(b) reads the response to this post.
		b.post("mailmain", "type", "msavecm", "id", "a2notice", "subject", "Hello", "content", "Hello <b>you</b>");
		assertTrue(info(b).contains(text("info.cmsuccess")));
		assertEquals("Hello <b>you</b>", CustomMessageAdmin.getCustomMessage("a2notice").content);
		assertEquals("Hello", CustomMessageAdmin.getCustomMessage("a2notice").subject);

		assertTrue(info(b.post("mailmain", "type", "mdelcm", "id", "a2notice")).contains(text("info.delcmsuccess")));
		assertNull(CustomMessageAdmin.getCustomMessage("a2notice"));
	}

	@Test
	public void systemBlackList() throws Exception
	{
		Browser b = admin();
		// One post fills all four kinds of entry: a single IP, a domain, an address, and a network
		// with its netmask.
		b.post("mailmain", "type", "msavebwlist", "listtype", "blacklist", "ip", "192.0.2.77", "domain", "a2spam.test",
			"address", "bad@a2spam.test", "network_ip", "198.51.100.0", "network_netmask", "255.255.255.0");
		String page = info(b);
		assertTrue(page.contains(text("info.blacklistsus")));
		assertTrue(page.contains("maintblacklist.jsp"));
		assertTrue(new String(Files.readAllBytes(new File(MailMain.s_config.getMailDirPath(), "blacklist.xml").toPath()), "UTF-8").contains("<ip>192.0.2.77</ip>"));
		BWAddressList bl = new BWAddressList("blacklist");
		bl.init("system", null, null);
		assertNotNull(bl.findAddress("a2spam.test", "domain"));
		assertNotNull(bl.findAddress("bad@a2spam.test", "address"));
		assertEquals("255.255.255.0", bl.findAddress("198.51.100.0", "network").network_netmask);
		// saving the same address again does not list it twice
		b.post("mailmain", "type", "msavebwlist", "listtype", "blacklist", "ip", "192.0.2.77");
		bl = new BWAddressList("blacklist");
		bl.init("system", null, null);
		int n = 0;
		for(int i = 0; i < bl.alBWList.size(); i++)
			if("192.0.2.77".equals(((dorvetix.util.BWAddress)bl.alBWList.get(i)).ip))
				n++;
		assertEquals(1, n);
	}

	@Test
	public void networkControlRuleIsAddedEditedAndDeleted() throws Exception
	{
		Browser b = admin();
		b.post("mailmain", "type", "editcontrolitem", "subtype", "add", "controltype", "pop3", "name", "a2rule",
			"enable", "true", "condtype", "ip", "include", "1", "cond", "203.0.113.5", "actiontype", "reject", "action", "");
		assertTrue(info(b).contains(text("info.sncsuccess")));
		assertTrue(conf("pop3_networkcontrol.xml").isFile());
		ControlItem ci = NetworkControlAdmin.getControlItemList("pop3").find("a2rule");
		assertEquals("203.0.113.5", ci.m_Cond);
		assertTrue(ci.m_bEnable);

		// No subtype here. The id of the saved rule selects it, and include 0 is expected to clear
		// m_bInclude.
		b.post("mailmain", "type", "editcontrolitem", "id", ci.m_Id, "controltype", "pop3", "name", "a2rule",
			"enable", "false", "condtype", "ip", "include", "0", "cond", "203.0.113.6", "actiontype", "reject", "action", "");
		assertTrue(info(b).contains(text("info.sncsuccess")));
		// findId looks the rule up by the id it kept, since the edit posts the same name.
		ci = NetworkControlAdmin.getControlItemList("pop3").findId(ci.m_Id);
		assertEquals("203.0.113.6", ci.m_Cond);
		assertFalse(ci.m_bEnable);
		assertFalse(ci.m_bInclude);

		assertTrue(info(b.post("mailmain", "type", "delcontrolitem", "controltype", "pop3", "delid", ci.m_Id)).contains(text("info.dncsuccess")));
		assertNull(NetworkControlAdmin.getControlItemList("pop3").find("a2rule"));
		// a rule that is gone
		assertTrue(info(b.post("mailmain", "type", "delcontrolitem", "controltype", "pop3", "delid", ci.m_Id)).contains(text("info.sncempty")));
	}

	@Test
	public void jobsWithoutLoginShowTheNoLoginAnswer() throws Exception
	{
		// a login whose mail session has ended (timed out) and a browser that never logged in
		Browser ended = admin();
		// The session id is the cookie value up to its first dot; a cookie of x=abc.def gives abc.
		// Logging that id out leaves the browser with a login whose session has ended.
		MailMain.s_sessionadmin.logout(ended.cookie.split("=")[1].split("\\.")[0]);
		Browser[] browsers = { ended, new Browser() };
		for(int i = 0; i < browsers.length; i++)
		{
			Browser b = browsers[i];
			// These jobs answer with the nologin page. The loginfail jobs below and the two FAIL
			// jobs differ only in how they refuse.
			String[] xinfo = { "msavecert", "mdelcert", "msavecm", "mdelcm", "msavebwlist" };
			for(int j = 0; j < xinfo.length; j++)
				assertTrue(xinfo[j], info(b.post("mailmain", "type", xinfo[j], "domain", "a2none.test")).contains(text("info.nologin")));
			String[] loginfail = { "editcontrolitem", "delcontrolitem", "inittxtuser_upload", "testsms" };
			for(int j = 0; j < loginfail.length; j++)
				assertTrue(loginfail[j], info(b.post("mailmain", "type", loginfail[j], "subtype", "add")).contains(text("info.loginfail")));
			assertEquals("FAIL", b.post("mailmain", "type", "initcreateuser", "sid", "a2x").body);
			assertEquals("FAIL", b.post("mailmain", "type", "convertothermail", "sid", "a2x").body);
		}
	}
}
