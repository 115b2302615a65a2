package dorvetix.util;

/**
 * Growable byte array. mlength is the number of bytes held.
 */
public class ByteBuffer
{
	public int mlength;
	private byte[] m_bsData;

	public ByteBuffer()
	{
		m_bsData = new byte[256];
		mlength = 0;
	}

	private void ensure(int iSize)
	{
		if (iSize <= m_bsData.length)
			return;
		// Capacity doubles, or grows to the exact size when doubling is too little. For example,
		// 200 bytes held plus 600 added needs 800, which is more than 512, so 800 is used.
		int iNew = m_bsData.length * 2;
		if (iNew < iSize)
			iNew = iSize;
		byte[] bsTemp = new byte[iNew];
		System.arraycopy(m_bsData, 0, bsTemp, 0, mlength);
		m_bsData = bsTemp;
	}

	public void add(byte[] b, int off, int len)
	{
		ensure(mlength + len);
		System.arraycopy(b, off, m_bsData, mlength, len);
		mlength += len;
	}

	/**
	 * Appends the bytes of s in the platform charset.
	 */
	public void append(String s)
	{
		append(s.getBytes());
	}

	public void append(byte b)
	{
		ensure(mlength + 1);
		m_bsData[mlength] = b;
		mlength++;
	}

	public void append(byte[] b)
	{
		add(b, 0, b.length);
	}

	public int length()
	{
		return mlength;
	}

	/**
	 * Returns a copy of the bytes held; it stays valid after clear().
	 */
	public byte[] getBuffer()
	{
		byte[] bsRet = new byte[mlength];
		System.arraycopy(m_bsData, 0, bsRet, 0, mlength);
		return bsRet;
	}

	public void clear()
	{
		// The array is kept; only the count is reset.
		mlength = 0;
	}

	/**
	 * Deletes count bytes starting at index.
	 */
	public void remove(int index, int count)
	{
		// index + count must not exceed mlength, otherwise the copy length is negative and
		// arraycopy throws.
		System.arraycopy(m_bsData, index + count, m_bsData, index, mlength - index - count);
		mlength -= count;
	}
}
