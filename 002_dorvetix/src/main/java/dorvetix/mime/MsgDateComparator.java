package dorvetix.mime;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders Message by the date it was received (m_ReceviceDate, set by OpenProfile), ascending when
 * up is true.
 */
public class MsgDateComparator implements Comparator
{
	private boolean m_bUp = true;

	public MsgDateComparator(boolean up)
	{
		m_bUp = up;
	}

	public int compare(Object a, Object b)
	{
		Date dA = ((Message) a).m_ReceviceDate;
		Date dB = ((Message) b).m_ReceviceDate;
		// A message with no received date counts as time 0, so it sorts before every dated message
		// when ascending.
		long lA = dA == null ? 0 : dA.getTime();
		long lB = dB == null ? 0 : dB.getTime();
		int iRet = lA < lB ? -1 : (lA == lB ? 0 : 1);
		return m_bUp ? iRet : -iRet;
	}
}
