package dorvetix.util;

/**
 * A system message kept in conf/custommessage.xml, e.g. id "welcome", mailed to each new account.
 */
public class CustomMessage {
	/**
	 * This is the key find() and del() match on; only the first match is used.
	 */
	public String id = "";
	public String subject = "";
	public String content = "";
}
