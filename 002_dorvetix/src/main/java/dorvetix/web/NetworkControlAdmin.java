/*
 * Edits the mail server's network control rules, stored as ControlItem entries in one of four XML
 * files under the server path's conf directory. getControlItemList maps the controltype parameter
 * to a file and loads a fresh list for each request. doPost sends subtype add to add and any other
 * value to edit, and del removes an item by id. add and edit stamp the modification time and fill
 * the item from the form through the shared setValue, then save the whole list back. Each request
 * handler ends with a redirect to a result page.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class NetworkControlAdmin {

	/**
	 * A null or empty type means smtp. smtp, pop3 and sendmail each pick their own file, and any
	 * other value loads imap4_networkcontrol.xml. For example, pop3 gives <server
	 * path>/conf/pop3_networkcontrol.xml.
	 */
	public static ControlItemList getControlItemList(String sType){
		if(sType==null){
			sType="smtp";
		}
		if(sType.equals("")){
			sType="smtp";
		}
		String strControlFile="";
		strControlFile=new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath()))
		.append(SysConts.FILE_SEPARATOR)
		.append("conf")
		.append(SysConts.FILE_SEPARATOR).toString();
		if(sType.equals("smtp")){
			strControlFile=new StringBuffer(strControlFile)
			.append("smtp_networkcontrol.xml").toString();
		}else if(sType.equals("pop3")){
			strControlFile=new StringBuffer(strControlFile)
			.append("pop3_networkcontrol.xml").toString();
		}else if(sType.equals("sendmail")){
			strControlFile=new StringBuffer(strControlFile)
			.append("sendmail_networkcontrol.xml").toString();
		}else{
			strControlFile=new StringBuffer(strControlFile)
			.append("imap4_networkcontrol.xml").toString();
		}
		ControlItemList cil=new ControlItemList();
		cil.init(strControlFile);
		return cil;
	}
	
	public static void doPost(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		// Only the mail session is checked here; add and edit then check userinfo themselves.
		if(ms==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		ms.update();
		
		String subtype=request.getParameter("subtype");
		subtype=Util.formatRequest(subtype,MailMain.s_os,SysConts.New_InCharSet);
		// Any subtype other than add, including an empty one, is handled as an edit.
		if(subtype.equals("add")){
			add(request,response);
		}else{
			edit(request,response);
		}
		
	}

	/**
	 * Only userinfo is checked here. The looked-up session is passed to setValue, which does not
	 * read it.
	 */
	public static void add(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		
		//get values
		String controltype=request.getParameter("controltype");
		controltype=Util.formatRequest(controltype,MailMain.s_os,SysConts.New_InCharSet);
		ControlItemList cil=null;
		cil=getControlItemList(controltype);
		ControlItem ci=new ControlItem();
		// The index is one past the current count, so a list of 3 items gives the new item index
		// 4. The id is the current time in milliseconds, which edit and del later match with
		// findId.
		ci.m_Index=cil.alControlItem.size()+1;
		Date date=new java.util.Date();		
		ci.m_Id=String.valueOf(date.getTime());
		ci.m_ModifyTime=new java.util.Date();
		setValue(request,response,ms,ci);
		cil.alControlItem.add(ci);
		cil.save();
		response.sendRedirect("info/sncsuccess.html");
	}

	public static void edit(HttpServletRequest request,HttpServletResponse response)
	throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		//get values
		String id=request.getParameter("id");
		id=Util.formatRequest(id,MailMain.s_os,SysConts.New_InCharSet);
		String controltype=request.getParameter("controltype");
		controltype=Util.formatRequest(controltype,MailMain.s_os,SysConts.New_InCharSet);
		ControlItemList cil=null;
		cil=getControlItemList(controltype);
		// findId searches only the file chosen by controltype, so an item is found only when the
		// same controltype is sent as when it was added. No match goes to the sncempty page.
		ControlItem ci=cil.findId(id);
		if(ci==null){
			response.sendRedirect("info/sncempty.html");
			return;
		}
		ci.m_ModifyTime=new java.util.Date();
		setValue(request,response,ms,ci);
		cil.save();
		response.sendRedirect("info/sncsuccess.html");
	}
	
	/**
	 * Overwrites the item's name, enable flag, condition and action fields from the request, each
	 * decoded with formatRequest. It neither saves nor redirects, so callers save the list
	 * afterwards.
	 */
	private static void setValue(HttpServletRequest request,HttpServletResponse response,MailSession ms,ControlItem ci)
	throws ServletException,IOException{
		
		//get value
		String name=request.getParameter("name");
		name=Util.formatRequest(name,MailMain.s_os,SysConts.New_InCharSet);
		ci.m_Name=name;

		String strTemp1=request.getParameter("enable");
		strTemp1=Util.formatRequest(strTemp1,MailMain.s_os,SysConts.New_InCharSet);
		// enable is true only for the exact text true. include is false only for exactly 0, so any
		// other value, such as 1 or yes, means include.
		if(strTemp1.equals("true")){
			ci.m_bEnable=true;
		}else{
			ci.m_bEnable=false;
		}
		String condtype=request.getParameter("condtype");
		condtype=Util.formatRequest(condtype,MailMain.s_os,SysConts.New_InCharSet);
		ci.m_CondType=condtype;
		
		strTemp1=request.getParameter("include");
		strTemp1=Util.formatRequest(strTemp1,MailMain.s_os,SysConts.New_InCharSet);
		if(strTemp1.equals("0")){
			ci.m_bInclude=false;
		}else{
			ci.m_bInclude=true;
		}
		
		strTemp1=request.getParameter("cond");
		strTemp1=Util.formatRequest(strTemp1,MailMain.s_os,SysConts.New_InCharSet);
		ci.m_Cond=strTemp1;
		
		strTemp1=request.getParameter("actiontype");
		strTemp1=Util.formatRequest(strTemp1,MailMain.s_os,SysConts.New_InCharSet);
		ci.m_ActionType=strTemp1;
		
		strTemp1=request.getParameter("action");
		strTemp1=Util.formatRequest(strTemp1,MailMain.s_os,SysConts.New_InCharSet);
		ci.m_Action=strTemp1;
	}
	
	public static void del(HttpServletRequest request,HttpServletResponse response)
		throws ServletException,IOException{
		//获取session
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");
		if(ms==null||userinfo==null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		ms.update();
		
		//get values
		String delid=request.getParameter("delid");
		delid=Util.formatRequest(delid,MailMain.s_os,SysConts.New_InCharSet);
		String controltype=request.getParameter("controltype");
		controltype=Util.formatRequest(controltype,MailMain.s_os,SysConts.New_InCharSet);
		ControlItemList cil=null;
		cil=getControlItemList(controltype);
		ControlItem ci=cil.findId(delid);
		if(ci==null){
			response.sendRedirect("info/sncempty.html");
			return;
		}
		// The item found by findId is removed from the list held in memory, and the list is then
		// saved in its new form.
		cil.alControlItem.remove(ci);
		cil.save();
		response.sendRedirect("info/dncsuccess.html");
	}
	
}
