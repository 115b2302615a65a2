package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;

/**
 * Orders accounts by mailbox quota (max_mailbox_size, KB), smallest first; a negative quota is
 * unlimited and comes last.
 */
public class UATotalSizeComparator implements Comparator {
	public int compare(Object a, Object b) {
		long la = ((UserAccount) a).max_mailbox_size;
		long lb = ((UserAccount) b).max_mailbox_size;
		// Mapping a negative quota to Long.MAX_VALUE puts unlimited last. Comparing rather than
		// subtracting cannot overflow.
		if (la < 0)
			la = Long.MAX_VALUE;
		if (lb < 0)
			lb = Long.MAX_VALUE;
		if (la < lb)
			return -1;
		if (la > lb)
			return 1;
		return 0;
	}
}
