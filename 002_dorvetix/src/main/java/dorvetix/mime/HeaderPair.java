/*
 * Holds one MIME header line as a name plus its value, kept both as raw bytes and as a trimmed
 * string decoded with SysConts.New_InCharSet. The constructor and setValue fill the fields the
 * same way, and clear resets them to empty strings and null bytes.
 */
package dorvetix.mime;

import dorvetix.util.SysConts;

/**
 * 类HeaderPair : mime消息头的一对值，每一对值就是一行<br>
 */

public class HeaderPair
{
	/**
     * HeaderPair 构造函数
     */
	public HeaderPair ()
	{
		m_pKey = "";
		m_pValue = "";
		m_bsValue = null;
	}
    /**
     * 清除（释放）所占用的内存
     */
	public void clear ()
	{
		m_pKey = "";
		m_pValue = "";
		m_bsValue = null;
	}
/**
 * 键值
 */
	public String			m_pKey;
    /**
     * 值
     */
	public String			m_pValue;
    /**
     * 值的二进制表示形式
     */
	public byte[]			m_bsValue;
    /**
     * 构造一对值
     * @param pKey String 键值
     * @param bsValue byte[] 值的二进制数据形式
     */
	public HeaderPair ( String pKey, byte[] bsValue )
	{
		m_pKey = new String( pKey );
		try
		{
			// If decoding fails, the string value becomes empty, but the raw bytes are still
			// stored below.
			m_pValue = ( new String( bsValue, SysConts.New_InCharSet ) ).trim();
		}
		catch ( Exception e )
		{
			m_pValue = "";
		}
		// The bytes are copied into a new array, so later changes to the caller's buffer do not
		// change this pair.
		m_bsValue = new byte[bsValue.length];
		System.arraycopy( bsValue, 0, m_bsValue, 0, bsValue.length );
	}

	public void setValue ( String pKey, byte[] bsValue )
	{
		m_pKey = new String( pKey );
		try
		{
			m_pValue = ( new String( bsValue, SysConts.New_InCharSet ) ).trim();
		}
		catch ( Exception e )
		{
			m_pValue = "";
		}
		m_bsValue = new byte[bsValue.length];
		System.arraycopy( bsValue, 0, m_bsValue, 0, bsValue.length );
	}
}
