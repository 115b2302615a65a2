package dorvetix.web;

/**
 * A mailbox opened in a session (UserInfo.newMailbox): id is its handle in the session (the
 * "mbid" request parameter), name the mailbox name.
 */
public class Mailbox
{
	/**
	 * Both default to empty strings, never null, until they are set.
	 */
	public String id = "";
	public String name = "";
}
