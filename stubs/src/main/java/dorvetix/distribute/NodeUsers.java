/*
 * Stand-in for the user lists of the other nodes of a distributed deployment, which come from
 * the mail server (a host this project lacks): it answers as if no other node existed.
 */
package dorvetix.distribute;

/**
 * The users held by the other nodes of a distributed deployment, so that an account name is not
 * created twice. Those lists come from the mail server's node protocol, which this web
 * application does not carry; no remote user is known here, and findUser returns null, so the
 * account directory check of UserAccount.makeUserAccount decides alone (single-node behaviour).
 */
public class NodeUsers
{
	public void init()
	{
	}

	/**
	 * The user username@domain if another node holds it, else null.
	 */
	public User findUser(String username, String domain)
	{
		return null;
	}
}
