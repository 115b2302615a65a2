package dorvetix.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains an output stream of a child process until it ends, printing each line with the caller
 * and stream names (see Util.exec).
 */
public class ProcessMonitor implements Runnable
{
	private InputStream m_in;
	private String m_sCaller;
	private String m_sTag;

	public ProcessMonitor(InputStream in, String caller, String tag)
	{
		m_in = in;
		m_sCaller = caller;
		m_sTag = tag;
	}

	/**
	 * Reads to the end of the stream, since a child blocks once its output pipe is full. Lines are
	 * decoded with the platform default charset.
	 */
	public void run()
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(m_in));
			String sLine = null;
			while ((sLine = br.readLine()) != null)
			{
				System.out.println(new StringBuffer(m_sCaller).append(" ").append(m_sTag).append(": ").append(sLine).toString());
			}
			br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
