/*
 * Static request handlers for the address book: add or edit one entry, add entries from a list of
 * mail addresses, delete entries, and delete a folder. Each handler first requires both a
 * MailSession registered under the HTTP session id and a "userinfo" session attribute, and
 * otherwise shows the "info.nologin" page. It then builds an AddressList for the chosen folder
 * type (public, domain or personal), changes it, saves it, and reports the outcome through an
 * XInfo message key or a redirect to a static page. The public list is taken from CachePool when
 * its XML file exists, and is otherwise created fresh.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.cache.CachePool;
import dorvetix.info.XInfo;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class EditAddress
{
	/**
	 * @description: 增加/编辑地址
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return void
	 */
	public static void edit( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// HttpSession
		HttpSession hs = request.getSession( true );
		// 得到sessionid
		String session_id = hs.getId();
		// 得到MailSession
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// 更新活跃时间
		if (ms != null) ms.update();		
		// The login check needs both objects; the activity timestamp above is refreshed only when
		// the MailSession exists, even if userinfo turns out to be missing.
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0 );
			return;
		}
		
		String domain = request.getParameter( "domain" );
		// An empty domain or username is stored on the address as null, not as an empty string.
		domain = Util.formatRequest( domain, MailMain.s_os, SysConts.New_InCharSet );
		if ( domain.equals( "" ) )
			domain = null;

		String username = request.getParameter( "username" );
		username = Util.formatRequest( username, MailMain.s_os, SysConts.New_InCharSet );
		if ( username.equals( "" ) )
			username = null;	

		String foldertype = request.getParameter( "foldertype" );
		foldertype = Util.formatRequest( foldertype, MailMain.s_os, SysConts.New_InCharSet );
		// A folder type is required; any non-empty value other than "public" or "domain" falls
		// through to the personal list below.
		if ( foldertype.equals( "" ) )
		{
			XInfo.gotoInfo( hs, response, "info.addrfail", null, 0 );
			return;
		}
		
		String name = request.getParameter( "name" );
		name = Util.formatRequest( name, MailMain.s_os, SysConts.New_InCharSet );
		// The display name is required because it is also the key for the duplicate-name check
		// further down.
		if ( name.equals( "" ) )
		{
			XInfo.gotoInfo( hs, response, "info.addrnameempty", null, 0 );
			return;
		}

		String addressid = request.getParameter( "addressid" );
		// The id is not validated here; whether it matches an existing entry decides between
		// editing and adding.
		addressid = Util.formatRequest( addressid, MailMain.s_os, SysConts.New_InCharSet );
		
		String folderid = request.getParameter( "folderid" );
		folderid = Util.formatRequest( folderid, MailMain.s_os, SysConts.New_InCharSet );
		// An empty folder id means the root folder "/".
		if ( folderid.equals("") ) folderid = "/";
		
		AddressList addrlist = null;
		
		if ( foldertype.equals( "public" ) )
		{
			// 公用目录
			String strListFile = "";
			// The public list file is the mail directory path plus the separator plus
			// "address.xml", e.g. "/var/mail" becomes "/var/mail/address.xml".
			strListFile = new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ) )
		                 .append( SysConts.FILE_SEPARATOR ).toString();
			strListFile = new StringBuffer( String.valueOf( strListFile ) )
		                 .append( "address.xml" ).toString();
					  		 
			File file = new File( strListFile );
			// The cache lookup receives the file's modification time along with its path; if the
			// file is absent or the lookup returns null, an empty public list is initialised with
			// no domain or user.
			if ( file.exists() )
				addrlist = ( AddressList )CachePool.m_cmPublicAddrBook.getCacheObj( strListFile, file.lastModified() );
			
			if ( addrlist == null )
			{
				addrlist = new AddressList();
				addrlist.init( null, null, "public" );
			}
		}
		else if ( foldertype.equals( "domain" ) )
		{
			// 域目录
			addrlist = new AddressList();
			// A domain list is keyed by the user's domain only, while a personal list uses both
			// the domain and the user id.
			addrlist.init( userinfo.domain, null, "domain" );
		}
		else
		{
			// 私有目录
			addrlist = new AddressList();
			addrlist.init( userinfo.domain, userinfo.getUid(), "personal" );
		}
		
		Address addr = null;
		boolean bAddNew = false;
		
		// Names must be unique within a folder: a match is allowed only when it is the entry being
		// edited. For example, editing id "5" with the name "Bob" while entry "7" is already "Bob"
		// is rejected with "info.addrexist".
		addr = addrlist.findAddress_idname( name, folderid );
		if ( addr != null )
		{
			if ( !addr.m_id.equals( addressid ) )
			{
				XInfo.gotoInfo( hs, response, "info.addrexist", null, 0 );
				return;
			}
		}
		
		// If no entry has the submitted id in this folder, a new Address is built and only
		// receives its id when it is saved.
		addr = addrlist.findAddress_idid( addressid, folderid );
		if ( addr == null )
		{
			bAddNew = true;
			addr = new Address();
			addr.Name = name;
		}
		
		// The stored folder type uses the same three-way mapping as the list selection, so unknown
		// values become "personal".
		if ( foldertype.equals( "public" ) )
		{
			addr.m_foldertype = "public";
		}
		else if ( foldertype.equals( "domain" ) )
		{
			addr.m_foldertype = "domain";
		}
		else
		{
			addr.m_foldertype = "personal";
		}
		
		// These assignments overwrite every field on both new and existing entries, so a field
		// left blank in the form clears the stored value.
		addr.Name = name;
		addr.domain = domain;
		addr.username = username;
		
		String email = request.getParameter( "users" );
		// The e-mail address comes from the "users" parameter.
		addr.EmailAddress = Util.formatRequest( email, MailMain.s_os, SysConts.New_InCharSet );
		
		String first_name = request.getParameter( "first_name" );
		addr.First_name = Util.formatRequest( first_name, MailMain.s_os, SysConts.New_InCharSet );
		
		String last_name = request.getParameter( "last_name" );
		addr.Last_name = Util.formatRequest( last_name, MailMain.s_os, SysConts.New_InCharSet );
		
		String organization = request.getParameter( "organization" );
		addr.Organization = Util.formatRequest( organization, MailMain.s_os, SysConts.New_InCharSet );
		
		String department = request.getParameter( "department" );
		addr.Department = Util.formatRequest( department, MailMain.s_os, SysConts.New_InCharSet );
		
		String address = request.getParameter( "address" );
		addr.Address = Util.formatRequest( address, MailMain.s_os, SysConts.New_InCharSet );
		
		String city = request.getParameter( "city" );
		addr.City = Util.formatRequest( city, MailMain.s_os, SysConts.New_InCharSet );
		
		String postalcode = request.getParameter( "postalcode" );
		addr.Postalcode = Util.formatRequest( postalcode, MailMain.s_os, SysConts.New_InCharSet );
		
		String telephone = request.getParameter( "telephone" );
		addr.Telephone = Util.formatRequest( telephone, MailMain.s_os, SysConts.New_InCharSet );
		
		String mobile = request.getParameter( "mobile" );
		addr.Mobile = Util.formatRequest( mobile, MailMain.s_os, SysConts.New_InCharSet );
		
		String state_province = request.getParameter( "state_province" );
		addr.State_province = Util.formatRequest( state_province, MailMain.s_os, SysConts.New_InCharSet );
		
		String country = request.getParameter( "country" );
		addr.Country = Util.formatRequest( country, MailMain.s_os, SysConts.New_InCharSet );
		
		String employment = request.getParameter( "employment" );
		addr.Employment = Util.formatRequest( employment, MailMain.s_os, SysConts.New_InCharSet );
		
		try
		{
			if ( bAddNew )
			{
				// Only new entries get an id and are inserted; an existing entry was changed in
				// place, so saving alone persists it.
				addr.m_id = addrlist.createId();
				addrlist.addAddress_id( addr, folderid );
			}
			
			// An exception from id creation, insertion or saving leads to the "info.addrfai" page
			// instead of the success page.
			addrlist.save();

			XInfo.gotoInfo( hs, response, "info.addrsus", null, 0 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			XInfo.gotoInfo( hs, response, "info.addrfai", null, 0 );
		}
	}
	
	/**
	 * @description: 从邮件地址中增加地址
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return void
	 */
	public static void addFromMailAddress( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// HttpSession
		HttpSession hs = request.getSession( true );
		// 得到sessionid
		String session_id = hs.getId();
		// 得到MailSession
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// 更新活跃时间
		if (ms != null) ms.update();		
		// The login check is the same as in edit.
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0 );
			return;
		}
		
		String mailaddr = request.getParameter( "mailaddr" );
		mailaddr = Util.formatRequest( mailaddr, MailMain.s_os, SysConts.New_InCharSet );
		mailaddr = mailaddr.replace( ',', ';' );
		Vector v_mailaddr = Util.splitV( mailaddr, ";" );
		
		AddressList addrlist = new AddressList();
		// Entries added this way always go into the current user's personal list.
		addrlist.init( userinfo.domain, userinfo.getUid(), "personal" );
		
		Enumeration enu = v_mailaddr.elements();
		String strTemp = "";
		FullMailAddress fma = null;
		
		String fullid = request.getParameter( "selfolderid" );
		fullid = Util.formatRequest( fullid, MailMain.s_os, SysConts.New_InCharSet );
		
		// If the selected folder id is not found, the list itself is used as the target folder.
		AddressFolder af = addrlist.findAddressFolder_id( fullid );
		if ( af == null ) af = addrlist;
		
		Address addr = null;
		while ( enu.hasMoreElements() )
		{
			addr = null;
			fma = null;
			strTemp = ( String )enu.nextElement();
			fma = MailCoder.ParseMailFullAddress( strTemp );
			if ( fma != null )
			{
				// The name falls back in steps: the parsed display name, then Util.getUsername of
				// the address if the name is null or empty, then the whole address if that result
				// is still empty.
				if ( fma.m_sName == null )
					fma.m_sName = Util.getUsername( fma.m_sAddress );
				else if ( fma.m_sName.equals( "" ) )
					fma.m_sName = Util.getUsername( fma.m_sAddress );
				if ( fma.m_sName.equals( "" ) )
				{
					fma.m_sName = fma.m_sAddress;
				}
				
				Address findaddr = null;
				// A name that already exists in the target folder aborts the whole request; the
				// return skips the save below, so entries added earlier in the loop are not
				// persisted.
				findaddr = addrlist.findAddress_idname( fma.m_sName, fullid );
				if ( findaddr != null )
				{
					XInfo.gotoInfo( hs, response, "info.addrexist", null, 0 );
					return;
				}
				
				boolean bAddNew = true;

				// A same-named entry in the folder is reused and keeps its id; otherwise a new
				// entry gets a fresh id.
				addr = af.findCurAddress( fma.m_sName );
				if ( addr != null ) bAddNew = false;
				if ( bAddNew )
				{
					addr = new Address();
					addr.m_id = addrlist.createId();
				}
				addr.Name = fma.m_sName;
				addr.domain = userinfo.domain;
				addr.username = userinfo.getUid();

				// The raw split item is stored, so any display name written with the address stays
				// in EmailAddress; all other detail fields are cleared.
				addr.EmailAddress = strTemp;
				addr.First_name = "";
				addr.Last_name = "";
				addr.Organization = "";
				addr.Department = "";
				
				addr.Address = "";
				addr.City = "";
				addr.Postalcode = "";
				addr.Telephone = "";
				addr.Mobile = "";
				
				addr.State_province = "";
				addr.Country = "";
				addr.Employment = "";
				// The entry is passed to addAddress_id whether it is new or reused.
				addrlist.addAddress_id( addr, fullid );
			}
		}
		// The list is saved once, after every item has been processed, and success is shown
		// through a static page redirect.
		addrlist.save();
		response.sendRedirect( "info/savemailaddrsus.html" );
	}
	
	/**
	 * @description: 删除地址
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return void
	 */
	public static void del( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// HttpSession
		HttpSession hs = request.getSession( true );
		// 得到sessionid
		String session_id = hs.getId();
		// 得到MailSession
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// 更新活跃时间
		if (ms != null) ms.update();		
		// The login check is the same as in edit.
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0 );
			return;
		}
				
		// The ids come as a semicolon-separated list, e.g. "3;8" deletes entries 3 and 8.
		String addressid = request.getParameter( "addressid" );
		addressid = Util.formatRequest( addressid, MailMain.s_os, SysConts.New_InCharSet );

		String foldertype = request.getParameter( "foldertype" );
		foldertype = Util.formatRequest( foldertype, MailMain.s_os, SysConts.New_InCharSet );
		// An empty folder type is rejected with "info.addrfail"; unknown types fall through to the
		// personal list.
		if ( foldertype.equals( "" ) )
		{
			XInfo.gotoInfo( hs, response, "info.addrfail", null, 0 );
			return;
		}
		
		String folderid = request.getParameter( "folderid" );
		folderid = Util.formatRequest( folderid, MailMain.s_os, SysConts.New_InCharSet );
		
		AddressList addrlist = null;
		
		// The list is selected in the same way as in edit.
		if ( foldertype.equals( "public" ) )
		{
			// 公用目录
			String strListFile = "";
			strListFile = new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ) )
		                 .append( SysConts.FILE_SEPARATOR ).toString();
			strListFile = new StringBuffer( String.valueOf( strListFile ) )
		                 .append( "address.xml" ).toString();
					  		 
			File file = new File( strListFile );
			if ( file.exists() )
				addrlist = ( AddressList )CachePool.m_cmPublicAddrBook.getCacheObj( strListFile, file.lastModified() );
			
			if ( addrlist == null )
			{
				addrlist = new AddressList();
				addrlist.init( null, null, "public" );
			}
		}
		else if ( foldertype.equals( "domain" ) )
		{
			// 域目录
			addrlist = new AddressList();
			addrlist.init( userinfo.domain, null, "domain" );
		}
		else
		{
			// 私有目录
			addrlist = new AddressList();
			addrlist.init( userinfo.domain, userinfo.getUid(), "personal" );
		}
		
		// String.split never returns null, and it drops trailing empty strings, so ";" yields no
		// ids and skips both the deletes and the save.
		String[] strs = addressid.split(";");
		if ( strs != null )
		{
			if ( strs.length > 0 )
			{
				for ( int i = 0; i < strs.length; i++ )
				{
					addrlist.delAddress_id( strs[i] );
				}
				// The list is saved once after all deletions.
				addrlist.save();
			}
		}
		
		// The success page is shown even when no id was deleted.
		XInfo.gotoInfo( hs, response, "info.addrdelsus", null, 0 );
		
	}
	
	/**
	 * @description: 删除文件夹
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return void
	 */
	public static void delfoler( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// HttpSession
		HttpSession hs = request.getSession( true );
		// 得到sessionid
		String session_id = hs.getId();
		// 得到MailSession
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// 更新活跃时间
		if (ms != null) ms.update();
		// The login check is the same as in edit.
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0 );
			return;
		}
		
		String subtype = request.getParameter( "subtype" );
		subtype = Util.formatRequest( subtype, MailMain.s_os, SysConts.New_InCharSet );
		// An empty subtype redirects to a static failure page rather than going through XInfo.
		if ( subtype.equals( "" ) )
		{
			response.sendRedirect( "info/addrfail.html" );
			return;
		}
		
		String foldername = request.getParameter( "foldername" );
		foldername = Util.formatRequest( foldername, MailMain.s_os, SysConts.New_InCharSet );
		
		AddressList addrlist = null;
		
		// The list is selected as in edit, but it is keyed on the "subtype" parameter.
		if ( subtype.equals( "public" ))
		{
			// 公用目录
			String strListFile = "";
			strListFile = new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ) )
		                 .append( SysConts.FILE_SEPARATOR ).toString();
			strListFile = new StringBuffer( String.valueOf( strListFile ) )
		                 .append( "address.xml" ).toString();
					  		 
			File file = new File( strListFile );
			if ( file.exists() )
				addrlist = ( AddressList )CachePool.m_cmPublicAddrBook.getCacheObj( strListFile, file.lastModified() );
			
			if ( addrlist == null )
			{
				addrlist = new AddressList();
				addrlist.init( null, null, "public" );
			}
		}
		else if ( subtype.equals( "domain" ))
		{
			// 域目录
			addrlist = new AddressList();
			addrlist.init( userinfo.domain, null, "domain" );
		}
		else
		{
			// 私有目录
			addrlist = new AddressList();
			addrlist.init( userinfo.domain, userinfo.getUid(), "personal" );
		}
		
		// The folder is removed by its name, and the list is then saved.
		addrlist.delAddressFolder(foldername);
		addrlist.save();
		
		XInfo.gotoInfo( hs, response, "info.addrdelfoldersus", null, 0 );
	}	
}
