package dorvetix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only: under a domain directory each one is a user.
 */
public class FolderFileFilter implements FileFilter {
	public boolean accept(File f) {
		// Plain files are rejected; a link to a directory is accepted.
		return f.isDirectory();
	}
}
