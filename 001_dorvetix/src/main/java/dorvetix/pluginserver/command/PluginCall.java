/*
 * Holds one queued call: the client's index, three parameters and the integer result.
 */
package dorvetix.pluginserver.command;

public class PluginCall
{
	public int m_iThreadIndex = -1;
	public int m_iReturn = 0;
	public String m_sParam1 = null;
	public String m_sParam2 = null;
	public String m_sParam3 = null;
}
