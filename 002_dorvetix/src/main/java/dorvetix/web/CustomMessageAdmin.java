/*
 * Reads and changes the custom messages kept in conf/custommessage.xml under the mail server path.
 * Both request handlers first require a live MailSession for the HTTP session id and a userinfo
 * session attribute, then refresh the session. They decode the request parameters with
 * Util.formatRequest and load a fresh CustomMessageList from the file. They change that list in
 * memory and write it back with save(). Nothing is cached between calls, so each handler starts
 * from what the file holds at that moment.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.info.XInfo;
import dorvetix.util.CustomMessage;
import dorvetix.util.CustomMessageList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class CustomMessageAdmin {
	/**
	 * Builds a new list object from the file on each call, so a caller may change it freely before
	 * calling save().
	 */
	public static CustomMessageList getCustomMessageList() {
		String strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
				+ "conf" + SysConts.FILE_SEPARATOR + "custommessage.xml";

		CustomMessageList cml = new CustomMessageList();
		cml.init(strFile);
		return cml;
	}
	
	/**
	 * Loads the whole file only to look up one id; edit treats the result of find as possibly
	 * null.
	 */
	public static CustomMessage getCustomMessage(String id) {
		String strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
				+ "conf" + SysConts.FILE_SEPARATOR + "custommessage.xml";

		CustomMessageList cml = new CustomMessageList();
		cml.init(strFile);
		CustomMessage cm = cml.find(id);
		return cm;
	}
	
	public static void edit(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		// Both the server-side session and the userinfo attribute must exist; otherwise the
		// not-logged-in page is shown and the file is neither read nor written.
		if (ms == null || userinfo == null) {
			XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
			return;
		}
		ms.update();
		
		String id = request.getParameter("id");
		id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
		
		String subject = request.getParameter("subject");
		subject = Util.formatRequest(subject, MailMain.s_os, SysConts.New_InCharSet);
		
		String content = request.getParameter("content");
		content = Util.formatRequest(content, MailMain.s_os, SysConts.New_InCharSet);
		
	 
		CustomMessageList cml = getCustomMessageList();
		CustomMessage cm = null;
		 
		// Two reserved ids are footnotes rather than messages: they set the list's text or HTML
		// footnote from content, and subject is ignored for them. Any other id with an empty
		// subject or empty content is removed, so clearing either form field deletes that message.
		if(id.equals("txtfootnote")){
			cml.txtfootnote = content;
		}else if(id.equals("htmlfootnote")){
			cml.htmlfootnote = content;
		}else if(subject.equals("")||content.equals("")){
			cml.del(id);
		}else{
			// An existing id is updated in place and an unknown one is appended, so a repeated
			// edit of the same id never adds a second entry.
			cm = cml.find(id);
			if(cm==null){
				cm =new CustomMessage();
				cm.id = id;
				cm.subject = subject;
				cm.content = content;
				cml.alCustomMessage.add(cm);
			 
			}else{
				cm.subject = subject;
				cm.content = content;
			}
		}
		 
		// Reached on every branch, so footnote changes and removals are written just like message
		// edits.
		cml.save();
		XInfo.gotoInfo(hs, response, "info.cmsuccess", null, 0);
		return;
	}
	
	public static void del(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (ms == null || userinfo == null) {
			XInfo.gotoInfo(hs, response, "info.nologin", null, 0);
			return;
		}
		ms.update();
		
		String id = request.getParameter("id");
		id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
		CustomMessageList cml = getCustomMessageList();
		// The success page follows whatever del found, including an id that was not in the list.
		cml.del(id);
		cml.save();
		XInfo.gotoInfo(hs, response, "info.delcmsuccess", null, 0);	 
		return;
	}
}
