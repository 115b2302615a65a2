/*
 * Decodes header text that mixes plain bytes with =?charset?B?...?= or =?charset?Q?...?= encoded
 * words into a String. It also wraps bytes as one Base64 encoded word and splits strings like name
 * <address> into a FullMailAddress. ext_decode and ext_encode each borrow a ByteBuffer from
 * ByteBufferPoolManager.SINGLETON and hand it back before returning. getAddressName and
 * getAddressAddr both rely on ParseMailFullAddress and fall back to their input when it gives
 * null.
 */
package dorvetix.util;

import dorvetix.util.cache.ByteBufferPoolManager;
import dorvetix.web.ServerConf;

public class MailCoder
{
    public MailCoder()
    {   
    }

	/**
	 * Runs ext_decode on a GBK-byte sample of two adjacent Q encoded words and
	 * ParseMailFullAddress on a bracketed address; the results are discarded and decode exceptions
	 * are swallowed.
	 */
	public static void main(String args[])
	{
		String strTest = "=?gb2312?Q?=D0=C2=C0=CB=D0=C2=B7=B4=C0=AC=BB=F8=CF?==?gb2312?Q?=B5=CD=B3=CB=B5=C3=F7.doc?=";

		try
		{
		    byte[] bstemp = strTest.getBytes("gbk");
		    String str = dorvetix.util.MailCoder.ext_decode(bstemp);
		    str = "";
		}
		catch (Exception ex) {}
    
		ParseMailFullAddress("<someone@mail.example>");
		int i = 0;
    }    


