package dorvetix.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader of the XML settings files. They are written by hand: the header has no version, and
 * values and signatures may hold unescaped markup. So this is a lenient reader of its own:
 * - an element is found by its dotted path from the root, e.g. "user.general.username";
 * - a close tag also ends any element left open inside it, and a close tag that matches no open
 *   element is ignored; a "<" that starts no tag is text;
 * - the value of an element is its content, trimmed. Without child elements the entities (amp,
 *   lt, gt, quot, apos and numeric ones) are decoded; with child elements the content is kept as
 *   written, so unescaped markup in a value comes back as it is;
 * - comments, "<?...?>" and "<!...>" are skipped.
 */
public class ConfParam
{
	/**
	 * The declaration must be the first tag; only text without '<' may come before it.
	 */
	private static final Pattern ENCODING = Pattern.compile("^[^<]*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/**
	 * Each dotted path with the Vector of its elements in document order.
	 */
	private Hashtable m_htParam = new Hashtable();

	/**
	 * Reads the file, decoded with the charset its header names (New_FileCharSet if none).
	 * Returns 0, or 1 when the file cannot be read or holds no element.
	 */
	public int Open(String filename)
	{
		try
		{
			byte[] bs = Files.readAllBytes(new File(filename).toPath());
			String sCharset = SysConts.New_FileCharSet;
			// ISO-8859-1 maps every byte to one char, so the header can be read before the real
			// charset is known. Only the first 256 bytes are searched.
			Matcher m = ENCODING.matcher(new String(bs, 0, Math.min(bs.length, 256), "ISO-8859-1"));
			if (m.find())
			{
				try
				{
					// An unknown name falls back to New_FileCharSet. An illegal name throws
					// IllegalCharsetNameException, which is an IllegalArgumentException and is
					// caught below.
					if (Charset.isSupported(m.group(1)))
						sCharset = m.group(1);
				}
				catch (IllegalArgumentException e)
				{
				}
			}
			return parse(new String(bs, sCharset));
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	/**
	 * As Open, for XML text in memory.
	 */
	public int OpenString(String s)
	{
		return parse(s);
	}

	/**
	 * First element with this dotted path, or null.
	 */
	public Param GetParam(String p)
	{
		Vector v = (Vector) m_htParam.get(p);
		if (v == null)
			return null;
		// The vector is never empty, because one is only created when an element is added to it.
		return (Param) v.get(0);
	}

	/**
	 * Value of the first element with this dotted path, "" when there is none.
	 */
	public String GetParamString(String p)
	{
		Param param = GetParam(p);
		if (param == null)
			return "";
		return param.ParamValue;
	}

	/**
	 * All elements with exactly this dotted path, in document order; empty when there is none.
	 */
	public Vector GetParamVt(String p)
	{
		Vector v = (Vector) m_htParam.get(p);
		if (v == null)
			return new Vector();
		// A copy is returned, so callers may change it without touching the table.
		return new Vector(v);
	}

	private static boolean isNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
	}

	private static int skipPast(String s, int iFrom, String sEnd)
	{
		int i = s.indexOf(sEnd, iFrom);
		if (i < 0)
			return s.length();
		return i + sEnd.length();
	}

	private int parse(String s)
	{
		// Every parse replaces the earlier contents; opening twice does not merge files.
		m_htParam.clear();
		Stack stOpen = new Stack();
		Stack stContentStart = new Stack();
		int iLen = s.length();
		int p = 0;
		boolean bFound = false;
		while (p < iLen)
		{
			int iTag = s.indexOf('<', p);
			// A '<' as the last character ends parsing.
			if (iTag < 0 || iTag + 1 >= iLen)
				break;
			char c = s.charAt(iTag + 1);
			if (c == '?')
			{
				p = skipPast(s, iTag, "?>");
				continue;
			}
			// The comment check must come before the '!' check, since "<!--" also starts with
			// "<!".
			if (s.startsWith("<!--", iTag))
			{
				p = skipPast(s, iTag, "-->");
				continue;
			}
			if (c == '!')
			{
				p = skipPast(s, iTag, ">");
				continue;
			}
			if (c == '/')
			{
				int iEnd = s.indexOf('>', iTag);
				if (iEnd < 0)
					break;
				// The name is trimmed, so "</a >" closes "a".
				String sName = s.substring(iTag + 2, iEnd).trim();
				int iDepth = stOpen.size() - 1;
				// The stack is searched from the innermost element outward. When nothing matches,
				// iDepth ends at -1 and the tag is ignored.
				while (iDepth >= 0 && !((Param) stOpen.get(iDepth)).ElementName.equals(sName))
					iDepth--;
				// Every element from the match inward is closed at this tag. For example, in
				// "<a><b>x</a>" b gets "x", and a, which has a child, keeps "<b>x" as written.
				while (iDepth >= 0 && stOpen.size() > iDepth)
					close(s, stOpen, stContentStart, iTag);
				p = iEnd + 1;
				continue;
			}
			// A "<" not followed by a letter or '_' is text, as in "a < 3"; scanning resumes after
			// it.
			if (!Character.isLetter(c) && c != '_')
			{
				p = iTag + 1;
				continue;
			}

			// start tag
			int q = iTag + 1;
			while (q < iLen && isNameChar(s.charAt(q)))
				q++;
			Param param = new Param();
			param.ElementName = s.substring(iTag + 1, q);
			boolean bEmpty = false;
			boolean bText = false;
			while (true)
			{
				while (q < iLen && Character.isWhitespace(s.charAt(q)))
					q++;
				if (q >= iLen)
					break;
				char a = s.charAt(q);
				if (a == '>')
				{
					q++;
					break;
				}
				// An element ending in "/>" is not pushed, so it gets no content and no children.
				if (a == '/' && q + 1 < iLen && s.charAt(q + 1) == '>')
				{
					bEmpty = true;
					q += 2;
					break;
				}
				if (a == '<')
				{
					// not a tag after all, e.g. "a<b" in a value
					bText = true;
					break;
				}
				int iName = q;
				while (q < iLen && "=></".indexOf(s.charAt(q)) < 0 && !Character.isWhitespace(s.charAt(q)))
					q++;
				// A stray '=', '/' or similar character is stepped over one at a time so the loop
				// always advances.
				if (q == iName)
				{
					q++;
					continue;
				}
				String sAttr = s.substring(iName, q);
				while (q < iLen && Character.isWhitespace(s.charAt(q)))
					q++;
				String sValue = "";
				if (q < iLen && s.charAt(q) == '=')
				{
					q++;
					while (q < iLen && Character.isWhitespace(s.charAt(q)))
						q++;
					if (q < iLen && (s.charAt(q) == '"' || s.charAt(q) == '\''))
					{
						int iClose = s.indexOf(s.charAt(q), q + 1);
						// An unclosed quote makes the value run to the end of the text.
						if (iClose < 0)
							iClose = iLen;
						sValue = s.substring(q + 1, iClose);
						q = iClose + 1;
					}
					else
					{
						int iValue = q;
						while (q < iLen && s.charAt(q) != '>' && !Character.isWhitespace(s.charAt(q)))
							q++;
						sValue = s.substring(iValue, q);
					}
				}
				// An attribute without '=' gets "".
				param.Attributes.put(sAttr, decode(sValue));
			}
			// The element is dropped with its attributes; scanning restarts one character after
			// the '<', so its name reads as text.
			if (bText)
			{
				p = iTag + 1;
				continue;
			}

			Param parent = stOpen.isEmpty() ? null : (Param) stOpen.peek();
			param.m_ParentParam = parent;
			param.m_iLevel = stOpen.size();
			// Several root elements are allowed, and each uses its own name as its path.
			if (parent == null)
				param.ParamName = param.ElementName;
			else
			{
				param.ParamName = parent.ParamName + "." + param.ElementName;
				// m_iCurNum is the position among all children of the parent, whatever their
				// names.
				param.m_iCurNum = parent.alSubParam.size();
				parent.alSubParam.add(param);
			}
			Vector v = (Vector) m_htParam.get(param.ParamName);
			if (v == null)
			{
				v = new Vector();
				m_htParam.put(param.ParamName, v);
			}
			v.add(param);
			bFound = true;
			if (!bEmpty)
			{
				stOpen.push(param);
				// Math.min keeps the content start within the text when the tag runs to the end.
				stContentStart.push(Integer.valueOf(Math.min(q, iLen)));
			}
			p = q;
		}
		// Elements still open at the end are closed at the end of the text, so a truncated file
		// still yields values.
		while (!stOpen.isEmpty())
			close(s, stOpen, stContentStart, iLen);
		// 1 when there is no start tag at all, for example an empty file.
		return bFound ? 0 : 1;
	}

	/**
	 * Ends the innermost open element; its content runs up to iEnd.
	 */
	private static void close(String s, Stack stOpen, Stack stContentStart, int iEnd)
	{
		Param param = (Param) stOpen.pop();
		int iStart = ((Integer) stContentStart.pop()).intValue();
		// Content is trimmed, and it is empty when the close tag follows at once.
		String sRaw = (iStart < iEnd) ? s.substring(iStart, iEnd).trim() : "";
		if (param.alSubParam.isEmpty())
			param.ParamValue = decode(sRaw);
		else
			param.ParamValue = sRaw;
	}

	private static String decode(String s)
	{
		int i = s.indexOf('&');
		if (i < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int p = 0;
		while (i >= 0)
		{
			String sChar = null;
			int iSemi = s.indexOf(';', i);
			if (iSemi > i)
			{
				String sEntity = s.substring(i + 1, iSemi);
				if (sEntity.equals("amp"))
					sChar = "&";
				else if (sEntity.equals("lt"))
					sChar = "<";
				else if (sEntity.equals("gt"))
					sChar = ">";
				else if (sEntity.equals("quot"))
					sChar = "\"";
				else if (sEntity.equals("apos"))
					sChar = "'";
				else if (sEntity.startsWith("#"))
				{
					try
					{
						// For example, "&#65;" and "&#x41;" both give "A".
						int iCode = (sEntity.startsWith("#x") || sEntity.startsWith("#X"))
							? Integer.parseInt(sEntity.substring(2), 16)
							: Integer.parseInt(sEntity.substring(1));
						sChar = new String(Character.toChars(iCode));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
			// For an unknown entity only the '&' is copied and the scan goes on after it, so
			// "&foo;" stays as it is. Decoding is a single pass: "&amp;lt;" gives "&lt;", not "<".
			if (sChar == null)
			{
				sb.append(s.substring(p, i + 1));
				p = i + 1;
			}
			else
			{
				sb.append(s.substring(p, i)).append(sChar);
				p = iSemi + 1;
			}
			i = s.indexOf('&', p);
		}
		sb.append(s.substring(p));
		return sb.toString();
	}
}
