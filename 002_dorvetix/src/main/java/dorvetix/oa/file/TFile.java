package dorvetix.oa.file;

import dorvetix.util.SysConts;

/**
 * A file of the net disk. It is stored on disk under its id inside its directory; name is the
 * original upload name.
 */
public class TFile
{
	public String id = "";
	public String name = "";
	public String desc = "";
	public long modifytime;
	public long length;

	/** 所在目录 */
	public TPath m_ParentPath;

	/**
	 * 获得文件的实际路径
	 */
	public String getRealPath(String domain, String username)
	{
		// On disk the file is named by its id, not by name, so two files with the same name never
		// clash. m_ParentPath must be set.
		return m_ParentPath.getRealPath(domain, username) + SysConts.FILE_SEPARATOR + id;
	}
}
