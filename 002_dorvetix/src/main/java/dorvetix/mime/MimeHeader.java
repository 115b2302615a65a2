package dorvetix.mime;

import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.cache.ByteBufferPoolManager;
import dorvetix.web.ServerConf;

/**
 * 类MimeHeader : 处理mime消息头
 */

public class MimeHeader
{
	/**
	 * 消息头链表
	 */
	public Vector			m_pSL_HeaderPair		= null;
	/**
	 * 链表：消息体ContentType参数部分
	 */
	private Vector			m_pSL_ContentTypeParamPair	= null;
	public MessageBase		mbMessage				= null;

	/**
	 * 解析contenttype部分，主要是对contenttype进行分割，放入内部参数中<p>
	 * @return int 0-成功；其它-错误
	 */
	private int ParseContentType () // 对contenttype进行分割，放入内部参数中
	{
		// The lookup ignores case. Without a Content-Type header, the constructor's text/plain
		// stays in place.
		HeaderPair pContentType = FindHeaderPair( "content-type" );
		if ( pContentType == null )
			return 0;
		if ( pContentType.m_pValue == null )
			return 0;

		String strTempContent = null;
		try
		{
			// The raw bytes are decoded again with the server default encoding. On failure, the
			// trimmed value is used instead.
			strTempContent = new String( pContentType.m_bsValue, ServerConf.s_Default_Encoding );
		}
		catch ( java.lang.Exception ce )
		{
			strTempContent = pContentType.m_pValue;
		}
		// The first ';' piece is type/subtype and the rest are parameters. "text/plain;
		// charset=utf-8" gives type text, subtype plain and parameter charset=utf-8.
		StringTokenizer pszResTokens = new StringTokenizer( strTempContent, ";" );
		String strTemp = "";
		int ii = 0;
		while ( pszResTokens.hasMoreTokens() )
		{
			strTemp = pszResTokens.nextToken();
			if ( ii == 0 )
				ParseTypeSubtype( strTemp ); //contenttype link slipt by /
			else
				ParseParam( strTemp ); //contenttype other parameters(not type ,subtype)
			ii++;
		}

		return 0;
	}

	/**
	 * 将pStr中的contenttype、subtype取出来放入内存中<p>
	 * @param pStr String 需要解析的部分，其形式如：text/plain
	 * @return int 0-成功；其它-错误
	 */
	private int ParseTypeSubtype ( String pStr )
	{
		if ( pStr == null )
			return 0;
		pStr = pStr.trim();
		if ( pStr.equals( "" ) )
			return 0;

		// Only the first two '/' pieces are used. With no '/', only the type changes and the
		// subtype keeps its previous value.
		StringTokenizer pszResTokens = new StringTokenizer( pStr, "/" );
		String strTemp = "";
		int ii = 0;
		while ( pszResTokens.hasMoreTokens() )
		{
			strTemp = pszResTokens.nextToken();
			if ( ii == 0 )
				m_pContentType = strTemp.trim();
			else if ( ii == 1 )
				m_pContentSubType = strTemp.trim();
			ii++;
		}
		return 0;
	}

	/**
	 * m_pContentType
	 * <p> contenttype类型，如：text，image
	 */
	public String	m_pContentType		= "";	//one of text,image,video,application,message,mulipart
	/**
	 * m_pContentSubType
	 * <p> subtype子类型，如：plain
	 */
	public String	m_pContentSubType	= "";

	/**
	 * MimeHeader的构造函数
	 * @param mb MessageBase 对应的MessageBase
	 */
	public MimeHeader ( MessageBase mb )
	{
		m_pContentType = "text";
		m_pContentSubType = "plain";
		mbMessage = mb;
		m_pSL_HeaderPair = new Vector();
		m_pSL_ContentTypeParamPair = new Vector();
	}

	/**
	 * 增加一个消息头的键值对
	 * @param pKey String 键名称
	 * @param pValue String 键值
	 * @return int 0-成功；其它-错误
	 */
	public int AddHeaderPair ( String pKey, String pValue )
	{
		return 0;
	}

	/**
	 * 在消息头中查找键值对
	 * @param pKey String 键名称
	 * @return HeaderPair 找到的消息头，没找到为null
	 */
	public HeaderPair FindHeaderPair ( String pKey )
	{
		Enumeration xenum;
		xenum = m_pSL_HeaderPair.elements();
		HeaderPair pHP = null;
		while ( true )
		{
			if ( !xenum.hasMoreElements() )
				break;
			pHP = (HeaderPair) xenum.nextElement();
			// When a key repeats, the first match wins.
			if ( pKey.toLowerCase().equals( pHP.m_pKey.toLowerCase() ) )
				return pHP;
		}
		return null;
	}

	/**
	 * 在消息体ContentType参数部分查找键值对
	 * @param pKey String 键名称
	 * @return HeaderPair 找到的消息体ContentType参数，没找到为null
	 */
	public HeaderPair FindContentParam ( String pKey )
	{
		Enumeration xenum;
		xenum = m_pSL_ContentTypeParamPair.elements();
		HeaderPair pHP = null;
		while ( true )
		{
			if ( !xenum.hasMoreElements() )
				break;
			pHP = (HeaderPair) xenum.nextElement();
			if ( pKey.toLowerCase().equals( pHP.m_pKey.toLowerCase() ) )
				return pHP;
		}
		return null;
	}

