/*
 * Stand-in for the directory server of the LDAP account mode (USER_AUTH_TYPE LDAP), a host this
 * project lacks: an in-memory LDAP server on loopback, with no schema checking (the web
 * application writes its own object classes mailuser and maildomain and their attributes), the
 * base DN dc=dorvetix and the administrator cn=admin,dc=dorvetix (password admin), filled from
 * an LDIF file (the mail-server skeleton's conf/ldap.ldif: the base, the domain root and
 * postmaster). Nothing is kept on disk.
 */
package dorvetix.ldapstub;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapServer
{
	public static final String BASE_DN = "dc=dorvetix";
	public static final String ADMIN_DN = "cn=admin,dc=dorvetix";
	public static final String PASSWORD = "admin";

	/** Starts a server on 127.0.0.1 (port 0: any free port; see getListenPort()) from the LDIF file. */
	public static InMemoryDirectoryServer start(int port, String ldif) throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials(ADMIN_DN, PASSWORD);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif);
		server.startListening();
		return server;
	}

	/** Arguments: port, LDIF file. Runs until the process is stopped. */
	public static void main(String[] args) throws Exception
	{
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("LDAP on 127.0.0.1:" + server.getListenPort() + ", base " + BASE_DN + ", admin " + ADMIN_DN);
	}
}
