/*
 * Stand-in for the mail server's control service (a host this project lacks): deletes queued mail.
 * Each condition is "Message-ID:<id>"; every file of the queue (see GetQueue for the queue
 * numbers) whose Message-ID header matches one of them is deleted from the spool folder. Angle
 * brackets around the id are ignored on both sides. The reply is "deleted::<count>" (CRLF).
 */
package dorvetix.control;

import java.io.File;
import java.io.IOException;

public class DeleteQueue extends Request
{
	private int m_iQueue;
	private String[] m_ssConds;

	public DeleteQueue(int iQueue, String[] ssConds)
	{
		m_iQueue = iQueue;
		m_ssConds = ssConds;
	}

	int run(File ms, StringBuffer sb) throws IOException
	{
		File[] fs = GetQueue.queueFiles(ms, m_iQueue);
		if (fs == null)
			return 1;
		int n = 0;
		for (int i = 0; i < fs.length; i++)
		{
			String msgid = GetQueue.strip(GetQueue.readHead(fs[i])[0]);
			if (msgid.equals(""))
				continue;
			for (int j = 0; j < m_ssConds.length; j++)
			{
				String cond = m_ssConds[j];
				if (cond.toUpperCase().startsWith("MESSAGE-ID:")
					&& GetQueue.strip(cond.substring(11)).equals(msgid))
				{
					if (fs[i].delete())
						n++;
					break;
				}
			}
		}
		sb.append("deleted::").append(n).append("\r\n");
		return 0;
	}
}
