package dorvetix.util.cache;

import java.util.Stack;

/**
 * Pool of one-byte arrays, used to read a stream byte by byte.
 */
public class ByteArray1PoolManager
{
	public static ByteArray1PoolManager SINGLETON = new ByteArray1PoolManager();

	private Stack m_stPool = new Stack();

	public synchronized Object getObject()
	{
		if (m_stPool.isEmpty())
			return new byte[1];
		return m_stPool.pop();
	}

	public synchronized void returnObject(Object o)
	{
		// The array is pooled as given, so a caller must stop using it after returning it.
		m_stPool.push(o);
	}
}
