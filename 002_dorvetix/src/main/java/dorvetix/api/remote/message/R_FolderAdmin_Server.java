/*
 * Server half of the folder-list call. doGetFolderList parses the decoded request XML, reads the
 * domain and username under request.property, and fetches folders through
 * MessageAdmin.getFolderList. Each folder is written as a self-closing folder element after an ok
 * result. A request that ConfParam cannot parse returns null, which RemoteAPIServer.service turns
 * into its fail reply.
 */
package dorvetix.api.remote.message;

import java.util.ArrayList;

import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Util;
import dorvetix.web.MessageAdmin;

public class R_FolderAdmin_Server extends R_FolderAdmin{
	public static String doGetFolderList(String strXml) {
  	  ConfParam tempCF = new ConfParam();
	  if (tempCF.OpenString(strXml) == 1) return null;

	  String domain   = tempCF.GetParamString("request.property.domain");
  	  String user     = tempCF.GetParamString("request.property.username");
  	  
  	  ArrayList hsFolders = MessageAdmin.getFolderList(domain, user, 1);
  	  String strReturn = "";
  	  // A null folder list gets an explicit fail reply, which the client maps to -1.
  	  if (hsFolders == null) {
  		strReturn = "<response><result>fail</result></response>";
  		return strReturn;
  	  }
  	  int iSize = hsFolders.size();
  	  Folder tempFolder = null;
  	  StringBuffer sbReturn = new StringBuffer();
  	  sbReturn.append("<response><result>ok</result>");
  	  // An empty list yields just the ok result with no folder elements, which the client treats
  	  // as success with nothing added.
  	  for (int k = 0; k < iSize; k++) {
  	  	tempFolder = (Folder)hsFolders.get(k);
  	  	// the fields are attributes of <folder>, as the client reads them
  	  	sbReturn.append("<folder");
  	  	sbReturn.append(new StringBuffer(" foldername=\"").append(tempFolder.FolderName).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" foldedesc=\"").append(tempFolder.FolderDesc).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" imapname=\"").append(tempFolder.ImapName).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" sub=\"").append(Util.getStr4Bool(tempFolder.Sub)).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" totalmsg=\"").append(tempFolder.iTotalMsg).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" newmsg=\"").append(tempFolder.iNewMsg).append("\"").toString());
  	  	sbReturn.append(new StringBuffer(" readmsg=\"").append(tempFolder.iReadMsg).append("\"").toString());
  	  	sbReturn.append("/>");
  	  }
  	  sbReturn.append("</response>");
  	  strReturn = sbReturn.toString();
  	  return strReturn;
	}
}
