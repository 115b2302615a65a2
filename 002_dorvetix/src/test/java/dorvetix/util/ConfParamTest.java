/*
 * Checks that configuration XML files are read back through ConfParam and UserModule. The cases
 * are a frequency setting saved and reloaded, an encoded password holding a non-ASCII character,
 * an escaped attribute, and a signature element holding raw markup.
 */
package dorvetix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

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
		// The bytes are encoded in the same charset the XML prolog names, so non-ASCII text can
		// read back unchanged.
		fos.write(content.getBytes(SysConts.New_FileCharSet));
		fos.close();
		return f.getAbsolutePath();
	}

	@Test
	public void userModuleReadsWhatItSaves() throws Exception
	{
		UserModule um = new UserModule();
		um.ModuleFile = new File(tmp.getRoot(), "module.xml").getAbsolutePath();
		// Saved as one string and expected back split into 10 times per interval of 60.
		um.sendmail_freq = "10/60";
		um.save();

		UserModule back = new UserModule();
		back.init(um.ModuleFile);
		assertEquals(10, back.sendmail_freq_FreqTimes);
		assertEquals(60, back.sendmail_freq_Intervals);
	}

	@Test
	public void serverFile() throws Exception
	{
		String file = write("server.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<DORVETIX MODIFYTIME=\"60000\">\r\n"
				+ "   <DBAUTH>\r\n"
				+ "      <DB_PASSWORD>" + Password.encode("s\u00e9cret") + "</DB_PASSWORD>\r\n"
				+ "   </DBAUTH>\r\n"
				+ "</DORVETIX>\r\n");
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(file));
		assertEquals("s\u00e9cret", Password.decode(cf.GetParamString("DORVETIX.DBAUTH.DB_PASSWORD")));
	}

	@Test
	public void folderAndSignatureFiles() throws Exception
	{
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(write("folder.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<folderlist>\r\n"
				+ "   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"Inbox &amp; more\" imapname=\"INBOX\"  sub=\"true\"/>\r\n"
				+ "</folderlist>\r\n")));
		// The &amp; entity must come back as a single ampersand.
		assertEquals("Inbox & more", cf.GetParam("folderlist.folder").getAttribte("foldername"));

		cf = new ConfParam();
		assertEquals(0, cf.Open(write("signature.xml", "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"
				+ "<signature>\r\n"
				+ "   <sign name=\"work\">\r\n<b>Tom</b><br>a < b\r\n   </sign>\r\n"
				+ "</signature>\r\n")));
		// The element text keeps its markup and the lone '<', but loses the CRLF and indentation
		// around it.
		assertEquals("<b>Tom</b><br>a < b", cf.GetParamString("signature.sign"));
	}
}
