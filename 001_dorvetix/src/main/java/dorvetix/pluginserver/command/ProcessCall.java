/*
 * Reads call requests line by line until the stream fails, and queues each complete one for the
 * dispatcher. A '**' line is a keep-alive. A '*' line opens a frame of index, three parameters and
 * a closing '*'.
 */
package dorvetix.pluginserver.command;

import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.common.util.Util;

public class ProcessCall
{
	public static final int PI_STATE_NOOP = 1;
	public static final int PI_STATE_START = 2;
	public static final int PI_STATE_END = 3;

	public static void process(InputStream is, OutputStream os)
	{
		byte[] bs = null;
		String strCommand = "";
		int iState = 0;//0-I AM COMING,1-NO,2-START,3-END

		try
		{
			while(true)
			{
				bs = Util.readLine(is);
				strCommand = new String(bs);
				if(strCommand.equals("**"))
				{
					iState = PI_STATE_NOOP;
					continue;
				}
				if(strCommand.equals("*"))
				{
					iState = PI_STATE_START;

					PluginCall pc = new PluginCall();
					bs = Util.readLine(is);
					strCommand = new String(bs);
					try
					{
						pc.m_iThreadIndex = Integer.parseInt(strCommand);
					}
					catch(Exception ie)
					{
						ie.printStackTrace();
						// A non-numeric index drops the frame, and the loop reads onward; the
						// parameter lines that follow are then taken as ordinary command lines and
						// ignored.
						continue;
					}
					bs = Util.readLine(is);
					strCommand = new String(bs);
					pc.m_sParam1 = strCommand;
					bs = Util.readLine(is);
					strCommand = new String(bs);
					pc.m_sParam2 = strCommand;
					bs = Util.readLine(is);
					strCommand = new String(bs);
					pc.m_sParam3 = strCommand;
					bs = Util.readLine(is);
					strCommand = new String(bs);
					// If the fifth line is not '*', the call is discarded, and that line is not
					// rechecked as the start of a new frame.
					if(strCommand.equals("*"))
					{
						iState = PI_STATE_END;
						synchronized(PluginProcessCommand.m_alPluginCall)
						{
							PluginProcessCommand.m_alPluginCall.add(pc);
							// Wakes the dispatcher if it is blocked on an empty queue.
							PluginProcessCommand.m_alPluginCall.notify();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