    /**
    * 解析邮件头中 =?charset?B/Q?...?= 形式的编码字串，转换成字符串
    * @param pszSrc byte[] 待解码的字节
    * @return String 解码后的字符串，输入为空时返回null
    */
	public static String ext_decode(byte[] pszSrc)
    {
        if(pszSrc == null) return null;
        int k = 0;
        byte[] bstemp = new byte[pszSrc.length];
        int ireal = 0;
        boolean bhasrn = false;
        // Unfolds the header first. CR and LF bytes are dropped, and bhasrn stays set through a
        // run of spaces and tabs after them, so "a\r\n \tb" becomes "ab"; spaces not preceded by a
        // line break are kept.
        for(k = 0 ; k < pszSrc.length ; k++)
        {
            //去掉\r和\n
            if((pszSrc[k] == (byte)'\r') || (pszSrc[k] == (byte)'\n'))
            {
                bhasrn = true;
                continue;
            }
            //紧跟在\r或\n后面的空格或\t（折行）也去掉
            if(bhasrn)
            {
                if((pszSrc[k] == (byte)' ') || (pszSrc[k] == (byte)'\t'))
                    continue;
            }
            
            bhasrn = false;
            bstemp[ireal] = pszSrc[k];
            ireal++;
        }
        byte[] bsdest = null;
        // When at least one byte survived, pszSrc is replaced by a compacted copy of exactly ireal
        // bytes.
        if(ireal > 0)
        {
            bsdest = new byte[ireal];
            System.arraycopy(bstemp, 0, bsdest, 0, ireal);
            pszSrc = bsdest;
        }

        int iLen_Src = pszSrc.length;
        if (iLen_Src == 0) //如果是空值直接返回Null
            return null;
        
        int iLen = 0;
        ByteBuffer pszDest = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
        StringBuffer pszRealDest = new StringBuffer("");
        Base64Decoder b64Decoder = new Base64Decoder();
        QuotedPrintableDecoder qpDecoder = new QuotedPrintableDecoder();
        // iFlag is the parse state: 0 outside an encoded word, 1 after "=?" while reading the
        // charset, 2 after the charset's "?" while reading the encoding letter, 3 while collecting
        // encoded data into pszDest, and 4 after the closing "?=", when the data is decoded and
        // the state returns to 0.
        int iFlag = 0;		//用于反映 转换过程中出现各种符号的状态；
        byte cLast = 0;		//上一个字节类型；
        int iCur = 0;		//当前检查的是第几个字节；
        int iDestCur = 0;		//Dest中正待写入第几个字节；
        byte[] pszTemp = pszSrc;
        byte cEncoding = 0;
        int iStart_parse = 0;	//分析的开始序号；
        int iFlag3Idx = -1;
        int iStartCharset = -1;
        // sCharset is not reset after an encoded word, so plain text that follows is converted
        // with the charset of the last word seen; before any word it is
        // ServerConf.s_Default_Encoding.
        String sCharset = ServerConf.s_Default_Encoding;
        byte[] bsTarget = null;
        String strTemp = null;

		try
		{
            while(true)
            {
        	    if(iCur == iLen_Src)//终止检测；
        	    {
        	        // At the end, bytes after the last finished word are flushed as text; a word
        	        // left unterminated in states 1 to 3 is appended raw from its "=" onward.
        	        if((iFlag != 4)&&(iCur > iStart_parse))
        	        {
        	            try
        	            {
        	                strTemp = new String(pszTemp,iStart_parse,iCur-iStart_parse,sCharset);
        	            }
        	            catch (Exception ec)
        	            {
        	                strTemp = new String(pszTemp,iStart_parse,iCur-iStart_parse);
        	            }
        	            pszRealDest.append(strTemp);
        	        }//if((iFlag != 4)&&(iCur > iStart_parse))
        	        break;
        	    }//if(iCur == iLen_Src)

        	    //需要判断是不是作为开始标志的? ， 有可能遇到新的Encoding的声明了
        	    if((iCur < iLen_Src - 1)&&(cLast=='=')&&(pszTemp[iCur]=='?')&&(pszTemp[iCur+1]!='='))
        	    {//如果上次前一个字符是=，本次是？，下一个不是=，就视为新的Encoding的开始；
        	        // An "=?" not followed by "=" starts a new encoded word, flushing plain bytes
        	        // before the "=" and resetting state and pszDest. In "?==?cs?Q?" right after a
        	        // word, iStart_parse already points at the second "=", so nothing is flushed
        	        // and adjacent words join without a gap.
        	        if(iCur > iStart_parse + 1)
        	        {//Source中未被分析的字符直接复制；
        	            pszRealDest.append(new String(pszTemp,iStart_parse,iCur-iStart_parse-1,sCharset));
        	        }        	            
        	        iStart_parse = iCur - 1;//在分析时要把上次的=带上iCur-1位置上而不要前面的
        	        iFlag = 0;
        	        iStartCharset = -1;
        	        iDestCur = 0;
        	        iFlag3Idx = 0;
        	        pszDest.clear();
        	    }//if(...)            

        	    if(pszTemp[iCur] == '?')
        	    {
        	        if(cLast == '=')
        	        {//字串开始标志；
			            cLast = pszTemp[iCur];
        	            // Moving from state 0 to 1, iStartCharset records the "?" that opens the
        	            // charset name.
        	            if(iFlag == 0)
        	            {//former status is Fragment 1;
        	                iFlag = 1;
        	                iStartCharset = iCur;
        	            }
        	            else
        	            {//former status is Fragment 2;
        		            if(iFlag == 3)
        		            {
        			            pszDest.append(pszTemp[iCur]);
        			            iDestCur++;
        		            }
        	            }//else
        	        }//if(cLast == '=')
        	        else
        	        {//结束标志符或一般内容；
        	            if(iFlag == 1)
        	            {//方式符；
        	                iFlag = 2;
        	                if (iStartCharset > -1)
        	                {
        	                    // The charset name is the bytes between the first and second "?",
        	                    // converted with the platform default and then mapped through
        	                    // Util.getCharset.
        	                    sCharset = new String(pszTemp,iStartCharset+1,iCur-iStartCharset-1);
        	                    sCharset = Util.getCharset(sCharset);
        	                }
        	            }
        	            else
        	            {//方式代码结束标志；
        	                if(iFlag == 2)
        	                {//No data transferred;
        	                    // cLast is still the byte before this "?", the B or Q letter;
        	                    // iFlag3Idx marks the "?" after which the data begins.
        	                    cEncoding = cLast;
        	                    iFlag = 3;
        	                    iFlag3Idx = iCur;
        	                }//if(iFlag == 2)
        	                else if(iFlag == 3)
        		                {//should have a =;Data transferred;
        		                    pszDest.append(pszTemp[iCur]);
        		                    iDestCur++;
        		                }
        	            }//else
        		        cLast = pszTemp[iCur];
        	        }//else
        	    }//if(pszTemp[iCur] == '?')
        	    else if((pszTemp[iCur] == '=') && (iFlag == 3))
        	    {//need zhuanyi; or maybe delimitor;or may be chinese word;
        		        // A "?=" ends the word only when at least one byte separates it from the
        		        // "?" at iFlag3Idx; the "?" was already appended as data, so it is removed
        		        // again. In "=?cs?Q?=41?=" the "=" right after iFlag3Idx is kept as data
        		        // and the final "?=" closes the word.
        		        if(cLast == '?')
        		        {//delimitor;
        		        	//in case: "?unshifted:=?gb18030?Q?test-0=23divided:634=208...?=", 
        		        	//in case: "?unshifted:=?gb18030?Q?test-0=23divided:=?=", 
        		            if(iCur - iFlag3Idx > 1)//如果iFlag3Idx和iCur中间有至少一个字符， 那么
        		            	//直接是结束
        		            {
        		            	//去掉已写入的结束符'?'
        		            	iDestCur--;
        		            	pszDest.remove(iDestCur, 1);
        		                iFlag = 4;
        		            }
        		            else
        		            {
        		            	pszDest.append(pszTemp[iCur]);
        		            	iDestCur++;
        					}
        		        }
        		        else if(iFlag == 3)
        		        {
        		            //Data transferred;要用转义符转换；
        		            pszDest.append(pszTemp[iCur]);
        		            iDestCur++;
        		        }//else
        		        cLast = pszTemp[iCur];
        	    }//else if((pszTemp[iCur] == '=') && (iFlag == 3))
        	    else
        	    {//one word, just writed into DesStr;
        		    if(iFlag == 3)
        		    {//Data transferred;
        			    pszDest.append(pszTemp[iCur]);
        			    iDestCur++;
        		    }
        		    cLast = pszTemp[iCur];
        	    }//else

        	    // The collected bytes are decoded according to the encoding letter in either case;
        	    // a letter other than B or Q produces no output for that word.
        	    if(iFlag == 4)
        	    {
        	        iLen = pszDest.mlength;
        	        if(iLen > 0)
        	        {//字串结束标志；
        	            if((cEncoding == 'q') || (cEncoding == 'Q'))
        	            {
        	                bsTarget = qpDecoder.decode(pszDest.getBuffer());
        	                pszRealDest.append(new String(bsTarget, sCharset));
        	            }
        	            else if((cEncoding == 'b') || (cEncoding == 'B'))
        	            {
        	            	try 
        	            	{
        	            		bsTarget = b64Decoder.decode(pszDest.getBuffer());
        	            	}
        	            	catch (Exception de)
        	            	{
        	            		// Data that fails Base64 decoding is converted as it stands.
        	            		bsTarget = pszDest.getBuffer();
        	            	}
        	                pszRealDest.append(new String(bsTarget, sCharset));
        	            }
        	        }//if(iLen > 0)
        	        else
        	        {//empty content;
        	            iDestCur =0;
        	            pszDest.clear();
        	        }
        	        // Parsing resumes after the closing "=", so the next plain run starts at iCur
        	        // + 1.
        	        iStart_parse = iCur+1;
        	        iFlag = 0;
        	        iStartCharset = -1;
        	    }//if(iFlag == 4)
        	    iCur++;
        	}// while(true)
		}
		catch (Exception e)
		{
			// Any exception appends the whole unfolded input, converted with the platform default
			// charset, after whatever was already built.
			e.printStackTrace();
			pszRealDest.append(new String(pszTemp));
		}

		ByteBufferPoolManager.SINGLETON.returnObject(pszDest);
		return pszRealDest.toString();
    }    
	
