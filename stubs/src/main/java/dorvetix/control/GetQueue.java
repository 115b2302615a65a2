/*
 * Stand-in for the mail server's control service (a host this project lacks): lists a mail queue.
 * The queues are the spool folders of the mail-server directory: queue 0 is spool/local (mail
 * waiting for delivery, where the web application drops what it sends), queue 1 is
 * spool/message (the SMS spool). The reply has one CRLF line per queued file:
 *     <file name>::<Message-ID>::<MAIL FROM>::<RCPT TO>::<size in bytes>
 * with several RCPT TO addresses joined by ';' and empty fields where the file has no such line.
 */
package dorvetix.control;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GetQueue extends Request
{
	static final String[] QUEUES = { "local", "message" };

	private int m_iQueue;

	public GetQueue(int iQueue)
	{
		m_iQueue = iQueue;
	}

	int run(File ms, StringBuffer sb) throws IOException
	{
		File[] fs = queueFiles(ms, m_iQueue);
		if (fs == null)
			return 1;
		for (int i = 0; i < fs.length; i++)
		{
			String[] head = readHead(fs[i]);
			sb.append(fs[i].getName()).append("::").append(head[0]).append("::").append(head[1])
				.append("::").append(head[2]).append("::").append(fs[i].length()).append("\r\n");
		}
		return 0;
	}

	/**
	 * The mail files of queue i (named *.wm, as the web application names what it spools), or
	 * null when i names no queue. A queue folder that does not exist is an empty queue.
	 */
	static File[] queueFiles(File ms, int i)
	{
		if (i < 0 || i >= QUEUES.length)
			return null;
		File dir = new File(new File(ms, "spool"), QUEUES[i]);
		File[] fs = dir.listFiles();
		if (fs == null)
			return new File[0];
		int n = 0;
		for (int j = 0; j < fs.length; j++)
			if (fs[j].isFile() && fs[j].getName().endsWith(".wm"))
				fs[n++] = fs[j];
		File[] files = new File[n];
		System.arraycopy(fs, 0, files, 0, n);
		return files;
	}

	/**
	 * Reads the envelope and the message headers of a spool file: returns the Message-ID header
	 * value, the MAIL FROM address and the RCPT TO addresses. The envelope lines ("MAIL FROM: <a>",
	 * "RCPT TO: <a;b>") come first, then an empty line, then the message headers, which end at
	 * the next empty line.
	 */
	static String[] readHead(File f) throws IOException
	{
		String msgid = "", from = "";
		StringBuffer to = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
		try
		{
			boolean bHeaders = false;
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0)
				{
					if (bHeaders)
						break;
					continue;
				}
				String upper = line.toUpperCase();
				if (!bHeaders && upper.startsWith("MAIL FROM:"))
					from = strip(line.substring(10));
				else if (!bHeaders && upper.startsWith("RCPT TO:"))
				{
					if (to.length() > 0)
						to.append(';');
					to.append(strip(line.substring(8)));
				}
				else
				{
					bHeaders = true;
					if (upper.startsWith("MESSAGE-ID:"))
					{
						msgid = line.substring(11).trim();
						break;
					}
				}
			}
		}
		finally
		{
			in.close();
		}
		return new String[] { msgid, from, to.toString() };
	}

	/**
	 * Trims the value and the angle brackets around it.
	 */
	static String strip(String s)
	{
		s = s.trim();
		if (s.startsWith("<"))
			s = s.substring(1);
		if (s.endsWith(">"))
			s = s.substring(0, s.length() - 1);
		return s.trim();
	}
}
