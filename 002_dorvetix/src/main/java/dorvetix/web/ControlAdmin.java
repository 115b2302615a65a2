/*
 * Sends commands to the mail server's control service over a dorvetix.control Session. Each method
 * opens a session with the address, port and credentials from MailMain.s_config and executes a
 * LoginRequest. Only when login returns 0 does it execute its one command and return the buffer's
 * text. A failed open, or a non-zero return from login or the command, yields an empty string.
 * Each method closes the session before its normal return once the open has succeeded. The methods
 * taking arrays return "FAIL" for null or empty input without connecting.
 */
package dorvetix.web;

import dorvetix.control.AddSmartSpamIP;
import dorvetix.control.DelSmartSpamIP;
import dorvetix.control.DeleteQueue;
import dorvetix.control.GetQueue;
import dorvetix.control.GetSmartSpamIP;
import dorvetix.control.LoginRequest;
import dorvetix.control.Session;

public class ControlAdmin 
{
	/**
	 * iQueueType goes unchanged into GetQueue, and the reply text is returned as it is.
	 */
	public static String getQueue(int iQueueType)
	{
		Session ses=new Session();
		int iRet=ses.open(MailMain.s_config.s_CTRL_SERVER_IP,MailMain.s_config.i_CTRL_PORT,MailMain.s_config.s_CTRL_USERNAME,MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet!=0)
		{
			return "";
		}
		StringBuffer sbReturn=new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet=ses.execute(lr,sbReturn);
		String strReturn="";
		if (iRet==0)
		{
			GetQueue gq=new GetQueue(iQueueType);
			iRet=ses.execute(gq,sbReturn);
			if (iRet==0)
			{
				strReturn=sbReturn.toString();
			}

		}
		ses.close();
		
		return strReturn;
	}
	
	public static String deleteQueue_msgid(int iQueueType, String[] ssMsgids)
	{
		if (ssMsgids==null) return "FAIL";
		if (ssMsgids.length==0) return "FAIL";
		Session ses=new Session();
		int iRet=ses.open(MailMain.s_config.s_CTRL_SERVER_IP,MailMain.s_config.i_CTRL_PORT,MailMain.s_config.s_CTRL_USERNAME,MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet!=0)
		{
			return "";
		}
		StringBuffer sbReturn=new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet=ses.execute(lr,sbReturn);
		String strReturn="";
		// Each id becomes a condition with a "Message-ID:" prefix, so "abc@host" is sent as
		// "Message-ID:abc@host". The conditions are built even when login failed, but they are
		// sent only after a successful login.
		String ssConds[]=new String[ssMsgids.length];
		for (int i=0; i< ssMsgids.length; i++)
		{
			ssConds[i]= "Message-ID:"+ssMsgids[i];
		}
		if (iRet==0)
		{
			DeleteQueue dq=new DeleteQueue(iQueueType, ssConds);
			iRet=ses.execute(dq,sbReturn);
			if (iRet==0)
			{
				strReturn=sbReturn.toString();
			}

		}
		ses.close();
		
		return strReturn;
	}
	
	public static String getSmartSpamIP()
	{
		Session ses=new Session();
		int iRet=ses.open(MailMain.s_config.s_CTRL_SERVER_IP,MailMain.s_config.i_CTRL_PORT,MailMain.s_config.s_CTRL_USERNAME,MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet!=0)
		{
			return "";
		}
		StringBuffer sbReturn=new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet=ses.execute(lr,sbReturn);
		String strReturn="";
		if (iRet==0)
		{
			GetSmartSpamIP gssip=new GetSmartSpamIP();
			iRet=ses.execute(gssip,sbReturn);
			if (iRet==0)
			{
				strReturn=sbReturn.toString();
			}

		}
		ses.close();
		
		return strReturn;
	}
	
	/**
	 * The whole array goes in one AddSmartSpamIP command, so a single non-zero return yields an
	 * empty string for all the addresses.
	 */
	public static String addSmartSpamIP(String[] ssIPs)
	{
		if (ssIPs==null) return "FAIL";
		if (ssIPs.length==0) return "FAIL";
		Session ses=new Session();
		int iRet=ses.open(MailMain.s_config.s_CTRL_SERVER_IP,MailMain.s_config.i_CTRL_PORT,MailMain.s_config.s_CTRL_USERNAME,MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet!=0)
		{
			return "";
		}
		StringBuffer sbReturn=new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet=ses.execute(lr,sbReturn);
		String strReturn="";
		if (iRet==0)
		{
			AddSmartSpamIP assip=new AddSmartSpamIP(ssIPs);
			iRet=ses.execute(assip,sbReturn);
			if (iRet==0)
			{
				strReturn=sbReturn.toString();
			}

		}
		ses.close();
		
		return strReturn;
	}
	
	/**
	 * Mirrors addSmartSpamIP, sending every address in one DelSmartSpamIP command.
	 */
	public static String delSmartSpamIP(String[] ssIPs)
	{
		if (ssIPs==null) return "FAIL";
		if (ssIPs.length==0) return "FAIL";
		Session ses=new Session();
		int iRet=ses.open(MailMain.s_config.s_CTRL_SERVER_IP,MailMain.s_config.i_CTRL_PORT,MailMain.s_config.s_CTRL_USERNAME,MailMain.s_config.s_CTRL_PASSWORD);
		if (iRet!=0)
		{
			return "";
		}
		StringBuffer sbReturn=new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet=ses.execute(lr,sbReturn);
		String strReturn="";
		if (iRet==0)
		{
			DelSmartSpamIP dssip=new DelSmartSpamIP(ssIPs);
			iRet=ses.execute(dssip,sbReturn);
			if (iRet==0)
			{
				strReturn=sbReturn.toString();
			}

		}
		ses.close();
		
		return strReturn;
	}
}
