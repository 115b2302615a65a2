/*
 * Reads and writes one stored mail message. Reading starts in Open, OpenProfile, OpenOrg,
 * OpenWhole or OpenWholeHref. Each opens the file and lets the head reader picked by m_iFormat
 * consume a format-specific head: a Maildir flag block, a spool envelope, or SMS or scheduled-send
 * key lines. Most then hand the rest to MimePart.ParseMime, close the file and fill the message
 * and receive dates, while OpenOrg returns the remaining raw bytes instead. Writing uses the
 * setters and addAttachFile, after which SendMsg builds an envelope plus MIME text in a temp
 * directory and moves it into a spool directory. Resend rebuilds such a file from an already
 * parsed message, and the header accessors, GetShowMsg and hasAttach all read the m_MimePart left
 * by a successful open.
 */
package dorvetix.mime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.util.Base64Decoder;
import dorvetix.util.Base64Encoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.FullMailAddress;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.QuotedPrintableDecoder;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.cache.ByteBufferPoolManager;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Fields used here but not declared here, such as m_MsgFileName, ParseType, m_TempAttachPath,
 * m_hsContentID, m_hsMimeAttach and m_bProfileAttach, come from MessageBase.
 */
public class Message extends MessageBase
{
	/**
	 * Values for m_iFormat; each open method compares against them to choose which head reader
	 * runs before MIME parsing, and MSG_MAIL means the file has no head at all.
	 */
	public static int MSG_MAIL = 0;
	public static int MSG_MAILDIR = 1;
	public static int MSG_SPOOLLOCAL = 2;
	public static int MSG_SPOOLQUEUE = 3;
	public static int MSG_SPOOLSMS = 4;
	public static int MSG_SENDSOMETIME = 5;

	/**
	 * Source file opened by the open methods; each of them closes it again before returning on its
	 * normal path, and Close closes it if still set.
	 */
	private RandomAccessFile m_Org_File = null;
	private RandomAccessFile m_To_File = null;
	/**
	 * Collects the raw lines of a Maildir head, up to but not including the line that starts with
	 * a dot.
	 */
	private ByteBuffer m_pszMaildirHead = new ByteBuffer();
	/**
	 * Collects the raw head lines of the spool-local, spool-queue, SMS and send-sometime formats
	 * alike; all four readers append here.
	 */
	private ByteBuffer m_pszSpoolLocalHead = new ByteBuffer();
	private ByteBuffer m_pszSpoolQueueHead = new ByteBuffer();

	/**
	 * Chosen once in the constructor and read by every open method to pick the head reader.
	 */
	public int m_iFormat = 0;

	/**
	 * Message identifier; OpenProfile sets it to the file's base name, SendMsg to the generated
	 * spool file name, and parseMailDate reads its part before the first dot as a timestamp.
	 */
	public String m_iMsgid = "";
	public String m_Mbtype = "";
	public String m_Mbid = "0";
	public int m_iMailFlag = 0;
	/**
	 * Number of bytes the head reader consumed, so the MIME content starts at this offset; zero
	 * for MSG_MAIL.
	 */
	public long m_i_MsgStart = 0;

	/**
	 * Root of the parsed MIME tree; null until an open method has parsed the file, and every
	 * getter, hasAttach, GetShowMsg and Resend dereferences it.
	 */
	public MimePart m_MimePart = null;
	public String m_ShowCharset = "";
	public long m_lMsgSize = 0;
	public String m_cFromUser = "";
	public String m_cFrom = "";
	public String m_cTo = "";
	public String m_cCc = "";
	public String m_cBcc = "";
	public Date m_SendSomeTimeDate = null;
	/**
	 * Envelope recipient list, separated by commas or semicolons, that SendMsg turns into RCPT TO
	 * lines; m_cTo only feeds the To header and X-TM line.
	 */
	public String m_cRealTo = "";
	public String m_cSubject = "";
	public String m_cBody = "";
	/**
	 * Charset used to turn the body, subject, sender name and attachment names into bytes before
	 * encoding them.
	 */
	public String m_SendCharset = SysConts.New_InCharSet;
	public int m_iMsgUID = 0;
	public String m_showContentSubType = "";
	/**
	 * Attachments to send: the key is the on-disk path that is opened and measured, the value is
	 * the name written into the MIME headers. Hashtable order decides the order of parts.
	 */
	public Hashtable m_cFileName = new Hashtable();
	/**
	 * Extra headers that SendMsg writes as "key: value" lines without any encoding.
	 */
	public Hashtable m_hsOtherHeader = null;
	public Date m_MessageDate = new Date();
	public Date m_ReceviceDate = new Date();
	/**
	 * Set to 1 when the displayed text part has subtype html, so callers can render it as HTML.
	 */
	public int m_iShowType = 0;

	/**
	 * Key/value pairs from an SMS spool head, filled by ReadSMSHead.
	 */
	public Hashtable m_htSMSHeader = null;
	public Hashtable m_htSendSomeTimeHeader = null;
	public String m_SMSText = "";
	/**
	 * Cleared by Open and OpenWhole when an SMS head's MESSAGE TYPE is not FILTER_MAIL, in which
	 * case m_SMSText holds the raw text instead of a MIME tree.
	 */
	public boolean m_bFILTER_MAIL = true;

