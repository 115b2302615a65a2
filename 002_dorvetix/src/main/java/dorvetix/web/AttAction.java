/*
 * Servlet action for the attachment page. It asks AttachmentShow to build the attachment table for
 * the session, then forwards to att.jsp with that table as the request attribute hsAttach.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttAction
{
	/*
	 * Constructor
	 */
	public AttAction()
	{
		
	}
	
	/*
	 * Do Action
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void doAction( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		Hashtable hsAttach = null;
		RequestDispatcher rd = null;
		try
		{
			hsAttach = AttachmentShow.getAttachFile( request, response );
			// null: getAttachFile has already sent the browser to an info page
			if ( hsAttach == null )
				return;
			request.setAttribute( "hsAttach", hsAttach );
			rd = request.getRequestDispatcher( "att.jsp" );
			rd.forward( request, response );
			return ;
		}
		catch ( Exception ume )
		{
			// Any exception that escapes getAttachFile becomes a forward to a static info page:
			// the upload-limit page for UploadMoreException, and the generic upload error page
			// otherwise.
			if ( ume instanceof UploadMoreException )
			{
				rd = request.getRequestDispatcher( "info/uploadmore.html" );
				rd.forward( request, response );
				return;
			}
			else
			{
				rd = request.getRequestDispatcher("info/uploaderror.html");
				rd.forward( request, response );
				return;
			}
		}				
	}
}
