package dorvetix.mime;

import java.util.Hashtable;

/**
 * State that Message shares with the MimePart/MimeHeader tree while a message file is parsed.
 */
public class MessageBase
{
	/**
	 * Count of MIME parts parsed so far. String.valueOf(Num) keys m_hsMimeAttach and
	 * m_hsContentID and starts the name of an extracted part's temporary file.
	 */
	public int Num = 0;

	/**
	 * Set by Message before parsing: 0 full parse (Open), 1 profile (OpenProfile: stop at the first
	 * attachment part), 2 whole (OpenWhole/OpenWholeHref: extract parts to m_TempAttachPath).
	 */
	public int ParseType = 0;

	/**
	 * Absolute path of the message file.
	 */
	public String m_MsgFileName = "";

	/**
	 * Directory that extracted parts are written to.
	 */
	public String m_TempAttachPath = "";

	/**
	 * URL prefix of the extracted parts (MimeAttach.HrefPath = prefix + encoded file name).
	 */
	public String m_HrefTempAttachPath = "";

	/**
	 * Set when a profile parse meets an attachment part.
	 */
	public boolean m_bProfileAttach = false;

	/**
	 * Content-ID (without &lt;&gt;) to part number.
	 */
	public Hashtable m_hsContentID = new Hashtable();

	/**
	 * Part number to MimeAttach of each extracted part.
	 */
	public Hashtable m_hsMimeAttach = new Hashtable();
}
