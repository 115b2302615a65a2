/*
 * Shared, synchronized pool of dorvetix.util.ByteBuffer objects that creates one only when none
 * has been returned.
 */
package dorvetix.util.cache;

import java.util.Stack;

import dorvetix.util.ByteBuffer;

/**
 * Pool of dorvetix.util.ByteBuffer objects. getObject gives an empty buffer.
 */
public class ByteBufferPoolManager
{
	public static ByteBufferPoolManager SINGLETON = new ByteBufferPoolManager();

	private Stack m_stPool = new Stack();

	public synchronized Object getObject()
	{
		if (m_stPool.isEmpty())
			return new ByteBuffer();
		return m_stPool.pop();
	}

	/**
	 * The buffer is cleared before pooling and may be handed to the next caller, so it must not be
	 * used after return.
	 */
	public synchronized void returnObject(Object o)
	{
		((ByteBuffer) o).clear();
		m_stPool.push(o);
	}
}
