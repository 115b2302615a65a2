package dorvetix.util;

/**
 * One entry of a black or white list. addrtype ("ip", "domain", "address" or "network") says
 * which of the other fields holds the value; an address may carry wildcards ("*a@b*").
 */
public class BWAddress {
	/**
	 * Fields default to "", so findAddress and save never meet null in a new entry.
	 */
	public String addrtype = "";
	public String ip = "";
	public String domain = "";
	public String address = "";
	public String network_ip = "";
	public String network_netmask = "";
}
