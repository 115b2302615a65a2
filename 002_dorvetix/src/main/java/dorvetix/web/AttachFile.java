package dorvetix.web;

/**
 * One attachment of the message being written, as listed on the attachment page (att.jsp).
 */
public class AttachFile
{
	/**
	 * Name the attachment is sent with ("id|name" for a net-disk file).
	 */
	public String m_sFileName = "";
	/**
	 * Name of the uploaded copy in the session's attach directory ("n..." for a net-disk file).
	 */
	public String m_sFileAlias = "";
	/**
	 * Position in the list, from 1.
	 */
	public int m_iNum;
	/**
	 * Size in bytes.
	 */
	public int m_iFileSize;
	/**
	 * False by default, so a new entry starts unselected. The numeric fields start at 0.
	 */
	public boolean m_bSelected;
}
