/*
 * Server side of the same user-account API. Each doX method takes the request XML, parses it with
 * ConfParam and reads the request.property values written by R_UserAccount. It then performs the
 * action through the mail system's admin, message and auth helpers and returns a response XML
 * string whose result text the client maps to codes. Each method returns null when OpenString
 * reports 1 on the request; doCreateUserAccount also returns null when account creation throws or
 * returns an unmapped code. The only state the methods rely on is the static configuration and
 * authenticator on MailMain.
 */
package dorvetix.api.remote.user;

import java.util.ArrayList;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Password;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

public class R_UserAccount_Server extends R_UserAccount
{

  /**
   * Builds a new UserAccount from the request with usertype forced to "U" and first_name copied
   * from username. makeUserAccount results 0 to 4 become ok, moresize, exist, fail and moreusers,
   * which the client turns into 0, -1, -2, -3 and -4.
   */
  public static String doCreateUserAccount(String strXml)
  {
    ConfParam tempCF = new ConfParam();

    if(tempCF.OpenString(strXml) == 1)
      return null;

    UserAccount ua = new UserAccount();  
    ua.username = tempCF.GetParamString("request.property.username");
    ua.setPassword(tempCF.GetParamString("request.property.password"));
    ua.usertype = "U";
    ua.m_domain = tempCF.GetParamString("request.property.domain");
    
    ua.m_UserProfile =  new UserProfile();  
    
    ua.m_UserProfile.first_name = tempCF.GetParamString("request.property.username");
    ua.m_UserProfile.last_name = tempCF.GetParamString("request.property.last_name");
    ua.m_UserProfile.organiztion = tempCF.GetParamString("request.property.organiztion");
    ua.m_UserProfile.department = tempCF.GetParamString("request.property.department");
    ua.m_UserProfile.address = tempCF.GetParamString("request.property.address");
    ua.m_UserProfile.city = tempCF.GetParamString("request.property.city");
    ua.m_UserProfile.postalcode = tempCF.GetParamString("request.property.postalcode");
    ua.m_UserProfile.telephone = tempCF.GetParamString("request.property.telephone");
    ua.m_UserProfile.state_province = tempCF.GetParamString("request.property.state_province");
    ua.m_UserProfile.country = tempCF.GetParamString("request.property.country");
    
    try
    {
    	// A missing or non-numeric items value falls back to 50.
    	ua.m_UserProfile.items = Integer.parseInt(tempCF.GetParamString("request.property.items"));
    }
    catch (Exception ie) { ua.m_UserProfile.items = 50;}

    ua.enable = tempCF.GetParamString("request.property.enable");
    ua.enable_smtp = tempCF.GetParamString("request.property.enable_smtp");
    ua.enable_pop3 = tempCF.GetParamString("request.property.enable_pop3");
    ua.enable_imap4 = tempCF.GetParamString("request.property.enable_imap4");
    ua.enable_webaccess = tempCF.GetParamString("request.property.enable_webaccess");
    ua.enable_localdomain = tempCF.GetParamString("request.property.enable_localdomain");

    try
    {
      // If parsing fails, the limit keeps whatever value UserAccount starts with.
      ua.max_mailbox_size= Integer.parseInt(tempCF.GetParamString("request.property.max_mailbox_size"));
    }
    catch(Exception e){}

    try
    {
      ua.max_mailbox_msgs = Integer.parseInt(tempCF.GetParamString("request.property.max_mailbox_msgs"));
    }
    catch(Exception e){}

    int iRet = 0;
    try
    {
      // Takes the mail directory path and the default i18n resource from MailMain's static fields,
      // so MailMain must be set up before requests arrive.
      iRet = ua.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }

    String strReturn = null;
    if(iRet == 0)
      strReturn = RemoteAPIServer.getGeneralOk();
    else if(iRet == 1)
      strReturn = new String("<response><result>moresize</result></response>");
    else if(iRet == 2)
      strReturn = new String("<response><result>exist</result></response>");
    else if(iRet == 3)
      strReturn = new String("<response><result>fail</result></response>");
    else if(iRet == 4)
      strReturn = new String("<response><result>moreusers</result></response>");
    
    return strReturn;
  }
  
