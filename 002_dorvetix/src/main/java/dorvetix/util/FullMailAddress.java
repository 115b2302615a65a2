package dorvetix.util;

/**
 * A mail address split into its address and display name, see MailCoder.ParseMailFullAddress.
 */
public class FullMailAddress
{
	/**
	 * Both start as "" rather than null, so a missing part reads as empty.
	 */
	public String m_sAddress = "";
	public String m_sName = "";
}
