/*
 * Runs as a worker that sleeps until runAction assigns a call. It passes the three parameters to
 * InterfaceCall.doAction and stores the result on the call. It then posts the call to the shared
 * result queue and rejoins the dispatcher's idle pool.
 */
package dorvetix.pluginserver.command;

import dorvetix.api.InterfaceCall;

public class ProcessThread extends Thread
{
	public PluginCall m_PC = null;
	private ProcessMainThread m_PMT = null;
	public ProcessThread(ProcessMainThread pmt)
	{
		m_PMT = pmt;
	}
	public void runAction(PluginCall pc)
	{
		m_PC = pc;
		synchronized(this)
		{
			this.notify();
		}
	}

	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				try
				{
					// Looping on m_PC means a wakeup without an assigned call simply waits again.
					while(m_PC == null)
						this.wait();
				}
				catch(Exception e)
				{
					continue;
				}
			}

			String[] args = new String[3];
			args[0] = m_PC.m_sParam1;
			args[1] = m_PC.m_sParam2;
			args[2] = m_PC.m_sParam3;
			int iRet = InterfaceCall.doAction(args);

			m_PC.m_iReturn = iRet;

			synchronized(PluginProcessCommand.m_alPluginReturn)
			{
				PluginProcessCommand.m_alPluginReturn.add(m_PC);
				PluginProcessCommand.m_alPluginReturn.notify();
			}

			//返回
			m_PC = null;
			m_PMT.addFreeThread(this);
		}
	}
}
