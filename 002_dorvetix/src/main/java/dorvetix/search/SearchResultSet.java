package dorvetix.search;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * One page of search results. The documents are read in the constructor, while the searcher that
 * produced the hits is still open.
 */
public class SearchResultSet
{
	public String query;
	public long usedtime;
	/**
	 * SearchEntity for each hit of the page.
	 */
	public ArrayList reLists = new ArrayList();
	/**
	 * Hits that can be paged through: all of them, but at most the max given to the constructor.
	 */
	public int iTotal;
	/**
	 * Index of the first hit of this page, and the page size (for the next/previous page links).
	 */
	public int iStart;
	public int iPageSize;

	/**
	 * Reads hits [start, start+pageSize), counting at most max hits in all. A start beyond the
	 * last hit gives an empty page.
	 */
	public SearchResultSet(Hits h, int start, int pageSize, int max) throws IOException
	{
		iTotal = h.length();
		// A negative max means no limit. For example, 250 hits with max 200 give iTotal 200.
		if (max >= 0 && iTotal > max)
			iTotal = max;
		iStart = start;
		iPageSize = pageSize;
		// For example, start 190, pageSize 20 and iTotal 200 read hits 190 to 199. A start at or
		// past iTotal leaves the loop empty.
		int iEnd = Math.min(iTotal, start + pageSize);
		for (int i = start; i < iEnd; i++)
		{
			Document doc = h.doc(i);
			SearchEntity se = new SearchEntity();
			se.sSubject = getField(doc, "subject");
			se.sContent = getField(doc, "content");
			se.sFrom = getField(doc, "from");
			se.sTo = getField(doc, "to");
			se.sShowDate = getField(doc, "showdate");
			se.sFolderCode = getField(doc, "foldercode");
			se.sMsgid = getField(doc, "msgid");
			reLists.add(se);
		}
	}

	private static String getField(Document doc, String name)
	{
		// Document.get gives null for a field the document does not store.
		String strValue = doc.get(name);
		if (strValue == null)
			return "";
		return strValue;
	}
}
