package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;

/**
 * Orders accounts by modification time, oldest first.
 */
public class UAModTimeComparator implements Comparator {
	public int compare(Object a, Object b) {
		// The order follows the natural ordering of the ModifyTime values.
		return ((UserAccount) a).ModifyTime.compareTo(((UserAccount) b).ModifyTime);
	}
}
