package dorvetix.mime;

import java.util.Comparator;

/**
 * Orders Message by message size (m_lMsgSize), ascending when up is true.
 */
public class SizeComparator implements Comparator
{
	private boolean m_bUp = true;

	public SizeComparator(boolean up)
	{
		m_bUp = up;
	}

	public int compare(Object a, Object b)
	{
		long lA = ((Message) a).m_lMsgSize;
		long lB = ((Message) b).m_lMsgSize;
		// This compares the values instead of subtracting them, so long sizes are never truncated
		// into the int result.
		int iRet = lA < lB ? -1 : (lA == lB ? 0 : 1);
		return m_bUp ? iRet : -iRet;
	}
}
