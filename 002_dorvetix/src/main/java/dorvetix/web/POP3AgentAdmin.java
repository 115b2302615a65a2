/*
 * Manages a user's POP3 agent entries, each holding server, port, user name, password, a
 * removemessage flag and a moveto value. They are stored in pop3agent.xml under the mail
 * directory, domain and user name. The lookup helpers rebuild that path and load a fresh
 * POP3AgentList on each call. edit and del need both a mail session and a userinfo attribute,
 * otherwise they redirect to the login-failure page; they change the list in memory, save it and
 * redirect to a result page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.POP3Agent;
import dorvetix.util.POP3AgentList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class POP3AgentAdmin {
	
	/**
	 * Builds <mail dir>/<domain>/<user>/pop3agent.xml with the file.separator system property and
	 * returns a list initialised from that file.
	 */
	public static POP3AgentList getPOP3AgentList(String strDomain,String strUserName){
		String strFile="";
		strFile=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
		.append(System.getProperty("file.separator"))
		.append(strDomain)
		.append(System.getProperty("file.separator"))
		.append(strUserName)
		.append(System.getProperty("file.separator"))
		.append("pop3agent.xml").toString();
		POP3AgentList pal=new POP3AgentList();
		pal.init(strFile);
		return pal;
	}

	/**
	 * Loads the list from the same file name, joined with SysConts.FILE_SEPARATOR, and returns
	 * whatever find yields for the id.
	 */
	public static POP3Agent getPOP3Agent(String strDomain,String strUserName,String id){
		String strFile="";
		strFile=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
		.append(SysConts.FILE_SEPARATOR)
		.append(strDomain)
		.append(SysConts.FILE_SEPARATOR)
		.append(strUserName)
		.append(SysConts.FILE_SEPARATOR)
		.append("pop3agent.xml").toString();
		POP3AgentList pal=new POP3AgentList();
		pal.init(strFile);
		return pal.find(id);
	}
	
	public static void edit(HttpServletRequest request,HttpServletResponse response)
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
		String server=request.getParameter("server");
		server=Util.formatRequest(server,MailMain.s_os,SysConts.New_InCharSet);
		String username=request.getParameter("username");
		username=Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
		String password=request.getParameter("password");
		password=Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);
		String port=request.getParameter("port");
		port=Util.formatRequest(port,MailMain.s_os,SysConts.New_InCharSet);
		String removemessage=request.getParameter("removemessage");
		removemessage=Util.formatRequest(removemessage,MailMain.s_os,SysConts.New_InCharSet);
		String moveto=request.getParameter("moveto");
		moveto=Util.formatRequest(moveto,MailMain.s_os,SysConts.New_InCharSet);
		// removemessage counts as true only for the exact text true; any other value clears the
		// flag.
		boolean bRemovemessage=false;
		if(removemessage.equals("true")){
			bRemovemessage=true;
		}else{
			bRemovemessage=false;
		}
		POP3AgentList pal=getPOP3AgentList(userinfo.domain,userinfo.getUid());
		POP3Agent agent=null;
		agent=pal.find(id);
		// An id that find does not match adds a new agent whose id is the current time in
		// milliseconds. A match keeps its id and has all its other fields overwritten in place.
		if(agent==null){
			agent=new POP3Agent();
			agent.server=server;
			agent.id=String.valueOf(System.currentTimeMillis());
			agent.username=username;
			agent.password=password;
			agent.moveto=moveto;
			agent.removemessage=bRemovemessage;
			try{
				// A port that does not parse as an integer, such as an empty value or 11a, becomes
				// 110. Both branches apply the same rule.
				agent.port=Integer.parseInt(port);
			}catch(Exception e){
				agent.port=110;
			}
			pal.alPOP3Agent.add(agent);
		}else{
			agent.server=server;
			agent.username=username;
			agent.password=password;
			agent.removemessage=bRemovemessage;
			agent.moveto=moveto;
			try{
				agent.port=Integer.parseInt(port);
			}catch(Exception e){
				agent.port=110;
			}
		}
		// The new or changed agent persists only once the whole list is saved here.
		pal.save();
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
		POP3AgentList pal=getPOP3AgentList(userinfo.domain,userinfo.getUid());
		// The list is saved and the success page is shown whether or not del found the id.
		pal.del(id);
		pal.save();
		response.sendRedirect("info/delsuccess.html");
	}

	
}
