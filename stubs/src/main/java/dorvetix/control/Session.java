/*
 * Stand-in for the mail server's control service (a host this project lacks). Instead of talking
 * to the control port, a Session works on the mail-server directory directly, in the same
 * process: the directory is the one named by the system property "dorvetix.mailserverpath"
 * (the same path as the web application's server.mailserverpath). open() fails when that property
 * is unset or is not a directory, as it would when the control port can't be reached. The ip,
 * port and login credentials are accepted as given.
 */
package dorvetix.control;

import java.io.File;

public class Session
{
	public static final String MAILSERVERPATH_PROPERTY = "dorvetix.mailserverpath";

	private File m_fMailServer = null;
	private boolean m_bLogin = false;

	/**
	 * Returns 0 when the mail-server directory is available, 1 otherwise.
	 */
	public int open(String ip, int port, String user, String password)
	{
		String path = System.getProperty(MAILSERVERPATH_PROPERTY);
		if (path == null || !new File(path).isDirectory())
			return 1;
		m_fMailServer = new File(path);
		m_bLogin = false;
		return 0;
	}

	/**
	 * Runs one request. The reply replaces the contents of sb (callers reuse one buffer for the
	 * login and the command). Returns 0 on success; 1 when the session is not open, a command
	 * comes before the login, or the request fails.
	 */
	public int execute(Object request, StringBuffer sb)
	{
		sb.setLength(0);
		if (m_fMailServer == null)
			return 1;
		if (request instanceof LoginRequest)
		{
			m_bLogin = true;
			return 0;
		}
		if (!m_bLogin || !(request instanceof Request))
			return 1;
		try
		{
			return ((Request)request).run(m_fMailServer, sb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sb.setLength(0);
			return 1;
		}
	}

	public void close()
	{
		m_fMailServer = null;
		m_bLogin = false;
	}
}
