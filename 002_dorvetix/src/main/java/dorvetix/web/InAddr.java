/*
 * Imports an uploaded address file into one of the user's three address books (public, domain or
 * personal), either replacing a folder's contents or adding to them. upload receives the multipart
 * request, stores the file in the server's temp directory and parses XML or Outlook-style CSV at
 * once. For the "normal" delimited format it instead reads every line as a sample, keeps the file
 * path and chosen options in six session attributes, and sends the user to a field-mapping page.
 * fieldDefineUpload is the second step of that path: it reads the column mapping from the request,
 * takes everything else from those session attributes, and runs the same replace/add logic, so it
 * relies on upload having run first in the same session. Both steps need a live mail session and a
 * userinfo attribute, and both end in a redirect to a success or failure page.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAddrBook;

/**
 *
 * 处理导入文件
 */
public class InAddr
{
	/**
	 * Second step of a "normal" import: the field-mapping form posts colsize, ignorelines and one
	 * field<i> parameter per column, and this method finishes the import that upload prepared.
	 */
	public static void fieldDefineUpload(HttpServletRequest request, HttpServletResponse response)
		 throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		
		// The mail session is looked up by the HTTP session id and refreshed. A missing mail
		// session or a missing userinfo attribute sends the user to the login failure page before
		// any parameter is read.
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		if (ms != null) ms.update();
		
		UserInfo userinfo	= (UserInfo)hs.getAttribute("userinfo");
		if( ms == null || userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return ;
		}
		
		String colsize = request.getParameter("colsize");
		if( colsize == null)
			colsize = "0";
		// A missing or non-numeric colsize leaves icolsize at 0, so colsize=abc and an absent
		// colsize both lead to the no-field-definition page.
		int icolsize = 0;
		try
		{
			icolsize = Integer.parseInt(colsize);
		}
		catch( Exception e)
		{
		}
		
		if( icolsize <=0 )
		{
			response.sendRedirect("info/nofielddefine.html");
			return ;
		}
		
		String ignorelines = request.getParameter("ignorelines"); 
		if( ignorelines == null )
			ignorelines = "0";
		// A bad ignorelines value quietly falls back to 0 and is passed to initfromNormalfile
		// unchanged.
		int iignorelines = 0;
		try
		{
			iignorelines = Integer.parseInt(ignorelines);
		}
		catch( Exception e)
		{
		}
		
		// Gives one mapping string per column, in column order, for initfromNormalfile.
		ArrayList alField = parseField(request, response, icolsize);
		// These attributes are written by upload's "normal" branch. If they are absent, the
		// foldertype.equals call inside the try throws, and the user gets the import failure page.
		String filename = (String)hs.getAttribute("input_address_file");
		String incharset = (String)hs.getAttribute("input_address_incharset");
		String intype = (String)hs.getAttribute("input_address_intype");
		String foldertype = (String)hs.getAttribute("input_address_foldertype");
		String folderid = (String)hs.getAttribute("input_address_folderid");
		
