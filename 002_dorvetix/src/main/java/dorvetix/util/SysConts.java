package dorvetix.util;

public class SysConts
{
	/**
	 * The platform separator: "\" on Windows, "/" elsewhere. It is used to build configuration
	 * file paths.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Charset of the text the browser sends.
	 */
	public static final String New_InCharSet = "UTF-8";

	/**
	 * Charset of the XML settings files, named in their header.
	 */
	public static final String New_FileCharSet = "UTF-8";

	/**
	 * Line that separates the envelope of a spool file from its data.
	 */
	public static final String SPOOL_FILE_DATA_START = "<<MAIL-DATA>>";
}
