package dorvetix.mime;

import java.util.Hashtable;

/**
 * Built-in table of file extensions and MIME types. MailMain.init calls init() before any
 * configuration is read.
 */
public class MimeType
{
	/**
	 * Extension and type pairs. Where several extensions share a type, the first one listed is the
	 * one getExt gives.
	 */
	private static final String[][] TYPES = {
		{"txt", "text/plain"},
		{"text", "text/plain"},
		{"log", "text/plain"},
		{"conf", "text/plain"},
		{"htm", "text/html"},
		{"html", "text/html"},
		{"css", "text/css"},
		{"csv", "text/csv"},
		{"xml", "text/xml"},
		{"rtf", "text/rtf"},
		{"vcf", "text/x-vcard"},
		{"ics", "text/calendar"},
		{"js", "application/x-javascript"},
		{"eml", "message/rfc822"},
		{"gif", "image/gif"},
		{"jpg", "image/jpeg"},
		{"jpeg", "image/jpeg"},
		{"jpe", "image/jpeg"},
		{"png", "image/png"},
		{"bmp", "image/bmp"},
		{"tif", "image/tiff"},
		{"tiff", "image/tiff"},
		{"ico", "image/x-icon"},
		{"svg", "image/svg+xml"},
		{"wav", "audio/x-wav"},
		{"mp3", "audio/mpeg"},
		{"mid", "audio/midi"},
		{"midi", "audio/midi"},
		{"au", "audio/basic"},
		{"ra", "audio/x-pn-realaudio"},
		{"ram", "audio/x-pn-realaudio"},
		{"wma", "audio/x-ms-wma"},
		{"avi", "video/x-msvideo"},
		{"mpg", "video/mpeg"},
		{"mpeg", "video/mpeg"},
		{"mov", "video/quicktime"},
		{"qt", "video/quicktime"},
		{"wmv", "video/x-ms-wmv"},
		{"asf", "video/x-ms-asf"},
		{"rm", "application/vnd.rn-realmedia"},
		{"swf", "application/x-shockwave-flash"},
		{"pdf", "application/pdf"},
		{"ps", "application/postscript"},
		{"doc", "application/msword"},
		{"dot", "application/msword"},
		{"xls", "application/vnd.ms-excel"},
		{"ppt", "application/vnd.ms-powerpoint"},
		{"pps", "application/vnd.ms-powerpoint"},
		{"mdb", "application/x-msaccess"},
		{"vsd", "application/vnd.visio"},
		{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
		{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
		{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
		{"odt", "application/vnd.oasis.opendocument.text"},
		{"ods", "application/vnd.oasis.opendocument.spreadsheet"},
		{"odp", "application/vnd.oasis.opendocument.presentation"},
		{"zip", "application/zip"},
		{"rar", "application/x-rar-compressed"},
		{"gz", "application/x-gzip"},
		{"tgz", "application/x-gzip"},
		{"tar", "application/x-tar"},
		{"7z", "application/x-7z-compressed"},
		{"jar", "application/java-archive"},
		{"class", "application/java-vm"},
		{"exe", "application/x-msdownload"},
		{"dll", "application/x-msdownload"},
		{"chm", "application/vnd.ms-htmlhelp"},
		{"hlp", "application/winhlp"},
		{"p7s", "application/pkcs7-signature"},
		{"p7m", "application/pkcs7-mime"},
		{"cer", "application/x-x509-ca-cert"},
		{"crt", "application/x-x509-ca-cert"},
		{"pem", "application/x-pem-file"},
		{"tnef", "application/ms-tnef"},
		{"dat", "application/ms-tnef"}
	};

	/**
	 * init swaps in freshly built tables and never fills these in place. Until init runs they are
	 * empty, so every extension gives "application/octet-stream" and every type gives "".
	 */
	private static Hashtable s_hsExt2Type = new Hashtable();
	private static Hashtable s_hsType2Ext = new Hashtable();

	/**
	 * Fills the lookup tables from the built-in list. Calling it again refills them.
	 */
	public static synchronized void init()
	{
		// The new tables are built in locals, so a refill never empties the tables that lookups
		// are reading.
		Hashtable hsExt2Type = new Hashtable();
		Hashtable hsType2Ext = new Hashtable();
		for (int i = 0; i < TYPES.length; i++)
		{
			hsExt2Type.put(TYPES[i][0], TYPES[i][1]);
			// The first extension listed for a type wins the reverse entry, so "image/jpeg" gives
			// "jpg", never "jpeg" or "jpe".
			if (!hsType2Ext.containsKey(TYPES[i][1]))
				hsType2Ext.put(TYPES[i][1], TYPES[i][0]);
		}
		s_hsExt2Type = hsExt2Type;
		s_hsType2Ext = hsType2Ext;
	}

	/**
	 * MIME type of an extension, given with or without its dot (".doc" and "doc" both give
	 * "application/msword"). Unknown or empty gives "application/octet-stream".
	 */
	public static String getMimeType(String ext)
	{
		// ext must not be null. Trimming and lowercasing make " .PDF " give "application/pdf".
		String strExt = ext.trim().toLowerCase();
		if (strExt.startsWith("."))
			strExt = strExt.substring(1);
		// An unknown extension, or an empty one, finds no entry here.
		String strType = (String) s_hsExt2Type.get(strExt);
		if (strType == null)
			return "application/octet-stream";
		return strType;
	}

	/**
	 * Extension, without the dot, of a "type/subtype" ("image/jpeg" gives "jpg"). Unknown gives "".
	 */
	public static String getExt(String type)
	{
		// type must not be null. Parameters are not stripped, so "text/plain; charset=x" gives ""
		// while "Text/Plain" gives "txt".
		String strExt = (String) s_hsType2Ext.get(type.trim().toLowerCase());
		if (strExt == null)
			return "";
		return strExt;
	}
}
