package dorvetix.util;

/**
 * A registration entry for a domain: the registration code and the numbers it is meant to cover.
 */
public class Licence {
	public String domain = "";
	public String reg = "";
	/**
	 * Left at 0 when licence.xml has no domainnum or usernum element for this entry.
	 */
	public int domainnum;
	public int usernum;

	/**
	 * Checks the registration code against domain, domainnum and usernum; 0 means valid. Nothing
	 * available here can tell a valid code, so no code is accepted.
	 */
	public int BeLicence() {
		return 1;
	}
}
