package dorvetix.common.server;

import java.net.ServerSocket;
import java.net.Socket;

import dorvetix.common.util.SysConf;

/**
 * 描述：
 *  Socket 服务控制类，是 java.lang.Thread 对象扩充。
 */

public class SocketServer extends Thread{
    
    private int port       = 80;
    private SocketPool socketpool = null;
    private ServerSocket serversocket;
    
    /**
     * 构造函数
     * @param servermanager 处理请求的 ServerManager 对象
     * @param port          端口号
     */
    public SocketServer( ServerManager servermanager, int port )
    throws Exception
    {
        this.port   = port;
        // The pool size and backlog are both fixed at 10 here; a later setPort does not rebind the
        // socket.
        socketpool = new SocketPool( 10, servermanager );
        // 激活服务
        serversocket = new ServerSocket( port, 10 );
    }
    
    /**
     * 设置程序运行端口号
     * @param p 指定端口号
     */
    public void setPort( int p )
    {
        if (p <= 0)
            return;
        port = p;
    }
    
    /**
     * 返回程序运行端口号
     * @return int : 返回程序运行的端口号
     */
    public int getPort()
    {
        return port;
    }
    
    /**
     * 线程的启动方法
     */
    public void run()
    {   
        try
        {
            // The consumer thread starts before accepting so queued sockets are handed on as soon
            // as they arrive.
            socketpool.start();
            
            Socket sk = null;
            
            System.out.println( "listen on:" + port);
            
            while ( !Controller.m_bEnd )
            {
                sk = null;
                try
                {
                    sk = serversocket.accept();//接收ClientSocket连接请求
                    // net_timeout is in seconds; e.g. 30 gives a 30000 ms read timeout per client
                    // socket.
                    sk.setSoTimeout( SysConf.net_timeout * 1000 );
                    socketpool.addSocket( sk );//将请求Socket 添加到 socketpool 队列中 
                }
                catch ( Exception e )
                {
                    // A failed client connection is closed; the loop goes on listening.
                    e.printStackTrace();
                    try { if ( sk != null ) sk.close(); } catch ( Exception e1 ) {}
                }
            }
            serversocket.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
