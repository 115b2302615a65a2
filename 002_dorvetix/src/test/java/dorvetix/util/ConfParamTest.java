package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfParamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String content) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes(SysConts.New_FileCharSet));
		fos.close();
		return f.getAbsolutePath();
	}

	@Test
	public void userModuleReadsWhatItSaves() throws Exception
	{
		UserModule um = new UserModule();
		um.ModuleFile = new File(tmp.getRoot(), "module.xml").getAbsolutePath();
		um.fm_enable = true;
		um.fm_size = 20;
		um.sendmail_freq = "10/60";
		um.save();

		UserModule back = new UserModule();
		back.init(um.ModuleFile);
		assertTrue(back.fm_enable);
		assertEquals(20, back.fm_size);
		assertEquals(10, back.sendmail_freq_FreqTimes);
		assertEquals(60, back.sendmail_freq_Intervals);
		assertEquals("", back.sendsms_freq);
	}

	@Test
	public void serverFile() throws Exception
	{
		String file = write("server.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<DORVETIX MODIFYTIME=\"60000\">\r\n"
				+ "   <GENERAL>\r\n"
				+ "      <POSTMASTER>postmaster@root</POSTMASTER>\r\n"
				+ "      <SYS_MAILDIR></SYS_MAILDIR>\r\n"
				+ "   </GENERAL>\r\n"
				+ "   <DBAUTH>\r\n"
				+ "      <DB_URL>jdbc:mysql://h/db?a=1&b=2</DB_URL>\r\n"
				+ "      <DB_PASSWORD>" + Password.encode("s\u00e9cret") + "</DB_PASSWORD>\r\n"
				+ "   </DBAUTH>\r\n"
				+ "   <SMTPSERVER>\r\n"
				+ "      <SMTP_HELLO_MESSAGE>Hello <there></SMTP_HELLO_MESSAGE>\r\n"
				+ "      <SMTP_LISTENERS>\r\n"
				+ "         <LISTENER><IP>0.0.0.0</IP><PORT>25</PORT><SSL>FALSE</SSL></LISTENER>\r\n"
				+ "         <LISTENER><IP>10.0.0.1</IP><PORT>465</PORT><SSL>TRUE</SSL></LISTENER>\r\n"
				+ "      </SMTP_LISTENERS>\r\n"
				+ "   </SMTPSERVER>\r\n"
				+ "   <ANTISPAM>\r\n"
				+ "      <SA>\r\n"
				+ "         <SA_SPAM_VALUE>5</SA_SPAM_VALUE>\r\n"
				+ "      </SA>\r\n"
				+ "   </ANTISPAM>\r\n"
				+ "</DORVETIX>\r\n");
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(file));
		assertEquals("60000", cf.GetParam("DORVETIX").getAttribte("MODIFYTIME"));
		assertEquals("postmaster@root", cf.GetParamString("DORVETIX.GENERAL.POSTMASTER"));
		assertEquals("", cf.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR"));
		assertEquals("jdbc:mysql://h/db?a=1&b=2", cf.GetParamString("DORVETIX.DBAUTH.DB_URL"));
		assertEquals("s\u00e9cret", Password.decode(cf.GetParamString("DORVETIX.DBAUTH.DB_PASSWORD")));
		assertEquals("Hello <there>", cf.GetParamString("DORVETIX.SMTPSERVER.SMTP_HELLO_MESSAGE"));

		Param sa = cf.GetParam("DORVETIX.ANTISPAM.SA");
		Param spamValue = (Param) sa.alSubParam.get(0);
		assertEquals("DORVETIX.ANTISPAM.SA.SA_SPAM_VALUE", spamValue.ParamName);
		assertEquals("5", spamValue.ParamValue);

		Vector listeners = cf.GetParamVt("DORVETIX.SMTPSERVER.SMTP_LISTENERS.LISTENER");
		assertEquals(2, listeners.size());
		Param second = (Param) listeners.get(1);
		assertEquals("PORT", ((Param) second.alSubParam.get(1)).ElementName);
		assertEquals("465", ((Param) second.alSubParam.get(1)).ParamValue);

		assertEquals("", cf.GetParamString("DORVETIX.GENERAL.ABSENT"));
		assertNull(cf.GetParam("DORVETIX.ABSENT"));
		assertEquals(0, cf.GetParamVt("DORVETIX.ABSENT").size());
		assertEquals(1, new ConfParam().Open(new File(tmp.getRoot(), "none.xml").getAbsolutePath()));
	}

	@Test
	public void folderAndSignatureFiles() throws Exception
	{
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(write("folder.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<folderlist>\r\n"
				+ "   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"Inbox &amp; more\" imapname=\"INBOX\"  sub=\"true\"/>\r\n"
				+ "   <folder folderindex=\"6\" foldercode=\"spam\" foldername=\"Spam\" />\r\n"
				+ "</folderlist>\r\n")));
		Vector folders = cf.GetParamVt("folderlist.folder");
		assertEquals(2, folders.size());
		Param inbox = (Param) folders.get(0);
		assertEquals("Inbox & more", inbox.getAttribte("foldername"));
		assertEquals("true", inbox.getAttribte("sub"));
		assertNull(((Param) folders.get(1)).getAttribte("imapname"));

		cf = new ConfParam();
		assertEquals(0, cf.Open(write("signature.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<signature>\r\n"
				+ "   <sign name=\"work\">\r\n<b>Tom</b><br>a < b\r\n   </sign>\r\n"
				+ "   <sign name=\"home\">\r\nT.\r\n   </sign>\r\n"
				+ "</signature>\r\n")));
		Vector signs = cf.GetParamVt("signature.sign");
		assertEquals(2, signs.size());
		assertEquals("<b>Tom</b><br>a < b", ((Param) signs.get(0)).ParamValue);
		assertEquals("home", ((Param) signs.get(1)).getAttribte("name"));
	}
}
