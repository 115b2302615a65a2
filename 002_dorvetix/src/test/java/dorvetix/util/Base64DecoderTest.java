/*
 * Round-trips a random file through Base64Encoder and Base64Decoder, then decodes a
 * quoted-printable body with QuotedPrintableDecoder. Each time only a byte region of a file is
 * decoded, and that file also holds headers before the region and a boundary after it, so the
 * decoders must honour the given start and length.
 */
package dorvetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Base64DecoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] readAll(File f) throws Exception
	{
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		byte[] bs = new byte[(int) raf.length()];
		raf.readFully(bs);
		raf.close();
		return bs;
	}

	@Test
	public void attachmentRoundTrip() throws Exception
	{
		byte[] bsData = new byte[20000];
		new Random(1).nextBytes(bsData);
		File fData = tmp.newFile();
		RandomAccessFile raf = new RandomAccessFile(fData, "rw");
		raf.write(bsData);
		raf.close();

		// a part as Message writes it: headers, then the encoded body, then the boundary
		File fPart = tmp.newFile();
		RandomAccessFile rafPart = new RandomAccessFile(fPart, "rw");
		rafPart.write("Content-Transfer-Encoding: base64\r\n\r\n".getBytes("ISO-8859-1"));
		// Start of the encoded body. Together with iLen it marks the region the decoder is given,
		// leaving out the header before it and the boundary written after it.
		long lStart = rafPart.getFilePointer();
		RandomAccessFile rafData = new RandomAccessFile(fData, "r");
		new Base64Encoder().encode_file_buf(rafData, rafPart);
		rafData.close();
		int iLen = (int) (rafPart.getFilePointer() - lStart);
		rafPart.write("--b--\r\n".getBytes("ISO-8859-1"));

		String sBody = new String(readAll(fPart), (int) lStart, iLen, "ISO-8859-1");
		// The first encoded line must be 76 characters plus CRLF.
		assertEquals(78, sBody.indexOf("\r\n") + 2);
		assertEquals("\r\n", sBody.substring(sBody.length() - 2));

		File fOut = tmp.newFile();
		RandomAccessFile rafOut = new RandomAccessFile(fOut, "rw");
		new Base64Decoder().decode_file_buf(rafPart, lStart, iLen, rafOut);
		rafOut.close();
		rafPart.close();
		assertArrayEquals(bsData, readAll(fOut));
	}

	@Test
	public void quotedPrintableBody() throws Exception
	{
		// "=C3=A9" straddles the 8192-byte read block of decode_file_buf
		StringBuffer sb = new StringBuffer("head\r\n");
		for (int i = 0; i < 8190; i++)
			sb.append('a');
		sb.append("=C3=A9 snake_case=\r\nsoft 1=3D1\r\n--b--\r\n");
		File fPart = tmp.newFile();
		RandomAccessFile raf = new RandomAccessFile(fPart, "rw");
		raf.write(sb.toString().getBytes("ISO-8859-1"));
		File fOut = tmp.newFile();
		RandomAccessFile rafOut = new RandomAccessFile(fOut, "rw");
		// The 6 skips head plus CRLF and the 7 drops the closing boundary line. Counted from the
		// region start, the escape begins at byte 8190, so a block of 8192 ends right after its
		// =C.
		new QuotedPrintableDecoder().decode_file_buf(raf, 6, sb.length() - 6 - 7, rafOut);
		rafOut.close();
		raf.close();
		String sOut = new String(readAll(fOut), "UTF-8");
		// Expected decoding: the two escaped bytes become one UTF-8 character, the underscore
		// stays as it is, the soft break of = before CRLF vanishes, and =3D gives a single equals
		// sign.
		assertEquals(8190 + "\u00e9 snake_casesoft 1=1\r\n".length(), sOut.length());
		assertEquals("\u00e9 snake_casesoft 1=1\r\n", sOut.substring(8190));
	}
}
