/*
 * Stand-in for the mail server's control service (a host this project lacks): reports the mail
 * server's information as CRLF lines of "key::value", the form util/MailServerInfo parses:
 *     mailserverversion::<version of this stand-in>
 *     maildir::<mail directory: SYS_MAILDIR of conf/server.xml if set, else <mail-server dir>/accounts>
 *     mailpath::<mail-server directory>
 */
package dorvetix.control;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetMailServerInfo extends Request
{
	static final String VERSION = "control stand-in 1.0";

	int run(File ms, StringBuffer sb) throws IOException
	{
		String maildir = new File(ms, "accounts").getPath();
		File server = new File(new File(ms, "conf"), "server.xml");
		if (server.isFile())
		{
			String xml = new String(Files.readAllBytes(server.toPath()), "UTF-8");
			Matcher m = Pattern.compile("<SYS_MAILDIR>([^<]*)</SYS_MAILDIR>").matcher(xml);
			if (m.find() && m.group(1).trim().length() > 0)
				maildir = m.group(1).trim();
		}
		sb.append("mailserverversion::").append(VERSION).append("\r\n");
		sb.append("maildir::").append(maildir).append("\r\n");
		sb.append("mailpath::").append(ms.getPath()).append("\r\n");
		return 0;
	}
}