  /**
   * Deletes one user given as "username@domain", so username "a" and domain "b" give "a@b". It
   * answers ok without looking at what deleteUser did, so the client's deleteUserAccount returns
   * 0.
   */
  public static String doDeleteUserAccount(String strXml)
  {
    ConfParam tempCF = new ConfParam();

    if(tempCF.OpenString(strXml) == 1)
      return null;    
    
    String username = tempCF.GetParamString("request.property.username");
    String domain = tempCF.GetParamString("request.property.domain");
    
    String users[] = new String[1];
    users[0]  = new StringBuffer().append(username)
                                  .append("@")
                                  .append(domain)
                                  .toString();
    
    UserAccountAdmin.deleteUser(domain, users);
    
    String strReturn = RemoteAPIServer.getGeneralOk();
    
    return strReturn;
  }
  
  public static String doChangeUserPassword(String strXml)
  {
    System.out.println("doChangeUserPassword");
    
    ConfParam tempCF = new ConfParam();

    if(tempCF.OpenString(strXml) == 1)
      return null;    
    
    String username = tempCF.GetParamString("request.property.username");
    String domain = tempCF.GetParamString("request.property.domain");
    String password = tempCF.GetParamString("request.property.password");
    
    UserAccount ua = null;
    // Loads the stored account, then overwrites its domain with the request value before saving.
    ua = UserAccountAdmin.getUserAccount(domain, username);
    ua.m_domain = new String(domain);
    // A missing password becomes the empty string; the client sends plain text, and
    // Password.encode converts it before storage.
    if(password == null)
      password = "";
    ua.setPassword(Password.encode(password));
    
    int iRet= 0;
    try
    {
      // A saveProfile result of 0 answers ok; a nonzero result or an exception answers fail, which
      // the client maps to -1.
      iRet = ua.saveProfile(false, false);
    }
    catch(Exception e)
    {
      iRet = 1;
    }    
    
    String strReturn = null;
    if(iRet == 0)
      strReturn = RemoteAPIServer.getGeneralOk();
    else      
      strReturn = RemoteAPIServer.getGeneralFail();
    
    return strReturn;
  }
  
  public static String doGetNewMsgNum(String strXml)
  {
    ConfParam tempCF = new ConfParam();

    if(tempCF.OpenString(strXml) == 1)
      return null;    
    
    String username = tempCF.GetParamString("request.property.username");
    String domain = tempCF.GetParamString("request.property.domain");
    
    // Looks up the folder named "new" in the user's folder list and reports its iNewMsg as the num
    // element that the client reads as response.property.num.
    ArrayList hsFolders = MessageAdmin.getFolderList(domain, username, 1);
    Folder tempFolder = null;
    tempFolder = MessageAdmin.findFolder(hsFolders, "new");
    int iNewMsg = tempFolder.iNewMsg;
    
    String strReturn = new StringBuffer()
                               .append("<response><result>ok</result><property><num>")
                               .append(iNewMsg)
                               .append("</num></property></response>")
                               .toString();
    
    return strReturn;    
  }
  
  public static String doAuth(String strXml)
  {
    ConfParam tempCF = new ConfParam();

    if(tempCF.OpenString(strXml) == 1)
      return null;
    
    String username = tempCF.GetParamString("request.property.username");
    String domain = tempCF.GetParamString("request.property.domain");
    String password = tempCF.GetParamString("request.property.password");
    
    // The authenticator takes username, password, domain in that order. A null UserInfo means
    // rejection and answers fail, which the client's auth maps to 1.
    UserInfo userinfo = MailMain.s_auth.auth(username, password, domain);
    
    String strReturn = "";
    
    if(userinfo == null)
      strReturn = "<response><result>fail</result></response>";
    else
      strReturn = "<response><result>ok</result></response>";
    
    return strReturn;
  }


}
