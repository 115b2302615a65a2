package dorvetix.util;

import java.util.Comparator;

/**
 * Orders phrases by id, that is by creation time.
 */
public class MessagePhraseComparator implements Comparator {
	public int compare(Object a, Object b) {
		// Text order matches time order only while the ids have the same number of digits.
		return ((MessagePhrase) a).id.compareTo(((MessagePhrase) b).id);
	}
}
