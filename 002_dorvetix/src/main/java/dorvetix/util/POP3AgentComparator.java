package dorvetix.util;

import java.util.Comparator;

/**
 * Orders POP3 agents by id, that is by creation time.
 */
public class POP3AgentComparator implements Comparator {
	public int compare(Object a, Object b) {
		// String comparison: text order matches time order only for ids of equal length.
		return ((POP3Agent) a).id.compareTo(((POP3Agent) b).id);
	}
}
