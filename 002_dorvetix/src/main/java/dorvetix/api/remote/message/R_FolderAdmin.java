/*
 * Client side of the folder-list call. getFolderList wraps the domain and user in request XML
 * built by encodeRequestXml. It sends that through Env.executeRequest under the R_FolderAdmin
 * class and the GetFolderList action, then parses the ISO-8859-1 reply with ConfParam. The
 * attributes of each response.folder element become a Folder added to the caller's list. It
 * returns 0 on success and -1 on null arguments, a parse failure or a fail result, and passes
 * Env's nonzero codes through unchanged.
 */
package dorvetix.api.remote.message;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.api.remote.Env;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Param;
import dorvetix.util.Util;

public class R_FolderAdmin {
	public static String m_classname = "R_FolderAdmin";
	public static String ACTION_GetFolderList = "GetFolderList";

	/**
	 * Folders are appended to alRet without clearing it, so reusing one list across calls
	 * accumulates entries.
	 */
	public static int getFolderList(Env env, String domainname, String username, ArrayList alRet) {		
  		if (domainname == null || username == null || alRet == null) return -1;
  		String strXml = encodeRequestXml(ACTION_GetFolderList, domainname, username);
  		
  		if (strXml == null) return -1; 
  		
  		ByteBuffer bbReturn = new ByteBuffer();
  		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetFolderList, bbReturn);
  		if (iRet != 0) {
  			return iRet;
  		}
  		String strReturn = null;
  		try {
  			  strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
  		} catch (Exception e) {} 
  		
  		ConfParam tempCF = new ConfParam();
  		if (tempCF.OpenString(strReturn) == 1) return -1;
  		strReturn = tempCF.GetParamString("response.result");
  		// Any result other than fail goes on to read folders.
  		if (strReturn.equals("fail")) return -1;
  		
  	  	Vector vtFolder = null;
  	  	
  		vtFolder = tempCF.GetParamVt("response.folder");
  		Enumeration enumParam = vtFolder.elements();
  		Param tempParam = null;
  		String strTemp = null;
  		Folder tempFolder = null;
  		while (enumParam.hasMoreElements()) {
  			tempParam = (Param) enumParam.nextElement();
  			tempFolder = new Folder();
  			
  			strTemp = tempParam.getAttribte("foldername");
  			tempFolder.FolderName = strTemp;
  			
  			// The attribute name foldedesc must match the spelling that R_FolderAdmin_Server
  			// writes.
  			strTemp = tempParam.getAttribte("foldedesc");
  			tempFolder.FolderDesc = strTemp;
  			
  			strTemp = tempParam.getAttribte("imapname");
  			tempFolder.ImapName = strTemp;

  			strTemp = tempParam.getAttribte("sub");
  			// Sub and the counts are parsed from strings with Util helpers, matching getStr4Bool
  			// and the plain int text the server writes.
  			tempFolder.Sub = Util.getBool4String(strTemp);
  			
  			strTemp = tempParam.getAttribte("totalmsg");
  			tempFolder.iTotalMsg = Util.getInt4String(strTemp);
  			
  			strTemp = tempParam.getAttribte("newmsg");
  			tempFolder.iNewMsg = Util.getInt4String(strTemp);
  			
  			strTemp = tempParam.getAttribte("readmsg");
  			tempFolder.iReadMsg = Util.getInt4String(strTemp);
  			
  		 alRet.add(tempFolder);
  		}
  		return 0;
	}
	
	/**
	 * For user a1 and domain a.com this yields
	 * <request><class>R_FolderAdmin</class><action>GetFolderList</action><property><username>a1</username><domain>a.com</domain></property></request>.
	 */
	private static String encodeRequestXml(String actionname, String domainname, String username) {
  		StringBuffer sbXml = new StringBuffer();
  		sbXml.append("<request>");
  		sbXml.append(new StringBuffer("<class>").append(m_classname).append("</class>").toString());
  		sbXml.append(new StringBuffer("<action>").append(actionname).append("</action>").toString());
  		sbXml.append("<property>");
  		   sbXml.append("<username>");
  		     sbXml.append(username);
  		   sbXml.append("</username>");
  		   sbXml.append("<domain>");
  		     sbXml.append(domainname);
  		   sbXml.append("</domain>");
  		sbXml.append("</property>");
  		sbXml.append("</request>");
  		return sbXml.toString();
  	}
}
