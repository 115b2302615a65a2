/*
 * Drives the server-administration actions of mailmain over HTTP as postmaster@root and checks
 * what they leave on disk and in a freshly loaded TMConfig. The settings test builds a full
 * savetmc form by reflection over TMConfig, changes one field per subtype, posts it and compares
 * the reloaded config; a finally block re-saves the starting values and writes back the saved
 * server.xml bytes. The other tests check that a licence code is refused, that a node saved twice
 * under one IP is edited rather than duplicated, and that each admin job sent without a session is
 * redirected to the no-login page.
 */
package dorvetix.web;

import static dorvetix.web.DomainUserAdminTest.admin;
import static dorvetix.web.DomainUserAdminTest.assertInfo;
import static dorvetix.web.DomainUserAdminTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dorvetix.distribute.Node;
import dorvetix.distribute.NodeList;
import dorvetix.util.TMConfig;

/**
 * A4, A6, A7 as postmaster@root: server settings (savetmc, msavelistener), licence entry
 * (msavelic) and distributed nodes (msavenode); and the administration jobs without a login.
 */
public class ServerAdminTest extends WebTestBase
{
	/** Every savetmc subtype with one setting of its form changed to a harmless value. */
	private static final String[][] CHANGES = { { "general", "ALARM_MSGBOX_SIZE", "51" }, { "sendmail", "SMAIL_MAX_RETRY", "7" },
		{ "pop3server", "POP3_HELLO_MESSAGE", "pop ready" }, { "imap4server", "IMAP4_HELLO_MESSAGE", "imap ready" },
		{ "smtpserver", "SMTP_HELLO_MESSAGE", "smtp ready" }, { "localmail", "LMAIL_THREADS", "3" },
		{ "queueserver", "QUE_ARENA_SCAN_INTERVAL", "9" }, { "antispam", "RBL", "rbl.a1.test" }, { "webmail", "WM_WINDOW_SHOWTYPE", "a1" },
		{ "DB", "DB_PASSWORD", "db-pw" }, { "LDAP", "LDAP_BASE_DN", "o=a1" }, { "SA", "SA_SPAM_VALUE", "6" }, { "AV", "AV_FRESHDB_CHECKS", "3" },
		{ "SMS", "WM_SMS_MAX_LEN", "120" }, { "filemanager", "FM_MAX_UPLOAD_FILESIZE", "2048" }, { "CTRL", "CTRL_ALLOW_IP", "127.0.0.9" },
		{ "AUTHCENTER", "AUTHCENTER_PORT", "7000" }, { "PLUGINSERVER", "PLUGINSERVER_TIMEOUT", "30" }, { "DISTRIBUTE", "DISTRIBUTE_PORT", "9999" },
		{ "MMS", "WM_MMS_PORT", "8081" } };

	/** The settings form as the pages fill it: every setting with its current value. */
	private static List<String> form(TMConfig tmc, String type, String subtype) throws Exception
	{
		// Flat name, value, name, value list in the layout Browser.post takes as varargs, with
		// type and subtype as the first two pairs.
		List<String> f = new ArrayList<String>();
		f.add("type");
		f.add(type);
		f.add("subtype");
		f.add(subtype);
		// getFields yields only public fields; only String, int and boolean ones go into the form,
		// so the listener lists are left out here and compared separately in settings.
		for(Field fd : TMConfig.class.getFields())
			if(fd.getType() == String.class || fd.getType() == int.class || fd.getType() == boolean.class)
			{
				f.add(fd.getName());
				// fd.get returns an Object, so a null String field becomes the text "null" in the
				// form.
				f.add(String.valueOf(fd.get(tmc)));
			}
		return f;
	}

	/**
	 * Comparable snapshot of a config: the simple-field form with empty type and subtype, followed
	 * by the XML of the SMTP, POP3 and IMAP4 listener lists; two configs give equal strings when
	 * all of these agree.
	 */
	private static String settings(TMConfig tmc) throws Exception
	{
		String s = form(tmc, "", "").toString();
		return s + tmc.ll_SMTP.getListXML("") + tmc.ll_POP3.getListXML("") + tmc.ll_IMAP4.getListXML("");
	}

	private static Browser save(Browser b, List<String> form) throws Exception
	{
		return b.post("mailmain", form.toArray(new String[0]));
	}

