/*
 * Comparator sorting accounts by domain, ties broken by user name.
 */
package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;

/**
 * Orders accounts by domain, then by user name.
 */
public class UADomainComparator implements Comparator {
	public int compare(Object a, Object b) {
		UserAccount ua = (UserAccount) a;
		UserAccount ub = (UserAccount) b;
		int i = ua.m_domain.compareTo(ub.m_domain);
		if (i != 0)
			return i;
		// Reached only for equal domains, e.g. a.com/ann before a.com/bob.
		return ua.username.compareTo(ub.username);
	}
}
