/*
 * Checks MailCoder on header encoded-words and on splitting a full mail address into name and
 * address.
 */
package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MailCoderTest
{
	@Test
	public void decodesEncodedWords() throws Exception
	{
		assertEquals("\u4f60\u597d", MailCoder.ext_decode("=?utf-8?B?5L2g5aW9?=".getBytes("ISO-8859-1")));
		// In the Q form an underscore stands for a space, and text outside the encoded-word is
		// kept.
		assertEquals("Re: Caf\u00e9 au lait!", MailCoder.ext_decode("Re: =?UTF-8?Q?Caf=C3=A9_au_lait?=!".getBytes("ISO-8859-1")));
		String sEncoded = new String(MailCoder.ext_encode("caf\u00e9 \u4f60".getBytes("UTF-8"), "UTF-8"), "ISO-8859-1");
		assertEquals("=?UTF-8?B?Y2Fmw6kg5L2g?=", sEncoded);
		assertEquals("caf\u00e9 \u4f60", MailCoder.ext_decode(sEncoded.getBytes("ISO-8859-1")));
	}

	@Test
	public void parsesFullAddresses()
	{
		FullMailAddress fma = MailCoder.ParseMailFullAddress(" \"Tom Smith\" <tom@mail.example> ");
		assertEquals("tom@mail.example", fma.m_sAddress);
		assertEquals("Tom Smith", fma.m_sName);
		fma = MailCoder.ParseMailFullAddress("tom@mail.example");
		assertEquals("tom@mail.example", fma.m_sAddress);
		// A bare address gives an empty name, not null; an empty pair of angle brackets gives no
		// result at all.
		assertEquals("", fma.m_sName);
		assertNull(MailCoder.ParseMailFullAddress("Tom <>"));
		assertEquals("tom@mail.example", MailCoder.getAddressName("<tom@mail.example>"));
	}
}
