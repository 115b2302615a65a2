package dorvetix.mime;

import java.util.Comparator;

/**
 * Orders MsgFile by file size, ascending when up is true.
 */
public class MsgFileSizeComparator implements Comparator
{
	private boolean m_bUp = true;

	public MsgFileSizeComparator(boolean up)
	{
		m_bUp = up;
	}

	public int compare(Object a, Object b)
	{
		long lA = ((MsgFile) a).m_lSize;
		long lB = ((MsgFile) b).m_lSize;
		// This compares the values instead of subtracting them, so large sizes cannot overflow the
		// int result.
		int iRet = lA < lB ? -1 : (lA == lB ? 0 : 1);
		return m_bUp ? iRet : -iRet;
	}
}