	/**
	 * 解析pStr中的参数部分，有些参数有键名有值，有些只有键名，将解析得到的
	 * <p>内容放入m_pSL_ContentTypeParamPair变量中
	 * @param pStr String 需要解析的参数部分
	 * @return int 0-成功；其它-错误
	 */
	public int ParseParam ( String pStr )
	{
		if ( pStr == null )
			return 0;
		pStr = pStr.trim();
		if ( pStr.equals( "" ) )
			return 0;
		// Splits at the first '=' only, so "name=a=b" gives key "name" and value "a=b". A key
		// without '=' is stored with an empty value.
		int iToken = pStr.indexOf( "=" );
		HeaderPair pHP = null;
		String szKey = "";
		String szValue = "";
		if ( iToken == -1 )
		{
			//没有=的
			szKey = new String( pStr );
			szKey = StringUtil.supertrim( szKey, "\t \r\n" );
		}
		else
		{
			szKey = pStr.substring( 0, iToken );
			szKey = StringUtil.supertrim( szKey, "\t \r\n" );
			szValue = pStr.substring( iToken + 1 );
			szValue = StringUtil.supertrim( szValue, "\" " );
		}
		try
		{
			// If encoding fails, the parameter is dropped without notice.
			pHP = new HeaderPair( szKey, szValue.getBytes( ServerConf.s_Default_Encoding ) );
			m_pSL_ContentTypeParamPair.add( pHP );
		}
		catch ( Exception e )
		{
		}
		return 0;
	}

	/**
	 * 将当前消息体中的内容写入到文件pFile中<p>
	 * @param pFile RandomAccessFile 需要写入的文件
	 * @return int 0-成功；其它-错误
	 */
	public int WriteTo ( RandomAccessFile pFile )
	{
		return 0;
	}

	/**
	 * 解析消息头中的内容<p>
	 * @param pFile RandomAccessFile 需要解析的文件
	 * @return int 0-成功；其它-错误
	 */
	public int ParseMime ( RandomAccessFile pFile ) throws Exception
	{
		if ( pFile == null )
			return 0;

		// TagDS is pooled, so every return below hands it back.
		ByteBuffer TagDS = (ByteBuffer) ByteBufferPoolManager.SINGLETON.getObject();
		// The start position is kept so that a malformed header rewinds the file to where parsing
		// began.
		long ulFilePos = pFile.getFilePointer();
		byte[] szSpoolLine = null;
		String szTagName = null;
		HeaderPair p_HeaderPair = null;

		//解析mime 头部,到第一个空行
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ( ( szSpoolLine = ReadLineInput.ReadLine( pFile, false, lObj, bb, temp_bs ) ) != null )
		{
			// A line holding only whitespace ends the headers. The pending header is stored before
			// leaving.
			if ( "".equals( new String( szSpoolLine ).trim() ) ) // Is Blank Line, MIME Body End
			{
				// release last read mime tag to HeaderPairList.
				if ( TagDS.length() > 0 )
				{
					p_HeaderPair = new HeaderPair( szTagName.trim(), TagDS.getBuffer() );
					m_pSL_HeaderPair.add( p_HeaderPair );
					TagDS.clear();
				}
				break;
			}
			else
			{
				// A line starting with a space or tab continues the previous header; it is joined
				// with CRLF and its leading whitespace is kept. A continuation before any header
				// name is a format error.
				if ( szSpoolLine[0] == ' ' || szSpoolLine[0] == '	' ) // Is Multiple Line Tag
				{
					if ( szTagName == null || "".equals( szTagName.trim() ) )
					{
						// error, first char of mail must not to be blank and so on
						pFile.seek( ulFilePos );
						ByteBufferPoolManager.SINGLETON.returnObject( TagDS );
						return MimeUtil.ERR_INVALID_MESSAGE_FORMAT;
					}
					else
					{
						// It is a Multiple Line Tag's value, Just append it to lastest value
						TagDS.add( "\r\n".getBytes(), 0, 2 );
						TagDS.add( szSpoolLine, 0, szSpoolLine.length );
						continue;
					}
				}
				else
				{
					// Is New Tag (and first tag) !
					// release last read mime tag to HeaderPairList.
					if ( TagDS.length() > 0 )
					{
						p_HeaderPair = new HeaderPair( szTagName.trim(), TagDS.getBuffer() );
						m_pSL_HeaderPair.add( p_HeaderPair );
						TagDS.clear();
					}

					// begin spool a new tag
					String strSpoolLine = new String( szSpoolLine );
					// The name is the text before the first ':'. "Subject: Hi" gives name
					// "Subject" and value bytes " Hi", which are trimmed when decoded.
					int iEndTagPos = strSpoolLine.indexOf( ":" );
					if ( iEndTagPos == -1 )
					{
						pFile.seek( ulFilePos );
						ByteBufferPoolManager.SINGLETON.returnObject( TagDS );
						return MimeUtil.ERR_INVALID_MESSAGE_FORMAT;
					}
					else
						szTagName = strSpoolLine.substring( 0, iEndTagPos );

					TagDS.add( szSpoolLine, iEndTagPos + 1, szSpoolLine.length - iEndTagPos - 1 );
					continue;
				}
			}
		}

		// Content-Type is split only after every header has been collected.
		ParseContentType();
		ByteBufferPoolManager.SINGLETON.returnObject( TagDS );
		return 0;
	}

	/**
	 * 返回全部的消息头字符串<p>
	 * @return String 全部的消息头字符串
	 */
	public String GetString ()
	{
		return "";
	}
}
