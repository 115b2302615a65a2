package dorvetix.mime;

/**
 * One MIME part that Message.OpenWhole extracted to a temporary file.
 */
public class MimeAttach
{
	/**
	 * Decoded file name ("noname" when the part has none).
	 */
	public String FileName = "";
	/**
	 * Name of the temporary file (part number + millis).
	 */
	public String RealFileName = "";
	/**
	 * FileName URL-encoded.
	 */
	public String EncodeFileName = "";
	/**
	 * Extension of FileName, without the dot.
	 */
	public String FileExt = "";
	/**
	 * m_HrefTempAttachPath + EncodeFileName.
	 */
	public String HrefPath = "";
	/**
	 * "type/subtype" of the part.
	 */
	public String MimeType = "";
	/**
	 * Absolute path of the temporary file.
	 */
	public String WholeFileName = "";
	/**
	 * Content-ID without the angle brackets.
	 */
	public String ContentID = "";
	/**
	 * Level of the part in the MIME tree (1 = message).
	 */
	public int MimePartLevel;
	/**
	 * Decoded size in bytes.
	 */
	public int Size;
	/**
	 * True when Content-Disposition is attachment or inline with a file name.
	 */
	public boolean IsAttachment = false;
}
