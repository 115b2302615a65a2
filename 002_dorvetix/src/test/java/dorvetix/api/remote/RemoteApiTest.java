/*
 * Drives the remote admin API end to end through the R_UserAccount, R_FolderAdmin and
 * R_MessageAdmin client classes. Each test builds an Env aimed at the server that WebTestBase
 * started, then checks the integer codes the client methods return. It also checks the files the
 * server leaves under the mail directory and the local spool. Users are created in the root domain
 * through create. Mailbox contents are planted by writing message files straight into Maildir, and
 * the API then reads them back. All tests share one running server and its configuration, so each
 * test uses its own user names.
 */
package dorvetix.api.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

import dorvetix.api.remote.message.R_FolderAdmin;
import dorvetix.api.remote.message.R_MessageAdmin;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Folder;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.MailMain;
import dorvetix.web.WebTestBase;

/** R1: the remote API (type=api) through its client classes over HTTP. */
public class RemoteApiTest extends WebTestBase
{
	private static Env env(String pwd)
	{
		// Points at the mailmain servlet on the loopback address and the port the base class
		// listens on, logging in as admin with the given password. Any password other than the
		// admin's makes the calls in wrongCredentialsAreRefused fail authentication.
		return Env.getEnv("http://127.0.0.1:" + port + "/mailmain", "admin", pwd);
	}

	private static File userDir(String user)
	{
		// All test users are in the root domain, so a user's files are under <mail
		// dir>/root/<user>.
		return new File(MailMain.s_config.getMailDirPath(), "root/" + user);
	}

	/** Creates user@root with password pwd through the API, as TestApi does. */
	private static int create(Env env, String user, String pwd)
	{
		// Turns on every enable flag so the user can log in by each protocol, and passes -1 for
		// both mailbox limits. Returns the client's code: 0 on success, -2 when the user already
		// exists, -3 when the admin login is refused, as the tests below expect.
		R_UserAccount rua = new R_UserAccount();
		UserAccount ua = rua.m_useraccount = new UserAccount();
		ua.username = user;
		ua.m_domain = "root";
		ua.setPassword_sys(pwd);
		ua.m_UserProfile = new UserProfile();
		ua.enable = ua.enable_smtp = ua.enable_pop3 = ua.enable_imap4 = ua.enable_webaccess = "true";
		ua.enable_localdomain = "false";
		ua.max_mailbox_size = ua.max_mailbox_msgs = -1;
		return R_UserAccount.createUserAccount(env, rua);
	}

	@Test
	public void accountActions() throws Exception
	{
		Env env = env("admin");
		// Creating the same user twice returns 0 the first time and -2 the second.
		assertEquals(0, create(env, "apiacc", "pw1"));
		assertEquals(-2, create(env, "apiacc", "pw1"));
		// auth returns 0 for the right password and 1 for a wrong one.
		assertEquals(0, R_UserAccount.auth(env, "apiacc", "root", "pw1"));
		assertEquals(1, R_UserAccount.auth(env, "apiacc", "root", "bad"));

		R_UserAccount rua = new R_UserAccount();
		rua.m_useraccount = new UserAccount();
		rua.m_useraccount.username = "apiacc";
		rua.m_useraccount.m_domain = "root";
		// The change request carries only the name, the domain and the new password; after it
		// succeeds, the old password must be refused.
		rua.m_useraccount.setPassword("pw2");
		assertEquals(0, R_UserAccount.changeUserPassword(env, rua));
		assertEquals(0, R_UserAccount.auth(env, "apiacc", "root", "pw2"));
		assertEquals(1, R_UserAccount.auth(env, "apiacc", "root", "pw1"));
		// a password with markup characters reaches the server as it was typed
		rua.m_useraccount.setPassword("p<!3");
		assertEquals(0, R_UserAccount.changeUserPassword(env, rua));
		assertEquals(0, R_UserAccount.auth(env, "apiacc", "root", "p<!3"));
		// a password kept as it was sent, with markup characters, is read back from the account file
		R_UserAccount raw = new R_UserAccount();
		raw.m_useraccount = new UserAccount();
		raw.m_useraccount.username = "apiraw";
		raw.m_useraccount.m_domain = "root";
		raw.m_useraccount.setPassword("p<!3");
		assertEquals(0, R_UserAccount.createUserAccount(env, raw));
		assertEquals(0, R_UserAccount.auth(env, "apiraw", "root", "p<!3"));

		// one new message in the inbox
		Files.write(new File(userDir("apiacc"), "Maildir/new/1").toPath(), "N\0\0\0\1\r\nR\r\n-----\r\n--------\r\n.\r\nSubject: a\r\n\r\nb\r\n".getBytes("ISO-8859-1"));
		// The planted file has a header block in front of the message text, and its first byte is
		// 'N'; GetNewMsgNum must count it as one new message.
		assertEquals(1, R_UserAccount.getNewMsgNum(env, rua));
		ByteBuffer bb = new ByteBuffer();
		// Sends the same request as hand-written XML straight through executeRequest, so the raw
		// reply can be checked; parseGeneralResponse must find the status "ok" in it.
		env.executeRequest("<request><property><username>apiacc</username><domain>root</domain></property></request>", "R_UserAccount", "GetNewMsgNum", bb);
		assertEquals("ok", Env.parseGeneralResponse(new String(bb.getBuffer(), "ISO-8859-1")));

		assertEquals(0, R_UserAccount.deleteUserAccount(env, "root", "apiacc"));
		// Deleting removes the user's whole directory, and a later login with the last password
		// set is refused.
		assertFalse(userDir("apiacc").exists());
		assertEquals(1, R_UserAccount.auth(env, "apiacc", "root", "pw2"));
	}

