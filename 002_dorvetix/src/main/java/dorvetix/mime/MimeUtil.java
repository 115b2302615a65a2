package dorvetix.mime;

/**
 * Result codes of the MIME parser.
 */
public class MimeUtil
{
	/**
	 * Malformed header. Negative, because MimePart passes on only results below 0.
	 */
	public static final int ERR_INVALID_MESSAGE_FORMAT = -1;
}
