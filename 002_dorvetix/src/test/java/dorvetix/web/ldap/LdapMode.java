package dorvetix.web.ldap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dorvetix.ldapstub.LdapServer;

/**
 * The LDAP account mode of the tests in this package (the ldap-test execution: a JVM and working
 * directory of their own). Named by the system property dorvetix.test.setup, WebTestBase runs it on
 * its fresh copy of the skeleton before the first request: starts the stand-in directory server
 * from conf/ldap.ldif on a free port and sets conf/server.xml to USER_AUTH_TYPE LDAP on that port.
 */
public class LdapMode implements Runnable
{
	/**
	 * Static so LdapModeTest can read directory entries straight from the running server.
	 */
	static InMemoryDirectoryServer server;

	public void run()
	{
		try
		{
			File conf = new File("target/mailserver/conf");
			server = LdapServer.start(0, new File(conf, "ldap.ldif").getPath());
			Path xml = new File(conf, "server.xml").toPath();
			String s = new String(Files.readAllBytes(xml), "UTF-8");
			s = s.replace("<USER_AUTH_TYPE>TXT<", "<USER_AUTH_TYPE>LDAP<").replaceFirst("<LDAP_PORT>\\d*<", "<LDAP_PORT>" + server.getListenPort() + "<");
			Files.write(xml, s.getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			// Runnable.run can't throw checked exceptions, so any setup failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
