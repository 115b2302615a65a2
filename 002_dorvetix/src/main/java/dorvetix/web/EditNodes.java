/*
 * Saves a node entry from a form after the same session and userinfo checks used by the other
 * handlers. It loads the node list, finds the node by the submitted ip or creates one, and copies
 * the remaining parameters onto it as strings. It then writes the whole list back, with success
 * and failure each ending in a redirect to a fixed info page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.distribute.Node;
import dorvetix.distribute.NodeList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class EditNodes {

	public static void save(HttpServletRequest request,
			   					HttpServletResponse response)
		throws ServletException, IOException {

		
		HttpSession hs = request.getSession(true);
		String session_id =  hs.getId();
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

		NodeList nodelist = new NodeList();

		nodelist.init();
		
		Node node = null;
		
		String ip = request.getParameter("ip");
		ip = Util.formatRequest(ip, MailMain.s_os,SysConts.New_InCharSet);
		boolean bAddNew = false;
		// The ip is the lookup key, so submitting an existing ip overwrites that node rather than
		// adding a second one.
		node = nodelist.findNode(ip);
		if (node==null){
			bAddNew = true;
			node = new Node();			
		}
					
		node.ip = ip;
	
		String port = request.getParameter("port");
		node.port = Util.formatRequest(port, MailMain.s_os,SysConts.New_InCharSet);
		
		String desc = request.getParameter("desc");
		node.desc = Util.formatRequest(desc, MailMain.s_os,SysConts.New_InCharSet);

		String priority = request.getParameter("priority");
		node.priority = Util.formatRequest(priority, MailMain.s_os,SysConts.New_InCharSet);
		
		String username = request.getParameter("username");
		node.username = Util.formatRequest(username, MailMain.s_os,SysConts.New_InCharSet);

		String password = request.getParameter("password");
		node.password = Util.formatRequest(password, MailMain.s_os,SysConts.New_InCharSet);

		// enable is stored only as the literal text "true" or "false", because the submitted value
		// is first reduced to a boolean through Util.getBool4String.
		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os,SysConts.New_InCharSet);
		boolean bTemp;
		bTemp = Util.getBool4String(enable);
		if(bTemp){
			node.enable = "true";
		}else{
			node.enable = "false";
		}

		try{
			// Only a node that was not found is appended; a found node already sits in alNodes, so
			// saving the list is enough to persist the edits.
			if (bAddNew) {
				nodelist.alNodes.add(node);				
			}
			
			// Any exception from save sends the user to the failure page instead of propagating to
			// the servlet container.
			nodelist.save();
			response.sendRedirect("info/nodesus.html");
		}catch(Exception e){
			response.sendRedirect("info/nodefail.html");
		}

	}
	
}
