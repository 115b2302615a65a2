/*
 * Manages a user's stored message phrases, each with an id, topic and content, kept in
 * messagephrase.xml under the mail directory path, then the domain, then the user name. The two
 * lookup helpers build that path and load a fresh MessagePhraseList from it on each call, so no
 * list is kept between requests. The edit and del handlers need both a mail session and a userinfo
 * session attribute, or they redirect to the login-failure page. They then load the list, change
 * it in memory and save it back before redirecting to a result page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.MessagePhrase;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 类名 :MessagePhraseAdmin
 */
public class MessagePhraseAdmin {
	
	/**
	 * Builds <mail dir>/<domain>/<user>/messagephrase.xml with SysConts.FILE_SEPARATOR and returns
	 * a new list initialised from that file, so each call rereads the file.
	 */
	public static MessagePhraseList getMessagePhraseList(String strDomain,String strUserName){
		String strFile="";
		strFile=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
		.append(SysConts.FILE_SEPARATOR)
		.append(strDomain)
		.append(SysConts.FILE_SEPARATOR)
		.append(strUserName)
		.append(SysConts.FILE_SEPARATOR)
		.append("messagephrase.xml").toString();
		MessagePhraseList mpl=new MessagePhraseList();
		mpl.init(strFile);
		return mpl;
	}

	/**
	 * Uses the same path as getMessagePhraseList and returns whatever find yields for the id; edit
	 * treats a null result as a new phrase.
	 */
	public static MessagePhrase getMessagePhrase(String strDomain,String strUserName,String id){
		String strFile="";
		strFile=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
		.append(SysConts.FILE_SEPARATOR)
		.append(strDomain)
		.append(SysConts.FILE_SEPARATOR)
		.append(strUserName)
		.append(SysConts.FILE_SEPARATOR)
		.append("messagephrase.xml").toString();
		MessagePhraseList mpl=new MessagePhraseList();
		mpl.init(strFile);
		return mpl.find(id);
	}
	
	public static void edit(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		// The session is updated before userinfo is checked, so a session that has no userinfo is
		// still updated before the redirect.
		if (ms != null) ms.update();
		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(ms == null || userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		
		//get values
		String id=request.getParameter("id");
		id=Util.formatRequest(id,MailMain.s_os,SysConts.New_InCharSet);
		String topic=request.getParameter("topic");
		topic=Util.formatRequest(topic,MailMain.s_os,SysConts.New_InCharSet);
		String content=request.getParameter("content");
		content=Util.formatRequest(content,MailMain.s_os,SysConts.New_InCharSet);
		
		MessagePhraseList mpl=getMessagePhraseList(userinfo.domain,userinfo.getUid());
		MessagePhrase mp=null;
		mp=mpl.find(id);
		// An id that find does not match creates a phrase whose id is the current time in
		// milliseconds. A match keeps its id and has only its topic and content overwritten.
		if(mp==null){
			mp=new MessagePhrase();
			mp.topic=topic;
			mp.id=String.valueOf(System.currentTimeMillis());
			mp.content=content;
			mpl.alMessagePhrase.add(mp);
		}else{
			mp.topic=topic;
			mp.content=content;
		}
		// The whole list is written back, so the added or changed phrase persists only after this
		// call.
		mpl.save();
		response.sendRedirect("info/sesuccess.html");
	}

	public static void del(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		if (ms != null) ms.update();
		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(ms == null || userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		
		//get values
		String id=request.getParameter("id");
		id=Util.formatRequest(id,MailMain.s_os,SysConts.New_InCharSet);
		MessagePhraseList mpl=getMessagePhraseList(userinfo.domain,userinfo.getUid());
		// The list is saved and the success page is shown whether or not del matched the id.
		mpl.del(id);
		mpl.save();
		response.sendRedirect("info/delsuccess.html");
	}

	
}
