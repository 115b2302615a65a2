package dorvetix.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the passwords kept in the settings and account files: base64 of the
 * UTF-8 bytes. The empty string encodes to itself.
 */
public class Password
{
	public static String encode(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A value that is not valid base64 is returned as it is.
	 */
	public static String decode(String s)
	{
		try
		{
			// A plain value that happens to be valid base64, such as "abcd", is decoded too.
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}
}
