/*
 * Static helpers for text in mail headers, addresses and HTML, plus file, stream, date, size and
 * process utilities. Encoded-word decoding runs decode, which uses min to find the earliest marked
 * word and hands each word to sigleDecode; that in turn uses fixISO8859_Q and formatRequest, and
 * decodeFilename feeds its result into decode. Most string helpers are built on replace. The only
 * shared mutable state in the class is the stack of DecimalFormat objects that formatbytesString
 * borrows and returns. The RandomAccessFile helpers work at, and move, the file's own pointer.
 */
package dorvetix.util;

import gnu.regexp.RE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

import dorvetix.io.ReadLineInput;
import dorvetix.util.cache.ByteArray1PoolManager;
import dorvetix.util.cache.NioByteBufferPoolManager;

public class Util
{
	/**
	 * Chunk size in bytes for the copy and append loops; catFile also compares each read's length
	 * with it to tell a full chunk from a short one.
	 */
	private static final int m_buf_size = 2048;

	public Util()
	{
	}

	/**
	 * Adds fieldname with one value only when value is non-empty, so null or "" leaves attrs
	 * unchanged.
	 */
	public static void addLDAPValue(LDAPAttributeSet attrs, String fieldname,
			String value)
	{
		if (value == null) { return; }
		if (value.equals("")) { return; }
		LDAPAttribute attr = new LDAPAttribute(fieldname);
		attr.addValue(value);
		attrs.add(attr);
	}

	/**
	 * Queues a REPLACE of fieldname. A null or empty value is written as a single space rather
	 * than removing the attribute.
	 */
	public static void modifyLDAPValue(LDAPModificationSet mods, String fieldname,
			String value)
	{
		boolean bDelete = false;
		if (value == null) bDelete = true;
		if (value != null && value.equals("")) bDelete = true;
		if (bDelete)
		{
			LDAPAttribute attr = new LDAPAttribute(fieldname);
			attr.addValue(" ");
			mods.add(LDAPModification.REPLACE, attr);
		}
		else
		{
			LDAPAttribute attr = new LDAPAttribute(fieldname);
			attr.addValue(value);
			mods.add(LDAPModification.REPLACE, attr);
		}
	}

	/**
	 * Returns the first non-null string value of attribute key, or "" when the attribute is absent
	 * or has no string values.
	 */
	public static String getLDAPValue(LDAPAttributeSet findAttrs, String key)
	{
		LDAPAttribute anAttr = null;
		String strValue = "";
		Enumeration enumVals = null;
		anAttr = findAttrs.getAttribute(key);
		if (anAttr != null)
		{
			enumVals = anAttr.getStringValues();
			if (enumVals != null)
			{
				while (enumVals.hasMoreElements())
				{
					strValue = (String) enumVals.nextElement();
					if (strValue != null) { return strValue; }
				}
				return strValue;
			}
		}
		return strValue;
	}

	/**
	 * Doubles every single quote for use inside a quoted SQL literal, so it's becomes it''s.
	 */
	public static String processSQL(String sql)
	{
		sql = Util.replace(sql, "'", "''");
		return sql;
	}

