package dorvetix.util;

/**
 * One external POP3 account fetched for a user (pop3agent.xml). id is the creation time in
 * milliseconds; password is kept plain in memory.
 */
public class POP3Agent {
	public String id = "";
	public String server = "";
	public String username = "";
	public String password = "";
	public String moveto = "";
	/**
	 * 110 is the standard POP3 port, kept when no port is set.
	 */
	public int port = 110;
	public boolean removemessage = false;
}