	/**
	 * Manual check that calls splitMailLine and then opens a Maildir file and a spool-queue file
	 * through OpenProfile, printing any exception.
	 */
	public static void main(String[] args)
	{
		// This string is well under 512 characters, so splitMailLine returns it unchanged.
		String ssTo = "aaaaaeeeeedddddggggg";
		StringBuffer sb = splitMailLine(ssTo);
		ssTo = sb.toString();
		MailMain.s_config = new ServerConf();
		String strTempMsgFile = "E:\\temp\\accounts\\root\\postmaster\\Maildir\\new\\146646431268_7444_devbox.example";
		Message tempMsg = new Message(Message.MSG_MAILDIR);
		try
		{
			tempMsg.OpenProfile(strTempMsgFile, false);
			boolean hasAttach = tempMsg.hasAttach();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			tempMsg = new Message(Message.MSG_SPOOLQUEUE);
			tempMsg.m_iMsgid = "1124913585.32592.mailhost.example";
			tempMsg.m_Mbtype = new String("new");



			String sAttachTempPath = "e:\\temp";
			String sHrefAttachTempPath = "e:\\temp";
			tempMsg.OpenProfile(strTempMsgFile, false);
			HeaderPair hp = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");

			hp = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		int x = 0;
		x = 4;

	}

	/**
	 * Set by ReadMaildirHead when the second byte of the fourth head line is 0x53.
	 */
	public boolean m_bNotification = false;
	/**
	 * Overwrites one byte of the Maildir head in place. Any I/O error is swallowed, so the caller
	 * gets no sign of failure.
	 */
	public void WriteNotification(boolean bNotify)
	{

		try
		{
			RandomAccessFile raf1 = new RandomAccessFile(m_MsgFileName, "rw");
			// With the layout written by writeMaildirHeader (1 flag byte, a 4-byte UID, then
			// "\r\n", "R\r\n", "-----\r\n", "--------\r\n"), offset 0x12 = 18 is the second byte
			// of the "--------" line, the byte ReadMaildirHead checks for notification.
			raf1.seek(0x12);
			if (bNotify)
				raf1.writeByte((byte) 0x53);
			else
				raf1.writeByte((byte) 0x4E);
			raf1.close();

		}
		catch(Exception e)
		{

		}

	}
	/**
	 * Consumes the Maildir head: a flag byte, an integer UID in the configured byte order, then
	 * text lines up to one beginning with a dot. It leaves the file pointer at the MIME content
	 * and records that offset in m_i_MsgStart.
	 */
	private int ReadMaildirHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		int i = 1;
		try
		{
			// A flag of 0x52 sets m_iMailFlag to 1; writeMaildirHeader writes 0x4E for new mail
			// and 0x52 otherwise, and setRead rewrites this same byte.
			byte bMailFlag=  m_Org_File.readByte();
			if (bMailFlag==0x52)
				m_iMailFlag = 1;
			m_iMsgUID = Util.ReadOSInt(m_Org_File, MailMain.s_config
					.getOSEngian());

		}
		catch(Exception e)
		{
			// A short file returns here before m_i_MsgStart is updated, so it keeps its earlier
			// value.
			return 0;
		}
		// Accounts for the flag byte plus the four UID bytes that were read before any line.
		curpos += 5;
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs))
				!= null && szSpoolLine.length != 0)
		{
			curpos += szSpoolLine.length;
			// Only the fourth line is examined, and only when it is at least 8 bytes long; the
			// line lengths counted here include their line endings, as the dot check and
			// blank-line checks in the other readers rely on.
			if (i == 1)
			{

			}
			else if (i == 2)
			{

			}
			else if (i == 4)
			{if (szSpoolLine.length >= 8)
				if (szSpoolLine[1] == 0x53)
					m_bNotification = true;

			}

			// The dot line ends the head; its length has already been added to curpos, so the
			// offset points past it.
			if (szSpoolLine[0] == '.')
				break;
			m_pszMaildirHead.add(szSpoolLine, 0, szSpoolLine.length);
			i++;
		}

		// Example with the head from writeMaildirHeader: 5 + 2 + 3 + 7 + 10 + 3 = 30, so the MIME
		// content starts at byte 30.
		m_i_MsgStart = curpos;

		return 0;
	}
	/**
	 * Reads "key: value" lines up to the SPOOL_FILE_DATA_START marker into m_htSMSHeader. It also
	 * copies each raw line into m_pszSpoolLocalHead.
	 */
	private int ReadSMSHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		m_htSMSHeader = new Hashtable<String, String>();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs))
				!= null && szSpoolLine.length != 0)
		{
			curpos += szSpoolLine.length;
			String strTemp = new String(szSpoolLine);
			strTemp = StringUtil.supertrim(strTemp, "\r\n");
			if (strTemp.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);

			// Only the first two colon-separated tokens are kept, so "A: b: c" stores value "b"
			// and a line without a colon stores an empty value.
			StringTokenizer st = new StringTokenizer(strTemp, ":");
			String strKey = "";
			String strValue = "";
			if (st.hasMoreTokens())
				strKey = st.nextToken().trim();
			if (st.hasMoreTokens())
				strValue = st.nextToken().trim();
			// A repeated key replaces the earlier value.
			m_htSMSHeader.put(strKey, strValue);
		}

		m_i_MsgStart = curpos;
		return 0;
	}
	/**
	 * Skips a spool envelope ending at the first blank line (a line whose first byte is CR), which
	 * is the blank line SendMsg writes after the RCPT TO lines.
	 */
	private int ReadSpoolLocalHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs))
				!= null && szSpoolLine.length != 0)
		{
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
				break;
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
		}

		m_i_MsgStart = curpos;
		return 0;
	}
	/**
	 * Parses the head SendMsg writes for SENDTYPE_SENDSOMETIME: SOMETIME, MAIL FROM and RCPT TO
	 * lines up to a blank line. It then copies their values into m_SendSomeTimeDate, m_cFrom and
	 * m_cTo.
	 */
	private int ReadSendSomeTimeHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		m_htSendSomeTimeHeader = new Hashtable<String, String>();
		String strValue = "";
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs))
				!= null && szSpoolLine.length != 0)
		{
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
				break;

			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);

			String strTemp = new String(szSpoolLine);
			StringTokenizer st = new StringTokenizer(strTemp, ":");
			String strKey = "";
			strValue = "";
			if (st.hasMoreTokens())
				strKey = st.nextToken().trim();
			if (st.hasMoreTokens())
				strValue = st.nextToken().trim();
			m_htSendSomeTimeHeader.put(strKey, strValue);
		}

		m_i_MsgStart = curpos;

		// SOMETIME holds milliseconds since the epoch; a missing or non-numeric value falls back
		// to the current time, so the message counts as due now.
		strValue = (String) m_htSendSomeTimeHeader.get("SOMETIME");
		if (strValue != null)
		{
			try
			{
				m_SendSomeTimeDate = new Date(Long.parseLong(strValue));
			}
			catch(Exception e)
			{
				m_SendSomeTimeDate = new Date();
			}
		}
		else
		{
			m_SendSomeTimeDate = new Date();
		}

		// The value arrives as "<addr>" and supertrim drops the angle brackets; splitting on ":"
		// keeps only text before any further colon.
		strValue = (String) m_htSendSomeTimeHeader.get("MAIL FROM");
		if (strValue != null)
		{
			m_cFrom = strValue;
			m_cFrom = StringUtil.supertrim(m_cFrom, "<>");
		}

		// SendMsg can write several RCPT TO lines; since the table keeps one value per key, only
		// the last line's recipients end up in m_cTo.
		strValue = (String) m_htSendSomeTimeHeader.get("RCPT TO");
		if (strValue != null)
		{
			m_cTo = strValue;
			m_cTo = StringUtil.supertrim(m_cTo, "<>");
		}

		return 0;
	}

	/**
	 * Skips head lines until the SPOOL_FILE_DATA_START marker, comparing each line with its CR and
	 * LF trimmed.
	 */
	private int ReadSpoolQueueHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs))
				!= null && szSpoolLine.length != 0)
		{
			curpos += szSpoolLine.length;
			String strSpoolLine = new String(szSpoolLine);
			strSpoolLine = StringUtil.supertrim(strSpoolLine, "\r\n");
			if (strSpoolLine.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
		}

		m_i_MsgStart = curpos;

		return 0;
	}

	private void FreeHead()
	{

	}
	public int AddTail(MimePart pFromMP, String pszTail, int iLevel,
			int iMaxLevel)
	{
		return 0;
	}

	/**
	 * The format cannot change later; construct a new Message to read another kind of file.
	 */
	public Message(int iFormat)
	{
		m_iFormat = iFormat;
		m_Org_File = null;
		m_To_File = null;

		m_pszMaildirHead = new ByteBuffer();
		m_pszSpoolLocalHead = new ByteBuffer();
		m_pszSpoolQueueHead = new ByteBuffer();
	}

	/**
	 * Closes any open files; FreeHead has an empty body.
	 */
	public void Message_Finish()
	{
		Close();
		FreeHead();
	}

	/**
	 * Returns the message bytes after the format-specific head without MIME parsing, or null when
	 * the path is null or cannot be opened. The file is closed before returning.
	 */
	public byte[] OpenOrg(String pszMsgFile) throws Exception
	{

		if (pszMsgFile == null)
		{
			return null;
		}

		try
		{
			m_Org_File = new RandomAccessFile(pszMsgFile, "r");
		}
		catch(IOException IOE)
		{
			return null;
		}
		m_MsgFileName = new String(pszMsgFile);

		m_lMsgSize = m_Org_File.length();
		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
			return null;
		}

		// Marks which entry point opened the file: 1 here and in OpenProfile, 0 in Open, 2 in
		// OpenWhole and OpenWholeHref.
		ParseType = 1;

		FreeHead();

		m_To_File = null;

		if (m_iFormat == Message.MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == Message.MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == Message.MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == Message.MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}

		// Sized from the file length minus the current pointer, so it holds exactly the bytes
		// after the head; a read failure returns null instead.
		byte[] bsTemp = new byte[(int) (m_lMsgSize - m_Org_File.getFilePointer())];
		try
		{
			m_Org_File.read(bsTemp);
		}
		catch(Exception e)
		{
			bsTemp = null;
		}

		try
		{
			m_Org_File.close();
		}
		catch(Exception e)
		{

		}

		return bsTemp;
	}

	/**
	 * Opens and parses a message, passing bOnlyHeader to ParseMime, and fills the dates. Returns 1
	 * for a null or unopenable path, otherwise ParseMime's result.
	 */
	public int OpenProfile(String pszMsgFile, boolean bOnlyHeader)
			throws Exception
	{

		if (pszMsgFile == null)
			return 1;
		try
		{
			m_Org_File = new RandomAccessFile(pszMsgFile, "r");
		}
		catch(IOException IOE)
		{
			return 1;
		}
		m_MsgFileName = new String(pszMsgFile);
		// The base name after the last separator becomes m_iMsgid, which parseMailDate reads for
		// the receive time.
		int iLastIndex = m_MsgFileName.lastIndexOf(SysConts.FILE_SEPARATOR);
		if (iLastIndex != -1)
			m_iMsgid = m_MsgFileName.substring(iLastIndex + 1);
		else
			m_iMsgid = m_MsgFileName;
		m_lMsgSize = m_Org_File.length();

		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
			return 2;
		}
		ParseType = 1;
		FreeHead();

		m_To_File = null;

		if (m_iFormat == Message.MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == Message.MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == Message.MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == Message.MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}

		m_MimePart = new MimePart(this);

		// Parsing starts at the current file pointer, which the head reader has left after the
		// head.
		int iRet = m_MimePart.ParseMime(m_Org_File, 1, bOnlyHeader);
		try
		{
			m_Org_File.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Runs after the file is closed; if date parsing throws, the message date falls back to
		// the file's modification time.
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Sets m_MessageDate from the Date header and m_ReceviceDate from the numeric prefix of
	 * m_iMsgid. Either one falls back to the file's modification time, or to the current time if
	 * reading that fails.
	 */
	private void parseMailDate(String pszMsgFile)
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("Date");
		m_MessageDate = null;
		if (pHP != null)
		{
			try
			{
				// Uses the lenient Date(String) parser; a value it cannot parse throws
				// IllegalArgumentException, which leaves the date null for the fallback below.
				m_MessageDate = new Date(pHP.m_pValue);
			}
			catch(Exception e)
			{

			}

		}

		if (m_iMsgid != null)
		{
			// SendMsg names files starting with date.getTime(), so for "1700000000000.x.wm"
			// parts[0] gives that send time in milliseconds; a non-numeric prefix throws and
			// leaves the date null.
			String[] parts = m_iMsgid.split("\\.");
			m_ReceviceDate = null;
			try
			{
				if (parts != null)
					m_ReceviceDate = new Date(Long.parseLong(parts[0]));
			}
			catch(Exception e)
			{

			}
		}

		// Reached when the identifier had no numeric prefix.
		if (m_ReceviceDate == null)
		{

			try
			{
				File f = new File(pszMsgFile);
				m_ReceviceDate = new Date(f.lastModified());

			}
			catch(Exception e)
			{
				m_ReceviceDate = new Date();
			}
		}

		if (m_MessageDate == null)
		{

			try
			{
				File f = new File(pszMsgFile);
				m_MessageDate = new Date(f.lastModified());

			}
			catch(Exception e)
			{
				m_MessageDate = new Date();
			}
		}
	}
	/**
	 * Full parse entry point for display. For SMS spool files whose type is not FILTER_MAIL, it
	 * stores the remaining text in m_SMSText and builds no MIME tree.
	 */
	public int Open(String pszMsgFile) throws Exception
	{

		if (pszMsgFile == null)
			return 1;
		try
		{
			m_Org_File = new RandomAccessFile(pszMsgFile, "r");
		}
		catch(IOException IOE)
		{
			return 1;
		}
		m_MsgFileName = new String(pszMsgFile);
		m_lMsgSize = m_Org_File.length();

		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
			return 2;
		}
		ParseType = 0;
		FreeHead();

		m_To_File = null;

		// Stays true for every format except a non-filter SMS head.
		boolean bParse_Mail = true;
		if (m_iFormat == Message.MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == Message.MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == Message.MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLSMS)
		{
			ReadSMSHead();
			// The SMS head must carry a MESSAGE TYPE entry, because its value is compared
			// directly.
			String strValue = (String) m_htSMSHeader.get("MESSAGE TYPE");
			if (!strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail = false;
				m_bFILTER_MAIL = false;
			}
		}
		else if (m_iFormat == Message.MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		int iRet = 0;
		if (bParse_Mail == true)
		{
			m_MimePart = new MimePart(this);
			iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
		}
		else
		{
			File fTemp = new File(pszMsgFile);
			// Reads only what follows the SMS head; the cast assumes the rest fits in an int.
			int iLen = (int) (fTemp.length() - m_Org_File.getFilePointer());
			byte[] bs = new byte[iLen];
			m_Org_File.read(bs);
			// The SMS text is decoded with the file charset rather than any MIME charset.
			m_SMSText = new String(bs, SysConts.New_FileCharSet);
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
		}

		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Same flow as Open but with ParseType 2 and a temp directory for attachments stored before
	 * parsing.
	 */
	public int OpenWhole(String pszMsgFile, String sTempAttachPath)
			throws Exception
	{

		if (pszMsgFile == null)
			return 1;
		try
		{
			m_Org_File = new RandomAccessFile(pszMsgFile, "r");
		}
		catch(IOException IOE)
		{
			return 1;
		}
		// Stored before ParseMime runs, so it is available while the MIME tree is built.
		m_TempAttachPath =  new String(sTempAttachPath);
		m_MsgFileName = new String(pszMsgFile);
		m_lMsgSize = m_Org_File.length();

		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
			return 2;
		}
		ParseType = 2;
		FreeHead();

		m_To_File = null;

		boolean bParse_Mail = true;
		if (m_iFormat == Message.MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == Message.MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == Message.MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLSMS)
		{
			ReadSMSHead();
			String strValue = (String) m_htSMSHeader.get("MESSAGE TYPE");
			if (!strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail = false;
				m_bFILTER_MAIL = false;
			}
		}
		else if (m_iFormat == Message.MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		int iRet = 0;
		if (bParse_Mail == true)
		{
			m_MimePart = new MimePart(this);
			iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
		}
		else
		{
			File fTemp = new File(pszMsgFile);
			int iLen = (int) fTemp.length();
			byte[] bs = new byte[iLen];
			m_Org_File.read(bs);
			m_SMSText = new String(bs, ServerConf.s_Default_Encoding);
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
		}

		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Like OpenWhole but also records an href-style attachment path. It always parses MIME, even
	 * for SMS heads.
	 */
	public int OpenWholeHref(String pszMsgFile, String sTempAttachPath,
			String sHrefTempAttachPath) throws Exception
	{

		if (pszMsgFile == null)
			return 1;
		try
		{
			m_Org_File = new RandomAccessFile(pszMsgFile, "r");
		}
		catch(IOException IOE)
		{
			return 1;
		}
		m_TempAttachPath = new String(sTempAttachPath);
		m_HrefTempAttachPath = new String(sHrefTempAttachPath);
		m_MsgFileName = new String(pszMsgFile);
		m_lMsgSize = m_Org_File.length();

		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch(Exception e)
			{

			}
			return 2;
		}
		ParseType = 2;
		FreeHead();

		m_To_File = null;

		if (m_iFormat == Message.MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == Message.MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == Message.MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}

		else if (m_iFormat == Message.MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == Message.MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		m_MimePart = new MimePart(this);
		int iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
		try
		{
			m_Org_File.close();
		}
		catch(Exception e)
		{

		}
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Closes both file handles if set and ignores close errors; it always returns 0.
	 */
	public int Close()
	{
		try
		{
			if (m_Org_File != null)
				m_Org_File.close();
			if (m_To_File != null)
				m_To_File.close();
		}
		catch(Exception e)
		{

		}
		return 0;
	}

	int WriteTo(String pszToMsg)
	{
		return 0;
	}
	int AddTail(String pszTail)
	{
		return 0;
	}

	public int ComposeMail(String pszFromName, String pszFrom, String pszTo,
			String pszSubject, String pszMsg)
	{

		return 0;
	}

	public String GetMsg(String pszFromDomain, String pszMessageID)
	{
		return null;
	}

	/**
	 * Recursively finds the first displayable text in tempMP, decoding its transfer encoding and
	 * charset, and returns "" for attachments or on any exception. As a side effect it sets
	 * m_ShowCharset, m_showContentSubType and possibly m_iShowType.
	 */
	private String GetShowMsgFromPart(String tmpPath, MimePart tempMP,
			int iType, boolean bFormatContent, StringBuffer sbEncode)
	{
		HeaderPair hp = null;
		String strContent = "";
		String strCharSet = ServerConf.s_Default_Encoding;

		byte[] bsBody = null;
		try
		{
			boolean bAttach = false;
			HeaderPair pHP = tempMP.m_MimeHeader.FindHeaderPair("content-disposition");
			// Because && binds tighter than ||, any "attachment" disposition is skipped, while
			// "inline" is skipped only when it also names a filename.
			if (pHP != null)
				if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1
						|| pHP.m_pValue.toLowerCase().indexOf("inline") != -1
						&& pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
					return "";

			if (bAttach == false
					&& tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals(
							"text"))
			{
				hp = tempMP.m_MimeHeader.FindContentParam("charset");

				if (hp == null)
					strCharSet = ServerConf.s_Default_Encoding;
				else
					strCharSet = new String(hp.m_pValue);
				// The declared charset, or the default encoding when there is none, is mapped
				// through Util.getCharset before decoding.
				strCharSet = Util.getCharset(strCharSet);
				m_ShowCharset = strCharSet;

				hp = tempMP.m_MimeHeader
						.FindHeaderPair("Content-Transfer-Encoding");
				m_showContentSubType = tempMP.m_MimeHeader.m_pContentSubType
						.toLowerCase();
				if (hp != null)
				{

					// A decoding failure in either encoded branch returns "" for this part.
					if (hp.m_pValue.toLowerCase().equals("quoted-printable"))
					{

						QuotedPrintableDecoder qd = new QuotedPrintableDecoder();
						bsBody = tempMP.getBody();

						try
						{

							strContent = new String(qd.decode(bsBody),
									strCharSet);
						}
						catch(Exception e)
						{

							return "";
						}
					}
					else if (hp.m_pValue.toLowerCase().equals("base64"))
					{

						Base64Decoder b64d = new Base64Decoder();
						bsBody = tempMP.getBody();

						try
						{
							strContent = new String(b64d.decode(bsBody),
									strCharSet);
						}
						catch(Exception e)
						{

							return "";
						}
					}
					else
					{
						bsBody = tempMP.getBody();

						strContent = new String(bsBody, strCharSet);
					}

					// For non-plain text, each cid: reference registered in m_hsContentID is
					// rewritten to a viewfile URL for the matching attachment in m_hsMimeAttach.
					if (!tempMP.m_MimeHeader.m_pContentSubType.toLowerCase()
							.equals("plain"))
					{

						// 此处是更改图片的显示路径
						if (m_showContentSubType.equals("html"))
							m_iShowType = 1;

						MimeAttach ma = null;
						Enumeration enumKey = m_hsContentID.keys();
						String sAttachID = null;
						String sContentID = null;
						while (enumKey.hasMoreElements())
						{
							sContentID = (String) enumKey.nextElement();
							sAttachID = (String) m_hsContentID.get(sContentID);
							ma = (MimeAttach) m_hsMimeAttach.get(sAttachID);

							// Example: with content id "img1" mapped to an attachment whose
							// RealFileName is "a.png", "cid:img1" becomes
							// "viewfile/a.png?type=vf&mbid=0&mbtype=new&msgid=<m_iMsgid>" when
							// m_Mbid is "0" and m_Mbtype is "new".
							strContent = Util.replace(strContent,
									new StringBuffer("cid:").append(
											sContentID).toString(),
									new StringBuffer(
											"viewfile/").append(
											ma.RealFileName).append(
											"?type=vf&mbid=").append(
											m_Mbid).append("&mbtype=").append(
											m_Mbtype).append("&msgid=")
											.append(m_iMsgid)
											.toString());

						}

					}
					else
					{
						// Plain text is reformatted by Util.formatTextPlain only when the caller
						// asks for it.
						if (bFormatContent == true
								&& !m_showContentSubType.equals("html"))
							strContent = Util.formatTextPlain(strContent, false);
					}
					sbEncode.setLength(0);
					sbEncode.append(strCharSet);
					return strContent;
				}
				else
				{
					// Without a Content-Transfer-Encoding header the body is decoded as-is and no
					// cid: rewriting is done. Control then falls through to the sub-part walk
					// below, which keeps strContent when the part has no sub-parts.
					strContent = new String(tempMP.getBody(), strCharSet);

					if (bFormatContent == true
							&& !m_showContentSubType.equals("html"))
						strContent = Util.formatTextPlain(strContent, false);
					if (m_showContentSubType.equals("html"))
						m_iShowType = 1;
				}

			}

			MimePart submp = null;

			// For multipart/alternative, iType 1 picks the text/plain alternative, and any other
			// value picks the last one, which MIME orders as the most preferred. A missing
			// text/plain part ends up in the catch below.
			if (tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals(
					"multipart")
					&& tempMP.m_MimeHeader.m_pContentSubType.toLowerCase()
							.equals("alternative"))
			{
				if (iType == 1)
					submp = tempMP.getTheSubPart("text", "plain");
				else
					submp = (MimePart) tempMP.m_pSL_SubMimePart.lastElement();
				strContent = GetShowMsgFromPart(tmpPath, submp, iType,
						bFormatContent, sbEncode);
			}
			else
			{
				// For other multiparts, the first sub-part that yields non-empty text wins, so
				// attachments, which return "", are passed over.
				Enumeration subPartEnum = tempMP.m_pSL_SubMimePart.elements();
				while (subPartEnum.hasMoreElements())
				{
					submp = (MimePart) subPartEnum.nextElement();
					strContent = GetShowMsgFromPart(tmpPath, submp, iType,
							bFormatContent, sbEncode);
					if (strContent.equals("") == false)
						break;
				}
			}

			// sbEncode is cleared and refilled with this call's strCharSet before returning.
			sbEncode.setLength(0);
			sbEncode.append(strCharSet);
			return strContent;

		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Starts the search at the root part; a message must have been opened first.
	 */
	public String GetShowMsg(String tmpPath, int iType, boolean bFormatContent,
			StringBuffer sbEncode)
	{
		return GetShowMsgFromPart(tmpPath, m_MimePart, iType, bFormatContent,
				sbEncode);
	}

	public void setFromUser(String sFromUser)
	{
		m_cFromUser = new String(sFromUser);
	}

	public void setFrom(String sFrom)
	{
		m_cFrom = new String(sFrom);
	}

	public void setTo(String sTo)
	{
		m_cTo = new String(sTo);
	}

	public void setCc(String sCc)
	{
		m_cCc = new String(sCc);
	}

	public void setBCc(String sBcc)
	{
		m_cBcc = new String(sBcc);
	}

	public void setRealTo(String sTo)
	{
		m_cRealTo = new String(sTo);
	}

	public void setSubject(String sSubject)
	{
		m_cSubject = new String(sSubject);
	}

	public void setBody(String sBody)
	{
		m_cBody = new String(sBody);
	}

	/**
	 * The alias must be a readable file path, because SendMsg and getFutureSize open and measure
	 * it; a repeated alias replaces the earlier name.
	 */
	public void addAttachFile(String sFileAlias, String sFileName)
	{
		m_cFileName.put(sFileAlias, sFileName);
	}

	/**
	 * Writes the Maildir head that ReadMaildirHead expects: the flag byte, a new UID from
	 * userinfo.GetNextMSGID in the configured byte order, then fixed text lines ending with a dot
	 * line.
	 */
	public static void writeMaildirHeader(UserInfo userinfo,
			RandomAccessFile rfMsg, boolean bNew) throws Exception
	{

		if (bNew)
			rfMsg.writeByte((byte) 0x4E);
		else
			rfMsg.writeByte((byte) 0x52);
		int iMsgUID = userinfo.GetNextMSGID(0);

		Util
				.WriteOSInt(rfMsg, MailMain.s_config.getOSEngian(),
						iMsgUID);
		// These lines total 25 bytes, giving the 30-byte head traced in ReadMaildirHead; the
		// second byte of the "--------" line is the one WriteNotification overwrites.
		rfMsg.write(("\r\nR\r\n-----\r\n--------\r\n.\r\n").getBytes());
	}

	/**
	 * Values for SendMsg's iType: send now, save to a Maildir, or schedule for later.
	 */
	public static int SENDTYPE_SENDMAIL = 0;
	public static int SENDTYPE_SAVEMAIL = 1;
	public static int SENDTYPE_SENDSOMETIME = 2;

	/**
	 * Longest chunk splitMailLine keeps on one line; splitRcptTo keeps its address total 20 below
	 * this.
	 */
	public static int MAX_SENDMAIL_LINE = 512;

	/**
	 * Trims the line and cuts it into 512-character chunks joined by "\r\n\t\t", so each
	 * continuation starts with whitespace as header folding needs. A null line gives an empty
	 * buffer.
	 */
	public static StringBuffer splitMailLine(String sLine)
	{
		StringBuffer	sb = new StringBuffer();
		if (sLine == null)
			return sb;
		sLine = sLine.trim();
		int iLen = sLine.length();
		if (iLen <= MAX_SENDMAIL_LINE)
		{
			return sb.append(sLine);
		}
		// Example: 1100 characters give iNum 2, so chunks 0–512 and 512–1024 are written and the
		// last 76 characters follow on a third line; at exactly 1024 the remainder is empty and no
		// extra line is added.
		int iNum = iLen / MAX_SENDMAIL_LINE;
		int iStart = 0, iEnd = 0;
		boolean bFirst = true;

		for (int i = 0; i < iNum; i++)
		{
			iStart = i * MAX_SENDMAIL_LINE;
			iEnd = (i + 1) * MAX_SENDMAIL_LINE;

			if (bFirst)
			{
				sb.append(sLine.substring(iStart, iEnd));
				bFirst = false;
			}
			else
			{
				sb.append("\r\n\t\t");
				sb.append(sLine.substring(iStart, iEnd));
			}

		}
		String strTemp = sLine.substring(iEnd);
		if (!strTemp.equals(""))
		{
			sb.append("\r\n\t\t");
			sb.append(strTemp);
		}
		return sb;
	}

	/**
	 * Turns a comma or semicolon separated list into one or more "RCPT TO: <a;b>" lines. It
	 * returns null for null or empty input, and SendMsg then writes ServerConf.NOBODY instead.
	 */
	private static StringBuffer splitRcptTo(String sTo)
	{
		if (sTo == null)
			return null;
		if (sTo.length() == 0)
			return null;
		String[] sTos = sTo.split("[,;]");
		if (sTos == null)
			return null;
		StringBuffer sbTo = new StringBuffer();
		boolean bNewRcpt = true;
		int iCurLineSize = 0;
		for (int i = 0; i < sTos.length; i++)
		{
			// A new RCPT TO line starts once the address lengths on the current line would exceed
			// 492; separators are not counted. Example: "a@x,b@y" gives "RCPT TO: <a@x;b@y>\r\n".
			if (iCurLineSize + sTos[i].length() > Message.MAX_SENDMAIL_LINE - 20)
			{
				bNewRcpt = true;
				iCurLineSize = 0;
			}
			if (bNewRcpt)
			{
				if (sbTo.length() == 0)
				{
					sbTo.append("RCPT TO: <");
				}
				else
				{
				    sbTo.append(">\r\n");
					sbTo.append("RCPT TO: <");
				}
				bNewRcpt = false;
				sbTo.append(sTos[i]);
			}
			else
			{
				sbTo.append(";");
				sbTo.append(sTos[i]);
			}
			iCurLineSize += sTos[i].length();
		}

		if (sbTo.length() > 0)
		{
			sbTo.append(">\r\n");
		}
		return sbTo;
	}
	/**
	 * Builds a spool file in temppath for the fields set on this object, then moves it to
	 * spoolpath. Returns 0 on success and 1 if the file cannot be created or a write fails.
	 */
	public int SendMsg(MailSession ms, String temppath, String spoolpath,
			String DomainName, int iType, boolean useHtml, String xtmType)
	{
		if (xtmType == null)
			xtmType = "webmail";
		RandomAccessFile rfMsg = null;
		Date date = new Date();

		if (m_cFrom == null)
			m_cFrom = "";
		// File name is the current time in milliseconds, then the sender with '@' replaced by '.',
		// then ".wm"; parseMailDate later reads that leading number back as the receive time.
		String msgfile = new StringBuffer(String.valueOf(date.getTime())).append(
				".").append(m_cFrom.replace('@', '.')).append(".wm").toString();
		// Scheduled mail gets a "sendmail." prefix.
		if (iType == SENDTYPE_SENDSOMETIME)
			msgfile = new StringBuffer("sendmail.").append(msgfile).toString();
		m_iMsgid = msgfile;
		String filename = new StringBuffer(String.valueOf(temppath)).append(
				SysConts.FILE_SEPARATOR).append(
				msgfile).toString();
		try
		{
			rfMsg = new RandomAccessFile(filename, "rw");
		}
		catch(IOException IOE)
		{
			IOE.printStackTrace();
			return 1;
		}
		byte[] bsTemp = null;

		// The buffer comes from a shared pool, so every exit path after this point returns it to
		// ByteBufferPoolManager.
		ByteBuffer bbMsg = (ByteBuffer) ByteBufferPoolManager.SINGLETON
				.getObject();
		StringBuffer sbTo = null;
		String strTempLine = null;
		// Sending immediately writes an SMTP-style envelope first; the blank line after it is
		// where ReadSpoolLocalHead stops.
		if (iType == SENDTYPE_SENDMAIL)
		{
			bbMsg.append(new StringBuffer("MAIL FROM: <").append(
					m_cFrom).append(">\r\n").toString());
			sbTo = splitRcptTo(m_cRealTo);
			if (sbTo == null)
				bbMsg.append(new StringBuffer("RCPT TO: <").append(
						ServerConf.NOBODY).append(">\r\n").toString());
			else
				bbMsg.append(sbTo.toString());
			bbMsg.append("\r\n");

			// The X-TM line carries the client address, the domain twice, the server host, sender,
			// To and xtmType separated by semicolons, folded by splitMailLine if long.
			strTempLine = new StringBuffer("X-TM: ").append(ms.Remote_addr)
					.append(";").append(DomainName).append(";").append(
							MailMain.s_config.m_ServerHost).append(";")
					.append(DomainName).append(";").append(m_cFrom).append(";")
					.append(m_cTo).append(";").append(xtmType).toString();
			bbMsg.append(Message.splitMailLine(strTempLine).toString());
			bbMsg.append("\r\n");
		}
		else if (iType == SENDTYPE_SAVEMAIL)
		{

			// Saved mail has no envelope; its Maildir head is written to the file just before the
			// buffer.
			strTempLine = new StringBuffer("X-TM: ").append(ms.Remote_addr)
					.append(";").append(DomainName).append(";").append(
							MailMain.s_config.m_ServerHost).append(";")
					.append(DomainName).append(";").append(m_cFrom).append(";")
					.append(m_cTo).append(";").append(xtmType).toString();
			bbMsg.append(Message.splitMailLine(strTempLine).toString());
			bbMsg.append("\r\n");
		}
		else if (iType == SENDTYPE_SENDSOMETIME)
		{
			// The SOMETIME line comes first, in the millisecond form ReadSendSomeTimeHead parses
			// back.
			if (m_SendSomeTimeDate == null)
				m_SendSomeTimeDate = new Date();
			long lSometime = m_SendSomeTimeDate.getTime();
			bbMsg.append(new StringBuffer("SOMETIME: ").append(
					String.valueOf(lSometime)).append("\r\n").toString());

			bbMsg.append(new StringBuffer("MAIL FROM: <").append(
					m_cFrom).append(">\r\n").toString());

			sbTo = splitRcptTo(m_cRealTo);
			if (sbTo == null)
				bbMsg.append(new StringBuffer("RCPT TO: <").append(
						ServerConf.NOBODY).append(">\r\n").toString());
			else
				bbMsg.append(sbTo.toString());
			bbMsg.append("\r\n");

			strTempLine = new StringBuffer("X-TM: ").append(ms.Remote_addr)
					.append(";").append(DomainName).append(";").append(
							MailMain.s_config.m_ServerHost).append(";")
					.append(DomainName).append(";").append(m_cFrom).append(";")
					.append(m_cTo).append(";").append(xtmType).toString();
			bbMsg.append(Message.splitMailLine(strTempLine).toString());
			bbMsg.append("\r\n");

		}

		try
		{
			// If encoding the display name fails, bsTemp stays null and the From header gets no
			// name bytes.
			bsTemp = MailCoder.ext_encode(m_cFromUser.getBytes(m_SendCharset),
					m_SendCharset);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Message-ID is "<millis>@<DomainName>" from the same timestamp as the file name.
		String msgid = new StringBuffer(String.valueOf(String.valueOf(date
				.getTime()))).append("@").append(DomainName).toString();
		bbMsg.append("Message-ID: <");
		bbMsg.append(msgid);
		bbMsg.append(">\r\n");

		bbMsg.append("Date: ");
		// Scheduled mail is dated with its send time; the weekday string is followed by
		// Date.toGMTString, which writes day, month, year, time and "GMT".
		if (iType == SENDTYPE_SENDSOMETIME)
		{
			bbMsg.append(Util.getWeekString(m_SendSomeTimeDate.getDay()));
			bbMsg.append(",");
			bbMsg.append(m_SendSomeTimeDate.toGMTString());
		}
		else
		{
			bbMsg.append(Util.getWeekString(date.getDay()));
			bbMsg.append(",");
			bbMsg.append(date.toGMTString());
		}

		bbMsg.append("\r\n");

		bbMsg.append("Mime-Version: 1.0\r\n");

		bbMsg.append("From: ");

		bbMsg.append("\"");
		bbMsg.append(bsTemp);
		bbMsg.append("\"");
		bbMsg.append(" <");
		bbMsg.append(m_cFrom);
		bbMsg.append(">");
		bbMsg.append("\r\n");

		bbMsg.append("To: ");
		strTempLine = Message.splitMailLine(m_cTo).toString();
		try
		{
			// Address headers are folded and converted with the default encoding; if that
			// conversion throws, the String form is appended instead.
			bbMsg.append(strTempLine.getBytes(MailMain.s_config.s_Default_Encoding));
		}
		catch(Exception ce)
		{
			bbMsg.append(strTempLine);
		}

		bbMsg.append("\r\n");

		if (!m_cCc.equals(""))
		{

			bbMsg.append("Cc: ");
			strTempLine = Message.splitMailLine(m_cCc).toString();

			try
			{
				bbMsg.append(strTempLine.getBytes(MailMain.s_config.s_Default_Encoding));
			}
			catch(Exception ce)
			{
				bbMsg.append(strTempLine);
			}

			bbMsg.append("\r\n");

		}
		if (!m_cBcc.equals(""))
		{

			bbMsg.append("Bcc: ");

			strTempLine = Message.splitMailLine(m_cBcc).toString();

			try
			{
				bbMsg.append(strTempLine.getBytes(MailMain.s_config.s_Default_Encoding));
			}
			catch(Exception ce)
			{
				bbMsg.append(strTempLine);
				ce.printStackTrace();
			}
			bbMsg.append("\r\n");
		}
		try
		{
			// The subject is folded first and then encoded with m_SendCharset; on failure an empty
			// Subject header is still written.
			strTempLine = Message.splitMailLine(m_cSubject).toString();
			bsTemp = MailCoder.ext_encode(strTempLine.getBytes(m_SendCharset),
					m_SendCharset);
			bbMsg.append("Subject: ");
			if (bsTemp != null)
				if (bsTemp.length > 0)
				{
					bbMsg.append(bsTemp);
				}

			bbMsg.append("\r\n");

		}
		catch(Exception e)
		{
			bbMsg.append("Subject: ");
			bbMsg.append("\r\n");
			e.printStackTrace();
		}

		// Extra headers follow Subject, in Hashtable order.
		if (m_hsOtherHeader != null)
		{
			Enumeration otherKeys = m_hsOtherHeader.keys();
			while (otherKeys.hasMoreElements())
			{
				String sKey = (String) otherKeys.nextElement();

				String sValue = (String) m_hsOtherHeader.get(sKey);
				bbMsg.append(new StringBuffer(String.valueOf(sKey)).append(
						": ").toString());
				bbMsg.append(sValue);
				bbMsg.append("\r\n");
			}
		}

		// Body and attachments are base64 with 76-character lines; the encoder leaves off the
		// final newline, so CRLF is appended explicitly.
		Base64Encoder b64en = new Base64Encoder();
		b64en.setMaxLineLen(76);

		b64en.setSuppressFinalNewline(true);
		// Without attachments the body is the whole MIME content, either text/plain or text/html.
		if (m_cFileName.isEmpty())
		{
			if (useHtml == false)
			{
				bbMsg.append(new StringBuffer(
						"Content-Type: text/plain; charset=\"").append(
						m_SendCharset).append("\"\r\n").toString());
				bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");

			}
			else
			{
				bbMsg.append(new StringBuffer(
						"Content-Type: text/html;\r\n\tcharset=\"").append(
						m_SendCharset).append("\"\r\n").toString());
				bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			}

			try
			{
				bsTemp = b64en.encode(m_cBody.getBytes(m_SendCharset));
				bbMsg.append(bsTemp);
				bbMsg.append("\r\n");
			}
			catch(Exception e)
			{

				bbMsg.append("\r\n");
				e.printStackTrace();
			}
			try
			{
				// The Maildir head must go to the file before the buffer, since ReadMaildirHead
				// expects it at offset 0.
				if (iType == SENDTYPE_SAVEMAIL)
				{
					writeMaildirHeader(ms.userinfo, rfMsg, true);
				}

				rfMsg.write(bbMsg.getBuffer());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try
				{
					rfMsg.close();
				}
				catch(IOException IOE)
				{
					IOE.printStackTrace();
				}

				// On a write failure the file is closed and the buffer returned before reporting
				// 1; the partial temp file is left in temppath.
				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				return 1;
			}
			try
			{
				rfMsg.close();
			}
			catch(IOException IOE)
			{
				IOE.printStackTrace();
			}
		}
		else
		{
			// The boundary is built from the send timestamp, so it matches the Message-ID and file
			// name time.
			String mixedBoundary = "";
			mixedBoundary = new StringBuffer("----=_NextPart_001_").append(
					String.valueOf(date.getTime())).toString();

			bbMsg.append(
					new StringBuffer("Content-Type: multipart/mixed;\r\n\tboundary=\"").append(
					mixedBoundary).append("\"\r\n\r\n").toString());

			bbMsg.append(new StringBuffer("--").append(
					mixedBoundary).append("\r\n").toString());
			if (useHtml == false)
			{
				bbMsg.append(new StringBuffer(
						"Content-Type: text/plain;\r\n\tcharset=\"").append(
						m_SendCharset).append("\"\r\n").toString());
			}
			else
			{
				bbMsg.append(new StringBuffer(
						"Content-Type: text/html;\r\n\tcharset=\"").append(
						m_SendCharset).append("\"\r\n").toString());
			}
			bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");

			try
			{
				bsTemp = b64en.encode(m_cBody.getBytes(m_SendCharset));

			}
			catch(Exception e)
			{

			}

			// If encoding the body failed, bsTemp still holds the subject bytes from earlier.
			bbMsg.append(bsTemp);
			bbMsg.append("\r\n\r\n");
			Enumeration fileEnum = m_cFileName.keys();
			String sFileName = null;
			String sFileAlias = null;

			int i = 0;

			try
			{
				if (iType == SENDTYPE_SAVEMAIL)
				{
					writeMaildirHeader(ms.userinfo, rfMsg, true);
				}
				rfMsg.write(bbMsg.getBuffer());
				// Headers and body are flushed before attachments so the buffer only ever holds
				// one part's headers at a time.
				bbMsg.clear();

				while (fileEnum.hasMoreElements())
				{

					// The key is the path read from disk and the value the name advertised in the
					// headers.
					sFileAlias = (String) fileEnum.nextElement();
					sFileName = (String) m_cFileName.get(sFileAlias);

					bbMsg.append(new StringBuffer("--").append(
							mixedBoundary).append("\r\n").toString());

					try
					{
						bsTemp = MailCoder.ext_encode(sFileName
								.getBytes(m_SendCharset), m_SendCharset);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// The MIME type comes from the extension of the advertised name, including its
					// dot; a name without a dot passes an empty extension.
					i = sFileName.lastIndexOf(".");
					String strExt = "";
					String strMimeType = "";
					if (i >= 0)
					{
						strExt = sFileName.substring(i);

					}
					strMimeType = MimeType.getMimeType(strExt);
					bbMsg.append(new StringBuffer("Content-Type: ").append(
							strMimeType).append(";\r\n\tname=\"").toString());

					// The same encoded name fills both the Content-Type name and the
					// Content-Disposition filename.
					bbMsg.append(bsTemp);
					bbMsg.append("\"\r\n");
					bbMsg.append("Content-Transfer-Encoding: base64\r\n");
					bbMsg.append("Content-Disposition: attachment;\r\n\tfilename=\"");
					bbMsg.append(bsTemp);
					bbMsg.append("\"\r\n\r\n");

					// Cleared so a failed name encoding for the next attachment does not reuse
					// this name.
					bsTemp = new byte[0];

					rfMsg.write(bbMsg.getBuffer());
					bbMsg.clear();

					try
					{
						// the attachment is base64-encoded into a temporary file, then appended
						String midfile = MailMain.s_config.getServerTempFile();
						if (midfile != null)
						{
							File fmid = new File(midfile);
							fmid.createNewFile();
							RandomAccessFile raf = new RandomAccessFile(
									sFileAlias, "r");
							RandomAccessFile raf1 = new RandomAccessFile(
									midfile, "rw");

							Base64Encoder b64e = new Base64Encoder();

							b64e.encode_file_buf(raf, raf1);

							raf.close();
							raf1.close();

							Util.catFile(rfMsg, fmid);

							fmid.delete();
						}
						else
							throw new IOException("no temporary file for the attachment");
					}
					catch(Exception ep)
					{
						ep.printStackTrace();
						// an attachment that cannot be read fails the whole message
						throw ep;
					}

					// Blank line after the encoded data, before the next boundary.
					bbMsg.append("\r\n\r\n");
				}
				// The closing boundary ends with "--" to mark the last part.
				bbMsg.append(new StringBuffer("--").append(
						mixedBoundary).append("--\r\n").toString());

				rfMsg.write(bbMsg.getBuffer());
				bbMsg.clear();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try
				{
					rfMsg.close();
				}
				catch(IOException IOE)
				{
					IOE.printStackTrace();
				}

				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				return 1;
			}
			try
			{
				rfMsg.close();
			}
			catch(IOException IOE)
			{
				IOE.printStackTrace();
			}

		}
		// The final path uses the same file name inside spoolpath.
		String targetname = new StringBuffer(String.valueOf(spoolpath)).append(
				System.getProperty("file.separator")).append(
				msgfile).toString();
		File fTarget = new File(targetname);
		File fOrg = new File(filename);
		m_lMsgSize = fOrg.length();

		// renameTo can fail, for example across file systems, so the file is copied and the temp
		// file deleted instead.
		if (!fOrg.renameTo(fTarget))
		{
			Util.copyFile(fOrg, fTarget);
			fOrg.delete();
		}
		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);

		return 0;
	}

	/**
	 * Estimates the spool size in bytes before sending: body bytes in the default encoding plus
	 * every attachment file's length, grown for base64 and line breaks, plus a fixed header
	 * allowance.
	 */
	public int getFutureSize()
	{
		int iBodyLength = 0;

		try
		{
			iBodyLength = this.m_cBody.getBytes(MailMain.s_config.s_Default_Encoding).length;
		}
		catch(Exception ec)
		{

		}
		Enumeration fileEnum = m_cFileName.keys();
		String sFileAlias = null;

		while (fileEnum.hasMoreElements())
		{
			sFileAlias = (String) fileEnum.nextElement();
			try
			{
				File f = new File(sFileAlias);
				iBodyLength += f.length();
			}
			catch(Exception ec)
			{

			}

		}

		// Example: 1000 bytes give ((1000+2)/3)*4 = 1336 base64 characters, 1336/512 = 2 line
		// breaks adding 4 bytes, then 200 for headers, for 1540.
		int nSize = ((iBodyLength + 2) / 3) * 4;

		int nCR = nSize / 512;

		nSize += nCR * 2;

		// Header's size

		return nSize + 200;
	}
	/**
	 * Resubmits an already opened message: it writes a new envelope and headers to temppath,
	 * appends the original body from m_MimePart.m_i_BodyStart, and moves the file to spoolpath.
	 * Returns 0 on success and 1 on failure.
	 */
	public int Resend(MailSession ms, String temppath, String spoolpath,
			String DomainName)
	{
		RandomAccessFile rfMsg = null;
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");
		String from = "";
		if (pHP != null)
			from = pHP.m_pValue;
		else
			from = "";
		// The sender is reduced to its bare address for MAIL FROM.
		from = MailCoder.getAddressAddr(from);

		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");
		String to = "";
		String cc = "";
		String bcc = "";
		if (pHP != null)
			to = pHP.m_pValue;
		else
			to = "";

		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		if (pHP != null)
			cc = pHP.m_pValue;
		else
			cc = "";
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
		if (pHP != null)
			bcc = pHP.m_pValue;
		else
			bcc = "";
		// Commas become semicolons so both separators split the same way.
		to = to.replace(',', ';');
		cc = cc.replace(',', ';');
		bcc = bcc.replace(',', ';');
		Vector v_to = Util.splitV(to, ";");
		Vector v_cc = Util.splitV(cc, ";");
		Vector v_bcc = Util.splitV(bcc, ";");
		Enumeration addrEnum = v_to.elements();
		String sRcptTo = "", sCc = "", sBcc = "";
		String strTemp = "";

		String sRealTo = "";
		FullMailAddress fma = null;
		while (addrEnum.hasMoreElements())
		{
			strTemp = (String) addrEnum.nextElement();
			if (sRcptTo.equals(""))
				sRcptTo = strTemp;
			else
				sRcptTo = new StringBuffer(String.valueOf(sRcptTo)).append(",")
						.append(strTemp).toString();

			// Only entries that MailCoder.ParseMailFullAddress accepts add their bare address to
			// sRealTo; To, Cc and Bcc all feed the same list.
			fma = MailCoder.ParseMailFullAddress(strTemp);
			if (fma != null)
			{
				if (sRealTo.equals(""))
				{
					sRealTo = new String(fma.m_sAddress);
				}
				else
				{
					sRealTo = new StringBuffer(String.valueOf(sRealTo)).append(
							",").append(new String(fma.m_sAddress)).toString();
				}

			}
		}
		if (v_cc != null)
		{
			addrEnum = v_cc.elements();

			while (addrEnum.hasMoreElements())
			{
				strTemp = (String) addrEnum.nextElement();

				if (sCc.equals(""))
					sCc = strTemp;
				else
					sCc = new StringBuffer(String.valueOf(sCc)).append(",")
							.append(strTemp).toString();

				fma = MailCoder.ParseMailFullAddress(strTemp);
				if (fma != null)
				{
					if (sRealTo.equals(""))
					{
						sRealTo = new String(fma.m_sAddress);
					}
					else
					{
						sRealTo =new StringBuffer(String.valueOf(sRealTo)).append(",")
								.append(new String(fma.m_sAddress)).toString();
					}

				}
			}
		}

		if (v_bcc != null)
		{
			addrEnum = v_bcc.elements();

			while (addrEnum.hasMoreElements())
			{
				strTemp = (String) addrEnum.nextElement();

				if (sBcc.equals(""))
					sBcc = strTemp;
				else
					sBcc = new StringBuffer(String.valueOf(sBcc)).append(",")
							.append(strTemp).toString();

				fma = MailCoder.ParseMailFullAddress(strTemp);
				if (fma != null)
				{
					if (sRealTo.equals(""))
					{
						sRealTo = new String(fma.m_sAddress);
					}
					else
					{
						sRealTo = new StringBuffer(String.valueOf(sRealTo)).append(",")
								.append(new String(fma.m_sAddress)).toString();
					}

				}
			}
		}

		Date date = new Date();
		// Unlike SendMsg, the file name uses the session user's uid and domain rather than the
		// sender address.
		String msgfile = new StringBuffer(String.valueOf(date.getTime())).append(
				".").append(ms.userinfo.getUid()).append(".").append(
				ms.userinfo.domain).append(".wm").toString();
		String filename = new StringBuffer(String.valueOf(temppath)).append(
				System.getProperty("file.separator")).append(
				msgfile).toString();
		try
		{
			rfMsg = new RandomAccessFile(filename, "rw");
		}
		catch(IOException IOE)
		{
			return 1;
		}

		ByteBuffer bbMsg = (ByteBuffer) ByteBufferPoolManager.SINGLETON
				.getObject();
		bbMsg.append(new StringBuffer("MAIL FROM: <").append(from).append(">\r\n").toString());

		// All recipients go in a single comma-joined RCPT TO line with no length split.
		bbMsg
				.append(new StringBuffer("RCPT TO: <").append(sRealTo).append(">\r\n\r\n").toString());

		// The X-TM line uses the m_cFrom and m_cTo fields, not the headers read above.
		bbMsg.append(new StringBuffer("X-TM: ").append(ms.Remote_addr).append(";").append(
				DomainName).append(";").append(MailMain.s_config.m_ServerHost).append(";").append(
						DomainName).append(";").append(m_cFrom).append(";").append(m_cTo).append(
								";webmail\r\n").toString());

		String msgid = new StringBuffer(String.valueOf(String.valueOf(date
				.getTime()))).append("@").append(DomainName).toString();
		bbMsg.append("Message-ID: <");
		bbMsg.append(msgid);
		bbMsg.append(">\r\n");

		bbMsg.append("Date: ");

		bbMsg.append(date.toGMTString());

		bbMsg.append("\r\n");

		HeaderPair hp = null;
		// Original headers are copied in order except Date and Message-ID, which were regenerated
		// above; values are written unfolded as stored.
		addrEnum = this.m_MimePart.m_MimeHeader.m_pSL_HeaderPair.elements();
		while (addrEnum.hasMoreElements())
		{
			hp = (HeaderPair) addrEnum.nextElement();
			if (hp.m_pKey.toLowerCase().equals("date"))
				continue;
			if (hp.m_pKey.toLowerCase().equals("message-id"))
				continue;
			bbMsg.append(hp.m_pKey);
			bbMsg.append(": ");
			bbMsg.append(hp.m_pValue);
			bbMsg.append("\r\n");
		}
		bbMsg.append("\r\n");

		try
		{

			rfMsg.write(bbMsg.getBuffer());

			// Copies the original file from the body start offset recorded during parsing, so
			// m_MsgFileName must still point to a readable file.
			Util.copyFile(m_MsgFileName, rfMsg, m_MimePart.m_i_BodyStart);

			rfMsg.close();
		}
		catch(Exception e)
		{
			ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
			return 1;
		}
		String targetname = new StringBuffer(String.valueOf(spoolpath)).append(
				System.getProperty("file.separator")).append(
				msgfile).toString();
		File fOrg = new File(filename);
		File fTarget = new File(targetname);

		if (!fOrg.renameTo(fTarget))
		{
			Util.copyFile(fOrg, fTarget);
			fOrg.delete();
		}
		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
		return 0;
	}

	/**
	 * True when the profile already flagged attachments, or when a part in the first two levels
	 * has an attachment or inline disposition that names a filename.
	 */
	public boolean hasAttach()
	{
		MimePart temp_part = null;
		HeaderPair pHP = null;

		if (this.m_bProfileAttach == true)
			return true;

		Enumeration partEnum = m_MimePart.m_pSL_SubMimePart.elements();

		while (partEnum.hasMoreElements())
		{
			temp_part = (MimePart) partEnum.nextElement();
			pHP = temp_part.m_MimeHeader
					.FindHeaderPair("content-disposition");
			if (pHP != null)
			{
				// Here, unlike GetShowMsgFromPart, both "attachment" and "inline" require
				// "filename" to count.
				if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1
						|| pHP.m_pValue.toLowerCase().indexOf("inline") != -1)
					if (pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
						return true;
				// a part with its own disposition is not searched further
				continue;
			}

			// Parts without a disposition are searched one level deeper; deeper nesting is not
			// examined.
			Enumeration subPartEnum = temp_part.m_pSL_SubMimePart.elements();

			while (subPartEnum.hasMoreElements())
			{
				temp_part = (MimePart) subPartEnum.nextElement();
				pHP = temp_part.m_MimeHeader
						.FindHeaderPair("content-disposition");
				if (pHP != null)
					if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1
							|| pHP.m_pValue.toLowerCase().indexOf("inline") != -1)
						if (pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
							return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites byte 0, the Maildir flag byte, with 'R'; errors are printed and otherwise
	 * ignored.
	 */
	public void setRead()
	{

		try
		{
			RandomAccessFile rfMsg = new RandomAccessFile(m_MsgFileName,
					"rw");
			byte[] bs = new byte[1];
			bs[0] = 'R';
			rfMsg.write(bs);
			rfMsg.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the header is missing or empty. Otherwise it takes the value's bytes in
	 * the platform default charset and passes them to MailCoder.ext_decode.
	 */
	public String getSubject()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("subject");

		String strResult = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
			return null;

		byte[] bsTemp = pHP.m_pValue.getBytes();

		strResult = MailCoder.ext_decode(bsTemp);

		return strResult;
	}

	/**
	 * Same lookup and decoding as getSubject, for the From header.
	 */
	public String getFrom()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");

		String strResult = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
			return null;

		byte[] bsTemp = pHP.m_pValue.getBytes();

		strResult = MailCoder.ext_decode(bsTemp);

		return strResult;
	}

	/**
	 * Same lookup and decoding as getSubject, for the To header.
	 */
	public String getTo()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");

		String strResult = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
			return null;

		byte[] bsTemp = pHP.m_pValue.getBytes();

		strResult = MailCoder.ext_decode(bsTemp);

		return strResult;
	}

	/**
	 * Parent directory of the opened file; this needs m_MsgFileName to have been set by an open
	 * method.
	 */
	public File getPath()
	{
		return new File(m_MsgFileName).getParentFile();
	}

}