		try
		{
			AddressList al = new AddressList();
			
			String shortname = "address.xml";
			al.m_ShortFileName=shortname;
			
			// The folder type picks the owner arguments: public passes neither domain nor uid,
			// domain passes only the domain, and anything else is treated as personal and passes
			// both.
			if( foldertype.equals("public"))
			{
				al.initfromNormalfile(null, null, filename, alField, iignorelines, incharset);
			}
			else if( foldertype.equals("domain"))
			{
				al.initfromNormalfile(userinfo.domain, null, filename, alField, iignorelines, incharset);
			}
			else
			{
				al.initfromNormalfile(userinfo.domain, userinfo.getUid(), filename, alField, iignorelines, incharset);
			}
			
			
			UserAddrBook uab = userinfo.getAddrBook();
			
			AddressFolder tempAF = null;
			// Replace points the parsed list's file path at the book's directory and looks up the
			// target folder by id, falling back to the book's root. It then swaps that folder's
			// address and sub-folder lists for the imported ones and saves the whole root book.
			if( intype.equals("replace"))
			{
				if( foldertype.equals("public"))
				{
					String path = MailMain.s_config.getMailDirPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_PublicAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PublicAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_PublicAddress.save();
				}
				else if( foldertype.equals("domain"))
				{
					String path = userinfo.getDomainPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_DomainAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_DomainAddress.save();
				}
				else
				{
					String path = userinfo.getUserPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PersonalAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_PersonalAddress.save();
				}
			}
			else if( intype.equals("add"))
			{
				if( foldertype.equals("public"))
				{
					tempAF = uab.m_PublicAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PublicAddress;
						
					al.addAdress(tempAF);
					uab.m_PublicAddress.save();
				}
				else if( foldertype.equals("domain"))
				{
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_DomainAddress;
						
					al.addAdress(tempAF);
					uab.m_DomainAddress.save();
				}
				else
				{
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PersonalAddress;
						
					al.addAdress(tempAF);
					uab.m_PersonalAddress.save();
				}
			}
			
			// The uploaded temp file is removed only once the import has gone through; the path
			// comes from the session attribute written by upload.
			File fTemp = new File(filename);
			fTemp.delete();
			
			response.sendRedirect("info/inaddrsus.html");	
			
			
		}
		catch(Exception e)
		{
			// Any exception, including one from parsing or saving, is printed and reported through
			// the import failure page.
			e.printStackTrace();
			response.sendRedirect("info/inaddrfail.html");		
		}
	}
	
	/**
	 * First step of an import. The file goes into <server path>/temp; xml and csv are imported at
	 * once, while "normal" is handed on to fieldDefineUpload through the session.
	 */
	public static void upload(HttpServletRequest request, HttpServletResponse response)
		 	throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		if (ms != null) ms.update();
				
		UserInfo userinfo	= (UserInfo)hs.getAttribute("userinfo");
		if( ms == null || userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return ;
		}
				
		String strTempPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath()) ).append(SysConts.FILE_SEPARATOR).append
			("temp").toString();	
				
		try
		{		
			// The multipart request writes uploaded files into the temp directory built above; its
			// form fields are read through req, not through request.
			MultipartRequest 	req           = new MultipartRequest(request,strTempPath, -1);         	
			Enumeration 		files = req.getFileNames(); 
					      					       
			File tempfile = null;
			String filename = null;
			// Only the first uploaded file is used; any others are ignored.
			if (files.hasMoreElements()) 
			{ 
				String name  =  (String)files.nextElement();
				tempfile = req.getFile(name);
				filename = tempfile.getAbsolutePath(); 
			}
			
			// Defaults for absent fields: personal folder type, folder id "/", xml format, the
			// server's default encoding and add mode.
			String foldertype = null;
			foldertype = req.getParameter("foldertype");
			if( foldertype == null )
			{
				foldertype = "personal";
			}
			
			String folderid = null;
			folderid = req.getParameter("folderid");
			if( folderid == null )
			{
				folderid = "/";
			}
			
			String inoutformat = null;
			inoutformat = req.getParameter("inoutformat");
			if( inoutformat == null )
			{
				inoutformat = "xml";
			}
			
			String incharset = null;
			incharset = req.getParameter("incharset");
			if( incharset == null )
			{
				incharset = ServerConf.s_Default_Encoding;
			}
			
			
			String intype = null;
			intype = req.getParameter("intype");
			if( intype == null )
			{
				intype = "add";
			}
			
			// A request with no file, or whose stored file is gone, ends on the import failure
			// page.
			if( tempfile == null || !tempfile.exists()) 
			{
			  	response.sendRedirect("info/inaddrfail.html");
				return ;
			} 
			
			AddressList al = new AddressList();
			String path;
				
			String shortname = "address.xml";
			UserAddrBook uab = userinfo.getAddrBook();
			
			if( inoutformat.equals("xml"))
			{
				al.m_ShortFileName=shortname;
				if( foldertype.equals("public"))
				{
					al.initfromfile(null, null, filename);	
				}
				else if( foldertype.equals("domain"))
				{
					al.initfromfile(userinfo.domain, null, filename);	
				}
				else
				{
					al.initfromfile(userinfo.domain, userinfo.getUid(), filename);	
				}
			}
			else if( inoutformat.equals("csv"))
			{
				// CSV columns are mapped with the string stored under addressbook.map.outlook in
				// the user's resource bundle, and the file is decoded with the chosen charset.
				String strMap = ms.resource.getString("addressbook.map.outlook");
				
				al.m_ShortFileName=shortname;
				if( foldertype.equals("public"))
				{
					al.initfromOutlookfile(null, null, filename,strMap, incharset);	
				}
				else if( foldertype.equals("domain"))
				{
					al.initfromOutlookfile(userinfo.domain, null, filename,strMap, incharset);	
				}
				else
				{
					al.initfromOutlookfile(userinfo.domain, userinfo.getUid(), filename,strMap, incharset);	
				}
			}
			else if( inoutformat.equals("normal"))
			{
				// All six attributes are removed and then set again, so nothing from an earlier
				// import survives. The temp file is not deleted on this path, because
				// fieldDefineUpload reads it and deletes it afterwards.
				ArrayList alAddrs = readSampleLines(filename, incharset );
				
				hs.removeAttribute("input_address_sample");
				hs.removeAttribute("input_address_file");
				hs.removeAttribute("input_address_incharset");
				hs.removeAttribute("input_address_intype");
				hs.removeAttribute("input_address_foldertype");
				hs.removeAttribute("input_address_folderid");
				
				hs.setAttribute("input_address_sample",alAddrs);
				hs.setAttribute("input_address_file",filename);
				hs.setAttribute("input_address_incharset",incharset);
				hs.setAttribute("input_address_intype",intype);
				hs.setAttribute("input_address_foldertype",foldertype);
				hs.setAttribute("input_address_folderid",folderid);
				
		    	response.sendRedirect("addressbook/fielddefine.jsp");	
		    	return ;
			}
			
				
			
			// Same replace/add handling as in fieldDefineUpload, applied to the list parsed from
			// the xml or csv file.
			AddressFolder tempAF = null;
			if( intype.equals("replace"))
			{
				if( foldertype.equals("public"))
				{
					path = MailMain.s_config.getMailDirPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_PublicAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PublicAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_PublicAddress.save();
				}
				else if( foldertype.equals("domain"))
				{
					path = userinfo.getDomainPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_DomainAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_DomainAddress.save();
				}
				else
				{
					path = userinfo.getUserPath();
					al.m_FilePath=path;
					al.m_File = path+SysConts.FILE_SEPARATOR+shortname;
					
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PersonalAddress;
						
					tempAF.alAddress=al.alAddress;
					tempAF.alAddressFolder=al.alAddressFolder;
					uab.m_PersonalAddress.save();
				}
			}
			else if( intype.equals("add"))
			{
				if( foldertype.equals("public"))
				{
					tempAF = uab.m_PublicAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PublicAddress;
						
					al.addAdress(tempAF);
					uab.m_PublicAddress.save();
				}
				else if( foldertype.equals("domain"))
				{
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_DomainAddress;
						
					al.addAdress(tempAF);
					uab.m_DomainAddress.save();
				}
				else
				{
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if( tempAF == null )
						tempAF = uab.m_PersonalAddress;
						
					al.addAdress(tempAF);
					uab.m_PersonalAddress.save();
				}
			}
			
			tempfile.delete();
		} 
		catch(Exception e)
		{
		    e.printStackTrace();
		  	response.sendRedirect("info/inaddrfail.html");
			return ;
		} 
		
	  	// Reached only when the try block finishes, because the catch returns after its own
	  	// redirect.
	  	response.sendRedirect("info/inaddrsus.html");		
	}
	
	/**
	 * Collects request parameters field0 through field(colsize-1); for example, colsize 3 reads
	 * field0, field1 and field2. An absent one becomes "0", so the list always has exactly colsize
	 * entries.
	 */
	private static ArrayList parseField(HttpServletRequest request,
			HttpServletResponse response, int colsize) throws ServletException,
			IOException
	{
		ArrayList alRet = new ArrayList();
		
		String field = null;
		for( int i=0; i< colsize; i++ )
		{
			field = request.getParameter(new StringBuffer("field").append(i).toString());
			if( field == null )
				field = "0";
			
			alRet.add(field);	
		}	
		
		return alRet;
	}
	
	/**
	 * Reads every line of the file, not only the first few, as a list of column lists. On any
	 * error it returns whatever rows were gathered before the failure.
	 */
	private static ArrayList readSampleLines(String strListFile,String incharset )
	{
		ArrayList alRet = new ArrayList();
		
		try
		{
			RandomAccessFile raf = new RandomAccessFile(strListFile, "r");
			LongObj lo = new LongObj();
			
			/**
			 * 省了下面每次创建对象的开销
			 */
			byte[] bs = null;
			
			ArrayList alRecord = null;
			String item = null;
			
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			
			// ReadLine returns null at end of file; lo, bb and temp_bs are reused for every line.
			while( (bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null)
			{
				// An unsupported charset name throws here, which ends reading and returns the rows
				// collected so far.
				String strTemp = new String(bs, incharset);
				// Commas and semicolons both separate columns: the line "Ann",Lee;x splits into
				// "Ann" (with its quotes), Lee and x. Each item is then passed through supertrim
				// with a double-quote argument.
				String[] titles = strTemp.split("[,;]");
				
				alRecord = new ArrayList();
				for( int i=0; i< titles.length; i++)
				{
					item = titles[i];
					item = StringUtil.supertrim(item, "\"");	
					
					alRecord.add(item);
				}
				
				alRet.add(alRecord);
			}	
			
			raf.close();
			
			return alRet;
		}
		catch( Exception e )
		{
			e.printStackTrace();	
		}
		
		return alRet;	
	}
}
