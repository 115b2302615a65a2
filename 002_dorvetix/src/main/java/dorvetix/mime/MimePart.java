/*
 * Parses one MIME layer of a message held in a RandomAccessFile, records where its header, body
 * and end lie, and recurses into a child MimePart for each boundary line it meets. A layer stops
 * at its own closing boundary. It also stops at a boundary of its parent, or of its grandparent
 * for an embedded rfc822 message, and rewinds so that ancestor's loop reads that line again. All
 * layers share one MessageBase, which holds the part counter Num, the ParseType mode and the
 * attachment and Content-ID maps. getBody and getTheSubPart rely on offsets and children that only
 * ParseMime fills in.
 */
package dorvetix.mime;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.util.Base64Decoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.QuotedPrintableDecoder;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

public class MimePart
{
	/******************************************************************************/
	//变量定义
	public
		MimeHeader					m_MimeHeader;										//当前MIME层MIME报头

	public
		MimePart					m_pParentPart;										//父MIME层

	public
		int 						iIsMessage_RFC822=0;								//是否为rfc/822的邮件，如果是则它嵌套在父MIME层内

	public
		Vector						m_pSL_SubMimePart;									//子MIME层列表，该列表是一个MimePart的列表结构

	/**
	 * All stay -1 until ParseMime runs. m_i_PerEnd becomes the position before the first own
	 * boundary line (the preamble end), or m_i_PartEnd if none was seen.
	 */
	public
		long						m_i_PartStart,										//本层的开始点
									m_i_BodyStart,										//本层的内容开始点
									m_i_PartEnd,										//本层的结束点
									m_i_PerEnd;											//本层前一部分的结束点

	public
		byte []						m_pszStringContent;									//MIME层的实际大小信息.(内存大小）

	public
		String						m_pszFileContent;									//MimePart在磁盘上的临时文件名

	public
		RandomAccessFile		    m_pOrgFile;											//指向全持MIME文件的指针

	public
		int 						m_iLevel;											//当前MIME层在整封邮件中的级别(父MIME层为比当前层级别低的MIME层）

	public
		int 						m_iFromMode;										//MimePart层的内容来源

	/**
	 * Stays empty for a layer without a boundary parameter; children test for empty before
	 * comparing lines against it.
	 */
	public
		String						m_pBoundary = "";									//标识MIME边界信息

	public
		String						m_pBoundary_end = "";								//MIME边界的结束

	public
		MessageBase					mbMessage = null;

	public
		String						m_cBody = "";

	public
		String						m_cFileName = "";		


	/******************************************************************************/
	//构造函数
	public MimePart(MessageBase mb)
	{
		mbMessage = mb;
		m_i_PartStart		= -1;
		m_i_BodyStart		= -1;
		m_i_PartEnd			= -1;
		m_i_PerEnd			= -1;

		m_pSL_SubMimePart	= new Vector();
		m_pParentPart		= null;

		m_pBoundary			= "";
		m_pBoundary_end		= "";

		m_pOrgFile			= null;

		m_pszStringContent	= null;
		m_pszFileContent	= null;

		m_MimeHeader		= new MimeHeader(mbMessage);
		this.iIsMessage_RFC822	= 0;
	}

