/*
 * Server side of the remote API. init copies the apiusername and apipassword servlet parameters
 * into static fields. service reads the username, password, class, action and xml form fields of
 * each request, Base64-decodes the xml and checks the credentials with auth. It then hands the XML
 * to the *_Server handler that matches the class and action, and writes the handler's reply back
 * as text/plain. An unknown class or action, or a null result, becomes the fixed fail reply. The
 * credentials are static and start as null, so any call made before init finds both parameters is
 * rejected.
 */
package dorvetix.api.remote;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.api.remote.message.R_FolderAdmin;
import dorvetix.api.remote.message.R_FolderAdmin_Server;
import dorvetix.api.remote.message.R_MessageAdmin;
import dorvetix.api.remote.message.R_MessageAdmin_Server;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.api.remote.user.R_UserAccount_Server;
import dorvetix.log.Log;
import dorvetix.util.Base64Decoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

public class RemoteAPIServer {
  	/**
  	 * Shared by all requests and null until init finds the matching parameter.
  	 */
  	public static String	m_username 	= null;
  	public static String	m_password	= null;
  	
  	public static boolean auth(String username, String password) {
  		if (m_username == null || m_password == null) return false;
  		if (username == null || password == null) return false;
  		if (!m_username.equals(username) || !m_password.equals(password)) return false;
  		return true;
  	}

  	///////////////////////////////////////////////////////////
  	//servlet init 
  	public static void init(ServletConfig config) throws ServletException {
	  	String username = config.getInitParameter("apiusername");
	  	// A missing parameter leaves the field unchanged rather than clearing it.
	  	if (username != null) {
	  		m_username = username;
	  	}
	  	String password = config.getInitParameter("apipassword");
	  	if (password != null) {
	  		m_password = password;
	  	}
  	}

	public static void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	  
  	  String username = request.getParameter("username");
  	  username = Util.formatRequest(username, MailMain.s_os,  SysConts.New_InCharSet);
  	  
  	  String password = request.getParameter("password");
  	  password = Util.formatRequest(password, MailMain.s_os,  SysConts.New_InCharSet);
  	  
  	  String classname = request.getParameter("class");
  	  classname = Util.formatRequest(classname, MailMain.s_os,  SysConts.New_InCharSet);
  	  
  	  String actionname = request.getParameter("action");
  	  actionname = Util.formatRequest(actionname, MailMain.s_os,  SysConts.New_InCharSet);
  	  
	  String strXml = request.getParameter("xml");
	  strXml = Util.formatRequest(strXml, MailMain.s_os,  SysConts.New_InCharSet);
	  
  	  // Reverses Env.executeRequest: ISO-8859-1 gives back the Base64 bytes, which are decoded and
  	  // read in SysConts.New_InCharSet. If any step throws, the trace is printed and strXml keeps
  	  // the value read from the request.
  	  Base64Decoder b64Decoder = new Base64Decoder();
  	  byte[] bsPart = null;
  	  try {
  	        bsPart = b64Decoder.decode(strXml.getBytes("iso-8859-1"));
			strXml = new String(bsPart, SysConts.New_InCharSet);
		} catch (Exception e) {
  	        e.printStackTrace();
		}
	  
	  response.setContentType("text/plain");
	  // Credentials are checked only after decoding; a mismatch writes the fail reply and returns
	  // before anything is logged or dispatched.
	  if (!auth(username, password)) { 
	  	String strReturn = getGeneralFail();
	  	response.getWriter().write(strReturn);
	  	return;
	  }

	  // Logged only for authenticated calls, with the client address and the class:action pair.
	  MailMain.s_ApiLog.log("0",Log.LOG_LEV_DEBUG, 2000, new StringBuffer("Client(").append(request.getRemoteAddr()).append(") call ").append(classname).append(":").append(actionname).toString());
	  String strReturn = null;
  	  // An action name that matches no branch leaves strReturn null, which the check below turns
  	  // into the fail reply.
  	  if (classname.equals(R_UserAccount.m_classname)) {
  		  if (actionname.equals(R_UserAccount.ACTION_CreateUserAccount)) {
  	  	  	strReturn = R_UserAccount_Server.doCreateUserAccount(strXml);
  		  } else if (actionname.equals(R_UserAccount.ACTION_DeleteUserAccount)) {
  	  	  	strReturn = R_UserAccount_Server.doDeleteUserAccount(strXml);
  		  } else if (actionname.equals(R_UserAccount.ACTION_ChangeUserPassword)) {
  	  	  	strReturn = R_UserAccount_Server.doChangeUserPassword(strXml);
  		  } else if (actionname.equals(R_UserAccount.ACTION_GetNewMsgNum)) {
  		  	strReturn = R_UserAccount_Server.doGetNewMsgNum(strXml);
  		  } else if (actionname.equals(R_UserAccount.ACTION_Auth)) {
			strReturn = R_UserAccount_Server.doAuth(strXml);
		  }
  	  } else if (classname.equals(R_FolderAdmin.m_classname)) {
  		  if (actionname.equals(R_FolderAdmin.ACTION_GetFolderList)) {
  			strReturn = R_FolderAdmin_Server.doGetFolderList(strXml);
  		  }
  	  } else if (classname.equals(R_MessageAdmin.m_classname)) {
		if (actionname.equals(R_MessageAdmin.ACTION_GetMessage)) {
		    strReturn = R_MessageAdmin_Server.doGetMessage(strXml);
		  } else if (actionname.equals(R_MessageAdmin.ACTION_GetMessageCount)) {
			strReturn = R_MessageAdmin_Server.doGetMessageCount(strXml);
		  } else if (actionname.equals(R_MessageAdmin.ACTION_GetMessageIDList)) {
			strReturn = R_MessageAdmin_Server.doGetMessageIDList(strXml);
		  } else if (actionname.equals(R_MessageAdmin.ACTION_SendMessage)) {
				strReturn = R_MessageAdmin_Server.doSendMessage(strXml);
		  }
  	  }
  	  if (strReturn == null) {
  		  strReturn = getGeneralFail();
  	  }
  	  // the reply goes out in ISO-8859-1, as the client reads it: other characters as character references
  	  StringBuffer sbReply = new StringBuffer();
  	  for (int i = 0; i < strReturn.length(); i++) {
  		  char c = strReturn.charAt(i);
  		  // For example a char 0x100 is written as &#256;, while chars up to 0xff pass through
  		  // unchanged.
  		  if (c > 0xff) sbReply.append("&#").append((int) c).append(';');
  		  else sbReply.append(c);
  	  }
     response.getWriter().write(sbReply.toString());
  	}
  	
  	/**
  	 * Both fixed replies carry the result under response.result, the path that
  	 * Env.parseGeneralResponse reads.
  	 */
  	public static String getGeneralFail() {
  		String strXml = "<response><result>fail</result></response>";
  		return strXml;
  	}
  	public static String getGeneralOk() {
  		String strXml = "<response><result>ok</result></response>";
  		return strXml;
  	}
}
