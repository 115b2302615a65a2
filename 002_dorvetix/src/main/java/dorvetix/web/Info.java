/*
 * Servlet that turns the last part of the request URI into an info message key and passes it,
 * along with the session if one exists, to XInfo.gotoParentInfo.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.Util;

public class Info extends HttpServlet
{

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		HttpSession hs = request.getSession(false);
		
		String infofilename = Util.getURLLastName(request.getRequestURI());
		// The name is cut at its last dot: loginfail.html becomes the key info.loginfail, and a
		// name without a dot is used whole.
		int iLastIndex = infofilename.lastIndexOf('.');
		if(  iLastIndex >= 0 )
			infofilename = infofilename.substring(0,iLastIndex);
		
		XInfo.gotoParentInfo(hs, response, new StringBuffer("info.").append(infofilename).toString(),null,0);
	}
}
