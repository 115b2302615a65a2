/*
 * Compares two Filter objects by their int FilterIndex using comparisons, not subtraction, so
 * extreme values cannot overflow the sign.
 */
package dorvetix.filter;

import java.util.Comparator;

/**
 * Orders filters by FilterIndex, smallest first.
 */
public
class FilterComparator implements Comparator
{
    public int compare(Object a,Object b)
    {
        int i1=((Filter)a).FilterIndex;
        int i2=((Filter)b).FilterIndex;
        return (i1<i2)?-1:((i1==i2)?0:1);
    }
}
