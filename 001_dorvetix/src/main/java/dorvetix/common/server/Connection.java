/*
 * A worker thread that serves one socket per pass: run(Socket) hands it a socket and wakes it, and
 * the loop passes that socket to ServerManager.service, closes it and puts itself back into its
 * ConnectionPool. socket and shouldRun are read and written only under this object's monitor, and
 * Controller.m_bEnd is checked only between passes.
 */
package dorvetix.common.server;

import java.io.IOException;
import java.net.Socket;

/**
 * 描述：
 *  Connection 对象类
 *  此对象是一具有线程机制的对象
 */

public class Connection extends Thread
{
    private ServerManager    servermanager   = null;
    private Socket           socket          = null;
    private ConnectionPool   pool            = null;
    private boolean          shouldRun       = false;
    
    /**
     *  构造函数
     *  @param ServerManager sm : Service对象
     *  @param ConnectionPool pool : 连接池对象
     */
    public Connection( ServerManager sm, ConnectionPool pool )
    {
        servermanager = sm;
        this.pool = pool;
    }
    
    /**
     *  activate
     */
    public synchronized void run( Socket socket ) throws IOException
    {
        this.socket = socket;
        // shouldRun is set before notify so that a worker not yet in wait skips waiting instead of
        // missing the wake-up.
        shouldRun = true;
        notify();
    }
    
    /**
     * 线程的启动方法
     */
    public void run()
    {
        while( !Controller.m_bEnd )
        {
            try
            {
                synchronized( this )
                {
                    if ( !shouldRun )
                    {
                        wait(); // 等待激活
                    }

                    try
                    {
                        servermanager.service( socket );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        // The socket is closed here after servicing whether or not service threw,
                        // so handlers must not close or keep it.
                        socket.close();
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                    // The monitor is held for the whole pass, so a run(Socket) call from whoever
                    // next takes this Connection blocks until shouldRun has been cleared.
                    pool.returnConnection( this );
                    shouldRun = false;
                }
            }
            catch( Exception ee )
            {
                ee.printStackTrace();
            }
        }
    }
}
