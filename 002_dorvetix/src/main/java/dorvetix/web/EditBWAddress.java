/*
 * Request handlers for sender black and white lists. save adds up to four rules from one form (IP,
 * domain, address, and network with netmask) to a system or personal list, skipping any rule that
 * findAddress already finds, and saves once. addFromMailAddress reads a stored address string from
 * the mail session, parses it, and adds "*address*" rules to the user's personal blacklist,
 * answering with a plain "OK" or "FAIL" body. In both handlers, existing rules are never modified,
 * only appended to.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.addressbook.AddressList;
import dorvetix.info.XInfo;
import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class EditBWAddress
{
	/**
	 * @description: 保存
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return void
	 */
	public static void save( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// HttpSession
		HttpSession hs = request.getSession( true );
		// 得到sessionid
		String session_id = hs.getId();
		// 得到MailSession
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// Here the activity timestamp is refreshed only after the login check passes.
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0 );
			return;
		}
		// 更新活跃时间
		ms.update();		
		
		String subtype = request.getParameter( "subtype" );
		subtype = Util.formatRequest( subtype, MailMain.s_os, SysConts.New_InCharSet );
		
		String listtype = request.getParameter( "listtype" );
		listtype = Util.formatRequest( listtype, MailMain.s_os, SysConts.New_InCharSet );
		// An empty list type defaults to "blacklist"; any other value is given to BWAddressList as
		// is, and it selects the whitelist messages at the end.
		if ( listtype.equals("") ) listtype = "blacklist";
					
		String ip = request.getParameter( "ip" );
		ip = Util.formatRequest( ip, MailMain.s_os, SysConts.New_InCharSet );
				
		String domain = request.getParameter( "domain" );
		domain = Util.formatRequest( domain, MailMain.s_os, SysConts.New_InCharSet );
		
		String address = request.getParameter( "address" );
		address = Util.formatRequest( address, MailMain.s_os, SysConts.New_InCharSet );
		
		String network_ip = request.getParameter( "network_ip" );
		network_ip = Util.formatRequest( network_ip, MailMain.s_os, SysConts.New_InCharSet );
		
		String network_netmask = request.getParameter( "network_netmask" );
		network_netmask = Util.formatRequest( network_netmask, MailMain.s_os, SysConts.New_InCharSet );
		
		BWAddressList bwlist = new BWAddressList( listtype );
		
		String usertype = request.getParameter( "usertype" );
		usertype = Util.formatRequest( usertype, MailMain.s_os, SysConts.New_InCharSet );
		// A missing or empty user type means the system list, which is initialised without a
		// domain or user; any other value selects the current user's personal list.
		if ( usertype == null ) usertype = "system";
		if ( usertype.equals("") ) usertype = "system";
		if ( usertype.equals("system") )
		{
			bwlist.init( "system", null, null );
		}
		else
		{
			bwlist.init( "personal", userinfo.domain, userinfo.getUid() );
		}
		
		BWAddress addr = null;
		
		// Each non-empty field adds a rule of its own type when no matching rule exists, so one
		// request can add several rules.
		if ( !ip.equals("") )
		{
			addr = bwlist.findAddress( ip, "ip" );
			if ( addr == null )
			{
				addr = new BWAddress();
				addr.addrtype = "ip";
				addr.ip = ip;
				bwlist.alBWList.add( addr );
			}
		}
		
		if ( !domain.equals("") )
		{
			addr = bwlist.findAddress( domain, "domain" );
			if ( addr == null )
			{
				addr = new BWAddress();
				addr.addrtype = "domain";
				addr.domain = domain;
				bwlist.alBWList.add( addr );
			}
		}
		
		if ( !address.equals("") )
		{
			addr = bwlist.findAddress( address, "address" );
			if ( addr == null )
			{
				addr = new BWAddress();
				addr.addrtype = "address";
				addr.address = address;
				bwlist.alBWList.add( addr );
			}
		}
		
		// A network rule needs both an IP and a netmask; the lookup is given only the network IP,
		// so if a rule is found, the submitted netmask is not stored.
		if ( !network_ip.equals("") && !network_netmask.equals("") )
		{
			addr = bwlist.findAddress( network_ip, "network" );
			if ( addr == null )
			{
				addr = new BWAddress();
				addr.addrtype = "network";
				addr.network_ip = network_ip;
				addr.network_netmask = network_netmask;
				bwlist.alBWList.add( addr );
			}
		}
		
		// One save persists all additions from this request.
		bwlist.save();
		
		// The result page depends on both the list type and the user type; a personal whitelist
		// gets no target page.
		if ( listtype.equals("blacklist") )
		{
			if ( usertype.equals("system") )
				XInfo.gotoInfo( hs, response, "info.blacklistsus", "maintblacklist.jsp", 0 );
			else
				XInfo.gotoInfo( hs, response, "info.blacklistsus", "userblacklist.jsp", 0 );
		}
		else
		{
			if ( usertype.equals("system") )
				XInfo.gotoInfo( hs, response, "info.whitelistsus", "maintwhitelist.jsp", 0 );
			else
				XInfo.gotoInfo( hs, response, "info.whitelistsus", null, 0 );
		}
	}
	
	/**
	 * @description: 从邮件地址中增加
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
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( ms == null || userinfo == null )
		{
			// The failure is written as a bare "FAIL" body, not an info page, so the caller must
			// read the response text.
			response.setContentType("application/xml");
			response.getWriter().write( "FAIL" );
			return;
		}
		
		String mailaddr = request.getParameter( "mailaddr" );
		mailaddr = Util.formatRequest( mailaddr, MailMain.s_os, SysConts.New_InCharSet );
		// The parameter is a key into the session's attribute map, and the stored value is the
		// actual address string; it is then split on commas and semicolons as in the address book
		// handler.
		mailaddr = ( String )ms.hsAtts.get( mailaddr );
		mailaddr = mailaddr.replace( ',', ';' );
		Vector v_mailaddr = Util.splitV( mailaddr, ";" );
		
		AddressList addrlist = new AddressList();
		addrlist.init( userinfo.domain, userinfo.getUid(), "personal" );
		
		Enumeration enu = v_mailaddr.elements();
		String strTemp = "";
		FullMailAddress fma = null;
		
		// Rules always go to the current user's personal blacklist, whatever list the page shows.
		BWAddressList bwlist = new BWAddressList( "blacklist" );
		bwlist.init( "personal", userinfo.domain, userinfo.getUid() );	
	
		BWAddress addr = null;
		while ( enu.hasMoreElements() )
		{
			addr = null;
			fma = null;
			strTemp = ( String )enu.nextElement();
			fma = MailCoder.ParseMailFullAddress( strTemp );
			if ( fma != null )
			{
				if ( fma.m_sName != null )
				{
					addr = bwlist.findAddress( "*" + fma.m_sAddress + "*", "address" );
					if ( addr == null )
					{
						addr = new BWAddress();
						addr.addrtype = "address";
						addr.address = "*" + fma.m_sAddress + "*";
						
						bwlist.alBWList.add( addr );
					}					
				}
			}
		}
			
		// The list is saved after the loop, and "OK" is then written even if no rule was added.
		bwlist.save();
		
		response.setContentType("application/xml");
		response.getWriter().write( "OK" );
	}
}
