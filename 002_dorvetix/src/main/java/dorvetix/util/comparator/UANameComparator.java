/*
 * Comparator ordering accounts by user name alone.
 */
package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;

/**
 * Orders accounts by user name.
 */
public class UANameComparator implements Comparator {
	public int compare(Object a, Object b) {
		// Case-sensitive String.compareTo, so "Zoe" sorts before "ann".
		return ((UserAccount) a).username.compareTo(((UserAccount) b).username);
	}
}
