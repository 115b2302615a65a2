/*
 * Reads one type byte from each connection. It passes the rest of the stream to ProcessCall for
 * '1' (requests) or to ReturnCall for '2' (results); any other byte is ignored. The two static
 * lists are the shared call and result queues.
 */
package dorvetix.pluginserver.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import dorvetix.common.server.command.ProcessCommand;

//处理客户端接入的命令
public class PluginProcessCommand implements ProcessCommand
{
	public static ArrayList m_alPluginCall = new ArrayList();
	public static ArrayList m_alPluginReturn = new ArrayList();

	public void process(InputStream is, OutputStream os)
	{
		byte[] bsType = new byte[1];
		int iRead;
		try
		{
			iRead = is.read(bsType);
			if(iRead < 1)
			{
				// End of stream before any byte arrived, so nothing is answered.
				return;
			}
			if(bsType[0] == 0x31)// '1'
			{//命令
				ProcessCall.process(is, os);
			}
			else if(bsType[0] == 0x32)// '2'
			{//查询结果返回
				ReturnCall.process(is, os);
			}
		}
		catch(Exception e)
		{}
	}
}