	/**
	 * Deletes everything inside file but keeps file itself. Subdirectories are emptied by
	 * deleteDir and then deleted again here. Exceptions are swallowed, including when file is not
	 * a directory and listFiles returns null.
	 */
	public static void cleanDir(File file) throws IOException
	{
		try
		{
			File[] files = file.listFiles();
			File temp_file = null;
			for (int i = 0; i < files.length; i++)
			{
				temp_file = files[i];
				if (temp_file.exists() && (temp_file.isDirectory()))
				{
					deleteDir(temp_file);
					temp_file.delete();
				}
				if (temp_file.exists() && (temp_file.isFile()))
				{
					temp_file.delete();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Recursively deletes the contents and then file itself. The pre-increment in the retry
	 * condition allows four delete attempts per file with three 200 ms sleeps between them, and
	 * the loop gives up quietly after that.
	 */
	public static void deleteDir(File file) throws IOException
	{
		try
		{
			File[] files = file.listFiles();
			File temp_file = null;
			int iCount = 0;
			int iMaxTry = 3;
			for (int i = 0; i < files.length; i++)
			{
				temp_file = files[i];
				if (temp_file.exists() && (temp_file.isDirectory()))
				{
					deleteDir(temp_file);
				}
				if (temp_file.exists() && (temp_file.isFile()))
				{
					iCount = 0;
					while ((!temp_file.delete()) && (++iCount <= iMaxTry))
					{
						Thread.sleep(200L);
					}
				}
			}
			// Deleted last because File.delete removes only an empty directory, so this fails
			// quietly if any child survived.
			file.delete();
		}
		catch (Exception e)
		{
		}
	}

	public static String v2u(String username)
	{
		if (username == null) { return ""; }
		String str = username.replace('@', '-');
		str = str.replace('.', '-');
		return str;
	}

	/**
	 * Returns the text before the first '@', or "" for null or when there is no '@'.
	 */
	public static String getUsername(String mailaddr)
	{
		if (mailaddr == null) { return ""; }
		int i = mailaddr.indexOf("@");
		if (i == -1) { return ""; }
		return mailaddr.substring(0, i);
	}

	/**
	 * Returns the text after the first '@', so x@y@z gives y@z; a trailing '@' gives "".
	 */
	public static String getDomain(String mailaddr)
	{
		if (mailaddr == null) { return ""; }
		int i = mailaddr.indexOf("@");
		if (i == -1) { return ""; }
		try
		{
			return mailaddr.substring(i + 1);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Finds the first =?iso-8859-1?q? word, matched case-insensitively, and rewrites each space in
	 * its text as =20. Returns the input unchanged when there is no marker or no closing ?=.
	 */
	public static String fixISO8859_Q(String str)
	{
		if (str == null) { return ""; }
		String str_temp = str.toLowerCase();
		int i_start = str_temp.indexOf("=?iso-8859-1?q?");
		if (i_start == -1) { return str; }
		// Skips the 15-character marker so that i_start points at the encoded text.
		i_start += 15;
		int i_end = str.indexOf("?=", i_start);
		if (i_end == -1) { return str; }
		String str_1 = str.substring(i_start, i_end);
		String str_2 = Util.replace(str_1, " ", "=20");
		// replace works on the whole string, so every other occurrence of the same text is
		// rewritten as well.
		str = Util.replace(str, str_1, str_2);
		return str;
	}

	/**
	 * Strips at most one double quote from each end, checking each side separately, so "" becomes
	 * "".
	 */
	public static String removeQuate(String str)
	{
		if (str == null) { return ""; }
		if (str.startsWith("\"")) str = str.substring(1);
		if (str.endsWith("\"")) str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * Runs a fixed sequence of sample calls: directory cleanup, counting, URL decoding, exec with
	 * OS type 1, min, and building a string from bytes. Only the minimum is printed, and the run
	 * ends by blocking on one byte from standard input.
	 */
	public static void main(String[] args)
	{
		File dir1 = new File("e:\\temp\\dir1");
		try
		{
			Util.cleanDir(dir1);
		}
		catch (Exception e)
		{
		}
		Util.countStringInString("sssfdddff", "/f");
		String s = Util.decodeURL("%28", "gbk");
		s = "";
		s = null;
		try
		{
			String[] cmds = new String[3];
			cmds[0] = "\"\"c:\\turbomail\\sa\\learn-spam.bat\"\"";
			cmds[1] = "\"\"c:\\turbomail\\sa\"\"";
			cmds[2] = "\"\"c:\\turbomail\\sa\\testspam.txt\"\"";
			File wp = new File("c:\\turbomail\\sa");
			Util.exec(1, cmds, wp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		int i_1 = -1;
		int i_2 = 1;
		int i_3 = -1;
		int i_4 = 4;
		int i = min(i_1, i_2, i_3, i_4);
		System.out.println("min:" + i);
		byte[] bs = {126, 123, 48, 46, 58, 67, 85, 95, 62, 99, 64, 86
				, 50, 63, 53, 90, 72, 125, 52, 78, 59, 110, 54, 47, 48, 50
				, 69, 69, 126, 125};
		String aa;
		try
		{
			aa = new String(bs, "hz-gb-2312");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			i = System.in.read();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the smallest non-negative argument and treats negatives as absent; gives -1 when all
	 * four are negative. The kept values are packed into ints, and index ends as their count minus
	 * one. Example: min(-1, 1, -1, 4) packs {1, 4}, index is 1, and the result is 1.
	 */
	public static int min(int i1, int i2, int i3, int i4)
	{
		int[] ints = new int[4];
		int index = 0;
		if (i1 >= 0)
		{
			ints[index] = i1;
			index++;
		}
		if (i2 >= 0)
		{
			ints[index] = i2;
			index++;
		}
		if (i3 >= 0)
		{
			ints[index] = i3;
			index++;
		}
		if (i4 >= 0)
		{
			ints[index] = i4;
			index++;
		}
		index--;
		if (index == 0) { return ints[0]; }
		int i = 0;
		if (index == 1)
		{
			i = Math.min(ints[0], ints[1]);
			return i;
		}
		if (index == 2)
		{
			int k = Math.min(ints[0], ints[1]);
			i = Math.min(ints[2], k);
			return i;
		}
		if (index == 3)
		{
			int k1 = Math.min(ints[0], ints[1]);
			int k2 = Math.min(ints[2], k1);
			i = Math.min(ints[3], k2);
			return i;
		}
		return -1;
	}

	/**
	 * Replaces each encoded word starting with =?gb2312?, =?gbk?, =?iso-8859-1? or =?hz-gb-2312?
	 * (any case) with sigleDecode's output. It edits a copy, so positions found in str stay valid.
	 * If no marker appears at all, the whole string is re-read through formatRequest instead.
	 */
	public static String decode(String str, String str_os, String str_browser)
	{
		String str_temp = str.toLowerCase();
		int i_gb_start = -1;
		int i_gbk_start = -1;
		int i_iso_start = -1;
		int i_hz_start = -1;
		i_gb_start = str_temp.indexOf("=?gb2312?");
		i_gbk_start = str_temp.indexOf("=?gbk?");
		i_iso_start = str_temp.indexOf("=?iso-8859-1?");
		i_hz_start = str_temp.indexOf("=?hz-gb-2312?");
		int i_start = -1;
		int i_end = -1;
		int from_last = -1;
		String str_1 = "";
		String str_2 = "";
		boolean b_flag = false;
		String str_clone = new String(str);
		while ((i_gb_start != -1) || (i_gbk_start != -1) || (i_iso_start != -1)
				|| (i_hz_start != -1))
		{
			b_flag = true;
			// Picks the earliest marker still present, since min ignores the -1 of markers not
			// found.
			i_start = min(i_gb_start, i_gbk_start, i_iso_start, i_hz_start);
			if (i_start == i_gb_start)
			{
				// The ?= search starts past the marker plus two characters, the encoding letter
				// and its '?'. For =?gbk?Q?=41?= a search right after the marker would stop at the
				// ?= following Q. The values 9, 6 and 13 are the marker lengths.
				i_end = str.indexOf("?=", i_start + 9 + 2);
			}
			else if (i_start == i_gbk_start)
			{
				i_end = str.indexOf("?=", i_start + 6 + 2);
			}
			else if (i_start == i_iso_start)
			{
				i_end = str.indexOf("?=", i_start + 13 + 2);
			}
			else if (i_start == i_hz_start)
			{
				i_end = str.indexOf("?=", i_start + 13 + 2);
			}
			else
			{
				i_end = str.indexOf("?=");
			}
			// An encoded word without its "?=" end, and the text after it, are left as they are.
			if (i_end == -1) break;
			from_last = str.length() - (i_end + 2);
			// The token includes its =? marker and ?= end; replace swaps every copy of that token
			// in str_clone at once.
			str_1 = str.substring(i_start, i_end + 2);
			str_2 = sigleDecode(str_1, str_os, str_browser);
			str_clone = Util.replace(str_clone, str_1, str_2);
			// from_last now equals i_end + 2, so the next searches start just after this word's
			// ?=.
			from_last = str.length() - from_last;
			i_gb_start = str_temp.indexOf("=?gb2312?", from_last);
			i_gbk_start = str_temp.indexOf("=?gbk?", from_last);
			i_iso_start = str_temp.indexOf("=?iso-8859-1?", from_last);
			i_hz_start = str_temp.indexOf("=?hz-gb-2312?", from_last);
		}
		// Only when no marker was ever seen; a string that has encoded words keeps its plain text
		// untouched.
		if (!b_flag)
		{
			str_clone = Util.formatRequest(str_clone, str_os, str_browser);
		}
		return str_clone;
	}

	/**
	 * Leaves gb2312, hz-gb-2312 and gbk words unchanged. An iso-8859-1 word, or text with none of
	 * the markers, is re-read from charset os to charset browser, and a Q-encoded iso word goes
	 * through fixISO8859_Q first. An iso marker overrides a GB marker, and an empty string comes
	 * back unchanged.
	 */
	public static String sigleDecode(String str, String os, String browser)
	{
		boolean b_gb = false;
		String str_1 = str.toLowerCase();
		if (str_1.indexOf("=?gb2312?") != -1) b_gb = true;
		if (str_1.indexOf("=?hz-gb-2312?") != -1) b_gb = true;
		if (str_1.indexOf("=?gbk?") != -1) b_gb = true;
		boolean fix = false;
		if (str_1.indexOf("=?iso-8859-1?") != -1)
		{
			b_gb = false;
			if (str_1.indexOf("=?iso-8859-1?q?") != -1)
			{
				fix = true;
			}
		}
		if (str_1.equals("")) b_gb = true;
		if (fix) str = Util.fixISO8859_Q(str);
		if (!b_gb)
			str = formatRequest(str, os, browser);
		return str;
	}

	/**
	 * Takes the first header value and cuts from filename= up to the next ';' or the end. It then
	 * strips quotes and decodes the result, so attachment; filename="a.txt"; size=3 gives a.txt
	 * before decoding. A null array, a null or blank value, or a missing filename= gives "".
	 */
	public static String decodeFilename(String[] strs, String os, String browser)
	{
		String filename = "";
		if (strs == null) { return ""; }
		filename = strs[0];
		if (filename == null) { return ""; }
		filename = filename.trim();
		if (filename.equals("")) { return ""; }
		filename.toLowerCase();
		int i = filename.indexOf("filename=");
		if (i < 0) { return ""; }
		int last_i = filename.indexOf(";", i);
		if (last_i < 0) last_i = filename.length();
		String str = filename.substring(i + 9, last_i);
		str = removeQuate(str);
		str = Util.decode(str, os, browser);
		return str;
	}

	public static String toLocalDate(long ldate)
	{
		Date date = new Date(ldate);
		return toLocalDate(date);
	}

	/**
	 * Builds yyyy-MM-dd HH:mm:ss from the Date getters in the default time zone, padding each
	 * field after the year through formatDateNum.
	 */
	public static String toLocalDate(Date date)
	{
		int i_year = date.getYear() + 1900;
		int i_month = date.getMonth() + 1;
		int i_day = date.getDate();
		int i_hour = date.getHours();
		int i_min = date.getMinutes();
		int i_second = date.getSeconds();
		String str_temp = i_year + "-" + formatDateNum(String.valueOf(i_month)) + "-"
				+ formatDateNum(String.valueOf(i_day)) + " "
				+ formatDateNum(String.valueOf(i_hour)) + ":"
				+ formatDateNum(String.valueOf(i_min)) + ":"
				+ formatDateNum(String.valueOf(i_second));
		return str_temp;
	}

	/**
	 * Like toLocalDate, but month and day are left unpadded and seconds are dropped.
	 */
	public static String toLocalDateM(Date date)
	{
		int i_year = date.getYear() + 1900;
		int i_month = date.getMonth() + 1;
		int i_day = date.getDate();
		int i_hour = date.getHours();
		int i_min = date.getMinutes();
		int i_second = date.getSeconds();
		String str_temp = i_year + "-" + i_month + "-" + i_day + " "
				+ formatDateNum(String.valueOf(i_hour)) + ":"
				+ formatDateNum(String.valueOf(i_min));
		return str_temp;
	}

	/**
	 * Prefixes 0 and drops it again when the result is longer than two characters, so 5 gives 05
	 * and 12 gives 12.
	 */
	public static String formatDateNum(String str)
	{
		str = "0" + str;
		if (str.length() > 2)
		{
			str = str.substring(1);
		}
		return str;
	}

	/**
	 * Percent-encodes every byte of the trimmed text in clientCharset, letters included, so AB
	 * gives %41%42. Null is treated as "", and an unknown charset returns the trimmed text.
	 */
	public static String formatBGHref(String str, String clientCharset)
	{
		if (str == null) str = "";
		str = str.trim();
		try
		{
			byte[] bs = str.getBytes(clientCharset);
			String str_temp = "";
			str = "";
			int iTemp = 0;
			for(int i=0; i<bs.length; i++){
				iTemp = ((int)bs[i] & 0xFF);
				str_temp = "%" + String.valueOf(Integer.toHexString(iTemp));
				str = str + str_temp;
			}
			return str;
		}
		catch (Exception e)
		{
		}
		return str;
	}

	/**
	 * Encodes the trimmed text with charset os and decodes the bytes with charset browser. Null or
	 * blank input gives "", and an unknown charset returns the trimmed text.
	 */
	public static String formatRequest(String str, String os, String browser)
	{
		if (str == null) str = "";
		str = str.trim();
		if (str.equals("")) return "";
		try
		{
			byte[] bs = str.getBytes(os);
			str = new String(bs, browser);
		}
		catch (Exception e)
		{
		}
		return str;
	}

	/**
	 * The same re-interpretation in reverse, from browser to os. Blank input is returned trimmed
	 * rather than rejected.
	 */
	public static String GBToISO(String str, String browser, String os)
	{
		if (str == null) str = "";
		str = str.trim();
		try
		{
			byte[] bs = str.getBytes(browser);
			str = new String(bs, os);
		}
		catch (Exception e)
		{
		}
		return str;
	}

	/**
	 * Any tag containing en- gives iso-8859-1; every other tag, null included, gives GBK.
	 */
	public static String langToEncoding(String encode)
	{
		if (encode == null) return "GBK";
		encode = encode.toLowerCase();
		if (encode.equals("zh-cn")) return "GBK";
		if (encode.equals("zh-tw")) return "GBK";
		if (encode.equals("zh-hk")) return "GBK";
		if (encode.equals("zh-mo")) return "GBK";
		if (encode.indexOf("en-") != -1) return "iso-8859-1";
		return "GBK";
	}

	/**
	 * Maps gb2312, big5 and x-gbk (any case, surrounding spaces ignored) to GBK and returns other
	 * names untrimmed. Null throws.
	 */
	public static String getCharset(String orgset)
	{
		String tempC = orgset.trim().toLowerCase();
		if (tempC.equals("gb2312")) return "GBK";
		if (tempC.equals("big5")) return "GBK";
		if (tempC.equals("x-gbk")) return "GBK";
		return orgset;
	}

	/**
	 * Splits on the literal delim, keeping empty pieces. Example: split("a,,b", ",") gives {"a",
	 * "", "b"}. Null or empty input gives {""}.
	 */
	public static String[] split(String in, String delim)
	{
		String[] o = {""};
		if (in == null) { return o; }
		if (in.equals("")) { return o; }
		if (delim == null)
		{
			o[0] = in;
			return o;
		}
		if (delim.equals(""))
		{
			o[0] = in;
			return o;
		}
		// Pieces are pushed in order and popped into the array from the back, which keeps the
		// original order.
		Stack stk = new Stack();
		int i_len = delim.length();
		int i_1 = 0;
		String temp_str = in;
		while ((i_1 = temp_str.indexOf(delim)) != -1)
		{
			String str_1 = temp_str.substring(0, i_1);
			temp_str = temp_str.substring(i_1 + i_len);
			stk.push(str_1);
		}
		stk.push(temp_str);
		int size = stk.size();
		String[] out = new String[size];
		for (int i = 0; i < size; i++)
		{
			out[size - i - 1] = stk.pop().toString();
		}
		return out;
	}

	/**
	 * Like split but returns a Vector. Null or empty input gives an empty Vector rather than one
	 * empty piece.
	 */
	public static Vector splitV(String in, String delim)
	{
		Vector v = new Vector();
		if (in == null) { return v; }
		if (in.equals("")) { return v; }
		if (delim == null)
		{
			v.add(in);
			return v;
		}
		if (delim.equals(""))
		{
			v.add(in);
			return v;
		}
		int i_len = delim.length();
		int i_1 = 0;
		String temp_str = in;
		while ((i_1 = temp_str.indexOf(delim)) != -1)
		{
			String str_1 = temp_str.substring(0, i_1);
			temp_str = temp_str.substring(i_1 + i_len);
			v.add(str_1);
		}
		v.add(temp_str);
		return v;
	}

	public static String replaceReturn2Space(String in)
	{
		String instr = "";
		instr = in;
		// CRLF is replaced before bare LF and CR so that a CRLF becomes one space instead of two.
		instr = Util.replace(instr, "\r\n", " ");
		instr = Util.replace(instr, "\n", " ");
		instr = Util.replace(instr, "\r", " ");
		return instr;
	}

	/**
	 * Escapes &, ", < and >, and optionally turns line breaks into <BR/> and spaces into &nbsp;. &
	 * goes first so the entities added afterwards are not escaped again. A lone CR is left as is,
	 * and null gives "".
	 */
	public static String htmlspecialchars(String in, boolean nl2br, boolean space2nbsp)
	{
		if (in == null)
		{
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		instr = Util.replace(instr, "&", "&amp;");
		instr = Util.replace(instr, "\"", "&quot;");
		instr = Util.replace(instr, "<", "&lt;");
		instr = Util.replace(instr, ">", "&gt;");
		if (nl2br)
		{
			instr = Util.replace(instr, "\r\n", "<BR/>");
			instr = Util.replace(instr, "\n", "<BR/>");
		}
		if (space2nbsp)
		{
			instr = Util.replace(instr, " ", "&nbsp;");
		}
		return instr;
	}

	/**
	 * Same as htmlspecialchars, except a double quote becomes \&quot; and a single quote becomes
	 * \', so a"b becomes a\&quot;b.
	 */
	public static String htmlspecialchars_equot(String in, boolean nl2br,
			boolean space2nbsp)
	{
		if (in == null)
		{
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		instr = Util.replace(instr, "&", "&amp;");
		instr = Util.replace(instr, "\"", "\\&quot;");
		instr = Util.replace(instr, "'", "\\'");
		instr = Util.replace(instr, "<", "&lt;");
		instr = Util.replace(instr, ">", "&gt;");
		if (nl2br)
		{
			instr = Util.replace(instr, "\r\n", "<BR/>");
			instr = Util.replace(instr, "\n", "<BR/>");
		}
		if (space2nbsp)
		{
			instr = Util.replace(instr, " ", "&nbsp;");
		}
		return instr;
	}

	/**
	 * Turns /, \, #, comma, semicolon and dot into underscores, so a/b.txt becomes a_b_txt; null
	 * gives "".
	 */
	public static String filespecialchars(String in)
	{
		if (in == null)
		{
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		instr = Util.replace(instr, "/", "_");
		instr = Util.replace(instr, "\\", "_");
		instr = Util.replace(instr, "#", "_");
		instr = Util.replace(instr, ",", "_");
		instr = Util.replace(instr, ";", "_");
		instr = Util.replace(instr, ".", "_");
		return instr;
	}

	/**
	 * Replaces each occurrence of org from left to right. Each search resumes after the inserted
	 * value, so replace("a", "a", "aa") gives "aa" after one step. A null value deletes the
	 * matches, and a null str or org returns str.
	 */
	public static String replace(String str, String org, String value)
	{
		if (str == null) { return str; }
		if (org == null) { return str; }
		if (value == null) value = "";
		int i_len = org.length();
		int i_1 = 0;
		String temp_str = str;
		int i = 0;
		int len = value.length();
		while ((i_1 = temp_str.indexOf(org, i)) != -1 && i_1 < temp_str.length())
		{
			String str_1 = temp_str.substring(0, i_1);
			String str_2 = temp_str.substring(i_1 + i_len);
			temp_str = str_1 + value + str_2;
			// With an empty org the extra 1 steps over one character, and the length test stops at
			// the end, so replace("ab", "", "-") gives "-a-b".
			i = i_1 + len + (i_len == 0 ? 1 : 0);
		}
		return temp_str;
	}

	/**
	 * Keeps each character that encodes to one GBK byte as it is, and writes a two-byte character
	 * as two %xx escapes. A character that fails to encode is kept.
	 */
	public static String encodeURL(String url)
	{
		int len = url.length();
		String temp_str = "";
		String temp_url = "";
		String str_1 = "";
		byte[] bs = null;
		for (int i = 0; i < len; i++)
		{
			temp_str = url.substring(i, i + 1);
			try
			{

				bs = temp_str.getBytes("gbk");
			}
			catch (Exception e)
			{
				bs = new byte[1];
			}
			if (bs.length == 1)
				temp_url = temp_url + temp_str;
			else
			{
				// A byte above 127 is negative, so toHexString gives eight digits such as
				// ffffffd6, and only the last two are kept.
				str_1 = Integer.toHexString((int) bs[0]);
				str_1 = str_1.substring(str_1.length() - 2, str_1.length());
				temp_url = temp_url + "%" + str_1;
				str_1 = Integer.toHexString((int) bs[1]);
				str_1 = str_1.substring(str_1.length() - 2, str_1.length());
				temp_url = temp_url + "%" + str_1;
			}
		}
		return temp_url;
	}

	/**
	 * Returns the last whitespace-separated token, or "" for null or blank input.
	 */
	public static String getLastWord(String str)
	{
		if (str == null) { return ""; }
		str = str.trim();
		StringTokenizer stk = new StringTokenizer(str);
		String temp_str = "";
		while (stk.hasMoreTokens())
		{
			temp_str = stk.nextToken();
		}
		return temp_str;
	}

	/**
	 * Swaps the element at index with the next one; the last index or anything beyond it does
	 * nothing.
	 */
	public static void downVector(Vector v, int index)
	{
		if (index >= v.size() - 1) return;
		if (v.size() == 0) return;
		Object obj = v.elementAt(index);
		v.removeElementAt(index);
		v.insertElementAt(obj, index + 1);
	}

	/**
	 * Swaps the element at index with the previous one; index 0, a negative index or one past the
	 * end does nothing.
	 */
	public static void upVector(Vector v, int index)
	{
		if (index > v.size() - 1) return;
		if (index < 1) return;
		if (v.size() == 0) return;
		Object obj = v.elementAt(index);
		v.removeElementAt(index);
		v.insertElementAt(obj, index - 1);
	}

	public static String formatTextPlain(String str, boolean bhref)
	{
		str = Util.htmlspecialchars(str, true, true);
		if (bhref)
		{
			try
			{
				// The URL runs lazily up to the first &nbsp;, <BR/> or whitespace, and that
				// delimiter is restored after the link as $4.
				RE uri = new RE("(http\\:\\/\\/)((\\S)*?)(&nbsp;|<BR/>|\\s|\\r|\\n|\\t)", RE.REG_ICASE);
				str = uri.substituteAll(str, "<a href=\"http://$2\">$1$2</a>$4");
				// An address needs a delimiter on both sides (colon, &nbsp;, <BR/> or whitespace),
				// and $1 and $7 put both back around the link.
				RE mail = new RE(
						"(\\:|&nbsp;|<BR/>|\\r|\\n|\\t|\\s)(([^\\:\\r\\n\\t\\s;>])+)(@)((\\S)+?)(\\:|&nbsp;|<BR/>|\\r|\\n|\\t|\\s)",
						RE.REG_ICASE);
				str = mail.substituteAll(str, "$1<a href=\"mailto:$2$4$5\">$2$4$5</a>$7");
			}
			catch (Exception e)
			{
			}
		}
		// Links are made after HTML escaping, where a space has become &nbsp; and a line break
		// <BR/>, so an address ends at the first of these.
		str = "<html><body>" + str + "</body></html>";
		return str;

	}

	/**
	 * Returns the lowercased text after the last dot, so Report.PDF gives pdf; no dot gives "".
	 */
	public static String getFileExt(String filename)
	{
		int iExt = filename.lastIndexOf(".");
		if (iExt == -1) { return ""; }
		String sExt = filename.substring(iExt + 1);
		return sExt.toLowerCase();
	}

	/**
	 * Puts > after every CRLF and two quoted empty lines in front, so a\r\nb becomes
	 * \r\n>\r\n>a\r\n>b.
	 */
	public static String formatContent(String str)
	{
		str = Util.replace(str, "\r\n", "\r\n>");
		str = "\r\n>\r\n>" + str;
		return str;
	}

	/**
	 * Copies in m_buf_size chunks, creating or truncating target; errors are printed, not thrown.
	 */
	public static void copyFile(String source, String target)
	{
		try
		{
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = fis.read(bsTemp)) != -1)
			{
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same copy, but the first iBeginIndex bytes of source are skipped.
	 */
	public static void copyFile(String source, String target, long iBeginIndex)
	{
		try
		{
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			fis.skip(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = fis.read(bsTemp)) != -1)
			{
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes source from iBeginIndex onward at fos's current pointer and leaves fos open with its
	 * pointer after the data.
	 */
	public static void copyFile(String source, RandomAccessFile fos, long iBeginIndex)
	{
		try
		{
			FileInputStream fis = new FileInputStream(source);
			fis.skip(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = fis.read(bsTemp)) != -1)
			{
				fos.write(bsTemp, 0, i);
			}
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies source from iBeginIndex to its end into fos at fos's pointer; both files stay open
	 * and both pointers move.
	 */
	public static void copyFile(RandomAccessFile source, RandomAccessFile fos,
			long iBeginIndex)
	{
		try
		{
			source.seek(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = source.read(bsTemp)) != -1)
			{
				fos.write(bsTemp, 0, i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes at pos and leaves the pointer just after the written bytes, so later writes continue
	 * from there.
	 */
	public static void setFileBytes(RandomAccessFile f, long pos, byte[] bs, int iOff,
			int iLen) throws IOException
	{
		f.seek(pos);
		f.write(bs, iOff, iLen);
	}

	public static void setFileByte(RandomAccessFile f, long pos, byte b)
			throws IOException
	{
		f.seek(pos);
		f.writeByte(b);
	}

	public static byte getFileByte(RandomAccessFile f, long pos) throws IOException
	{
		f.seek(pos);
		return f.readByte();
	}

	/**
	 * A negative lLen returns before either file is touched.
	 */
	public static void catFile(RandomAccessFile rafTarget, RandomAccessFile rafSource,
			long lBeginIndex, long lLen) throws IOException
	{
		if (lLen < 0) { return; }
		boolean bEnd = false;
		byte[] bsOrg = new byte[m_buf_size];
		byte[] bsOrgTemp = bsOrg;
		int iRead = 0;
		rafSource.seek(lBeginIndex);
		long lSubLen = lLen;
		// Copies lLen bytes starting at lBeginIndex of rafSource into rafTarget at its current position.
		// The last chunk is cut to the bytes still owed, so no more than lLen bytes are written.
		// If lLen is 0, the first chunk is cut to zero and nothing is written.
		while ((iRead = rafSource.read(bsOrg)) > 0)
		{
			bsOrgTemp = null;
			// Example: with lLen 3000, the first 2048-byte chunk is written whole and leaves 952;
			// the second read is cut to 952 and ends the loop.
			if ((lSubLen - iRead) < 0)
			{
				iRead = (int) lSubLen;
				bEnd = true;
			}
			// A short chunk goes into an exact-size array because write(byte[]) always writes the
			// whole array.
			if (iRead < m_buf_size)
			{
				bsOrgTemp = new byte[iRead];
				System.arraycopy(bsOrg, 0, bsOrgTemp, 0, iRead);
			}
			else
			{
				bsOrgTemp = bsOrg;
			}
			rafTarget.write(bsOrgTemp);
			lSubLen = lSubLen - iRead;
			if (bEnd) break;
		}
		// Leaves rafSource positioned just past the copied range even when the file ended early, so
		// callers can rely on its pointer.
		rafSource.seek(lBeginIndex + lLen);
	}

	public static void catFile(RandomAccessFile rafTarget, File fsrc)
	{
		try
		{
			FileInputStream fis = new FileInputStream(fsrc);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = fis.read(bsTemp)) != -1)
			{
				rafTarget.write(bsTemp, 0, i);
			}
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes each line that ReadLineInput.ReadLine returns, followed by CR (13) and LF (10). A
	 * read error stops the copy, but the source is still closed.
	 */
	public static void catFile_ByLine(RandomAccessFile rafTarget, File fsrc)
	{
		try
		{
			RandomAccessFile fis = new RandomAccessFile(fsrc.getAbsolutePath(), "r");
			byte[] bsTemp = null;
			try
			{
				LongObj lReadBytes = new LongObj();
				ByteBuffer bb = new ByteBuffer();
				byte[] temp_bs = new byte[1024];
				while ((bsTemp = ReadLineInput.ReadLine(fis, false, lReadBytes, bb,
						temp_bs)) != null)
				{
					rafTarget.write(bsTemp);
					rafTarget.writeByte(13);
					rafTarget.writeByte(10);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void copyFile(File source, File target)
	{
		try
		{
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			int i = 0;
			byte[] bsTemp = new byte[m_buf_size];
			while ((i = fis.read(bsTemp)) != -1)
			{
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Encodes in gb2312 and reads each byte back as one iso-8859-1 character; convi reverses this.
	 * Null or a failure gives null.
	 */
	public static String conv(String str)
	{
		try
		{
			if (str == null) return null;
			byte[] bs = str.getBytes("gb2312");
			String str_temp = new String(bs, "iso-8859-1");
			return str_temp;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String convi(String str)
	{
		try
		{
			if (str == null) return null;
			byte[] bs = str.getBytes("iso-8859-1");
			String str_temp = new String(bs, "gb2312");
			return str_temp;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// osengian 0: big-endian; otherwise little-endian
	public static int ReadOSInt(RandomAccessFile raf, int osengian)
	{
		try
		{
			if (osengian == 0) {
				return raf.readInt();
			}
			// Masking with 0xFF stops bytes above 127 from sign-extending. Any read error,
			// including end of file, returns 0.
			int b1 = (int) raf.readByte();
			b1 = b1 & 0x000000FF;
			int b2 = (int) raf.readByte();
			b2 = b2 & 0x000000FF;
			int b3 = (int) raf.readByte();
			b3 = b3 & 0x000000FF;
			int b4 = (int) raf.readByte();
			b4 = b4 & 0x000000FF;
			int iRet = 0;
			// The first byte read is the lowest, so bytes 01 02 03 04 give 0x04030201.
			iRet = (b4 << 24) | ((b3 << 16) + (b2 << 8) + b1);
			return iRet;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// osengian 0: big-endian; otherwise little-endian
	public static void WriteOSInt(RandomAccessFile raf, int osengian, int iValue)
	{
		try
		{
			int b = 0;
			if (osengian == 0)
			{
				raf.writeInt(iValue);
				return;
			}
			// Writes the lowest byte first; 0x04030201 goes out as 01 02 03 04, which ReadOSInt
			// reads back.
			b = iValue & 0x000000FF;
			raf.writeByte(b);
			b = (iValue >> 8) & 0x000000FF;
			raf.writeByte(b);
			b = (iValue >> 16) & 0x000000FF;
			raf.writeByte(b);
			b = (iValue >> 24) & 0x000000FF;
			raf.writeByte(b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When osengian is 0 it calls readLong; otherwise it reads eight bytes lowest first, each
	 * masked to 0..255. Read errors give 0.
	 */
	public static long ReadOSLong(RandomAccessFile raf, int osengian)
	{
		try
		{
			if (osengian == 0) {
				return raf.readLong();
			}
			long b1 = (long) raf.readByte();
			b1 = b1 & 0x00000000000000FFL;
			long b2 = (long) raf.readByte();
			b2 = b2 & 0x00000000000000FFL;
			long b3 = (long) raf.readByte();
			b3 = b3 & 0x00000000000000FFL;
			long b4 = (long) raf.readByte();
			b4 = b4 & 0x00000000000000FFL;
			long b5 = (long) raf.readByte();
			b5 = b5 & 0x00000000000000FFL;
			long b6 = (long) raf.readByte();
			b6 = b6 & 0x00000000000000FFL;
			long b7 = (long) raf.readByte();
			b7 = b7 & 0x00000000000000FFL;
			long b8 = (long) raf.readByte();
			b8 = b8 & 0x00000000000000FFL;
			long iRet = 0L;
			// The parts never overlap, so + acts as |; bytes 01 00 00 00 00 00 00 80 give
			// 0x8000000000000001.
			iRet = (b8 << 56) + (b7 << 48) + (b6 << 40) + (b5 << 32) + (b4 << 24)
					+ (b3 << 16) + (b2 << 8) + b1;
			return iRet;
		}
		catch (Exception e)
		{
			return 0L;
		}
	}

	// osengian 0: big-endian; otherwise little-endian
	public static void WriteOSLong(RandomAccessFile raf, int osengian, long iValue)
	{
		try
		{
			long b = 0;
			if (osengian == 0)
			{
				raf.writeLong(iValue);
				return;
			}
			// Mirrors ReadOSLong: eight bytes, lowest first, with the int cast keeping the low
			// eight bits for writeByte.
			b = iValue & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 8) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 16) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 24) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 32) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 40) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 48) & 0x00000000000000FFL;
			raf.writeByte((int) b);
			b = (iValue >> 56) & 0x00000000000000FFL;
			raf.writeByte((int) b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Null, non-numeric or out-of-range text gives 0, so a result of 0 cannot be told apart from a
	 * failed parse.
	 */
	public static int getInt4String(String iStr)
	{
		int i = 0;

		try
		{
			i = Integer.parseInt(iStr);
		}
		catch (Exception e)
		{
			i = 0;
		}
		return i;
	}

	/**
	 * True only for "true" in any case; null throws.
	 */
	public static boolean getBool4String(String bStr)
	{
		boolean b = false;
		if (bStr.toLowerCase().equals("true")) b = true;
		return b;
	}

	public static long getLong4String(String lStr)
	{
		long i = 0;

		try
		{
			i = Long.parseLong(lStr);
		}
		catch (Exception e)
		{
			i = 0;
		}
		return i;
	}

	public static String getStr4Bool(boolean b)
	{
		if (b == true) return "TRUE";
		return "FALSE";
	}

	/**
	 * Returns the first element cast to String, or "" for an empty list.
	 */
	public static String getFirstString(ArrayList al)
	{
		String strTemp = "";
		int iSize = al.size();
		if (iSize == 0)
		{
			strTemp = "";
		}
		else
		{
			strTemp = (String) al.get(0);
		}
		return strTemp;
	}

	/**
	 * Tries three patterns in order, each from position 0, and returns the first that parses, or
	 * null. Parsing with a ParsePosition does not need the whole string, so trailing text after a
	 * match is ignored.
	 */
	public static Date getDateFromString(String strDate)
	{
		Date tempDate = null;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		ParsePosition pp = new ParsePosition(0);
		tempDate = sd.parse(strDate, pp);
		if (tempDate == null)
		{
			sd.applyPattern("yyyy-MM-dd kk:mm");
			pp.setIndex(0);
			tempDate = sd.parse(strDate, pp);
			if (tempDate == null)
			{
				sd.applyPattern("yyyy-MM-dd");
				pp.setIndex(0);
				tempDate = sd.parse(strDate, pp);
			}
		}
		return tempDate;
	}

	// Returns the line without the trailing CRLF, or null if no CRLF is found
	// within 4096 bytes or before the end of the stream.
	public static byte[] readLine(InputStream in) throws IOException
	{
		// Both pooled objects are borrowed here and returned on both exits, and only buf[0] of
		// each read is looked at.
		byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
		int i = 0;
		java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON
				.getObject();
		int i_token = 1;
		int i_total = 0;
		while ((i = in.read(buf)) > 0)
		{
			// A line ends on LF directly after CR, or on LF as its first byte; any other bare LF is
			// kept as data. At most 4096 bytes are collected, and no CRLF in them gives null.
			if ((buf[0] == 10) && (i_token == 1))
			{
				i_token = 2;
				break;
			}
			if (buf[0] == 13)
				i_token = 1;
			else
				i_token = 0;
			bb.put(buf[0]);
			i_total++;
			if (i_total >= 4096) break;
		}
		if (i_token == 2)
		{
			// position() - 1 drops the CR stored before the LF; the LF itself was never stored.
			// Example: "ab\r\n" gives {'a','b'}. An LF at the start of the line ends it at once
			// and gives an empty line.
			byte[] bs_ret = new byte[Math.max(bb.position() - 1, 0)];
			bb.rewind();
			bb.get(bs_ret);
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);
			return bs_ret;
		}
		ByteArray1PoolManager.SINGLETON.returnObject(buf);
		NioByteBufferPoolManager.SINGLETON.returnObject(bb);
		return null;
	}

	/**
	 * Reads up to LF, drops every CR wherever it appears, and stops after 4096 bytes, so both
	 * ab\r\n and a\rb\n give {'a', 'b'}. A final line with no LF is still returned. An LF first
	 * gives an empty array, and null comes only when the stream ends before any byte.
	 */
	public static byte[] Slow_readNewLine(InputStream in) throws IOException
	{
		byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
		int i = 0;
		int iTotal = 0;
		java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON
				.getObject();
		int i_token = 1;
		while (((i = in.read(buf)) > 0) && (buf[0] != 10))
		{
			iTotal += i;
			if (buf[0] != 13)
				bb.put(buf[0]);
			if (iTotal >= 4096) break;
		}
		// Any byte other than the ending LF counts, even a dropped CR, so \r\n gives an empty
		// array rather than null.
		if (iTotal > 0)
		{
			byte[] bs_ret = new byte[bb.position()];
			bb.rewind();
			bb.get(bs_ret);
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);
			return bs_ret;
		}
		else if (i < 0)
		{
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);
			return null;
		}
		ByteArray1PoolManager.SINGLETON.returnObject(buf);
		NioByteBufferPoolManager.SINGLETON.returnObject(bb);
		return new byte[0];
	}

	/**
	 * Collects the IPv4 addresses of all interfaces as dotted strings and skips IPv6. On an
	 * exception it returns what was gathered so far.
	 */
	public static ArrayList getAllIPAddresses()
	{
		ArrayList al = new ArrayList();
		try
		{
			Enumeration enumInterfaces = NetworkInterface.getNetworkInterfaces();
			NetworkInterface netinter = null;
			while (enumInterfaces.hasMoreElements())
			{
				netinter = (NetworkInterface) enumInterfaces.nextElement();
				Enumeration enumInetAddresses = netinter.getInetAddresses();
				InetAddress addr = null;
				String strIP = null;
				while (enumInetAddresses.hasMoreElements())
				{
					addr = (InetAddress) enumInetAddresses.nextElement();
					if (addr instanceof Inet4Address)
					{
						strIP = addr.getHostAddress();
						al.add(strIP);
					}
				}
			}
			return al;
		}
		catch (Exception e)
		{
		}
		return al;
	}

	/**
	 * Formats as year-month-day without padding, so month 3 and day 7 appear as -3-7; null gives
	 * "".
	 */
	public static String getString4Date(Date date)
	{
		if (date == null) return "";
		int iYear = 1900;
		int iMonth = 1;
		int iDate = 1;
		iYear = date.getYear() + 1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		String strRet = String.valueOf(iYear) + "-" + String.valueOf(iMonth) + "-"
				+ String.valueOf(iDate);
		return strRet;
	}

	/**
	 * Same as getString4Date, but month and day are padded to two digits.
	 */
	public static String getString4DateX(Date date)
	{
		if (date == null) return "";
		int iYear = 1900;
		int iMonth = 1;
		int iDate = 1;
		iYear = date.getYear() + 1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		String strRet = String.valueOf(iYear) + "-";
		if (iMonth < 10)
		{
			strRet = strRet + "0" + String.valueOf(iMonth);
		}
		else
		{
			strRet = strRet + String.valueOf(iMonth);
		}
		if (iDate < 10)
		{
			strRet = strRet + "-0" + String.valueOf(iDate);
		}
		else
		{
			strRet = strRet + "-" + String.valueOf(iDate);
		}
		return strRet;
	}

	/**
	 * Starts a command in wokingPath and does not wait for it. Any OSType other than 1 runs
	 * /bin/sh with args as separate words, so args[0] is what the shell runs. The error and output
	 * streams each go to a ProcessMonitor on a new thread. Null args does nothing, and a start
	 * failure is thrown.
	 */
	public static void exec(int OSType, String[] args, File wokingPath) throws Exception
	{
		if (args == null) { return; }
		int iCount = args.length;
		String[] cmd = new String[3];
		String cmdAll = "";
		Process curProcess = null;
		if (OSType == 1)
		{
			// Windows
			cmd = new String[iCount + 2];
			cmd[0] = "cmd.exe";
			cmd[1] = " /C \"";
			for (int i = 0; i < iCount; i++)
			{
				cmd[2 + i] = args[i];
			}
			for (int i = 0; i < cmd.length; i++)
			{
				if (i == 0)
				{
					cmdAll = cmd[0];
				}
				else
				{
					cmdAll = cmdAll + " " + cmd[i];
				}
			}
			// Example: args {"x.bat", "y"} give cmd.exe  /C " x.bat y", which Runtime.exec(String)
			// splits at whitespace.
			cmdAll = cmdAll + "\"";
			curProcess = Runtime.getRuntime().exec(cmdAll, null, wokingPath);
		}
		else
		{
			// Unix shell
			cmd = new String[iCount + 1];
			cmd[0] = "/bin/sh";
			for (int i = 0; i < iCount; i++)
			{
				cmd[1 + i] = args[i];
			}
			curProcess = Runtime.getRuntime().exec(cmd, null, wokingPath);
		}
		InputStream stderr = curProcess.getErrorStream();
		ProcessMonitor pmerr = new ProcessMonitor(stderr, "Util.exec", "STDERR");
		new Thread(pmerr, "STDERR_exec").start();
		InputStream stdout = curProcess.getInputStream();
		ProcessMonitor pmout = new ProcessMonitor(stdout, "Util.exec", "OUTPUT");
		new Thread(pmout, "OUTPUT_exec").start();
	}

	/**
	 * Holds reusable "#.##" formats. DecimalFormat is not synchronized, and Stack's methods are,
	 * so each caller gets an instance of its own.
	 */
	private static Stack m_stDecimalFormat = new Stack();

	/**
	 * Pops a cached format or makes a new one when the stack is empty, so the pool grows to the
	 * most formats in use at once.
	 */
	private static DecimalFormat getDecimalFormat_cache()
	{
		DecimalFormat decimalFormat = null;
		try
		{
			decimalFormat = (DecimalFormat) m_stDecimalFormat.pop();
		}
		catch (EmptyStackException ex)
		{
			decimalFormat = new DecimalFormat("#.##");
		}
		return decimalFormat;
	}

	private static void putDecimalFormat_cache(DecimalFormat decimalFormat)
	{
		m_stDecimalFormat.push(decimalFormat);
	}

	/**
	 * Uses whole-unit thresholds (1048576 and up in M, 1024 and up in K, otherwise bytes) with at
	 * most two decimals. 1536 gives lK 1 and lM 0, so 1.5K, and 500 gives 500Bytes. The format
	 * goes back to the pool even if formatting fails.
	 */
	public static String formatbytesString(long l)
	{
		DecimalFormat form = getDecimalFormat_cache();
		long lK = l / 1024;
		long lM = lK / 1024;
		double dK = l / 1024.0;
		double dM = dK / 1024;
		StringBuffer sb = new StringBuffer();
		try
		{
			if (lM > 0)
			{
				sb.append(form.format(dM));
				sb.append("M");
			}
			else
			{
				if (lK > 0)
				{
					sb.append(form.format(dK));
					sb.append("K");
				}
				else
				{
					sb.append(String.valueOf(l));
					sb.append("Bytes");
				}
			}
		}
		catch (Exception e)
		{
		}
		Util.putDecimalFormat_cache(form);
		return sb.toString();
	}

	/**
	 * Takes a size in K and shows whole M from 1024 upward, truncating, so 2047 gives 1M and 1000
	 * gives 1000K.
	 */
	public static String formatKSize(int iSize)
	{
		int iM = iSize / 1024;
		String strTemp = "";
		if (iM == 0)
		{
			strTemp = String.valueOf(iSize) + "K";
		}
		else
		{
			strTemp = String.valueOf(iM) + "M";
		}
		return strTemp;
	}

	/**
	 * size sums the file lengths at every depth, while num counts only fdir's direct entries of
	 * any kind; both are decimal strings. A non-directory gives 0 and 0.
	 */
	public static Hashtable getDirSizeNum(File fdir)
	{
		long lSize = 0;
		File fFolder = null;
		int inum = 0;
		if (fdir.isDirectory())
		{
			File[] fFolders = fdir.listFiles();
			for (int i = 0; i < fFolders.length; i++)
			{
				fFolder = fFolders[i];
				if (fFolder.isDirectory())
				{
					lSize += getDirSize(fFolder);
				}
				else
				{
					lSize += fFolder.length();
				}
				inum++;
			}
		}
		Hashtable hsRet = new Hashtable();
		hsRet.put("size", String.valueOf(lSize));
		hsRet.put("num", String.valueOf(inum));
		return hsRet;
	}

	/**
	 * Sums the file lengths recursively; directories add no length, and a plain-file argument
	 * gives 0.
	 */
	public static long getDirSize(File fdir)
	{
		long lSize = 0;
		File fFolder = null;
		if (fdir.isDirectory())
		{
			File[] fFolders = fdir.listFiles();
			for (int i = 0; i < fFolders.length; i++)
			{
				fFolder = fFolders[i];
				if (fFolder.isDirectory())
				{
					lSize += getDirSize(fFolder);
				}
				else
				{
					lSize += fFolder.length();
				}
			}
			return lSize;
		}
		return lSize;
	}

	/**
	 * Turns %XX escapes into raw bytes and decodes the result with charset; other bytes, '+'
	 * included, pass through. Input bytes come from the default charset, strings under three bytes
	 * are returned as they are, and an unknown charset returns s. Example: a%41 gives aA.
	 */
	public static String decodeURL(String s, String charset)
	{
		if (s == null) return null;
		if (s.length() == 0) return "";
		byte[] orgbs = s.getBytes();
		if (orgbs.length < 3) { return s; }
		byte[] desbs = new byte[orgbs.length];
		String temps = "";
		int tempi = 0;
		int i = 0;
		int j = 0;
		// Stops two bytes early so orgbs[i + 2] stays in range. A % not followed by hex is copied
		// as is, and the scan resumes at the next byte.
		for (i = 0; i < orgbs.length - 2;)
		{
			if (orgbs[i] == '%')
			{
				temps = new StringBuffer().append((char) orgbs[i + 1])
						.append((char) orgbs[i + 2]).toString();
				try
				{
					tempi = Integer.parseInt(temps, 16);
					desbs[j] = (byte) tempi;
					j++;
					i = i + 3;
				}
				catch (Exception e)
				{
					desbs[j] = orgbs[i];
					i++;
					j++;
				}
			}
			else
			{
				desbs[j] = orgbs[i];
				i++;
				j++;
			}
		}
		// If the loop ended exactly two short, the last two bytes are copied as they are; a %XX
		// decode that ends one short leaves the last byte to copy.
		if (i == orgbs.length - 2)
		{
			desbs[j] = orgbs[i];
			i++;
			j++;
			desbs[j] = orgbs[i];
			i++;
			j++;
		}
		if (i == orgbs.length - 1)
		{
			desbs[j] = orgbs[i];
			i++;
			j++;
		}
		byte[] bs = new byte[j];
		System.arraycopy(desbs, 0, bs, 0, j);
		temps = "";
		try
		{
			temps = new String(bs, charset);
		}
		catch (Exception e)
		{
			temps = s;
		}
		return temps;
	}

	/**
	 * Returns the String value for name, or "" when it is absent.
	 */
	public static String getStringForHS(Hashtable hs, String name)
	{
		String strTemp = (String) hs.get(name);
		if (strTemp == null) return "";
		return strTemp;
	}

	/**
	 * Counts non-overlapping matches, resuming after each one, so aaaa with aa gives 2; a null
	 * argument gives 0.
	 */
	public static int countStringInString(String str, String findStr)
	{
		int iRet = 0;
		try
		{
			int i = 0;
			int iStart = 0;
			int iLen = findStr.length();
			while ((i = str.indexOf(findStr, iStart)) != -1)
			{
				iStart = i + iLen;
				iRet++;
			}
			return iRet;
		}
		catch (Exception e)
		{
		}
		return iRet;
	}

	/**
	 * Returns the first key, in enumeration order, whose String value equals sValue.
	 */
	public static String findHsKey(Hashtable hs, String sValue)
	{
		Enumeration xenum = hs.keys();
		String sKey = null;
		String tempValue = null;
		while (xenum.hasMoreElements())
		{
			sKey = (String) xenum.nextElement();
			tempValue = (String) hs.get(sKey);
			if (tempValue.equals(sValue)) { return sKey; }
		}
		return sKey;
	}

	/**
	 * Returns the text after the last '/', so /a/b.html gives b.html. Null, fewer than two
	 * characters, no '/', or a trailing '/' gives "".
	 */
	public static String getURLLastName(String uri)
	{
		if (uri == null) return "";
		int iLen = uri.length();
		if (iLen < 2) return "";
		int i = 0;
		i = uri.lastIndexOf("/");
		if (i != -1)
		{
			if (i < iLen - 1)
			{
				String strRet = uri.substring(i + 1);
				return strRet;
			}
		}
		return "";
	}

	/**
	 * 0 gives Sun through 6 gives Sat, matching Date.getDay; any other value gives "".
	 */
	public static String getWeekString(int iIndex)
	{
		if (iIndex == 0)
		{
			return "Sun";
		}
		if (iIndex == 1)
		{
			return "Mon";
		}
		if (iIndex == 2)
		{
			return "Tue";
		}
		if (iIndex == 3)
		{
			return "Wed";
		}
		if (iIndex == 4)
		{
			return "Thu";
		}
		if (iIndex == 5)
		{
			return "Fri";
		}
		if (iIndex == 6)
		{
			return "Sat";
		}
		return "";
	}

	/**
	 * Cuts the string before the third separator found and appends "...", so a,b,c,d gives
	 * a,b,c.... Each step looks for ',' first and for ';' only when no ',' follows. With fewer
	 * than three separators the input is returned whole.
	 */
	public static String getShortShowAddr(String sAddr)
	{
		int i = sAddr.indexOf(',');
		if (i == -1) i = sAddr.indexOf(';');
		if (i == -1) return sAddr;
		int iPrev = i;
		i = sAddr.indexOf(',', iPrev + 1);
		if (i == -1) i = sAddr.indexOf(';', iPrev + 1);
		if (i == -1) return sAddr;
		iPrev = i;
		i = sAddr.indexOf(',', iPrev + 1);
		if (i == -1) i = sAddr.indexOf(';', iPrev + 1);
		if (i == -1) return sAddr;
		sAddr = sAddr.substring(0, i) + "...";
		return sAddr;
	}
}
