/*
 * Handles a self-registration form. It checks a one-time random number stored in the session,
 * lowercases the user name and domain, and looks the domain up in the server's domains.xml,
 * refusing it when it is missing or closed to registration. It then builds a UserAccount from the
 * form fields, with limits and service flags copied from the domain. Depending on configuration,
 * it either creates the account at once and maps the result code to an info page, or queues a
 * RegTask and reports success.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.task.AllTask;
import dorvetix.task.RegTask;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;

public class RegUser
{
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		String username=null;			
		String domain=null;
		String password=null;		
		String first_name=null;
		String last_name=null;
		String organiztion=null;
		String department=null;
		String address=null;
		String city=null;
		String postalcode=null;
		String telephone=null;
		String state_province=null;
		String country=null;
		String agree=null;
		
			HttpSession session = request.getSession(true);
				
			// The stored value is removed before it is compared, so each issued number serves one
			// attempt. Resubmitting the same form finds null and lands on the mismatch page.
			String rand= (String)session.getAttribute("randomnumber");	
			session.removeAttribute("randomnumber");
			String input=request.getParameter("randomnumber");
			if(rand==null||input==null)
			{
					response.sendRedirect("info/randnomatch.html");
					return;
			}
		    // The comparison is an exact, case-sensitive string match.
		    if(!rand.equals(input))
			{
					response.sendRedirect("info/randnomatch.html");
					return;	
			}

			agree= request.getParameter("agree");
			if(agree==null) agree="";			
				
			username=request.getParameter("username"); 			
			username=Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
			//传过来的用户名也一律小写			
			username=username.toLowerCase();
			
			// The domain is lowercased like the user name, so the find call below receives the
			// lowercase form.
			domain=request.getParameter("domain");
			domain=Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);  
			domain=domain.toLowerCase();
			
			/**check is enable regist or not**/
			MailMain.s_config.getMailDirPath();
			// Resolves to the server path followed by conf/domains.xml, using the platform file
			// separator.
			String strDomainsPath = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+ "conf"+SysConts.FILE_SEPARATOR+"domains.xml";
			
			
			DomainList dl=new DomainList();
	 		// init loads entries with the filter name='<domain>', built through escapeSqlString so
	 		// that a quote in the submitted domain stays inside the literal. find then returns the
	 		// matching Domain, or null.
	 		dl.init( strDomainsPath, "name='"+DomainAdmin.escapeSqlString(domain)+"'" );	  
	 		Domain tempDomain=dl.find(domain);
	 		if(tempDomain==null)
			{				
				response.sendRedirect("info/nodomain.html");
				return;
			}
	 		
	 		if(!tempDomain.bEnableReg)
	 		{
	 			response.sendRedirect("info/notallowreg.html");
				return;	
	 		}
			/**end check is enable regist or not**/
				
				first_name = request.getParameter("first_name");
				first_name=Util.formatRequest(first_name,MailMain.s_os,SysConts.New_InCharSet);  
				
				password = request.getParameter("password");
				password=Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);  					
			
				last_name = request.getParameter("last_name");
				last_name=Util.formatRequest(last_name,MailMain.s_os,SysConts.New_InCharSet);  			
			
				organiztion = request.getParameter("organiztion");
				organiztion=Util.formatRequest(organiztion,MailMain.s_os,SysConts.New_InCharSet);  			
				
				department = request.getParameter("department");
				department=Util.formatRequest(department,MailMain.s_os,SysConts.New_InCharSet);  			
				
				address = request.getParameter("address");
				address=Util.formatRequest(address,MailMain.s_os,SysConts.New_InCharSet);  			
			
				city = request.getParameter("city");
				city=Util.formatRequest(city,MailMain.s_os,SysConts.New_InCharSet);  
			
				postalcode = request.getParameter("postalcode");
				postalcode=Util.formatRequest(postalcode,MailMain.s_os,SysConts.New_InCharSet);  			
				
				telephone = request.getParameter("telephone");
				telephone=Util.formatRequest(telephone,MailMain.s_os,SysConts.New_InCharSet);  			
			
				state_province = request.getParameter("state_province");
				state_province=Util.formatRequest(state_province,MailMain.s_os,SysConts.New_InCharSet);  			
			
				country = request.getParameter("country");
				country=Util.formatRequest(country,MailMain.s_os,SysConts.New_InCharSet);  
				
							
				UserAccount ua=null;
				ua= new UserAccount();
				ua.username=new String(username);
				
				
				
				// The password goes through setPassword_sys rather than being assigned to a field
				// directly.
				ua.setPassword_sys(password);
				
				ua.usertype="U";				
				
				ua.m_domain=new String(domain);
				
				ua.m_UserProfile=new UserProfile();				
				ua.m_UserModule=new UserModule();
				
				ua.m_UserProfile.first_name=first_name;
				ua.m_UserProfile.last_name=last_name;
				ua.m_UserProfile.organiztion=organiztion;
				ua.m_UserProfile.department=department;
				ua.m_UserProfile.address=address;
				ua.m_UserProfile.city=city;
				ua.m_UserProfile.postalcode=postalcode;
				ua.m_UserProfile.telephone=telephone;
				ua.m_UserProfile.state_province=state_province;
				ua.m_UserProfile.country=country;
				
				// The new account starts with the domain's enable flags and mailbox limits;
				// nothing from the form overrides them.
				ua.enable=tempDomain.enable;
				ua.enable_smtp=tempDomain.enable_smtp;
				ua.enable_pop3=tempDomain.enable_pop3;
				ua.enable_imap4=tempDomain.enable_imap4;
				ua.enable_webaccess=tempDomain.enable_webaccess;
				ua.enable_localdomain=tempDomain.enable_localdomain;
				ua.max_mailbox_size=tempDomain.max_mailbox_size;
				ua.max_mailbox_msgs=tempDomain.max_mailbox_msgs;
				
				// Create the account at once when direct registration is configured, otherwise queue a registration task

				if(MailMain.s_config.b_WM_REGUSER_DIRECT)
				{
				  try
				  {	
				  	
				  	// 0 - 成功，1 = more size, 2 = exist,3=fail, 4 = more users
				  		int iRet=ua.makeUserAccount( MailMain.s_config.getMailDirPath(),MailMain.i18n_resmgr.m_DefResource);
				  		
				  		// Codes 3, 2, 1 and 4 each redirect and return. A result of 0, or any
				  		// other value, falls through to the registration-success page.
				  		if(iRet==3)
						{
							response.sendRedirect("info/sufail.html");
							return;
						}
						if(iRet==2)
						{
							response.sendRedirect("info/userexist.html");							
							return;
						}
						if(iRet==1)
						{
							response.sendRedirect("info/moresize.html");
							return;
						}
						if(iRet==4)
						{
							response.sendRedirect("info/moreusers.html");							
							return;
						}
				  }
				  catch(Exception e )
				  {
				  	// An exception from makeUserAccount ends on the same page as result code 3.
				  	response.sendRedirect("info/sufail.html");
					e.printStackTrace();
					return;
				  }
				}
				else
				{				
					
					// When the registration task manager reports this account as already present,
					// the request is refused as a duplicate.
					if(AllTask.m_TMReg.exist(ua))
					{
						response.sendRedirect("info/userexist.html");						
						return;
					}
					
					RegTask rt=new RegTask();
					rt.m_ua=ua;
					
						
				    // On this path the account is only queued; nothing in this method creates it.
				    AllTask.m_TMReg.m_alTask.add(rt);

				} 
				// Reached after a direct creation that hit none of the failure codes, or after
				// queueing.
				response.sendRedirect("info/regsus.html");
				return;		
							
	}	
}
