/*
 * Client side of a remote message API: each public method checks its arguments, builds an XML
 * request, sends it through Env.executeRequest and turns the reply into an int status, where 0 or
 * a count means success and -1 means failure. Count, ID-list and send replies are XML parsed with
 * ConfParam and must carry response.result other than "fail". A GetMessage reply is raw bytes
 * instead: one status byte, then the message, which is written to a file. The two private encoders
 * produce the requests that R_MessageAdmin_Server reads back by the same element paths.
 */
package dorvetix.api.remote.message;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.api.remote.Env;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class R_MessageAdmin
{
	/**
	 * Sent as the <class> element and passed to executeRequest with each ACTION_ name, which also
	 * fills the <action> element.
	 */
	public static String	m_classname	                    = "R_MessageAdmin";
	public static String	ACTION_GetMessageCount	        = "GetMessageCount";
	public static String	ACTION_GetMessageIDList	        = "GetMessageIDList";
	public static String	ACTION_GetMessage		        = "GetMessage";
	public static String	ACTION_SendMessage		        = "SendMessage";

	/**
	 * Returns the server's message count for the folder, -1 on bad arguments or a failed or
	 * unparsable reply.
	 */
	public static int getMessageCount(Env env, String domainname, String username, String foldername)
	{
		if ((domainname == null) || (username == null) || (foldername == null))
		{
			return -1;
		}

		String strXml = encodeRequestXml(ACTION_GetMessageCount,
		        domainname, username, foldername, 0, 0, null);

		if (strXml == null)
		{
			return -1;
		}

		ByteBuffer bbReturn = new ByteBuffer();

		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetMessageCount, bbReturn);

		// Unlike the other methods, a nonzero code from executeRequest is passed back unchanged,
		// so callers may see codes other than -1.
		if (iRet != 0)
		{
			return iRet;
		}

		String strReturn = null;
		try
		{
			// ISO-8859-1 maps each byte to exactly one char, so the reply bytes reach the parser
			// unaltered.
			strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
		}
		catch (Exception ex)
		{}

		ConfParam tempCF = new ConfParam();
		// A return of 1 from OpenString is treated as a parse failure.
		if (tempCF.OpenString(strReturn) == 1)
		{
			return -1;
		}

		strReturn = tempCF.GetParamString("response.result");
		if (strReturn.equals("fail"))
		{
			return -1;
		}

		String strCount = tempCF.GetParamString("response.messagecount");
		// The count text comes from the server's <messagecount> element.
		iRet = Util.getInt4String(strCount);

		return iRet;

	}

	/**
	 * Appends message IDs to alRet, which is not cleared first, so earlier entries stay; iFrom and
	 * iCount are passed through to the server as the window to list.
	 */
	public static int getMessageIDList(Env env, String domainname, String username, String foldername, int iFrom,
	        int iCount, ArrayList alRet)
	{
		if ((domainname == null) || (username == null) || (foldername == null))
		{
			return -1;
		}
		if (alRet == null)
		{
			return -1;
		}

		String strXml = encodeRequestXml(ACTION_GetMessageIDList, domainname,
		        username, foldername, iFrom, iCount, null);

		if (strXml == null)
		{
			return -1;
		}

		ByteBuffer bbReturn = new ByteBuffer();

		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetMessageIDList, bbReturn);

		if (iRet != 0)
		{
			return -1;
		}

		String strReturn = null;
		try
		{
			strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
		}
		catch (Exception ex)
		{}

		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
		{
			return -1;
		}

		strReturn = tempCF.GetParamString("response.result");
		if (strReturn.equals("fail"))
		{
			return -1;
		}

		Vector vtMessageid = null;

		vtMessageid = tempCF.GetParamVt("response.message");

		Enumeration enumParam = vtMessageid.elements();
		Param tempParam = null;
		String strTemp = null;

		// Each response.message entry carries its ID in the messageid attribute, e.g. <message
		// messageid="42"/> adds "42".
		while (enumParam.hasMoreElements())
		{
			tempParam = (Param) enumParam.nextElement();
			strTemp = tempParam.getAttribte("messageid");
			alRet.add(strTemp);
		}

		return 0;
	}

	/**
	 * Fetches one raw message into a file under tempPath and, on success only, puts that file's
	 * path in messageFile.
	 */
	public static int getMessage(Env env, String domainname, String username, String foldername, String messageID,
	        String tempPath, StringBuffer messageFile)
	{

		if ((domainname == null) || (username == null) || (foldername == null) || (messageID == null))
		{
			return -1;
		}

		if ((tempPath == null) || (messageFile == null))
		{
			return -1;
		}

		String strXml = encodeRequestXml(ACTION_GetMessage, domainname, username,
		        foldername, 0, 0, messageID);

		if (strXml == null)
		{
			return -1;
		}

		ByteBuffer bbReturn = new ByteBuffer();

		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetMessage, bbReturn);

		if (iRet != 0)
		{
			return -1;
		}

		if (bbReturn.length() == 0)
		{
			return -1;
		}

		// first byte is the status flag: '0' is followed by the raw message, anything else is a failure
		byte[] bsReturn = bbReturn.getBuffer();
		// A first byte of '0' is followed by the raw message; the server sends '1' when the
		// message is not found.
		if (bsReturn[0] != '0')
		{
			return -1;
		}

		// For example, tempPath "/tmp" and messageID "42" give "/tmp", the separator, then "42".
		String filename = new StringBuffer(tempPath).append(SysConts.FILE_SEPARATOR)
		        .append(messageID).toString();

		File fMsg = new File(filename);

		// RandomAccessFile in "rw" mode does not truncate an existing file, so without this delete
		// a longer older file would keep its trailing bytes.
		if (fMsg.exists())
		{
			fMsg.delete();
		}

		RandomAccessFile raf = null;

		try
		{
			raf = new RandomAccessFile(filename, "rw");
			// Offset 1 skips the status byte, so the file holds only the message.
			raf.write(bsReturn, 1, bsReturn.length - 1);
			raf.close();

			// The buffer is cleared first so it holds exactly one path.
			messageFile.setLength(0);
			messageFile.append(filename);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}

		return 0;

	}

	/**
	 * Sends a message from username@domainname; all text arguments must be non-null, and 0 is
	 * returned when the reply's result is not "fail".
	 */
	public static int sendMessage(Env env, String domainname, String username, String to, String subject, String body)
	{
		if ((domainname == null) || (username == null) || (to == null) || (subject == null))
		{
			return -1;
		}

		if (body == null)
		{
			return -1;
		}

		String strXml = encodeSendRequestXml(ACTION_SendMessage, domainname, username, to, subject, body);

		if (strXml == null)
		{
			return -1;
		}

		ByteBuffer bbReturn = new ByteBuffer();

		int iRet = env.executeRequest(strXml, m_classname, ACTION_SendMessage, bbReturn);

		if (iRet != 0)
		{
			return -1;
		}

		// An empty reply cannot hold a result element, so it counts as failure before parsing.
		if (bbReturn.length() == 0)
		{
			return -1;
		}

		String strReturn = null;
		try
		{
			strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
		}
		catch (Exception ex)
		{}

		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
		{
			return -1;
		}

		strReturn = tempCF.GetParamString("response.result");
		if (strReturn.equals("fail"))
		{
			return -1;
		}

		return 0;

	}

	/**
	 * Only the free-text fields to, subject and body go through Util.htmlspecialchars; username
	 * and domain are inserted as given.
	 */
	private static String encodeSendRequestXml(String actionname, String domainname, String username, String to,
	        String subject, String body)
	{
		StringBuffer sbXml = new StringBuffer();

		sbXml.append("<request>");
		sbXml.append(new StringBuffer("<class>").append(m_classname).append("</class>").toString());
		sbXml.append(new StringBuffer("<action>").append(actionname).append("</action>").toString());
		sbXml.append("<property>");
		sbXml.append("<username>");
		sbXml.append(username);
		sbXml.append("</username>");

		sbXml.append("<domain>");
		sbXml.append(domainname);
		sbXml.append("</domain>");

		sbXml.append("<to>");
		sbXml.append(Util.htmlspecialchars(to, false, false));
		sbXml.append("</to>");

		sbXml.append("<subject>");
		sbXml.append(Util.htmlspecialchars(subject, false, false));
		sbXml.append("</subject>");

		sbXml.append("<body>");
		sbXml.append(Util.htmlspecialchars(body, false, false));
		sbXml.append("</body>");

		sbXml.append("</property>");

		sbXml.append("</request>");

		return sbXml.toString();

	}

	/**
	 * Builds the folder request: <from> and <count> are added only for GetMessageIDList, and
	 * <messageid> only for GetMessage. With iFrom 10 and iCount 5 the property holds
	 * <from>10</from><count>5</count>. All values are inserted without escaping.
	 */
	private static String encodeRequestXml(String actionname, String domainname, String username, String foldername,
	        int iFrom, int iCount, String messageID)
	{

		StringBuffer sbXml = new StringBuffer();

		sbXml.append("<request>");
		sbXml.append(new StringBuffer("<class>").append(m_classname).append("</class>").toString());
		sbXml.append(new StringBuffer("<action>").append(actionname).append("</action>").toString());
		sbXml.append("<property>");
		sbXml.append("<username>");
		sbXml.append(username);
		sbXml.append("</username>");

		sbXml.append("<domain>");
		sbXml.append(domainname);
		sbXml.append("</domain>");

		sbXml.append("<foldername>");
		sbXml.append(foldername);
		sbXml.append("</foldername>");

		if (actionname.equals(ACTION_GetMessageIDList))
		{
			sbXml.append("<from>");
			sbXml.append(String.valueOf(iFrom));
			sbXml.append("</from>");
			sbXml.append("<count>");
			sbXml.append(String.valueOf(iCount));
			sbXml.append("</count>");
		}

		if (actionname.equals(ACTION_GetMessage))
		{
			sbXml.append("<messageid>");
			sbXml.append(messageID);
			sbXml.append("</messageid>");
		}

		sbXml.append("</property>");

		sbXml.append("</request>");

		return sbXml.toString();

	}

}
