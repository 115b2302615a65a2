package dorvetix.util;

/**
 * One mail folder of a user: a directory under the user's Maildir, described by folder.xml.
 */
public class Folder {
	// Timed mail waits in <user>/sometime until SendSomeTime sends it.
	public static String SOMETIME_BOX = "sometime";

	// The folders makeUserAccount creates for every account; they cannot be renamed or deleted.
	private static final String[] SYSTEM_FOLDERS = {"new", "draft", "send", "del", "exception", "spam", "virus"};

	public String FolderName = "";	// directory name ("foldercode")
	public String FolderDesc = "";	// display name ("foldername")
	public String ImapName = "";
	public boolean Sub = false;
	/**
	 * Under FolderComparator the default sorts after every folder with a lower index.
	 */
	public int FolderIndex = 1000;
	public int iTotalMsg;
	public int iReadMsg;
	public int iNewMsg;

	/**
	 * True for a box kept straight under the user directory instead of the Maildir: the spam and
	 * virus boxes that MessageAdmin.reportSpam and reportVirus fill in the account the settings name.
	 */
	public static boolean beBox(String folder) {
		// Null returns false.
		return "spambox".equals(folder) || "virusbox".equals(folder);
	}

	/**
	 * True for a built-in folder, which the user may neither rename nor delete.
	 */
	public static boolean beBL(String folder) {
		// The match is exact and case-sensitive; null returns false.
		for (int i = 0; i < SYSTEM_FOLDERS.length; i++) {
			if (SYSTEM_FOLDERS[i].equals(folder))
				return true;
		}
		return false;
	}
}
