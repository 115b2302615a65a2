/*
 * Server side of the same API: each doX method parses a request built by R_MessageAdmin, reads its
 * fields by request.property paths, calls MessageAdmin or the Message sender, and returns the
 * reply text. A null return means the request XML could not be parsed. Count, ID-list and send
 * replies are small XML documents with a <result> element, while the message fetch reply is a
 * status character followed by the raw message, matching what the client's getMessage expects.
 */
package dorvetix.api.remote.message;

import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.mime.Message;
import dorvetix.util.ConfParam;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;

public class R_MessageAdmin_Server extends R_MessageAdmin
{
	/**
	 * Always reports "ok"; whatever MessageAdmin.getMsgCount returns is put into <messagecount> as
	 * is.
	 */
	public static String doGetMessageCount(String strXml)
	{
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1)
		{
			return null;
		}

		String domain = tempCF.GetParamString("request.property.domain");
		String user = tempCF.GetParamString("request.property.username");
		String foldername = tempCF.GetParamString("request.property.foldername");

		int iCount = MessageAdmin.getMsgCount(domain, user, foldername);
		String strReturn = new StringBuffer("<response><result>ok</result><messagecount>")
		        .append(iCount).append("</messagecount></response>").toString();
		return strReturn;
	}

	public static String doGetMessageIDList(String strXml)
	{
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1)
		{
			return null;
		}

		String domain = tempCF.GetParamString("request.property.domain");
		String user = tempCF.GetParamString("request.property.username");
		String foldername = tempCF.GetParamString("request.property.foldername");
		// Missing or non-numeric from/count values are converted by Util.getInt4String like any
		// other text.
		int iFrom = Util.getInt4String(tempCF.GetParamString("request.property.from"));
		int iCount = Util.getInt4String(tempCF.GetParamString("request.property.count"));

		ArrayList hsMsg = MessageAdmin.getMsgList(domain, user, foldername, iFrom, iCount, 0, true);

		String strReturn = null;
		// A null list from MessageAdmin is the only case reported as "fail".
		if (hsMsg == null)
		{
			strReturn = "<response><result>fail</result></response>";
			return strReturn;
		}

		int iSize = hsMsg.size();
		Message tempMsg = null;
		StringBuffer sbReturn = new StringBuffer();

		sbReturn.append("<response><result>ok</result>");

		// One self-closing element per message, e.g. <message messageid="42"/>, which the client
		// reads back by its messageid attribute.
		for (int k = 0; k < iSize; k++)
		{
			tempMsg = (Message)hsMsg.get(k);
			sbReturn.append("<message messageid=\"");
			sbReturn.append(tempMsg.m_iMsgid);
			sbReturn.append("\"/>");
		}

		sbReturn.append("</response>");
		strReturn = sbReturn.toString();
		return strReturn;
	}

	public static String doGetMessage(String strXml)
	{
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1)
		{
			return null;
		}

		String domain = tempCF.GetParamString("request.property.domain");
		String user = tempCF.GetParamString("request.property.username");
		String foldername = tempCF.GetParamString("request.property.foldername");
		String messageid = tempCF.GetParamString("request.property.messageid");

		StringBuffer sbReturn = new StringBuffer();

		try
		{
			byte[] bsTemp = MessageAdmin.getMsgOrg(domain, user, foldername, messageid);

			if (bsTemp == null)
			{
				// "1" signals a missing message; the client accepts only a leading '0'.
				sbReturn.append("1");
			}
			else
			{
				sbReturn.append("0");
				// Decoding as ISO-8859-1 gives one char per byte, so the message bytes are carried
				// unchanged after the status char.
				sbReturn.append(new String(bsTemp, "iso_8859-1"));
			}
		}
		catch (Exception ex)
		{
			// After an exception the partly built reply is returned; if it is empty, the client's
			// getMessage returns -1 on its length check.
			ex.printStackTrace();
		}

		return sbReturn.toString();

	}

	public static String doSendMessage(String strXml)
	{
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1)
		{
			return null;
		}

		String domain = tempCF.GetParamString("request.property.domain");
		String user = tempCF.GetParamString("request.property.username");
		String to = tempCF.GetParamString("request.property.to");
		String subject = tempCF.GetParamString("request.property.subject");
		String body = tempCF.GetParamString("request.property.body");

		// The usehtml flag is optional: when absent it counts as false, and any case of "true"
		// turns it on.
		String usehtml = tempCF.GetParamString("request.property.usehtml");
		boolean bUseHtml = false;
		if (usehtml == null)
		{
			usehtml = "false";
		}

		if (usehtml.toLowerCase().equals("true"))
		{
			bUseHtml = true;
		}

		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);

		tempMsg.m_SendCharset = SysConts.New_InCharSet;

		if (tempMsg.m_hsOtherHeader == null)
		{
			tempMsg.m_hsOtherHeader = new Hashtable();
		}

		tempMsg.setBody(body);
		// The sender is built as user@domain and used for both from fields.
		tempMsg.setFrom(new StringBuffer(String.valueOf(user)).append("@").append(domain).toString());
		tempMsg.setFromUser(new StringBuffer(String.valueOf(user)).append("@").append(domain).toString());
		tempMsg.setSubject(subject);
		tempMsg.setTo(to);
		tempMsg.setRealTo(to);

		// Temp and spool locations come from the shared server config, and sending uses MailMain's
		// default mail server object.
		String spoolpath = MailMain.s_config.getSpoolLocalPath();
		String temppath = MailMain.s_config.getServerTempPath();

		tempMsg.SendMsg(MailMain.m_defaultMs, temppath, spoolpath, domain, Message.SENDTYPE_SENDMAIL, bUseHtml, "api");

		StringBuffer sbReturn = new StringBuffer();

		// The reply is "ok" whenever the request parsed; nothing from SendMsg is reflected in it.
		sbReturn.append("<response><result>ok</result>");
		sbReturn.append("</response>");
		String strReturn = sbReturn.toString();
		return strReturn;
	}
}
