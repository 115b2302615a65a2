/*
 * Stand-in for the mail server's control service (a host this project lacks): adds smart spam IPs
 * to the list the stand-in keeps in conf/smartspamip.txt (see GetSmartSpamIP). Addresses already
 * listed are not added twice. The reply is "added::<count>" (CRLF).
 */
package dorvetix.control;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AddSmartSpamIP extends Request
{
	private String[] m_ssIPs;

	public AddSmartSpamIP(String[] ssIPs)
	{
		m_ssIPs = ssIPs;
	}

	int run(File ms, StringBuffer sb) throws IOException
	{
		ArrayList al = GetSmartSpamIP.read(ms);
		int n = 0;
		for (int i = 0; i < m_ssIPs.length; i++)
		{
			String ip = m_ssIPs[i].trim();
			if (ip.length() > 0 && !al.contains(ip))
			{
				al.add(ip);
				n++;
			}
		}
		GetSmartSpamIP.write(ms, al);
		sb.append("added::").append(n).append("\r\n");
		return 0;
	}
}
