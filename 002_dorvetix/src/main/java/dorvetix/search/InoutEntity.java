package dorvetix.search;

/**
 * One line of a user's inout journal (inout/inout), written by MessageAdmin.inoutMsg as
 * "&lt;+|-&gt;&lt;type&gt;_&lt;folder&gt;@&lt;msgid&gt;", e.g. "+mail_new@1150000000000.a.b.wm".
 */
public class InoutEntity
{
	/**
	 * 0 = the message was added ('+'), 1 = it was removed ('-').
	 */
	public int iAction;
	public String sFolderCode = "";
	public String sMsgid = "";

	/**
	 * Parses one journal line (a trailing CR/LF is ignored). Returns null for a line that is not
	 * in the journal format.
	 */
	public static InoutEntity parseInoutEntity(String s)
	{
		// trim drops the trailing CR/LF. A line needs at least the sign and one more character.
		String strLine = s.trim();
		if (strLine.length() < 2)
			return null;
		InoutEntity ie = new InoutEntity();
		char c = strLine.charAt(0);
		if (c == '+')
			ie.iAction = 0;
		else if (c == '-')
			ie.iAction = 1;
		else
			return null;
		// The type ("mail") ends at the first '_'; the folder runs to the last '@'.
		int iType = strLine.indexOf('_');
		// The type cannot contain '_', but the folder can, because only the first '_' is used.
		if (iType < 0)
			return null;
		String strRest = strLine.substring(iType + 1);
		int iAt = strRest.lastIndexOf('@');
		// lastIndexOf lets the folder contain '@'. An empty folder or an empty id gives null, e.g.
		// "+mail_new@" or "+mail_@x".
		if (iAt <= 0 || iAt == strRest.length() - 1)
			return null;
		ie.sFolderCode = strRest.substring(0, iAt);
		ie.sMsgid = strRest.substring(iAt + 1);
		return ie;
	}
}
