package dorvetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Quoted-printable decoder: "=XX" gives the byte XX, "=" at the end of a line is a soft break,
 * and any other "=" is kept as it is.
 */
public class QuotedPrintableDecoder
{
	/**
	 * Decodes a message body or the text of an RFC 2047 "Q" word. A "Q" word never holds a line
	 * break (MailCoder unfolds the header first) while a body does, so "_" stands for a space only
	 * in input without CR or LF.
	 */
	public byte[] decode(byte[] b)
	{
		boolean bWord = true;
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] == 13 || b[i] == 10)
			{
				bWord = false;
				break;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		// The whole input is at hand, so bLast is true and an "=" near the end is written as it
		// is.
		decode(b, b.length, true, bWord, out);
		return out.toByteArray();
	}

	/**
	 * Decodes len bytes of src from offset start and writes the result to dst at its file
	 * pointer.
	 */
	public void decode_file_buf(RandomAccessFile src, long start, int len, RandomAccessFile dst)
			throws IOException
	{
		byte[] buf = new byte[8192];
		int iKept = 0;
		int iRead = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		src.seek(start);
		// Reads at most len bytes after the kept ones. If the file ends early, read returns -1 and
		// the loop stops with bytes still kept.
		while (len > 0 && (iRead = src.read(buf, iKept, Math.min(buf.length - iKept, len))) > 0)
		{
			len -= iRead;
			int iEnd = iKept + iRead;
			// bLast is true only once len reaches 0; until then an "=" near the end waits for the
			// next chunk.
			int iDone = decode(buf, iEnd, len == 0, false, out);
			dst.write(out.toByteArray());
			out.reset();
			// an "=" sequence cut by the end of the chunk is kept for the next one
			iKept = iEnd - iDone;
			// At most two bytes are kept, because decode stops only at an "=" within the last two
			// positions.
			System.arraycopy(buf, iDone, buf, 0, iKept);
		}
		// Reached only when the file ended early; the kept bytes are decoded as final.
		if (iKept > 0)
		{
			decode(buf, iKept, true, false, out);
			dst.write(out.toByteArray());
		}
	}

	private static int hex(byte b)
	{
		if (b >= '0' && b <= '9')
			return b - '0';
		if (b >= 'A' && b <= 'F')
			return b - 'A' + 10;
		if (b >= 'a' && b <= 'f')
			return b - 'a' + 10;
		return -1;
	}

	/**
	 * Decodes b[0..iEnd) into out and returns the number of bytes used. Unless bLast, it stops at
	 * an "=" within the last two bytes, since the bytes after it are still to come.
	 */
	private static int decode(byte[] b, int iEnd, boolean bLast, boolean bWord, ByteArrayOutputStream out)
	{
		int i = 0;
		while (i < iEnd)
		{
			byte c = b[i];
			if (c == '=')
			{
				if (!bLast && i + 2 >= iEnd)
					return i;
				// Soft line break: "=" followed by LF or CRLF is dropped together with the break.
				if (i + 1 < iEnd && b[i + 1] == 10)
				{
					i += 2;
					continue;
				}
				if (i + 2 < iEnd && b[i + 1] == 13 && b[i + 2] == 10)
				{
					i += 3;
					continue;
				}
				if (i + 2 < iEnd && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0)
				{
					// Example: "=3D" gives 3*16+13 = 61, which is "=".
					out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
					i += 3;
					continue;
				}
				// An "=" without two hex digits after it is written, and the next bytes are
				// decoded normally.
				out.write(c);
			}
			else if (c == '_' && bWord)
				out.write(' ');
			else
				out.write(c);
			i++;
		}
		return i;
	}
}
