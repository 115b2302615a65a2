package dorvetix.job;

/**
 * Starts the background job threads of the web application. MailMain calls startAllJob at the
 * end of its first-request setup. Each job reads its own settings on every pass and only sleeps
 * while it is disabled, so both are always started.
 */
public class JobManager
{
	private static boolean m_bStarted = false;

	/**
	 * Starts the scheduled-send job and the SMS spool job once. Later calls do nothing.
	 */
	public static synchronized void startAllJob()
	{
		// The flag under the class lock starts the threads once, even when several first requests
		// call at the same time.
		if (m_bStarted)
			return;
		m_bStarted = true;

		new SendSomeTime().start();
		new SendSMS().start();
	}
}