    /**
    * 将字节用Base64编码，并按规则封装成 =?charset?B?...?= 的形式
    * @param pszSrc byte[] 待转换的字节
    * @param charset String 编码的字符集
    * @return byte[] 转换后变成Base64编码的字符
    */
	public static byte[] ext_encode(byte[] pszSrc, String charset)
    {
        // Returns null for null or empty input; otherwise the whole input becomes a single Base64
        // encoded word.
        if (pszSrc == null)
        //如果是空值直接返回Null
            return null;
        
        int iLen_Src = pszSrc.length;
        if (iLen_Src == 0) //如果是空值直接返回Null
            return null;
        
        Base64Encoder b64Encoder = new Base64Encoder();
        // The encoder is told to add no final newline and given a maximum line length of 1537, so
        // nothing trails the data before "?=".
        b64Encoder.setSuppressFinalNewline(true);
        b64Encoder.setMaxLineLen(1537);

        byte[] bsTarget = null;
        bsTarget = b64Encoder.encode(pszSrc);

	    ByteBuffer bb = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
	    bb.append(new StringBuffer("=?").append(charset).append("?B?").toString().getBytes());
	    bb.append(bsTarget);
	    bb.append("?=".getBytes());
	    bsTarget = bb.getBuffer();
	    
	    ByteBufferPoolManager.SINGLETON.returnObject(bb);

        return bsTarget;
    }
 
