/*
 * Implementations read from in and write to out; any exception propagates to the caller.
 */
package dorvetix.common.server.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 处理一个 Socket 连接上的请求
 */
public interface ProcessCommand
{
    public void process( InputStream in, OutputStream out ) throws Exception;
}
