package dorvetix.mime;

import java.util.Comparator;

/**
 * Orders Message by the decoded text of one header (subject, from or to), ignoring case,
 * ascending when up is true. A missing header sorts as "".
 */
public class MsgHeaderComparator implements Comparator
{
	/**
	 * Values for which. Any other value falls back to the subject.
	 */
	public static final int MsgHeaderComparator_SUBJECT = 0;
	public static final int MsgHeaderComparator_FROM = 1;
	public static final int MsgHeaderComparator_TO = 2;

	private boolean m_bUp = true;
	private int m_iHeader = MsgHeaderComparator_SUBJECT;

	public MsgHeaderComparator(boolean up, int which)
	{
		m_bUp = up;
		m_iHeader = which;
	}

	public int compare(Object a, Object b)
	{
		// Negating is safe here because compareToIgnoreCase returns a character or length
		// difference, never Integer.MIN_VALUE.
		int iRet = getHeader((Message) a).compareToIgnoreCase(getHeader((Message) b));
		return m_bUp ? iRet : -iRet;
	}

	private String getHeader(Message msg)
	{
		// A file that could not be opened has no parsed header.
		if (msg.m_MimePart == null)
			return "";
		String strValue = null;
		if (m_iHeader == MsgHeaderComparator_FROM)
			strValue = msg.getFrom();
		else if (m_iHeader == MsgHeaderComparator_TO)
			strValue = msg.getTo();
		else
			strValue = msg.getSubject();
		if (strValue == null)
			return "";
		return strValue;
	}
}
