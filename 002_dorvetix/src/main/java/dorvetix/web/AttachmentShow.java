/*
 * Builds the table of attachments shown on the compose attachment page and places their files in
 * the session's temp_path/attach directory. Keys are the position strings "1", "2", and so on, and
 * values are AttachFile objects. getAttachFile checks the login, then picks one builder from
 * session attributes. One builder copies the attachments of the message held as "showmsg", one
 * wraps that whole message as an .eml file, and one rebuilds the list from the submitted form,
 * applying uploads, deletions and network-disk picks. In each builder the first entry added is
 * marked selected, and sizes are checked against the configured maximum attachment size.
 */
package dorvetix.web;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class AttachmentShow {

	public static Hashtable getAttachFile( HttpServletRequest request, HttpServletResponse response ) 
		throws Exception
	{
		// The session id is the key into MailMain.s_sessionadmin. Without a mail session the
		// browser goes to the no-login info page and null is returned, which callers take to mean
		// the response has already been sent.
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		if ( !MailMain.s_sessionadmin.hasSession( session_id ) )
		{
			XInfo.gotoInfo(hs, response, "info.nologin", null,  0);
			return null;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		ms.update();
				
		Hashtable hsAttach = null;
		try
		{
			String subtype = (String) hs.getAttribute( "subtype" );
			String attsubtype = (String) hs.getAttribute( "attsubtype" );
			if( subtype == null ) subtype = "";
			// attsubtype "new" marks the first arrival from a forward or draft compose. After the
			// copy it is set to "set", so later requests on the same page fall through to getDom
			// and the message's attachments are not copied again.
			if( attsubtype.equals("new") && ( subtype.equals("forward") || subtype.equals("composedraft") ) )
			{				
				hsAttach = getForwardDom(ms, request);
				hs.setAttribute( "attsubtype", "set" );
			}
			else if( attsubtype.equals("new") && ( subtype.equals("forwardattach") ) )
			{				
				hsAttach = getMsgAsAttachDom(ms, request);
				hs.setAttribute( "attsubtype", "set" );
			}
			else
			{
				//调用 att.jsp
				hsAttach = getDom(ms, request, response);
			}
		}
		catch ( Exception ume )
		{
			// Errors inside the builders are reported through info pages here, so they do not
			// reach AttAction's handlers. In both cases null is returned.
			if ( ume instanceof UploadMoreException )
			{
			    XInfo.gotoInfo( hs, response, "info.uploadmore", null, 1 );
			    return null;
			}
			else
			{
			    XInfo.gotoInfo( hs, response, "info.uploaderror", null, 1 );
			    return null;
			}
		}				
		// A null from the helpers, such as when there is no "showmsg" in the session, is reported as
		// an upload error.
		if ( hsAttach == null )
		{
			XInfo.gotoInfo( hs, response, "info.uploaderror", null, 1 );
			return null;
		}
		return hsAttach;
	}

    /**
     * 关键函数，如果超过大小将不能添加
     */
    private static Hashtable getDom(  MailSession ms, HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
	    if(ms == null)
		    return null;
	    Hashtable doc = new Hashtable();		
	    //如果是new，说明第一次从compose过来，不用做处理，直接显示 att.jsp
        String str_request = request.getParameter("request") ;
        if( str_request == null ) str_request = "";
	    if(str_request.equals("new"))
		    return doc;
	
	    String temp_path = new StringBuffer( String.valueOf( ms.temp_path ) ).append( SysConts.FILE_SEPARATOR ).append( "attach" ).toString();
		try
		{
			File file = new File(temp_path);
			//如果不存在该目录，则创建文件夹
			if (! file.exists() || !file.isDirectory() )
				file.mkdir();
		}
		catch(Exception ef)
		{
			ef.printStackTrace();
		}
		
		// A negative maximum turns off every size check in this method.
		int maxsize = MailMain.s_config.getMaxAttachSize();
		temp_path = new StringBuffer( temp_path )
		                                  .append( SysConts.FILE_SEPARATOR ).toString();

		//借用 MultipartRequest 创建上传附件，生成目录下生成上传的文件，自动加载到req
		MultipartRequest req = new MultipartRequest(request,temp_path,maxsize);

        // 页面中的文件总数
        int filecount = 0;
        try
        {
    		// filecount is the number of entries already listed on the page. A missing or
    		// non-numeric value counts as zero, so only this request's additions are considered.
    		filecount = Integer.parseInt(req.getParameter( "filecount" ));
        }
        catch( Exception ei )
        {
            ei.printStackTrace();
            filecount = 0;
        }
        if( filecount < 0 )
            filecount = 0;
        
		AttachFile afTemp = null;
		int curfilenum = 1;
		String filename = "";
		String filealias = "";
		String filesize = "";
		long cursize = 0;
		Date date = new Date();
		long lTempSid = date.getTime();
		
		boolean selected = false;
		//循环生成附件列表文件
        //当传入map的值是要删除的文件时将不填到附件列表中去，否则将添加到附件列表中
	    for(int i = 1;i<=filecount;i++)
	    {
            filealias = req.getParameter(new StringBuffer("filealias").append( String.valueOf(i) ).toString());
			//处理要删除的附件
			if(filealias.equals(req.getParameter("curattachment")) && req.getParameter("request").equals("Delete"))
			{
				//删除临时的文件，只取文件名部分，避免删除临时目录以外的文件
				if( !filealias.startsWith("n") )
				{
					// Reached only for aliases that do not start with "n". Network-disk entries
					// get such aliases, and no temp file is written for them, so there is nothing
					// to delete.
					File fdel = new File( new StringBuffer( temp_path ).append( new File( req.getParameter( "curattachment" ) ).getName() ).toString() );
					fdel.delete();
				}
				// A deleted entry is skipped, so it is neither stored in the table nor counted in
				// cursize.
				continue;
			}
			//添加到附件列表中
			filename = req.getParameter(new StringBuffer("filename").append( String.valueOf(i) ).toString());
			afTemp = new AttachFile();
            filesize = req.getParameter( new StringBuffer( "filesize" ).append( String.valueOf(i) ).toString() );
            
    	    afTemp.m_sFileName  = new String(filename);
        	afTemp.m_sFileAlias  = new String(filealias);
	        try
	        {
    	        afTemp.m_iFileSize  = Integer.parseInt( filesize );
	        }
	        catch( Exception e )
	        {
	            afTemp.m_iFileSize = 0;
	        }
	        try
	        {
    	        afTemp.m_iNum  = curfilenum;
	        }
	        catch( Exception e )
	        {
	            afTemp.m_iNum = 0;
	        }
	        // Only the first kept entry gets m_bSelected true, and the same flag carries into the
	        // upload and network-disk branches below.
	        if( !selected )
	        {
	            afTemp.m_bSelected = true;
	            selected = true;
	        }
	        else
	            afTemp.m_bSelected = false;
            // Entries are renumbered as they are kept. For example, with filecount 3 and entry 2
            // deleted, entries 1 and 3 are stored under keys "1" and "2".
            doc.put(String.valueOf(curfilenum), afTemp);
			curfilenum++;
			// cursize totals the declared sizes of the kept entries and is the base for the limit
			// checks below.
			cursize+=Integer.parseInt(req.getParameter(new StringBuffer("filesize").append( String.valueOf(i) ).toString()));
		}

		//如果超出大小，则不再添加新附件，直接返回
		if(cursize>maxsize && maxsize>=0)
			return doc;
   			
		//if add a new attachment
		if( req.getParameter("request").equals("Add"))
		{
			//the name of the file upload
			Enumeration files = req.getFileNames();
			while (files.hasMoreElements())
			{
				//the name of the file upload
				String name = (String)files.nextElement();
				//the file's actual filename
				filename = req.getOrgFileFullPathName(name);
				File file = req.getFile(name);
				if(file!=null)
				{
					// Each alias is the request time in milliseconds, plus one for every uploaded
					// file seen so far, accepted or not, which keeps names distinct within one
					// request.
					String newfilename = String.valueOf(lTempSid);
					lTempSid++;
					// An upload that would push the total past the limit is removed from disk and
					// skipped, while later, smaller uploads can still be added.
					if( (file.length()+cursize)>maxsize && maxsize>=0)
					{
						file.delete();
						continue;
					}
					afTemp = new AttachFile();
			        afTemp.m_sFileName = new String( filename );
            		afTemp.m_sFileAlias = new String( newfilename );
        			afTemp.m_iNum = curfilenum;
			        afTemp.m_iFileSize = (int)(file.length());
			        if( !selected )
		            {
        		        afTemp.m_bSelected = true;
                        selected = true;
		            }
		            else
        		        afTemp.m_bSelected = false;
        		    doc.put(String.valueOf(curfilenum), afTemp);
					
					curfilenum++;
					cursize +=file.length();		
                    File newTempFile = new File( temp_path, newfilename);
					// When renameTo fails, the file is copied to the alias name and the uploaded
					// file is removed.
					if(!file.renameTo(newTempFile))
					{
						Util.copyFile(file, newTempFile );
                        file.delete();
					}
				}
			}//while
		}	
		else if(req.getParameter("request").equals("Addnetdisk"))
		{
	        String netdisk_id = req.getParameter("netdisk_id");
	        String netdisk_name = req.getParameter("netdisk_name");
    	    //find the id file from tfileset by id
        	TFileSet fs = TFileAdmin.getTFileSet( request, response );
	        TFile tf = fs.findFile( netdisk_id );
		    // A netdisk_id not found in the user's file set leaves the list unchanged.
		    if( tf == null ) return doc;
			if( (tf.length+cursize)<=maxsize || maxsize<0)
			{
				// A network-disk file is only referenced: its name is stored as id|name under an
				// alias starting with "n", and nothing is copied into the temp directory.
				String newfilename = new StringBuffer( "n" ).append( String.valueOf(System.currentTimeMillis()) ).toString();
				afTemp = new AttachFile();
				// 网络硬盘文件 attachmentFilename = id|name
		        afTemp.m_sFileName = new String( new StringBuffer( String.valueOf( netdisk_id ) ).append( "|" ).append( netdisk_name ).toString() );
    		    afTemp.m_sFileAlias = new String(newfilename);
        	    afTemp.m_iNum = curfilenum;
    	        afTemp.m_iFileSize = (int)(tf.length);
	            if( !selected )
        	    {
    	            afTemp.m_bSelected = true;
	                selected = true;
        	    }
	            else
    	            afTemp.m_bSelected = false;
	            doc.put(String.valueOf(curfilenum), afTemp);
				
				curfilenum++;
				cursize +=tf.length;		
			}
			else
			{
			    return doc;
			}
		}
		return doc;	
	}

    /**
     * Copies every part of the session's "showmsg" message that is flagged IsAttachment into the
     * temp directory under timestamp aliases, then lists them. Returns null when the session holds
     * no message.
     */
    private static Hashtable getForwardDom( MailSession ms, HttpServletRequest request )
	{
		HttpSession hs = request.getSession(true);
		Message msg = null;
		msg = (Message)hs.getAttribute("showmsg");
		if(msg==null)
			return null;
		MimeAttach tempMa = null;
		AttachFile afTemp = null;
	    Hashtable doc = new Hashtable();
	    String  temp_path = new StringBuffer( String.valueOf( ms.temp_path ) ).append( SysConts.FILE_SEPARATOR ).append( "attach" ).toString();
		try
		{
			File file = new File(temp_path);
			//如果不存在该目录，则创建文件夹
			if (! file.exists() || !file.isDirectory() )
				file.mkdir();
		}
		catch(Exception ef)
		{
			ef.printStackTrace();
		}
		
		int maxsize = MailMain.s_config.getMaxAttachSize();
		temp_path = new StringBuffer( temp_path )
		                                  .append( SysConts.FILE_SEPARATOR ).toString();
		int curfilenum = 1;
		boolean selected = false;
		String newfilename,newfullfilename;
		// Attachments are numbered in the Hashtable's enumeration order, which need not match
		// their order in the message.
		Enumeration xenum = msg.m_hsMimeAttach.elements();
        Date date = new Date();
        long lTemp = date.getTime();
		while( xenum.hasMoreElements() )
		{
			tempMa = (MimeAttach)xenum.nextElement();
			if( tempMa.IsAttachment )
			{
				newfilename = String.valueOf( lTemp );
				lTemp++;
				newfullfilename = new StringBuffer( temp_path ).append( newfilename ).toString();
				// This size test is per attachment, not a running total, and strict. With maxsize
				// 1000, a 1000-byte attachment is left out, and only -1 turns the test off.
				if( tempMa.Size<maxsize || maxsize==-1 )
				{
					Util.copyFile( tempMa.WholeFileName, newfullfilename, 0L );
					//生成新附件
					afTemp = new AttachFile();
				    afTemp.m_sFileName = new String(tempMa.FileName);
			        afTemp.m_sFileAlias = new String(newfilename);
        			afTemp.m_iNum = curfilenum;
			        afTemp.m_iFileSize = tempMa.Size;
	        		if( !selected )
		            {
    		            afTemp.m_bSelected = true;
                	    selected = true;
		            }
        		    else
	        	        afTemp.m_bSelected = false;
			        doc.put(String.valueOf(curfilenum), afTemp);
					curfilenum++;					
				}
			}
		}//while
		return doc;
	}
	
    /**
     * Turns the whole session message into one .eml attachment named from its subject. Returns
     * null when there is no message, and an empty table when the size test fails.
     */
    private static Hashtable getMsgAsAttachDom( MailSession ms, HttpServletRequest request )
	{
		HttpSession hs = request.getSession(true);
		Message msg = null;
		msg = (Message)hs.getAttribute("showmsg");
		if(msg==null)
			return null;
		AttachFile afTemp = null;
	    Hashtable doc = new Hashtable();
        
	    String  temp_path = new StringBuffer( String.valueOf( ms.temp_path ) ).append( SysConts.FILE_SEPARATOR ).append( "attach" ).toString();
		try
		{
			File file = new File(temp_path);
			//如果不存在该目录，则创建文件夹
			if (! file.exists() || !file.isDirectory() )
				file.mkdir();
		}
		catch(Exception ef)
		{
			ef.printStackTrace();
		}
		
		int maxsize = MailMain.s_config.getMaxAttachSize();
		temp_path = new StringBuffer( temp_path ).append( SysConts.FILE_SEPARATOR ).toString();
		
		int curfilenum = 1;
		boolean selected = false;
		Date date = new Date();
       	String newfilename = String.valueOf( date.getTime() );

		String newfullfilename = new StringBuffer( temp_path ).append( newfilename ).toString();
		if( msg.m_lMsgSize<maxsize || maxsize==-1 )
		{
			Util.copyFile( msg.m_MsgFileName, newfullfilename, msg.m_i_MsgStart );
            HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair( "subject" );
            // The name comes from the decoded subject passed through Util.filespecialchars. It
            // falls back to nosubject when the header is missing or empty.
            String strFilename = "nosubject";
            if( pHP != null )
            {
                if( !pHP.m_pValue.equals("") )
                {
                    byte[] bsTemp = pHP.m_pValue.getBytes();
                    strFilename = MailCoder.ext_decode( bsTemp );
                    strFilename = Util.filespecialchars( strFilename );
                }
            }
            // The name is cut to 50 characters before the suffix, so a 70-character subject yields
            // a 54-character name ending in .eml.
            if( strFilename.length() > 50 )
                strFilename = strFilename.substring( 0, 50 );
            strFilename = new StringBuffer( strFilename ).append( ".eml" ).toString();
			//生成新附件
			afTemp = new AttachFile();
		
	        afTemp.m_sFileName = new String( strFilename );
    		afTemp.m_sFileAlias = new String(newfilename);
			afTemp.m_iNum = curfilenum;
	        afTemp.m_iFileSize = (int)(msg.m_lMsgSize);
		    if( !selected )
	        {
    	        afTemp.m_bSelected = true;
    	        selected = true;
	        }
	        else
   	            afTemp.m_bSelected = false;
   	        doc.put(String.valueOf(curfilenum), afTemp);
		}
		return doc;
	}	
}
