package dorvetix.virtual;

/**
 * One domain alias: virtualname is the alias, realname the domain it stands for.
 */
public class VirtualDomain
{
	/**
	 * Both default to empty strings, never null, until they are set.
	 */
	public String virtualname = "";
	public String realname = "";
}
