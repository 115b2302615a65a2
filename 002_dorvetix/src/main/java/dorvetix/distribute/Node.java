package dorvetix.distribute;

/**
 * One server node of a distributed deployment, as kept in conf/nodelist.xml.
 */
public class Node
{
	/**
	 * Every value stays the string read from the file; port and priority are not parsed.
	 */
	public String ip = "";
	public String port = "";
	public String desc = "";
	public String priority = "";
	public String username = "";
	/**
	 * Plain text in memory; NodeList decodes it on read and encodes it on save.
	 */
	public String password = "";
	//"true" or "false"
	public String enable = "";
}
