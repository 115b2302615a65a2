/*
 * Keeps a fixed list of started Connection threads: getConnection blocks until one is free and
 * removes the first, returnConnection appends it back and wakes waiters.
 */
package dorvetix.common.server;

import java.util.LinkedList;

/**
 * Connection 线程池：启动时创建全部工作线程，getConnection 等待空闲线程
 */
public class ConnectionPool
{
    private LinkedList free = new LinkedList();

    public ConnectionPool( int max, ServerManager sm )
    {
        for( int i = 0; i < max; i++ )
        {
            Connection conn = new Connection( sm, this );
            conn.start();
            free.add( conn );
        }
    }

    public synchronized Connection getConnection()
    {
        // Loop, since notifyAll wakes all waiters but only one gets the worker; an interrupt does
        // not end the wait.
        while( free.isEmpty() )
        {
            try
            {
                wait();
            }
            catch( InterruptedException e )
            {
            }
        }
        return (Connection)free.removeFirst();
    }

    public synchronized void returnConnection( Connection conn )
    {
        free.add( conn );
        notifyAll();
    }
}
