package dorvetix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * Lowercase hex of the MD5 digest of the UTF-8 bytes of s.
	 */
	public static String getHashString(String s)
	{
		byte[] bsHash = null;
		try
		{
			bsHash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java platform provides MD5
			throw new IllegalStateException(e);
		}
		StringBuffer sbRet = new StringBuffer();
		for (int i = 0; i < bsHash.length; i++)
		{
			// High nibble first, and every byte gives two digits: 0x0A becomes "0a", so the result
			// is always 32 characters.
			sbRet.append(Character.forDigit((bsHash[i] >> 4) & 0x0F, 16));
			sbRet.append(Character.forDigit(bsHash[i] & 0x0F, 16));
		}
		return sbRet.toString();
	}
}