	/**
	 * Expects the file pointer at the start of this layer's header. Returns the header parser's
	 * negative error, 100 when ParseType 1 finds an attachment (passed straight up, leaving the
	 * tree unfinished), else 0.
	 */
	public int ParseMime(RandomAccessFile pFile, int iLevel, boolean bOnlyHeader ) throws Exception
	{
		//变量定义
		long ulFilePos,										//文件指针
			 ulFilePos_per;									//前一文件指针

		byte[] szSpoolLine;									//当前处理的字符串（该字符串为邮件中当前正在处理的文本行）

		MimePart pSubMimePart;								//用于增加子MimePart

		String pBoundary,									//正在处理的边界信息，该信息会在当前处理的MIME层内不变，离开当前层后又恢复为最开始值
			   pBoundary_end;								//边界结束

		HeaderPair pHP;										//MIME报头信息

		int i_Err;

		if(pFile == null)
			return 0;

		m_pOrgFile = pFile;

		m_iLevel	= iLevel;
		ulFilePos	= pFile.getFilePointer();
		szSpoolLine = null;
		ulFilePos_per = 0;
		
		m_i_PartStart	= ulFilePos;

		//解释MIME头
		if ((i_Err = m_MimeHeader.ParseMime(pFile)) < 0)
			return i_Err;

		// Top-level header-only request: the body and children are never read and Num is not
		// counted.
		if (iLevel == 1 && bOnlyHeader)
			return 0;
			
		// Num counts every layer whose body is parsed and becomes the attachment map key, e.g. the
		// third such layer is stored under "3".
		mbMessage.Num++;

		pHP = null;
		// Mode 1 only asks whether the message carries a named attachment, so the first one found
		// ends the whole parse.
		if(mbMessage.ParseType == 1)
		{
			pHP = m_MimeHeader.FindHeaderPair("content-disposition");
			
			if(pHP != null && (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1 || pHP.m_pValue.toLowerCase().indexOf("inline") != -1) && pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
			{
				mbMessage.m_bProfileAttach = true;
				return 100;
			}
		}

		// The header parser leaves the pointer just after the header, so the body starts here.
		m_i_BodyStart	= pFile.getFilePointer();

		//获得边界信息
		pHP = m_MimeHeader.FindContentParam("boundary");

		pBoundary = null;
		pBoundary_end= null;

		// A boundary parameter abc gives "--abc" for part separators and "--abc--" for the closing
		// line.
		if (pHP != null)
		{
			pBoundary = "--";
			pBoundary = pBoundary + pHP.m_pValue;
			pBoundary_end = new String(pBoundary);
			pBoundary_end = pBoundary_end + "--";

			m_pBoundary	 = pBoundary;
			m_pBoundary_end = pBoundary_end;
		}

		pSubMimePart = null;
		LongObj lReadBytes = new LongObj();
		ulFilePos_per = pFile.getFilePointer();

		boolean bFirstLine = true;
		String sContent_Transfer_Encoding = "";
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		// Each line is compared whole against the boundary strings, so a boundary line must match
		// exactly with nothing else on it.
		while((szSpoolLine = ReadLineInput.ReadLine(pFile, false, lReadBytes, bb, temp_bs )) != null)
		{
			if (bFirstLine && szSpoolLine.length > 0)
			{
				//如果第一行不为空行，当成一封旧格式的邮件
				bFirstLine = false;
			}
			// For message/rfc822 sent as 7bit or 8bit, any non-empty line starts a child that
			// parses the embedded message. The pointer is first rewound to that line's start so
			// the child's header parser sees it.
			if (m_MimeHeader.m_pContentType.toLowerCase().equals("message") &&
				m_MimeHeader.m_pContentSubType.toLowerCase().equals("rfc822"))
			{
				if (szSpoolLine.length > 0)
				{
					pHP = m_MimeHeader.FindHeaderPair("Content-Transfer-Encoding");
					if (pHP != null)
						sContent_Transfer_Encoding = new String(pHP.m_pValue.toLowerCase());
					if (sContent_Transfer_Encoding.equals("7bit") || sContent_Transfer_Encoding.equals("8bit"))
					{
						pFile.seek(ulFilePos_per);
						pSubMimePart = new MimePart(mbMessage);
						pSubMimePart.m_pParentPart = this;
						pSubMimePart.iIsMessage_RFC822= 1;


						if (pSubMimePart.ParseMime(pFile, m_iLevel+1, false) == 100)
							return 100;				
									
						m_pSL_SubMimePart.add(pSubMimePart);
					}
				}
			}
			//转入新的一个MIME层
			if (pBoundary != null && !pBoundary.equals(""))
			{
				// A separator line records the preamble end once, then the child parses from the
				// line after it until the next separator, which it rewinds to.
				if (pBoundary.equals(new String(szSpoolLine)))
				{
					//记下前一段的结束位置.
					if(m_i_PerEnd == -1)
					{
						m_i_PerEnd = ulFilePos_per;
					}

					pSubMimePart = new MimePart(mbMessage);
					pSubMimePart.m_pParentPart = this;

					if (pSubMimePart.ParseMime(pFile, m_iLevel + 1, false) == 100)
							return 100;				
									
					m_pSL_SubMimePart.add(pSubMimePart);
				}
				else if (pBoundary_end.equals(new String(szSpoolLine)))
				{
					break;
				}
			}
			//回到父层，结束本层
			if (m_pParentPart != null)
			{
				if (!m_pParentPart.m_pBoundary.equals("") && !m_pParentPart.m_pBoundary_end.equals("") &&
					(m_pParentPart.m_pBoundary.equals(new String(szSpoolLine)) || m_pParentPart.m_pBoundary_end.equals(new String(szSpoolLine))))
				{
					pFile.seek(ulFilePos_per);
					break;
				}
				else if (this.iIsMessage_RFC822 == 1 &&
						 m_pParentPart.m_pParentPart != null &&								
						 !m_pParentPart.m_pParentPart.m_pBoundary.equals("") && !m_pParentPart.m_pParentPart.m_pBoundary_end.equals("") &&
						 (m_pParentPart.m_pParentPart.m_pBoundary.equals(new String(szSpoolLine)) || m_pParentPart.m_pParentPart.m_pBoundary_end.equals(new String(szSpoolLine))))
				{
					pFile.seek(ulFilePos_per);
					break;
				}
			}

			// Remembers the start of the next line so the rewinds above and the seek after
			// decoding can return to it.
			ulFilePos_per = pFile.getFilePointer();
		}
		// This is the file position where the loop stopped, which is EOF or, after a rewind, the
		// start of an ancestor's boundary line.
		m_i_PartEnd = pFile.getFilePointer();
		//处理一个file attach
		String strContentDisposition = "";
		
		pHP = m_MimeHeader.FindHeaderPair("content-disposition");

		if(pHP != null)
		{
			strContentDisposition = new String(pHP.m_pValue);
			strContentDisposition = strContentDisposition.toLowerCase();				
		}

		// Mode 2 saves a layer without a boundary when it is non-text, or when its disposition
		// names a file as attachment or inline.
		if(pBoundary == null && mbMessage.ParseType == 2 && (!m_MimeHeader.m_pContentType.equals("text") || ((strContentDisposition.indexOf("attachment") != -1 || strContentDisposition.indexOf("inline") != -1) && strContentDisposition.indexOf("filename") != -1)))
		{
		
			int iPartLen = (int)(m_i_PartEnd - m_i_BodyStart);

			String sFileName = null;
			String sOSFileName = null;
			String sExt = "";
			String defaultExt = "";

			// The raw parameter bytes are decoded for the name. If the name has no extension, one
			// is looked up by type/subtype, e.g. "report" becomes "report.pdf" when the lookup
			// gives "pdf".
			pHP = m_MimeHeader.FindContentParam("name");
			if (pHP != null)
			{
				sFileName = new String(pHP.m_pValue);
				sFileName = StringUtil.supertrim(sFileName, "\"");
				sOSFileName = MailCoder.ext_decode(pHP.m_bsValue);
				sFileName = sOSFileName;
				sExt = Util.getFileExt(sFileName);
				if(sExt.equals(""))
				{
					defaultExt = "";
					defaultExt = MimeType.getExt(m_MimeHeader.m_pContentType + "/" + m_MimeHeader.m_pContentSubType);
					if(! defaultExt.equals(""))
					{
						sExt = defaultExt;
						sFileName = sFileName + "." + sExt; 
						sOSFileName = sOSFileName + "." + sExt;
					}					
				}				
			} else
			{
				// Without a name parameter both names fall back to "noname".
				sFileName = "noname";
				sOSFileName = "noname";
			}

			//取得内容的转换编码类型
			pHP = m_MimeHeader.FindHeaderPair("Content-Transfer-Encoding");
			if (pHP != null)
				sContent_Transfer_Encoding = new String(pHP.m_pValue.toLowerCase());

			try
			{
				pFile.seek(m_i_BodyStart);

				int iFileSize = 0;

				byte[] bsFileName = sOSFileName.getBytes(SysConts.New_InCharSet);

				String sEncodeFileName = new String(bsFileName, MailMain.s_os);
				// The stored file name joins Num and the current milliseconds, e.g. 3 and 1234
				// give "31234".
				String sRealFileName = String.valueOf(mbMessage.Num);
				sRealFileName += String.valueOf(System.currentTimeMillis());

				String sTempFileName;

				sTempFileName = mbMessage.m_TempAttachPath + System.getProperty("file.separator") + sRealFileName;
				RandomAccessFile rfTempFile = new RandomAccessFile(sTempFileName, "rw");

				iFileSize = 0;
				// Encoded bodies are decoded into a server temp file, whose length becomes the
				// size. That file is then appended to the attachment file and deleted. If no temp
				// file name is given, the attachment file stays empty with size 0.
				if (sContent_Transfer_Encoding.equals("quoted-printable"))
				{
					String midfile = MailMain.s_config.getServerTempFile();
					if(midfile != null)
					{
						File fmid = new File(midfile);
						fmid.createNewFile();
						RandomAccessFile raf1 = new RandomAccessFile(midfile, "rw");
						QuotedPrintableDecoder qpDecoder = new QuotedPrintableDecoder();
						qpDecoder.decode_file_buf(pFile, m_i_BodyStart, iPartLen, raf1);
						iFileSize = (int)raf1.length();
						raf1.close();
						Util.catFile(rfTempFile, fmid);
						fmid.delete();
					}
				}
				else if (sContent_Transfer_Encoding.equals("base64"))
				{
					String midfile = MailMain.s_config.getServerTempFile();
					if(midfile != null)
					{
						File fmid = new File(midfile);
						fmid.createNewFile();
						RandomAccessFile raf1 = new RandomAccessFile(midfile, "rw");
						Base64Decoder b64d = new Base64Decoder();
						b64d.decode_file_buf(pFile, m_i_BodyStart, iPartLen, raf1);
						iFileSize = (int)raf1.length();
						raf1.close();
						Util.catFile(rfTempFile, fmid);
						fmid.delete();
					}
				}
				else
				{
					// Other encodings copy the raw body. A trailing LF and a CR before it are
					// dropped independently, e.g. a body ending in CR LF loses 2 bytes.
					int iSub = 0;
					byte bTemp1 = Util.getFileByte(pFile, m_i_PartEnd - 1);
					if (bTemp1 == 10)
						iSub++;
					bTemp1 = Util.getFileByte(pFile, m_i_PartEnd - 2);
					if (bTemp1 == 13)
						iSub++;
					Util.catFile(rfTempFile, pFile,m_i_BodyStart, iPartLen - iSub);
					iFileSize = iPartLen - iSub;
				}
				rfTempFile.close();

				MimeAttach ma = new MimeAttach();
				ma.FileName = sFileName;
				ma.MimePartLevel = iLevel;
				ma.Size = iFileSize;
				ma.FileExt = sExt;
				ma.RealFileName = sRealFileName;
				// The URL-encoded name forms the link path, while WholeFileName keeps the real
				// disk path.
				sEncodeFileName = URLEncoder.encode(sEncodeFileName, MailMain.s_os);
				ma.HrefPath = mbMessage.m_HrefTempAttachPath + sEncodeFileName;
				ma.EncodeFileName = new String(sEncodeFileName);				
				ma.MimeType = m_MimeHeader.m_pContentType + "/" + m_MimeHeader.m_pContentSubType;
				ma.WholeFileName = new String(sTempFileName);
				
				// The Content-ID, without angle brackets, maps to the same Num key so references
				// in the body can find this attachment.
				pHP = m_MimeHeader.FindHeaderPair("Content-ID");
				if(pHP != null)
				{
					ma.ContentID = StringUtil.supertrim(pHP.m_pValue, "<>");
					mbMessage.m_hsContentID.put(ma.ContentID, String.valueOf(mbMessage.Num));
				}
				
				if((strContentDisposition.indexOf("attachment") != -1 || strContentDisposition.indexOf("inline") != -1) && strContentDisposition.indexOf("filename") != -1)
					ma.IsAttachment = true;
				
				mbMessage.m_hsMimeAttach.put(String.valueOf(mbMessage.Num), ma);

				// Decoding moved the pointer, so it is put back where the loop stopped and the
				// parent continues from there.
				pFile.seek(ulFilePos_per);

			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (pBoundary != null )
		{
			if(m_i_PerEnd == -1)
				m_i_PerEnd = m_i_PartEnd;
		}

		return 0;
	}

	public int WriteTo(RandomAccessFile pFile)
	{
		return 0;
	}

	//直接设置该层MIME对应的内容，这时该层MIME内容是来自于一个字符串
	public int SetStringContent(String pszContent)
	{
		return 0;
	}

	//设置MIME层的内容，该内容来源于磁盘文件
	public int SetFileContent(String pszFileName)
	{
		return 0;
	}

	//设置MIME层的内容，该内容来源于本层所在邮件的输入流
	public int SetFromMailContent()
	{
		return 0;
	}

	public String GetString()
	{
		return "";
	}

	/**
	 * Opens the message file afresh and reads the bytes between m_i_BodyStart and m_i_PartEnd. It
	 * returns null only when the file cannot be opened, and a read error leaves the array
	 * zero-filled.
	 */
	public byte[] getBody()
	{
		try
		{
			m_pOrgFile = new RandomAccessFile(mbMessage.m_MsgFileName, "r");
		} catch(Exception e){
			return null;
		}

		if (m_pOrgFile == null)
			return null;
		int iLen = (int)(this.m_i_PartEnd - this.m_i_BodyStart);
		byte[] bsTemp = new byte[iLen];
		try
		{
			m_pOrgFile.seek(m_i_BodyStart);
			m_pOrgFile.read(bsTemp);
		} catch(Exception e)
		{
		}
		try
		{
			m_pOrgFile.close();
		} catch(Exception e)
		{
		}
		return bsTemp;
	}

	/**
	 * Searches only direct children and returns the first one whose type and subtype match
	 * exactly, case included. It returns null if none matches.
	 */
	public MimePart getTheSubPart(String ConType, String ConSubtype)
	{
		Enumeration enumPart = m_pSL_SubMimePart.elements();
		MimePart tempPart = null;
		while(enumPart.hasMoreElements())
		{
			tempPart = (MimePart)enumPart.nextElement();
			if(tempPart.m_MimeHeader.m_pContentType.equals(ConType) && tempPart.m_MimeHeader.m_pContentSubType.equals(ConSubtype))
			{
				return tempPart;
			}		
		}
		return null;
	}
	
}
