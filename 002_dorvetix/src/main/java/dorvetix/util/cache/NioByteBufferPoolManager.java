package dorvetix.util.cache;

import java.util.Stack;

/**
 * Pool of java.nio.ByteBuffer objects of 4096 bytes. getObject gives a buffer at position 0.
 */
public class NioByteBufferPoolManager
{
	public static NioByteBufferPoolManager SINGLETON = new NioByteBufferPoolManager();

	private Stack m_stPool = new Stack();

	public synchronized Object getObject()
	{
		if (m_stPool.isEmpty())
			return java.nio.ByteBuffer.allocate(4096);
		return m_stPool.pop();
	}

	public synchronized void returnObject(Object o)
	{
		((java.nio.ByteBuffer) o).clear();
		m_stPool.push(o);
	}
}
