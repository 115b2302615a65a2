/*
 * Stand-in for the mail server's control service (a host this project lacks): removes smart spam
 * IPs from the list the stand-in keeps in conf/smartspamip.txt (see GetSmartSpamIP). The reply is
 * "deleted::<count>" (CRLF).
 */
package dorvetix.control;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DelSmartSpamIP extends Request
{
	private String[] m_ssIPs;

	public DelSmartSpamIP(String[] ssIPs)
	{
		m_ssIPs = ssIPs;
	}

	int run(File ms, StringBuffer sb) throws IOException
	{
		ArrayList al = GetSmartSpamIP.read(ms);
		int n = 0;
		for (int i = 0; i < m_ssIPs.length; i++)
		{
			if (al.remove(m_ssIPs[i].trim()))
				n++;
		}
		GetSmartSpamIP.write(ms, al);
		sb.append("deleted::").append(n).append("\r\n");
		return 0;
	}
}
