package dorvetix.util;

import java.util.Comparator;

/**
 * Orders Folder objects by FolderIndex, lowest first.
 */
public class FolderComparator implements Comparator {
	public int compare(Object a, Object b) {
		int ia = ((Folder) a).FolderIndex;
		int ib = ((Folder) b).FolderIndex;
		// The indexes are compared rather than subtracted, so extreme values cannot overflow the
		// result.
		if (ia < ib)
			return -1;
		if (ia > ib)
			return 1;
		return 0;
	}
}
