package dorvetix.oa.file;

import java.util.ArrayList;
import java.util.StringTokenizer;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * A directory of the net disk. The root (no parent) is <maildir>/<domain>/<user>/file/root on
 * disk; each directory below it is a disk directory named after its name. Paths in requests are
 * ids joined by "/".
 */
public class TPath
{
	public String id = "";
	public String name = "";
	public String desc = "";
	public long modifytime;
	public long length;

	/** 上级目录, 根目录为null */
	public TPath m_ParentPath;

	/** 子目录 */
	public ArrayList alPath = new ArrayList();

	/** 本目录下的文件 */
	public ArrayList alFile = new ArrayList();

	/**
	 * If this directory has the given id, returns it when st has no more ids, else the directory
	 * the remaining ids name below it; null if an id is not found.
	 */
	public TPath findPath(StringTokenizer st, String id)
	{
		// The caller passes the first token (the root id). Every level checks its own id before it
		// reads any further token.
		if (!this.id.equals(id))
			return null;
		if (!st.hasMoreTokens())
			return this;

		// A child returns null at once unless its id equals nextid, so only the matching child
		// reads further tokens from st.
		String nextid = st.nextToken();
		TPath found = null;
		int iSize = alPath.size();
		for (int k = 0; k < iSize; k++)
		{
			found = ((TPath) alPath.get(k)).findPath(st, nextid);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * If this directory has the given id, returns the file the remaining ids name below it: the
	 * last id is a file id, the ones before it directory ids. null if not found.
	 */
	public TFile findFile(StringTokenizer st, String id)
	{
		if (!this.id.equals(id))
			return null;
		// A path that names only this directory names no file.
		if (!st.hasMoreTokens())
			return null;

		String nextid = st.nextToken();
		int k;
		int iSize;
		// When nextid is the last token it is a file id looked up in this directory. Otherwise it
		// is a subdirectory id.
		if (!st.hasMoreTokens())
		{
			TFile tf = null;
			iSize = alFile.size();
			for (k = 0; k < iSize; k++)
			{
				tf = (TFile) alFile.get(k);
				if (tf.id.equals(nextid))
					return tf;
			}
			return null;
		}

		TFile found = null;
		iSize = alPath.size();
		for (k = 0; k < iSize; k++)
		{
			found = ((TPath) alPath.get(k)).findFile(st, nextid);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * 获得目录的实际路径
	 */
	public String getRealPath(String domain, String username)
	{
		// The root carries no name of its own. Each level below it adds its name, so a directory
		// "docs" directly under the root is .../file/root/docs.
		if (m_ParentPath == null)
			return MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR
				   + domain + SysConts.FILE_SEPARATOR
				   + username + SysConts.FILE_SEPARATOR
				   + "file" + SysConts.FILE_SEPARATOR + "root";
		return m_ParentPath.getRealPath(domain, username) + SysConts.FILE_SEPARATOR + name;
	}

	/**
	 * This directory as a <path> element with its files and, nested, its subdirectories, in the
	 * layout TFileSet.init reads.
	 */
	public String getXml()
	{
		StringBuffer sbIndent = new StringBuffer();
		// Four spaces per ancestor: the root has no indent, and its children have four spaces.
		for (TPath p = m_ParentPath; p != null; p = p.m_ParentPath)
			sbIndent.append("    ");
		String strIndent = sbIndent.toString();

		StringBuffer sbContent = new StringBuffer();
		sbContent.append(strIndent + "<path id=\"" + id + "\" name=\""
				+ Util.htmlspecialchars(name, false, false) + "\" "
				+ "desc=\"" + Util.htmlspecialchars(desc, false, false) + "\" "
				+ "modifytime=\"" + modifytime + "\" "
				+ "length=\"" + length + "\">\r\n");

		TFile tf = null;
		int k;
		int iSize = alFile.size();
		for (k = 0; k < iSize; k++)
		{
			tf = (TFile) alFile.get(k);
			sbContent.append(strIndent + "    <file id=\"" + tf.id + "\" name=\""
					+ Util.htmlspecialchars(tf.name, false, false) + "\" "
					+ "desc=\"" + Util.htmlspecialchars(tf.desc, false, false) + "\" "
					+ "modifytime=\"" + tf.modifytime + "\" "
					+ "length=\"" + tf.length + "\"/>\r\n");
		}

		// Files are written before subdirectories. Each subdirectory nests inside this element,
		// indented one level deeper.
		iSize = alPath.size();
		for (k = 0; k < iSize; k++)
			sbContent.append(((TPath) alPath.get(k)).getXml());

		sbContent.append(strIndent + "</path>\r\n");
		return sbContent.toString();
	}
}
