package dorvetix.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Base64;

/**
 * Base64 decoder that skips line breaks and any other byte outside the alphabet.
 */
public class Base64Decoder
{
	/**
	 * Throws IllegalArgumentException when the text is not valid base64.
	 */
	public byte[] decode(byte[] b)
	{
		// The MIME decoder ignores CRLF and any other byte outside the base64 alphabet, so stored
		// line-wrapped text decodes as is.
		return Base64.getMimeDecoder().decode(b);
	}

	private static boolean isBase64(byte b)
	{
		// '=' counts as an alphabet byte, so padding is kept and passed on to the decoder.
		return (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
				|| b == '+' || b == '/' || b == '=';
	}

	/**
	 * Decodes len bytes of src from offset start and writes the result to dst at its file
	 * pointer.
	 */
	public void decode_file_buf(RandomAccessFile src, long start, int len, RandomAccessFile dst)
			throws IOException
	{
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] buf = new byte[8192];
		// holds the alphabet bytes read but not yet decoded; only whole groups of 4 are decoded
		// before the end
		byte[] bsData = new byte[buf.length + 4];
		int iData = 0;
		int iRead = 0;
		src.seek(start);
		while (len > 0 && (iRead = src.read(buf, 0, Math.min(buf.length, len))) > 0)
		{
			len -= iRead;
			for (int i = 0; i < iRead; i++)
			{
				if (isBase64(buf[i]))
					bsData[iData++] = buf[i];
			}
			// Only whole groups of 4 are decoded mid-stream. For example, 10 alphabet bytes decode
			// 8 and carry 2 into the next read, so bsData never needs more than 3 + 8192 bytes.
			int iWhole = iData - iData % 4;
			if (iWhole > 0)
			{
				byte[] bsGroup = new byte[iWhole];
				System.arraycopy(bsData, 0, bsGroup, 0, iWhole);
				dst.write(decoder.decode(bsGroup));
				System.arraycopy(bsData, iWhole, bsData, 0, iData - iWhole);
				iData -= iWhole;
			}
		}
		// The basic decoder accepts a last group of 2 or 3 characters, but a single leftover
		// character throws IllegalArgumentException.
		if (iData > 0)
		{
			byte[] bsGroup = new byte[iData];
			System.arraycopy(bsData, 0, bsGroup, 0, iData);
			dst.write(decoder.decode(bsGroup));
		}
	}
}
