/*
 * Checks that ReadLineInput.ReadLine leaves the file pointer just after each line and reports the
 * bytes it consumed, with and without line endings kept, and for buffers larger and smaller than a
 * line.
 */
package dorvetix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;

public class ReadLineInputTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads every line and gives "text|file pointer|bytes consumed" for each.
	 */
	private String readAll(boolean bIncludeCRLF, int iBufLen) throws Exception
	{
		File f = tmp.newFile();
		FileOutputStream fos = new FileOutputStream(f);
		// Covers CRLF, a bare LF, an empty CRLF line and a last line with no ending.
		fos.write("ab\r\ncde\n\r\nlast".getBytes("ISO-8859-1"));
		fos.close();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		LongObj lo = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] buf = new byte[iBufLen];
		StringBuffer sb = new StringBuffer();
		byte[] line = null;
		while ((line = ReadLineInput.ReadLine(raf, bIncludeCRLF, lo, bb, buf)) != null)
			sb.append(new String(line, "ISO-8859-1")).append('|').append(raf.getFilePointer()).append('|').append(lo.m_lValue).append(';');
		// Past end of file a further call still returns null.
		assertNull(ReadLineInput.ReadLine(raf, bIncludeCRLF, lo, bb, buf));
		raf.close();
		return sb.toString();
	}

	@Test
	public void filePointerEndsAfterEachLine() throws Exception
	{
		// Pointer and count include the ending even when it is stripped: "cde\n" ends at 8 after 4
		// bytes.
		String sWithout = "ab|4|4;cde|8|4;|10|2;last|14|4;";
		assertEquals(sWithout, readAll(false, 1024));
		// A 3-byte buffer, shorter than lines with their endings, must give the same result.
		assertEquals(sWithout, readAll(false, 3));
		assertEquals("ab\r\n|4|4;cde\n|8|4;\r\n|10|2;last|14|4;", readAll(true, 1024));
	}
}