	@Test
	public void everySettingsFormIsSavedAndReadBack() throws Exception
	{
		File serverXml = new File(MAILSERVER, "conf/server.xml");
		byte[] shipped = Files.readAllBytes(serverXml.toPath());
		// The config before any change, used later as the base for the listener forms and to reset
		// every subtype in finally.
		TMConfig orig = EditTMConfig.getTMConfig();
		Browser b = admin();
		try
		{
			for(String[] c : CHANGES)
			{
				// Reloaded on each pass, so expect already holds the changes saved by earlier
				// passes and differs from the disk in one field only.
				TMConfig expect = EditTMConfig.getTMConfig();
				Field fd = TMConfig.class.getField(c[1]);
				// int fields get the parsed number (for example "51" becomes 51); every other
				// change value is set as the string itself.
				fd.set(expect, fd.getType() == int.class ? (Object)Integer.valueOf(c[2]) : c[2]);
				List<String> f = form(expect, "savetmc", c[0]);
				assertInfo(save(b, f), "info.sssuccess");
				// what the next start reads (MailMain takes its settings from getTMConfig)
				assertEquals(c[0], settings(expect), settings(EditTMConfig.getTMConfig()));
			}
			for(String listener : new String[] { "SMTP", "POP3", "IMAP4" })
			{
				List<String> f = form(orig, "savetmc", listener);
				f.addAll(java.util.Arrays.asList("ip", "127.0.0.2", "port", "2525", "ssl", "true"));
				assertInfo(save(b, f), "info.sssuccess");
			}
			TMConfig back = EditTMConfig.getTMConfig();
			// Only the SMTP listener's ssl flag is checked; for POP3 and IMAP4 the test only
			// requires that the listener exists.
			assertTrue(back.ll_SMTP.findListener("127.0.0.2", 2525).ssl);
			assertNotNull(back.ll_POP3.findListener("127.0.0.2", 2525));
			assertNotNull(back.ll_IMAP4.findListener("127.0.0.2", 2525));

			// msavelistener edits the listener named by org_ip and org_port
			int before = back.ll_SMTP.alListener.size();
			// The edit must replace the entry in place: the count stays the same, the new address
			// has ssl false, and findListener returns null for the old address.
			assertInfo(b.post("mailmain", "type", "msavelistener", "subtype", "SMTP", "org_ip", "127.0.0.2", "org_port", "2525", "ip",
				"127.0.0.3", "port", "2526", "ssl", "false"), "info.sssuccess");
			back = EditTMConfig.getTMConfig();
			assertEquals(before, back.ll_SMTP.alListener.size());
			assertFalse(back.ll_SMTP.findListener("127.0.0.3", 2526).ssl);
			assertEquals(null, back.ll_SMTP.findListener("127.0.0.2", 2525));
		}
		finally
		{
			// the settings the handlers copy into the running server go back too
			for(String[] c : CHANGES)
				save(b, form(orig, "savetmc", c[0]));
			// Runs after the re-saves above, so the file ends with exactly the bytes it had before
			// the test.
			Files.write(serverXml.toPath(), shipped);
		}
	}

	@Test
	public void licenceCodeIsRefused() throws Exception
	{
		Browser b = admin();
		// A registration code sent to msavelic must give info.licnotallowed and leave no
		// conf/licence.xml behind.
		b.post("mailmain", "type", "msavelic", "domain", "root", "reg", "ABCD-1234-EFGH-5678", "domainnum", "1", "usernum", "100");
		assertInfo(b, "info.licnotallowed");
		assertFalse(new File(MAILSERVER, "conf/licence.xml").exists());
	}

	@Test
	public void nodeIsSavedAndEdited() throws Exception
	{
		Browser b = admin();
		// Name, value pairs: index 7 holds the desc value, which is the only thing the second post
		// changes.
		String[] node = { "type", "msavenode", "ip", "10.9.8.7", "port", "8990", "desc", "second", "priority", "1", "username", "n",
			"password", "np", "enable", "true" };
		assertInfo(b.post("mailmain", node), "info.nodesus");
		node[7] = "moved";
		// The same IP posted again must count as an edit and still report info.nodesus.
		assertInfo(b.post("mailmain", node), "info.nodesus");
		// Reads the node list back from its file rather than from the running server.
		NodeList nl = new NodeList();
		nl.init();
		Node n = nl.findNode("10.9.8.7");
		assertEquals("8990 moved 1 n np true", n.port + " " + n.desc + " " + n.priority + " " + n.username + " " + n.password + " " + n.enable);
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of matches; one match means the second save did not add a second entry.
		assertEquals(1, read("conf/nodelist.xml").split("10.9.8.7", -1).length - 1);
	}

	@Test
	public void adminJobsWithoutLoginShowNoLoginPage() throws Exception
	{
		// Fourteen job types; each one is posted from a new Browser, which has no session cookie.
		String[] types = { "msavedomain", "savevirtualdomain", "msaveuser", "msavepatchuser", "mresetuserspace", "mallresetuserspace",
			"msaveusergroup", "savetmc", "msavelistener", "mnewbackup", "muploadbackup", "mrestorebackup", "msavelic", "msavenode" };
		for(String type : types)
		{
			Browser b = new Browser().post("mailmain", "type", type, "subtype", "new");
			assertTrue(type + " " + b.status + " " + b.location, b.location.endsWith("/info/nologin.html"));
		}
		// A GET that carries only the type also leads to the no-login info text.
		assertInfo(new Browser().get("mailmain?type=msavedomain"), "info.nologin");
	}
}
