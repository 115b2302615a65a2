/*
 * Sends the user to a shared message page. The message key and an optional return address go into
 * the session, then the browser is redirected to the full or the simple page. gotoParentInfo does
 * the same for callers one directory below those pages.
 */
package dorvetix.info;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public
class XInfo
{
    //infoPageType: 0 跳转到xinfo.jsp，1 跳转到xinfo_simple.jsp.
    public static void gotoInfo(HttpSession hs, HttpServletResponse response, String infoKey, String returnUrl, int infoPageType) throws ServletException, IOException
    {
        try
        {
            // The page takes the key from the session; a null returnUrl removes any return address
            // left over from an earlier message.
            hs.setAttribute("info",infoKey);

            if(returnUrl!=null)
                hs.setAttribute("setreturn",returnUrl);
            else
                hs.removeAttribute("setreturn");

            // Any infoPageType other than 0 or 1 stores the attributes but sends no redirect.
            if(infoPageType==0)
                response.sendRedirect("xinfo.jsp");
            else if(infoPageType==1)
                response.sendRedirect("xinfo_simple.jsp");
        }
        catch (Exception e)
        {
            // If storing in the session or redirecting fails, a redirect is still sent; for the
            // logout key, the key goes in the query string instead of the session.
            if(infoPageType==0)
            {
                if(infoKey.equals("info.logout"))
                    response.sendRedirect("xinfo.jsp?info=info.logout");
                else
                    response.sendRedirect("xinfo.jsp");
            }
            else if(infoPageType==1)
            {
                response.sendRedirect("xinfo_simple.jsp");
            }
        }
    }

    public static void gotoParentInfo(HttpSession hs, HttpServletResponse response, String infoKey, String returnUrl, int infoPageType) throws ServletException, IOException
    {
        try
        {
            hs.setAttribute("info",infoKey);

            if(returnUrl!=null)
                hs.setAttribute("setreturn",returnUrl);
            else
                hs.removeAttribute("setreturn");

            if(infoPageType==0)
                response.sendRedirect("../xinfo.jsp");
            else if(infoPageType==1)
                response.sendRedirect("../xinfo_simple.jsp");
        }
        catch (Exception e)
        {
            if(infoPageType==0)
            {
                // Uses the same fallback as gotoInfo, with the pages one directory up.
                if(infoKey.equals("info.logout"))
                    response.sendRedirect("../xinfo.jsp?info=info.logout");
                else
                    response.sendRedirect("../xinfo.jsp");
            }
            else if(infoPageType==1)
            {
                response.sendRedirect("../xinfo_simple.jsp");
            }
        }
    }    
}
