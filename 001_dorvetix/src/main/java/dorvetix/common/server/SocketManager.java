/*
 * Keeps one SocketServer per port, keyed by the port as a string, and starts them all from its own
 * thread. Each SocketServer opens its ServerSocket when constructed, so a port is bound inside
 * addSocketServer and a bind failure is thrown from there.
 */
package dorvetix.common.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 描述：
 *   SocketServer 管理类
 */

public class SocketManager extends Thread
{
    private Hashtable       hs_socketserver = new Hashtable();
    private ServerManager   servermanager   = null;
    
    /**
     * 构造函数
     */
    public SocketManager( ServerManager servermanager )
    {
        this.servermanager = servermanager;
    }
    
    /**
     *  添加端口服务
     *  @param int port 
     */
    public void addSocketServer( int port ) throws Exception
    {
        // A port of 0 or below, or one already registered, is ignored without error.
        if ( port <= 0 ){
            return;
        }
        
        String str_port = String.valueOf( port );
        
        if ( hs_socketserver.containsKey( str_port ) ){
            return;
        }
        
        SocketServer ss = new SocketServer( servermanager, port );
        hs_socketserver.put( str_port, ss );
        
    }
    
    /**
     * 注销服务
     * @param int port 
     */
    public void subSocketServer( int port )
    {
    }
    
    /**
     * 线程的启动方法
     */
    public void run()
    {
        try
        {
            // Only servers added before start() are started, and this thread ends once each has
            // been started.
            Enumeration xenum = hs_socketserver.elements();
            SocketServer socketserver = null;
            while( xenum.hasMoreElements() )
            {
                socketserver = (SocketServer)xenum.nextElement();
                socketserver.start();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
