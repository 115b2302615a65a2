/*
 * Queues accepted sockets and hands each to a Connection. The list is static, so every SocketPool
 * instance, one per SocketServer, shares one queue, and any pool's thread may take a socket
 * accepted on any port. addSocket is the producer, and run is a consumer that loops until
 * Controller.m_bEnd.
 */
package dorvetix.common.server;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import dorvetix.common.util.SysConf;

/**
 * SocketPool 使用 java.util.List 对 java.net.Socket 对象产生的Socket进行池化维护
 */
public class SocketPool extends Thread
{
    private static List     pool = new LinkedList();
    private ConnectionPool  connectionpool  = null;
    private int             socket_num      = 0;
    private static int      max_sockets     = SysConf.max_sockets;
    
    /**
     * 构造函数
     */    
    public SocketPool( int size, ServerManager servermanager )
    {
        connectionpool = new ConnectionPool( SysConf.max_connections, servermanager );
    }
    
    /**
     * 添加 Socket 到 Pool 类中
     * @param Socket socket : 任一Socket
     * @exception Exception : 服务异常
     */
    public void addSocket( Socket socket ) throws Exception
    {
        synchronized( pool )
        {
            pool.add( socket );
            pool.notifyAll();
        }
    }
    
    /**
     * Socket 的运行方法
     */
    public void run()
    {
        while( !Controller.m_bEnd )
        {
            Socket socket = null;
            synchronized( pool )
            {
                // A while loop, not an if: notifyAll wakes every waiting pool thread, and another
                // thread may empty the list first.
                while( pool.isEmpty() )
                {
                    try
                    {
                        pool.wait();
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                    }
                }
                socket = (Socket) pool.remove( 0 );
            }
            
            // The queue lock is released before taking a Connection, so new sockets can still be
            // queued meanwhile; conn.run only activates the worker and returns.
            Connection conn = connectionpool.getConnection();
            try
            {
                conn.run( socket );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
