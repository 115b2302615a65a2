/*
 * Serves the raw source of one message as an HTML page. It checks that the session is registered
 * and holds a userinfo, then touches the mail session. It fetches the original bytes for the
 * mailbox type and message id stored in the session, then escapes them and writes them in the
 * configured default encoding.
 */
package dorvetix.web;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.Util;

/**
 * 查看原文
 */
public class ViewOrg  {

	/**
	 * 函数的输入为request和response
	 */
	public static void show(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {

		HttpSession session=request.getSession(true);

		// -----------------必要的判断--------------------
		String session_id=session.getId();
		// An unknown session goes to the not-logged-in page; a known session without userinfo goes
		// to the login-failure page.
		if (!MailMain.s_sessionadmin.hasSession(session_id)){
			//会话不存在
			response.sendRedirect("info/nologin.html");
			return;
		}

		UserInfo userinfo=(UserInfo)session.getAttribute("userinfo");
		if (userinfo==null){
			//会话存在但没有userinfo
			response.sendRedirect("info/loginfail.html");
			return;
		}

		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		String mbtype=(String)session.getAttribute("mbtype");
		// An absent mbtype means "new", a blank one becomes "noname", and an absent msgid becomes
		// "0".
		if (mbtype==null){
			mbtype="new";
		}else{
			mbtype=mbtype.trim();
			if (mbtype.equals("")){
				mbtype="noname";
			}
		}
		
		String strMsgid=(String)session.getAttribute("msgid");
		if (strMsgid==null) strMsgid="0";

        byte[] bsTemp=null;
        String strContent="";
        
        bsTemp=MessageAdmin.getMsgOrg(userinfo.domain,userinfo.getUid(),mbtype,strMsgid);
        // The bytes are decoded here with the platform default charset, and re-encoded below in the
        // charset the page declares.
        if (bsTemp!=null)
        	strContent=new String(bsTemp);

        // Write failures are only printed; nothing further is sent to the client.
        try{
           response.setContentType("text/html;charset="+MailMain.s_config.s_Default_Encoding);
           OutputStream os=response.getOutputStream();
           strContent=formatTextPlain(strContent,true);
           os.write(strContent.getBytes(MailMain.s_config.s_Default_Encoding));
           os.close();
        }catch(Exception e){
            e.printStackTrace();
        }
	
	}

	/**
	 * Escapes first, then wraps in html/body, so the added tags stay markup. Only CRLF pairs
	 * become <br>, so a lone LF is left as it is.
	 */
	public static String formatTextPlain(String text,boolean bhref){
		   text=Util.htmlspecialchars(text,false,true);
		   text=new StringBuffer("<html><body>").append(text).append("</body></html>").toString();
			text=Util.replace(text,"\r\n","<br>");
		return text;
	}
	
}