    public static FullMailAddress ParseMailFullAddress(String maddr)//对带"<>"的邮件地址格式进行合法性检查及解释
    //输入参数：maddr：邮件地址
    //返回值：合法时将地址和名字拆分后返回FullMailAddress的结构
    //否则一律返回Null值
    {
		// A null maddr throws NullPointerException here; getAddressName and getAddressAddr check
		// for null before calling.
		String strTempMaddr = new String(maddr);
		strTempMaddr = strTempMaddr.trim();
		
		int i = 0;
		FullMailAddress FMA = null;

		i = strTempMaddr.lastIndexOf(">");
		if(i == -1)
		{
			i = strTempMaddr.indexOf("@");
			if((i== -1)||(i==0)||(i==strTempMaddr.length()-1))//没找到">"， 则在格式中找“@”，如果没找到，或“@”打头，或“@”结尾，均返回空值
				return null;

			//下面是"@"存在的情况，此时的结构 中没有显示名称
			FMA = new FullMailAddress();
			FMA.m_sAddress = new String(strTempMaddr);
			FMA.m_sName = "";
			return FMA;
		}
        
		//以下是有">"的情况，但不代表一定是全名地址结构
		if (i != strTempMaddr.length()-1)
		//">"不是最后一位的，直接返回NULL
			return null; 
        
		int j=strTempMaddr.lastIndexOf("<");
		if(j == -1)//强制带"<>"
			return null;   
         
		String tempAddr = strTempMaddr.substring(j+1,i);
		if (tempAddr.equals(""))
		//"<>"中间为空值的情况
			return null;      
		i=tempAddr.indexOf("@");
		if ((i== -1)||(i==0)||(i==tempAddr.length()-1))
		//在"<>"中间没找到“@”，或“@”打头，或“@”结尾，均返回空值
			return null;
       
		FMA = new FullMailAddress();
		FMA.m_sAddress = tempAddr;
		FMA.m_sName =""; 

		if(j==0)//如果"<"就是第一个字符，说明名称不存在
			return FMA;        
       
		//以下名称存在的情况
		String tempName = strTempMaddr.substring(0,j);
		tempName  =tempName.trim();//将名称的前后空格去掉
		// The name is the text before "<", trimmed and then passed to StringUtil.supertrim with a
		// double quote as its second argument.
		tempName  = StringUtil.supertrim(tempName, "\"");//将名称的前后引号去掉
		FMA.m_sName = tempName;
		return FMA;
    }//ParseMailFullAddress(String maddr)

    public static String getAddressName(String mailaddr)//获得邮件地址的显示名，用于显示
    //输入参数：mailaddr，要成功获得显示名，则应该有“显示名<完整地址>”的结构
    //如果没有显示名，则直接返回完整地址本身
    {	
		if(mailaddr==null)
			return mailaddr ; 
    
		FullMailAddress fma = ParseMailFullAddress(mailaddr);
		if(fma == null)
			return mailaddr ; 
    
		String strRet = "";
		if (fma.m_sName.trim().equals(""))
			strRet = fma.m_sAddress ;
		else
			strRet = fma.m_sName ;
       
		return strRet;
    }//getAddressName(String mailaddr)

    public static String getAddressAddr(String mailaddr)//获得邮件地址的完整地址，用于程序处理
    //如果地址无法解析，则直接返回传递进来的地址
    {
		if(mailaddr==null)
			return mailaddr ; 
		FullMailAddress fma = ParseMailFullAddress(mailaddr);
		if(fma == null)
			return mailaddr ;
		return new String(fma.m_sAddress);
    }//getAddressAddr(String mailaddr)
}
