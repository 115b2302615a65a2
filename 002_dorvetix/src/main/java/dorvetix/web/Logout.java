/*
 * Ends the mail session tied to the current HTTP session. With no session it shows the
 * not-logged-in page; otherwise it calls logOut, unregisters the id and shows the logout page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;

public class Logout {

	public static void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
	
		if ( !MailMain.s_sessionadmin.hasSession( session_id ) ) {
			XInfo.gotoInfo( hs, response, "info.nologin", null, 0);
			return;
		}
		
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		// logOut runs while the session is still registered.
		ms.logOut();
		MailMain.s_sessionadmin.ht_sessions.remove( session_id );
	
		XInfo.gotoInfo( hs, response, "info.logout", null, 0);
	}
	
}
