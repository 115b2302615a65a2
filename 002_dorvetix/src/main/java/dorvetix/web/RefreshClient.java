/*
 * Answers a client refresh request. It looks up the mail session for the HTTP session id and sends
 * the user to the no-login info page when none exists; otherwise it calls update on it and replies
 * with the text OK under an XML content type.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;

public class RefreshClient
{
	public static void refresh(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);     
      	String session_id = hs.getId();      
      	MailSession ms =MailMain.s_sessionadmin.getSession(session_id);		
		if (ms == null)
		{
			XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
			return;
		}
		ms.update();
		
		response.setContentType("application/xml");	
		response.getWriter().write("OK");		
	}	

}
