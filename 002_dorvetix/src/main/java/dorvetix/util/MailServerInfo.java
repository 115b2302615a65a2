/*
 * Fetches key/value information about the mail server through a control Session in init and serves
 * three of the values by name, each as an empty string when absent.
 */
package dorvetix.util;

import java.util.Hashtable;

import dorvetix.control.GetMailServerInfo;
import dorvetix.control.LoginRequest;
import dorvetix.control.Session;
import dorvetix.web.MailMain;

/**
存储邮件服务器信息的对象
*/
public class MailServerInfo 
{
	private Hashtable m_hsAttr = new Hashtable();

	public void init()
	{
		Session ses = new Session();
		// A nonzero result from open or from either request leaves m_hsAttr untouched, so every
		// getter then returns an empty string.
		int iRet = ses.open(	MailMain.s_config.s_CTRL_SERVER_IP, 
								MailMain.s_config.i_CTRL_PORT,
								MailMain.s_config.s_CTRL_USERNAME,
								MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet != 0)
			return;
		
		StringBuffer sbReturn = new StringBuffer();
        LoginRequest lr = new LoginRequest();
		iRet = ses.execute(lr, sbReturn);
		String strReturn = "";
		if (iRet == 0)
		{
            GetMailServerInfo gmsi = new GetMailServerInfo();
			// The same sbReturn is reused, so any text the login request wrote to it comes before
			// the server info.
			iRet = ses.execute(gmsi, sbReturn);
			if (iRet == 0)
				strReturn = sbReturn.toString();
		}
		ses.close();

		if (!strReturn.equals(""))
		{
			String[] strInfos = strReturn.split("\r\n");
			String[] strPairs = null;
			for (int i = 0; i < strInfos.length; i++)
			{
				// Each line is "key::value"; lines without "::" are skipped and anything after a
				// second "::" is dropped.
				strPairs = strInfos[i].split("::");
				if ((strPairs == null) || (strPairs.length < 2))
					continue;
				m_hsAttr.put(strPairs[0], strPairs[1]);
			}
		}			
	}

	public String getMailServerVersion()
	{
		String strValue = (String)m_hsAttr.get("mailserverversion");
		if (strValue == null)
			strValue = "";
		return strValue;
	}

	public String getMaildir()
	{
		String strValue = (String)m_hsAttr.get("maildir");
		if (strValue == null)
			strValue = "";
		return strValue;
	}
	public String getMailpath()
	{
		String strValue = (String)m_hsAttr.get("mailpath");
		if (strValue == null)
			strValue = "";
		return strValue;
	}

}
