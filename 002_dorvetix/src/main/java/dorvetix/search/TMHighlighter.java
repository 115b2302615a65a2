package dorvetix.search;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

import dorvetix.util.Util;

/**
 * Marks the search terms in a text. Text and terms are split by the same analyzer the index uses,
 * so a term matches wherever the index would have matched it. The result is HTML: the text is
 * escaped and each match is wrapped in the highlight tag, e.g. "&lt;U&gt;word&lt;/U&gt;".
 */
public class TMHighlighter
{
	private Analyzer m_Analyzer = new StandardAnalyzer();
	private HashSet m_hsTerms = new HashSet();
	/**
	 * Matches are wrapped in <B> until setHighlightTag changes the tag.
	 */
	private String m_Tag = "B";

	/**
	 * @param al the query strings; each is split into terms by the analyzer, so both single
	 *           analyzer terms and raw field values ("hello world") can be given
	 */
	public TMHighlighter(ArrayList al)
	{
		for (int i = 0; i < al.size(); i++)
		{
			Object o = al.get(i);
			try
			{
				// The terms are stored as the analyzer emits them, lowercased and without stop
				// words, so they compare equal to the tokens of the text.
				TokenStream ts = m_Analyzer.tokenStream("", new StringReader(o.toString()));
				Token token = null;
				while ((token = ts.next()) != null)
					m_hsTerms.add(token.termText());
				ts.close();
			}
			catch (IOException e)
			{
				// An analyzer error loses the rest of this string's terms. Terms from the other
				// strings are still kept.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tag name, without angle brackets, that wraps each match.
	 */
	public void setHighlightTag(String s)
	{
		m_Tag = s;
	}

	/**
	 * An excerpt of at most n characters of s (the whole of s when n &lt;= 0), with the matches
	 * inside it tagged. The excerpt starts at the beginning of s, or a little before the first
	 * match when that lies further in.
	 */
	public String highlight(String s, int n)
	{
		ArrayList alStart = new ArrayList();
		ArrayList alEnd = new ArrayList();
		try
		{
			TokenStream ts = m_Analyzer.tokenStream("", new StringReader(s));
			Token token = null;
			while ((token = ts.next()) != null)
			{
				// Tokens arrive in text order, so the offsets ascend and index straight into s.
				if (m_hsTerms.contains(token.termText()))
				{
					alStart.add(Integer.valueOf(token.startOffset()));
					alEnd.add(Integer.valueOf(token.endOffset()));
				}
			}
			ts.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int iLen = s.length();
		int iFrom = 0;
		int iTo = iLen;
		if (n > 0 && iLen > n)
		{
			if (alStart.size() > 0)
			{
				int iFirstEnd = ((Integer) alEnd.get(0)).intValue();
				// When the first match ends within the first n characters, the excerpt starts at
				// 0. For example, n 200 with a match at 500 to 505 in 1000 characters gives 450 to
				// 650. A match at 950 gives 800 to 1000.
				if (iFirstEnd > n)
				{
					// Some text before the first match is kept as context.
					iFrom = ((Integer) alStart.get(0)).intValue() - n / 4;
					if (iFrom > iLen - n)
						iFrom = iLen - n;
					if (iFrom < 0)
						iFrom = 0;
				}
			}
			// iFrom never exceeds iLen - n, so iTo never passes the end of s.
			iTo = iFrom + n;
		}

		StringBuffer sb = new StringBuffer();
		int iPos = iFrom;
		for (int i = 0; i < alStart.size(); i++)
		{
			// The iStart < iPos test also skips a match that overlaps one already tagged.
			int iStart = ((Integer) alStart.get(i)).intValue();
			int iEnd = ((Integer) alEnd.get(i)).intValue();
			// Only matches wholly inside the excerpt are tagged.
			if (iStart < iPos || iEnd > iTo)
				continue;
			sb.append(Util.htmlspecialchars(s.substring(iPos, iStart), false, false));
			sb.append("<").append(m_Tag).append(">");
			sb.append(Util.htmlspecialchars(s.substring(iStart, iEnd), false, false));
			sb.append("</").append(m_Tag).append(">");
			iPos = iEnd;
		}
		// The text is escaped piece by piece, so the tags are the only markup added. m_Tag itself
		// is written unescaped.
		sb.append(Util.htmlspecialchars(s.substring(iPos, iTo), false, false));
		return sb.toString();
	}
}
