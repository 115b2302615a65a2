/*
 * Dispatches queued calls to a fixed pool of ten worker threads. It takes the oldest call, then
 * the first idle worker, and hands the call over. Each worker rejoins the pool through
 * addFreeThread, which wakes the dispatcher if it is waiting.
 */
package dorvetix.pluginserver.command;

import java.util.ArrayList;

public class ProcessMainThread extends Thread
{
	private ArrayList m_alThreadPool = new ArrayList();

	public void run()
	{
		ProcessThread pt = null;
		synchronized(m_alThreadPool)
		{
			for(int i = 0; i < 10; i++)
			{
				pt = new ProcessThread(this);
				pt.start();
				m_alThreadPool.add(pt);
			}
		}
		
		PluginCall pc = null;
		while(true)
		{
			try
			{
				while(true)
				{
					//获取待执行的命令
					synchronized(PluginProcessCommand.m_alPluginCall)
					{
						if(PluginProcessCommand.m_alPluginCall.size() == 0)
						{
							PluginProcessCommand.m_alPluginCall.wait();
						}
						pc = (PluginCall)PluginProcessCommand.m_alPluginCall.remove(0);
					}

					//获取空闲线程
					synchronized(m_alThreadPool)
					{
						if(m_alThreadPool.size() == 0)
						{
							// With all ten workers busy, the dispatcher blocks here while holding
							// the call it has already taken, so later calls stay queued.
							m_alThreadPool.wait();
						}
						pt = (ProcessThread)m_alThreadPool.remove(0);
					}

					pt.runAction(pc);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	//添加空闲线程
	public void addFreeThread(Thread t)
	{
		synchronized(m_alThreadPool)
		{
			m_alThreadPool.add(t);
			m_alThreadPool.notify();
		}
	}
}
