package dorvetix.util;

/**
 * One stock SMS phrase of a user (messagephrase.xml). id is the creation time in milliseconds.
 */
public class MessagePhrase {
	/**
	 * Kept as text, so MessagePhraseComparator compares it as a string.
	 */
	public String id = "";
	public String topic = "";
	public String content = "";
}
