/*
 * Builds one mail record on disk in setUp and checks how Message reads it: Open parses the folder
 * header and the mail headers, while OpenWhole also decodes the base64 part into a given folder.
 * setUp points the static MailMain configuration at a temporary server folder before writing,
 * because write passes MailMain.s_config.getOSEngian() to Util.WriteOSInt. Every class that reads
 * MailMain shares these statics. A third test writes its own record to check a message/rfc822 part
 * whose body starts with a blank line.
 */
package dorvetix.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Message reading a multipart mail stored in the mail-folder format: flag byte, UID, the
 * "\r\nR\r\n-----\r\n--------\r\n.\r\n" lines, then the RFC 822 text.
 */
public class MessageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled in setUp from a Random seeded with 42, so the same 300 bytes are written and compared
	 * on every run.
	 */
	private byte[] attachment = new byte[300];
	private File msgFile;

	@Before
	public void setUp() throws Exception
	{
		File server = tmp.newFolder("server");
		new File(server, "temp").mkdir();
		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath", server.getAbsolutePath());
		MailMain.s_os = "ISO-8859-1";

		new Random(42).nextBytes(attachment);
		// The MIME encoder breaks lines at 76 characters with CRLF: 300 bytes give 400 characters,
		// which is five full lines and one of 20.
		String b64 = Base64.getMimeEncoder().encodeToString(attachment);
		String mail = "From: Alice <alice@example.com>\r\n"
			+ "To: Bob <bob@example.com>, carol@example.com\r\n"
			+ "Subject: Quarterly report\r\n"
			+ "Date: Mon, 5 Jun 2006 10:00:00 +0800\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"==mixed==\"\r\n"
			+ "\r\n"
			+ "--==mixed==\r\n"
			+ "Content-Type: multipart/alternative; boundary=\"==alt==\"\r\n"
			+ "\r\n"
			+ "--==alt==\r\n"
			+ "Content-Type: text/plain; charset=us-ascii\r\n"
			+ "\r\n"
			+ "Plain body\r\n"
			+ "--==alt==\r\n"
			+ "Content-Type: text/html; charset=us-ascii\r\n"
			+ "\r\n"
			+ "<html><body><b>HTML body</b></body></html>\r\n"
			+ "--==alt==--\r\n"
			+ "\r\n"
			+ "--==mixed==\r\n"
			+ "Content-Type: application/octet-stream; name=\"data.bin\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n"
			+ "Content-Disposition: attachment; filename=\"data.bin\"\r\n"
			+ "\r\n"
			+ b64 + "\r\n"
			+ "--==mixed==--\r\n";

		msgFile = write(tmp.newFolder("new"), "1150000000000.alice.example.com.wm", mail);
	}

	private static File write(File folder, String name, String mail) throws Exception
	{
		File f = new File(folder, name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.writeByte('N');
		// The UID 7 goes through Util.WriteOSInt with the value of getOSEngian. The first test
		// expects Open to read back exactly 7, and expects the 'N' flag byte before it to give
		// m_iMailFlag 0.
		Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), 7);
		raf.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("US-ASCII"));
		raf.write(mail.getBytes("US-ASCII"));
		raf.close();
		return f;
	}

	@Test
	public void openReadsFolderHeaderAndMailHeaders() throws Exception
	{
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.Open(msgFile.getAbsolutePath()));
		assertEquals(7, msg.m_iMsgUID);
		assertEquals(0, msg.m_iMailFlag);
		assertEquals("Quarterly report", msg.getSubject());
		assertEquals("Alice <alice@example.com>", msg.getFrom());
		assertEquals("Bob <bob@example.com>, carol@example.com", msg.getTo());
		// After Open the attachment table is expected to be empty even though the mail has an
		// attachment; OpenWhole is what fills it.
		assertTrue(msg.m_hsMimeAttach.isEmpty());
	}

	@Test
	public void openWholeExtractsTheAttachment() throws Exception
	{
		File attachDir = tmp.newFolder("attach");
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.OpenWhole(msgFile.getAbsolutePath(), attachDir.getAbsolutePath()));
		assertEquals(1, msg.m_hsMimeAttach.size());
		MimeAttach ma = (MimeAttach) msg.m_hsMimeAttach.elements().nextElement();
		assertTrue(ma.IsAttachment);
		assertEquals("data.bin", ma.FileName);
		assertEquals("application/octet-stream", ma.MimeType);
		// Size is the decoded length, 300, not the 400 encoded characters.
		assertEquals(attachment.length, ma.Size);
		assertArrayEquals(attachment, Files.readAllBytes(new File(ma.WholeFileName).toPath()));
	}

	@Test
	public void attachedMessageAfterABlankLineKeepsItsHeaders() throws Exception
	{
		File f = write(tmp.getRoot(), "2.wm", "Subject: Fwd\r\nContent-Type: multipart/mixed; boundary=\"==b==\"\r\n\r\n"
			+ "--==b==\r\nContent-Type: message/rfc822\r\nContent-Transfer-Encoding: 7bit\r\n\r\n"
			+ "\r\nSubject: Inner\r\n\r\nInner body\r\n--==b==--\r\n");
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.Open(f.getAbsolutePath()));
		// The outer multipart holds one part, the message/rfc822 one, and the enclosed message is
		// that part's first sub-part.
		MimePart rfc822 = (MimePart) msg.m_MimePart.m_pSL_SubMimePart.get(0);
		MimePart inner = (MimePart) rfc822.m_pSL_SubMimePart.get(0);
		assertEquals("Inner", inner.m_MimeHeader.FindHeaderPair("subject").m_pValue);
	}
}
