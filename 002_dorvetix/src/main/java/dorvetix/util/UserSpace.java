package dorvetix.util;

/**
 * A snapshot of a mailbox quota (see UserInfo.getUserSpace). Fields without _byte are in KB,
 * _byte fields in bytes. A total of -1 means unlimited.
 */
public class UserSpace {
	public int iTotalSize;
	public int iTotalSize_byte;
	public int iTotalMsg;
	public int iUsedSize;
	public int iUsedSize_byte;
	public int iUnusedSize;
	public int iUnusedSize_byte;
	public int iPrecUsedSize;
	public int iPrecUnusedSize;
	public int iMsgNum;

	/**
	 * Checks a future mailbox state against the quota. Returns 0 when it fits, 1 when size
	 * (bytes) is over the size quota, 2 when num is over the message quota.
	 */
	public int judgeMore(long size, int num) {
		// A negative total means no limit, so that check is skipped. A size exactly equal to the
		// quota still fits.
		if (iTotalSize_byte >= 0 && size > iTotalSize_byte)
			return 1;
		if (iTotalMsg >= 0 && num > iTotalMsg)
			return 2;
		return 0;
	}
}
