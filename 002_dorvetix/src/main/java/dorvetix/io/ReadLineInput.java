package dorvetix.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;

public class ReadLineInput
{
	/**
	 * Reads the line at the file pointer of f and leaves the pointer right after it. A line ends
	 * with LF or CRLF, or at the end of the file. With bIncludeCRLF the line ending is part of the
	 * result. lRead gets the number of bytes consumed; bb and buf are scratch space (bb is
	 * cleared, buf is the read-ahead block). Returns null at the end of the file or on an I/O
	 * error.
	 */
	public static byte[] ReadLine(RandomAccessFile f, boolean bIncludeCRLF, LongObj lRead, ByteBuffer bb, byte[] buf)
	{
		bb.clear();
		lRead.m_lValue = 0;
		try
		{
			long lStart = f.getFilePointer();
			int iRead = 0;
			boolean bEnd = false;
			boolean bCR = false;
			byte bPrev = 0;
			// Reads in blocks of buf.length and stops after the block that holds the first LF.
			while (!bEnd && (iRead = f.read(buf, 0, buf.length)) > 0)
			{
				int i = 0;
				while (i < iRead)
				{
					byte c = buf[i++];
					if (c == 10)
					{
						// bPrev carries across blocks, so a CR at the end of one block and an LF
						// at the start of the next still count as CRLF.
						bCR = (bPrev == 13);
						bEnd = true;
						break;
					}
					bPrev = c;
				}
				// Keeps the bytes up to and including the LF; the rest of the block is dropped and
				// re-read after the seek.
				bb.add(buf, 0, i);
			}
			if (bb.mlength == 0)
				return null;
			// the read-ahead may have gone past the line
			f.seek(lStart + bb.mlength);
			// Counts the line ending even when it is cut below: "ab\r\n" gives lRead 4 and the
			// line "ab".
			lRead.m_lValue = bb.mlength;
			// A last line with no LF has nothing cut.
			if (!bIncludeCRLF && bEnd)
			{
				int iCut = bCR ? 2 : 1;
				bb.remove(bb.mlength - iCut, iCut);
			}
			return bb.getBuffer();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
