/*
 * Handles actions on one mailbox's message list. The request's mbid, default 0, picks a mailbox
 * from the session user, and the subtype parameter chooses between deleting and moving messages
 * through MessageAdmin. Without a registered session the user is sent to the nologin page, and an
 * unknown mailbox id goes to the nomb page. No response is written after a delete or move, and
 * nothing happens when subtype is absent or has another value.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 类名 :MsgList
 */
public class MsgList {

	public static void list(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		if (!MailMain.s_sessionadmin.hasSession(session_id)) {
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		//获取邮箱id
		String id=request.getParameter("mbid");
		if(id==null){
			id="0";
		}
		Mailbox mb=ms.userinfo.getMailbox(id);
		if(mb==null){
			response.sendRedirect("info/nomb.html");
			return;
		}
		
		String str_subtype=request.getParameter("subtype");
		if(str_subtype!=null){
			if(str_subtype.equals("del")){
				//get msgnum
				String [] str_values=request.getParameterValues("msgnum");
				//get 源邮箱类型
				String mbtype=request.getParameter("mbtype");
				//获取独立删除的编号
				String delnum=request.getParameter("delnum");
				if(delnum==null){
					delnum="";
				}
				delnum=delnum.trim();
				// A non-blank delnum takes priority and replaces the checked msgnum values with
				// that one entry. With neither present, nothing is deleted.
				if(!delnum.equals("")){
					//是独立删除的
					str_values=new String[1];
					str_values[0]=delnum;
					deleteMsg(ms,mb,mbtype,str_values);
				}else if(str_values!=null){
					//不是独立删除的
					deleteMsg(ms,mb,mbtype,str_values);
				}
			}else if(str_subtype.equals("move")){
				//get msgnum
				String [] str_values=request.getParameterValues("msgnum");
				//get 源邮箱类型
				String org_mbtype=request.getParameter("mbtype");
				//get 目标邮箱类型
				String new_mbtype=request.getParameter("move");
				// Only the target folder name is decoded with formatRequest. The source mbtype and
				// the message numbers are passed on as received.
				new_mbtype=Util.formatRequest(new_mbtype,MailMain.s_os,SysConts.New_InCharSet);
				moveMsg(ms,mb,org_mbtype,new_mbtype,str_values);
			}
		}
	}
	
	/**
	 * Returns without moving when the target is null or blank or no message numbers were sent.
	 * Otherwise the trimmed target is passed on.
	 */
	private static void moveMsg(MailSession ms,Mailbox mb,String org_mbtype,String new_mbtype,String[] msgnums) {
		if(new_mbtype==null){
			return;
		}
		new_mbtype=new_mbtype.trim();
		if(new_mbtype.equals("")){
			return;
		}
		if(msgnums==null){
			return;
		}
		MessageAdmin.moveMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,mb.id,org_mbtype,new_mbtype,msgnums);
	}
	
	/**
	 * Both callers pass a non-null array: either the single delnum or the msgnum values.
	 */
	private static void deleteMsg(MailSession ms,Mailbox mb,String mbtype,String[] msgnums) {
		MessageAdmin.deleteMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,mb.id,mbtype,msgnums);
	}
}
