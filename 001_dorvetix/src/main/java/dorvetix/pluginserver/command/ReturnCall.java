/*
 * Streams finished call results to a client until a write fails. An entry with index 4 and result
 * 0 is sent as "*\r\n4\r\n0\r\n\r\n". When the queue is empty, a '**' keep-alive is written
 * instead.
 */
package dorvetix.pluginserver.command;

import java.io.InputStream;
import java.io.OutputStream;

public class ReturnCall
{
	public static void process(InputStream is, OutputStream os)
	{
		byte[] bsNoop = "**\r\n".getBytes();
		byte[] bsReturn = null;
		PluginCall pc = null;
		StringBuffer sbReturn = null;

		try
		{
			while(true)
			{
				//获取待返回的请求
				synchronized(PluginProcessCommand.m_alPluginReturn)
				{
					if(PluginProcessCommand.m_alPluginReturn.size() == 0)
					{
						os.write(bsNoop);
						// A worker's notify can end this wait early. Otherwise the keep-alive
						// repeats about every three seconds.
						PluginProcessCommand.m_alPluginReturn.wait(3000);//3 second
						continue;
					}
					pc = (PluginCall)PluginProcessCommand.m_alPluginReturn.remove(0);
				}

				sbReturn = new StringBuffer();
				sbReturn.append("*\r\n");
				sbReturn.append(String.valueOf(pc.m_iThreadIndex) + "\r\n");
				sbReturn.append(String.valueOf(pc.m_iReturn) + "\r\n");
				sbReturn.append("\r\n");
				bsReturn = sbReturn.toString().getBytes();
				os.write(bsReturn);
				os.flush();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}
}
