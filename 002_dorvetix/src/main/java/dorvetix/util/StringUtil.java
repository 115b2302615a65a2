package dorvetix.util;

public class StringUtil
{
	/**
	 * Removes every leading and trailing character of s that occurs in chars,
	 * e.g. supertrim("<a@b>", "<>") gives "a@b".
	 */
	public static String supertrim(String s, String chars)
	{
		int iStart = 0;
		int iEnd = s.length();
		// Characters are matched one by one against chars. Input made only of such characters,
		// such as "<>", gives the empty string.
		while (iStart < iEnd && chars.indexOf(s.charAt(iStart)) >= 0)
			iStart++;
		while (iEnd > iStart && chars.indexOf(s.charAt(iEnd - 1)) >= 0)
			iEnd--;
		return s.substring(iStart, iEnd);
	}
}
