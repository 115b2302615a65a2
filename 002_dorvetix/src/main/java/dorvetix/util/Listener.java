package dorvetix.util;

/**
 * One listening address of the SMTP, POP3 or IMAP4 service (server.xml LISTENER).
 */
public class Listener {
	/**
	 * Written back by ListenerList.getListXML as the IP, PORT and SSL elements.
	 */
	public String ip = "";
	public int port;
	public boolean ssl;
}
