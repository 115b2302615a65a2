/*
 * Handles a licence form submission. After checking that the caller has a session known to the
 * session admin and a userinfo attribute, it loads the licence list and finds the entry keyed by
 * the submitted domain, or creates one. It overwrites the entry's fields from request parameters,
 * checks it with BeLicence and saves the whole list, ending each outcome with a redirect to a
 * fixed info page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.Licence;
import dorvetix.util.LicenceList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class EditLicence {
	public static void save(HttpServletRequest request,
			   					HttpServletResponse response)
		throws ServletException, IOException {

		
		HttpSession hs = request.getSession(true);
		String session_id =  hs.getId();
		// getSession(true) always returns a session, so login is judged by whether the session
		// admin knows this id, not by whether a session exists.
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);

		ms.update();

		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		if (userinfo == null ) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		LicenceList liclist = new LicenceList();

		liclist.init();
		
		Licence lic = null;
		
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,SysConts.New_InCharSet);
		boolean bAddNew = false;
		lic = liclist.findLicence(domain);
		// No match means a brand-new Licence, which is appended to the list only after validation
		// passes.
		if (lic==null){
			bAddNew = true;
			lic = new Licence();			
		}
					
		lic.domain = domain;
		
		String reg = request.getParameter("reg");
		lic.reg = Util.formatRequest(reg, MailMain.s_os,SysConts.New_InCharSet);

		String sTemp;
		sTemp = request.getParameter("domainnum");
		// A missing or non-numeric value such as "abc" makes parseInt throw, and the field keeps
		// its current value; for a new Licence that is whatever its constructor set.
		try{	
			lic.domainnum = Integer.parseInt(sTemp);
		}catch(Exception e){
		}

		sTemp = request.getParameter("usernum");
		try{	
			lic.usernum = Integer.parseInt(sTemp);
		}catch(Exception e){
		}		
				
		// Any non-zero result from BeLicence rejects the change before anything is saved.
		if(lic.BeLicence()!=0){
			response.sendRedirect("info/licnotallowed.html");
			return;
		}


		try{
			if (bAddNew) {
				liclist.alLicence.add(lic);				
			}
			
			liclist.save();			
			response.sendRedirect("info/licsus.html");
		}catch(Exception e){
			response.sendRedirect("info/licfail.html");
		}

	}
	
	
}
