/*
 * Comparator for sorting ControlItem rules by their m_Index values.
 */
package dorvetix.networkcontrol;

import java.util.Comparator;

/**
 * Orders rules by m_Index, smallest first.
 */
public class ControlItemComparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		int i1 = ((ControlItem)a).m_Index;
		int i2 = ((ControlItem)b).m_Index;
		// Comparing instead of subtracting cannot overflow.
		return (i1<i2) ? -1 : ((i1==i2) ? 0 : 1);
	}
}
