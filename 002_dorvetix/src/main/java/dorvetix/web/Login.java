/*
 * Handles a login request. It drops any mail session registered under the current HTTP session id,
 * resolves the requested domain directly or through a virtual name, rejects disabled domains and
 * authenticates through MailMain.s_auth. On success it registers a new MailSession under a changed
 * session id and redirects to the maintenance page or the user main page. Each failure path shows
 * an info page through XInfo.gotoInfo and returns without registering a session.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.log.Log;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

public class Login {

	public static void login(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );		
		String session_id = hs.getId();
			
		// Any earlier session under this id is dropped before authentication, so a failed attempt
		// also ends it.
		if ( MailMain.s_sessionadmin.hasSession( session_id ) ) {
			MailMain.s_sessionadmin.ht_sessions.remove( session_id );
		}
		
		String str_uid = request.getParameter("uid");
		String str_pwd = request.getParameter("pwd");
		if (str_pwd == null)
			str_pwd = "";
		// A missing or empty domain means "root".
		String str_domain = request.getParameter("domain");
		if (str_domain == null)
			str_domain = "root";
		if (str_domain.equals(""))
			str_domain = "root";
	

		if (str_uid == null)
		{				
			XInfo.gotoInfo( hs, response, "info.loginfail", null, 0);	
			return;
		}
		if (str_uid.equals(""))
		{
			XInfo.gotoInfo(hs, response, "info.loginfail", null, 0);
			return;
		}
		
		// Lookups, authentication and log lines all use the lowercased id and domain.
		str_uid = str_uid.toLowerCase();
		str_domain = str_domain.toLowerCase();

		// An id containing "@" is passed through Util.getUsername; the domain still comes from the
		// domain parameter.
		if ((str_uid != null && (str_uid.indexOf("@") != -1)))
			str_uid = Util.getUsername(str_uid);

		Domain domain = DomainAdmin.getDomain( str_domain ) ;
		VirtualDomain vd = null ;
		// A name that is not a real domain is looked up as a virtual name. str_domain becomes the
		// real name only when that real domain exists, and vd stays set either way for logging.
		if ( domain == null ) {
			VirtualDomains vds = new VirtualDomains() ;
			vds.init() ;
			vd = vds.findDomain( str_domain ) ;
			if ( vd != null ) {
				domain = DomainAdmin.getDomain( vd.realname ) ;
			}
			if ( domain != null ) {
				str_domain = vd.realname ;
			}
		}
		
		// An unknown domain skips the state check and is left to authentication.
		if ( domain != null ) {
			if ( domain.iState != Domain.STATE_ENABLE ) {
				XInfo.gotoInfo(hs, response, "info.domaindisable", null, 0);				
				return ;
			}
		}
		
		String ip = request.getRemoteAddr();
		UserInfo userinfo = MailMain.s_auth.auth( str_uid, str_pwd, str_domain );
		
		if (userinfo == null)
		{
			XInfo.gotoInfo( hs, response, "info.loginfail", null, 0);				
			// When the domain was reached through a virtual name, the failure log shows that
			// virtual name.
			if ( vd == null ) {
				MailMain.s_log.log( "0", Log.LOG_LEV_LOWLEVEL, 1000, new StringBuffer( str_uid ).append( "@" ).append( str_domain ).append( "(" ).append( ip ).append( ") login fail" ).toString() );
			} else {
				MailMain.s_log.log( "0", Log.LOG_LEV_LOWLEVEL, 1000, new StringBuffer( str_uid ).append( "@" ).append( vd.virtualname ).append( "(" ).append( ip ).append( ") login fail" ).toString() );
			}
			return;
		}

		userinfo.m_VirtualDomain = vd ;
		// The session id changes after authentication, and the MailSession is registered under
		// this new id, not the one removed above.
		session_id = request.changeSessionId();

		
		String cn = new StringBuffer( str_uid ).append( "@" ).append( str_domain ).toString();
		long l_time = java.lang.System.currentTimeMillis();
		MailMain.s_auth.log( cn, l_time, ip );
		

		String str_browser = request.getHeader("ACCEPT-LANGUAGE");
		
		hs.removeAttribute("initfilename");
		hs.removeAttribute("initshortname");
		
		MailSession ms = new MailSession( session_id, userinfo );
		ms.Remote_addr = request.getRemoteAddr();
		ms.Header_user_agent = request.getHeader("user-agent");
		ms.encoding = Util.langToEncoding( str_browser );
		ms.httpsession = hs;
		String str_lang = request.getParameter("lang");
		if (str_lang == null)
			str_lang = "";
		if (str_lang.equals(""))
				ms.resource = MailMain.i18n_resmgr.getDefault( str_browser );
		else
				ms.resource = MailMain.i18n_resmgr.getDefault( str_lang );
		
		MailMain.s_sessionadmin.register( session_id, ms );
		
		MailMain.s_log.log( session_id, Log.LOG_LEV_MESSAGE, 1001, new StringBuffer( str_uid ).append( "@" ).append( str_domain ).append( "(" ).append( ip ).append( ") login success" ).toString() );
		
		HttpSession session = request.getSession( true ) ;
		session.setAttribute( "userinfo", userinfo ) ;
		// postmaster in root, or any account whose usertype is "D", goes to the maintenance page.
		if ((str_uid.equals("postmaster") && str_domain.equals("root")) || userinfo.account.usertype.equals("D")) {
			response.sendRedirect("maintmain.jsp");
		} else {
			response.sendRedirect("main.jsp");
		}
	}

}
