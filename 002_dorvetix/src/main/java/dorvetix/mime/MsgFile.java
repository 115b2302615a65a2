package dorvetix.mime;

import java.io.File;

/**
 * A message file seen only by name and size (MessageAdmin.getNextMsgId sorts these without
 * parsing the messages).
 */
public class MsgFile
{
	public String m_FileShortName = "";
	public long m_lSize = 0;

	public void init(String path)
	{
		File f = new File(path);
		m_FileShortName = f.getName();
		// File.length gives 0 for a file that does not exist.
		m_lSize = f.length();
	}
}
