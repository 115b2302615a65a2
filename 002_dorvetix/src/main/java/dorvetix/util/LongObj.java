/*
 * Mutable long that a callee fills in, as ReadLineInput.ReadLine does.
 */
package dorvetix.util;

public class LongObj
{
	public long m_lValue = 0;
}
