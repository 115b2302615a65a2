package dorvetix.mime;

import java.util.Comparator;

/**
 * Orders MsgFile by message id, the file name. Names start with their creation time
 * ("1124913585.32592.host", "1150000000000.a.b.wm"), so the leading digits are compared as a
 * number first and the whole names break a tie.
 */
public class MsgFileIDComparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		String strA = ((MsgFile) a).m_FileShortName;
		String strB = ((MsgFile) b).m_FileShortName;
		long lA = leadingNumber(strA);
		long lB = leadingNumber(strB);
		if (lA != lB)
			return lA < lB ? -1 : 1;
		return strA.compareTo(strB);
	}

	/**
	 * The digits the name starts with, or -1 when it starts with none.
	 */
	private static long leadingNumber(String name)
	{
		int i = 0;
		// At most 18 digits are read, so the value always fits in a long. A name without leading
		// digits gets -1 and sorts first.
		while (i < name.length() && i < 18 && Character.isDigit(name.charAt(i)))
			i++;
		if (i == 0)
			return -1;
		return Long.parseLong(name.substring(0, i));
	}
}
