package dorvetix.search;

/**
 * One search hit: the stored fields of an indexed message. Engine replaces sContent and sSubject
 * with highlighted excerpts; the rest is for the result page (searchresult.jsp) to show and link
 * the message.
 */
public class SearchEntity
{
	/**
	 * SearchResultSet sets every field to "" rather than null when the document lacks it.
	 */
	public String sSubject = "";
	public String sContent = "";
	public String sFrom = "";
	public String sTo = "";
	public String sShowDate = "";
	public String sFolderCode = "";
	public String sMsgid = "";
}
