package dorvetix.util;

/**
 * One signature of a user (signature.xml / table signature).
 */
public class Signature {
	/**
	 * Both fields default to empty strings, never null, until they are set.
	 */
	public String name = "";
	public String content = "";
}
