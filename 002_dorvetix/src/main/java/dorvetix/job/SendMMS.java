package dorvetix.job;

import dorvetix.mobile.mms.SampleSendMMS;

/**
 * Holds the MMS sender. MailMain replaces it with an instance of the class named by the
 * WM_MMS_SENDCLASS setting; if that class cannot be loaded, the sample sender stays in place.
 */
public class SendMMS
{
	/**
	 * Public and non-final so MailMain can replace it; the sample sender is the default.
	 */
	public static dorvetix.mobile.mms.SendMMS m_SendMMS = new SampleSendMMS();
}