	@Test
	public void folderAndMessageActions() throws Exception
	{
		Env env = env("admin");
		assertEquals(0, create(env, "apimsg", "pw"));
		File dir = userDir("apimsg");
		// a folder description outside Latin-1
		File folderXml = new File(dir, "folder.xml");
		// Rewrites the INBOX entry's foldername in folder.xml with characters outside Latin-1,
		// reading and writing as UTF-8, so the folder list must carry them back intact.
		String xml = new String(Files.readAllBytes(folderXml.toPath()), "UTF-8");
		Files.write(folderXml.toPath(), xml.replaceFirst("foldername=\"[^\"]*\" imapname=\"INBOX\"", "foldername=\"\u6536\u4ef6\u7bb1\" imapname=\"INBOX\"").getBytes("UTF-8"));
		byte[] msg = "Subject: caf\u00e9\r\n\r\nbody\r\n".getBytes("ISO-8859-1");
		ByteBuffer bb = new ByteBuffer();
		// This header's first byte is 'R', and the listing below expects the message to count as
		// read: total 1, read 1.
		bb.append("R\0\0\0\2\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("ISO-8859-1"));
		bb.append(msg);
		Files.write(new File(dir, "Maildir/new/2").toPath(), bb.getBuffer());

		ArrayList folders = new ArrayList();
		assertEquals(0, R_FolderAdmin.getFolderList(env, "root", "apimsg", folders));
		// The folder whose FolderName is "new" is the inbox. If none matches, inbox stays null and
		// the next assert fails with a NullPointerException.
		Folder inbox = null;
		for(int i = 0; i < folders.size(); i++)
			if(((Folder)folders.get(i)).FolderName.equals("new"))
				inbox = (Folder)folders.get(i);
		assertEquals("\u6536\u4ef6\u7bb1", inbox.FolderDesc);
		assertEquals("INBOX", inbox.ImapName);
		assertEquals(1, inbox.iTotalMsg);
		assertEquals(1, inbox.iReadMsg);

		assertEquals(1, R_MessageAdmin.getMessageCount(env, "root", "apimsg", "new"));
		ArrayList ids = new ArrayList();
		// Asks for IDs starting at index 0, up to 10 of them; the one planted file's name, 2, must
		// be the only ID returned.
		assertEquals(0, R_MessageAdmin.getMessageIDList(env, "root", "apimsg", "new", 0, 10, ids));
		assertEquals("[2]", ids.toString());
		StringBuffer file = new StringBuffer();
		File temp = new File("target/apitemp");
		temp.mkdirs();
		// getMessage writes the message into the temp directory and stores the written path in
		// file; the bytes must equal the message text without the header block.
		assertEquals(0, R_MessageAdmin.getMessage(env, "root", "apimsg", "new", "2", temp.getPath(), file));
		assertArrayEquals(msg, Files.readAllBytes(new File(file.toString()).toPath()));
		// An unknown message id returns -1.
		assertEquals(-1, R_MessageAdmin.getMessage(env, "root", "apimsg", "new", "9", temp.getPath(), file));
		// a temp folder that does not exist: the message can't be written there
		assertEquals(-1, R_MessageAdmin.getMessage(env, "root", "apimsg", "new", "2", "target/apitemp-none", file));

		// the message goes to the local spool for the mail server; the body "a & b" in base64
		assertEquals(0, R_MessageAdmin.sendMessage(env, "root", "apimsg", "postmaster@root", "hello", "a & b"));
		// Spool file names carry the sender's user and domain, so this filter finds only this
		// user's mail; spooled[0] assumes one file was written.
		File[] spooled = new File(MailMain.s_config.getSpoolLocalPath()).listFiles((d, n) -> n.contains(".apimsg.root"));
		String sent = new String(Files.readAllBytes(spooled[0].toPath()), "ISO-8859-1");
		assertTrue(sent, sent.startsWith("MAIL FROM: <apimsg@root>\r\nRCPT TO: <postmaster@root>") && sent.contains("YSAmIGI="));
	}

	@Test
	public void wrongCredentialsAreRefused() throws Exception
	{
		Env env = env("wrong");
		// With the wrong admin password, create returns -3 and no user directory appears.
		assertEquals(-3, create(env, "apibad", "pw"));
		assertFalse(userDir("apibad").exists());
		// auth returns 1 here for the postmaster account.
		assertEquals(1, R_UserAccount.auth(env, "postmaster", "root", "postmaster"));
		assertEquals(-1, R_FolderAdmin.getFolderList(env, "root", "postmaster", new ArrayList()));
		File temp = new File("target/apitemp-bad");
		temp.mkdirs();
		// The file is deleted first, so the final check cannot be passed or failed by a copy left
		// from an earlier run.
		new File(temp, "1").delete();
		assertEquals(-1, R_MessageAdmin.getMessage(env, "root", "postmaster", "new", "1", temp.getPath(), new StringBuffer()));
		assertFalse(new File(temp, "1").exists());
	}
}
