package dorvetix.common.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.common.server.command.ProcessCommand;

/**
 * ServerManager 类定义方法 service() 完成处理 Socket 请求的操作
 * 在 Connection 对象里调用
 */
public class ServerManager
{
    /**
     * Must be assigned before any request arrives; it is used without a null check.
     */
    public ProcessCommand   m_PC            = null;
    
    
    /** Creates a new instance of servermanager. */
    public ServerManager()
    {
    }
    
    /**
     * 处理 Socket 请求
     */
    public void service( Socket socket ) throws Exception
    {
        try
        {
            InputStream in = socket.getInputStream();
            OutputStream out= socket.getOutputStream();
            m_PC.process( in, out );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // Rethrown after printing so the calling Connection still reaches its close and
            // return-to-pool steps.
            throw e;
        }
    }
}
