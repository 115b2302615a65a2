/*
 * Renders the message held in the session attribute showmsg as an HTML page. It needs a registered
 * mail session and a userinfo attribute, redirecting to the nologin or loginfail page otherwise.
 * It reads the mailbox type and message id from session attributes and creates a temporary
 * directory temp_path/uid@domain/mbtype/msgid, one level at a time. GetShowMsg gets a matching
 * temp/ link prefix and a buffer it fills with a charset name. That name sets both the
 * content-type header and the byte encoding of the body, and the headers ask clients not to cache
 * the page.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.mime.Message;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class MsgContent {
	//显示邮件内容
	public static void show(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		HttpSession session=request.getSession(true);
		String session_id=session.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		UserInfo userinfo=(UserInfo)session.getAttribute("userinfo");
		if(userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		
		MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		//取得参数
		String mbtype=(String)session.getAttribute("mbtype");
		// A missing mbtype becomes new and a blank one becomes noname, so the folder segment is
		// never empty. A missing msgid becomes 0.
		if(mbtype==null){
			mbtype="new";
		}else{
			mbtype=mbtype.trim();
			if(mbtype.equals("")){
				mbtype="noname";
			}
		}
		String strMsgid=(String)session.getAttribute("msgid");
		if(strMsgid==null){
			strMsgid="0";
		}
		String prefix=ms.temp_path;
		//取得邮件临时目录
		String path=new StringBuffer(String.valueOf(prefix))
			.append(SysConts.FILE_SEPARATOR).append(userinfo.getUid())
			.append("@").append(userinfo.domain).toString();
		// mkdir creates a single level, so the three levels are made in this order, parent before
		// child.
		File file=new File(path);
		if(!file.exists()||!file.isDirectory()){
			file.mkdir();
		}
		// The folder segment is converted with Util.GBToISO using the session encoding. The link
		// prefix below uses the same converted segment.
		path=new StringBuffer(path)
			.append(SysConts.FILE_SEPARATOR).append(Util.GBToISO(mbtype,ms.encoding,MailMain.s_os)).toString();
		file=new File(path);
		if(!file.exists()||!file.isDirectory()){
			file.mkdir();
		}
		path=new StringBuffer(path)
			.append(SysConts.FILE_SEPARATOR).append(strMsgid).toString();
		file=new File(path);
		if(!file.exists()||!file.isDirectory()){
			file.mkdir();
		}
		
		Message msg=null;
		msg=(Message)session.getAttribute("showmsg");
		// With no message in the session the method returns after creating the directories,
		// without writing a body or redirecting.
		if(msg==null){
			return;
		}
		
		String href_prefix=new StringBuffer("temp/")
			.append(ms.session_id)
			.append("/")
			.append(userinfo.getUid()).append("@").append(userinfo.domain).append("/")
			.append(Util.GBToISO(mbtype,ms.encoding,MailMain.s_os)).append("/")
			.append(strMsgid).append("/").toString();
		StringBuffer sbEncode=new StringBuffer();
		String strContent=msg.GetShowMsg(href_prefix,0,true,sbEncode);
		try{
			// When GetShowMsg leaves the buffer empty, ServerConf.s_Default_Encoding is used, and
			// the chosen name is then passed through Util.getCharset.
			String sEncoding=sbEncode.toString();
			if(sEncoding==null){
				sEncoding=ServerConf.s_Default_Encoding;
			}else if(sEncoding.equals("")){
				sEncoding=ServerConf.s_Default_Encoding;
			}
			//处理charset
			sEncoding=Util.getCharset(sEncoding);
			response.setContentType(new StringBuffer("text/html;charset=").append(sEncoding).toString());
			// Last-Modified is the current time formatted as weekday, date and 12-hour clock time,
			// with GMT appended.
			SimpleDateFormat sdf=new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss");
			Date d=new Date();
			String str_ca=sdf.format(d);
			response.setHeader("Expires","Mon, 26 Jul 1997 05:00:00 GMT"); 
			response.setHeader("Last-Modified",new StringBuffer(str_ca).append(" GMT").toString());
			response.setHeader("Cache-Control","no-store,no-cache, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			OutputStream os=response.getOutputStream();
			// The same charset name encodes the body. A name that getBytes does not recognise
			// throws into the catch, which redirects to the parse-failure page.
			os.write(strContent.getBytes(sEncoding));
			os.close();
		}catch(Exception e){
			e.printStackTrace();
			response.sendRedirect("info/failparse.html");
		}
	}

	
}
