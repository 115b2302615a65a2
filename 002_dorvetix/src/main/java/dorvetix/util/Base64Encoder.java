package dorvetix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Base64;

/**
 * Base64 encoder that breaks its output into CRLF-terminated lines.
 */
public class Base64Encoder
{
	private static final byte[] CRLF = { 13, 10 };

	/**
	 * Longest output line; the JDK encoder rounds it down to a multiple of 4.
	 */
	private int m_iMaxLineLen = 76;
	private boolean m_bSuppressFinalNewline = false;

	public void setMaxLineLen(int n)
	{
		m_iMaxLineLen = n;
	}

	/**
	 * With true, no CRLF follows the last line.
	 */
	public void setSuppressFinalNewline(boolean b)
	{
		m_bSuppressFinalNewline = b;
	}

	private Base64.Encoder getEncoder()
	{
		// The line length is rounded down to a multiple of 4, and a value below 4 gives no line
		// breaks. No separator is written after the last line.
		return Base64.getMimeEncoder(m_iMaxLineLen, CRLF);
	}

	public byte[] encode(byte[] b)
	{
		byte[] bsRet = getEncoder().encode(b);
		// Empty input stays empty, with no CRLF.
		if (m_bSuppressFinalNewline || bsRet.length == 0)
			return bsRet;
		byte[] bsTemp = new byte[bsRet.length + 2];
		System.arraycopy(bsRet, 0, bsTemp, 0, bsRet.length);
		bsTemp[bsRet.length] = 13;
		bsTemp[bsRet.length + 1] = 10;
		return bsTemp;
	}

	/**
	 * Encodes src from its file pointer to its end and writes the text to dst at its file pointer.
	 */
	public void encode_file_buf(RandomAccessFile src, final RandomAccessFile dst) throws IOException
	{
		// close() of this target does nothing, so closing the encoder flushes its last bytes
		// without closing dst.
		OutputStream osTarget = new OutputStream()
		{
			public void write(int b) throws IOException
			{
				dst.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				dst.write(b, off, len);
			}
		};
		OutputStream os = getEncoder().wrap(osTarget);
		byte[] buf = new byte[8192];
		int iRead = 0;
		long lTotal = 0;
		while ((iRead = src.read(buf)) > 0)
		{
			os.write(buf, 0, iRead);
			lTotal += iRead;
		}
		// Closing writes the last partial group and its padding, so this must come before the
		// trailing CRLF below.
		os.close();
		// Like encode(), an empty source gets no CRLF.
		if (!m_bSuppressFinalNewline && lTotal > 0)
			dst.write(CRLF);
	}
}
