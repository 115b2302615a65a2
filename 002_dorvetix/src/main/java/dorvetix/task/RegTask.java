package dorvetix.task;

import dorvetix.util.UserAccount;

/**
 * One pending self-registration: the account RegUser built from the form, waiting for an
 * administrator to approve it (type=mregtaskagree).
 */
public class RegTask
{
	/**
	 * username and m_domain are the key that AllTask.TMReg.find matches on.
	 */
	public UserAccount m_ua;
}
