/*
 * Client side of a remote user-account API. Each static action builds an XML request, sends it
 * through Env.executeRequest with the class name and an action string, decodes the reply bytes as
 * ISO-8859-1 and maps the result text to an int code. Create, delete and password change serialize
 * the UserAccount held in m_useraccount through encodeUserAccountRequest, while auth builds a
 * smaller request from loose strings. getNewMsgNum and auth parse the reply with ConfParam to
 * reach nested elements; the others use Env.parseGeneralResponse. The server subclass reads the
 * element names written here back as request.property.<name> keys, so both sides must use the same
 * names.
 */
package dorvetix.api.remote.user;

import dorvetix.api.remote.Env;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class R_UserAccount
{
  /**
   * Passed as the class argument to executeRequest; the request bodies hard-code the same text
   * inside the <class> element.
   */
  public static String m_classname = "R_UserAccount";
  /**
   * Account that encodeUserAccountRequest serializes; the instance actions return -1 without
   * sending anything while this is still null.
   */
  public UserAccount m_useraccount = null;
  /**
   * Each action string is sent twice, inside the <action> element and as the action argument to
   * executeRequest.
   */
  public static String ACTION_CreateUserAccount = "CreateUserAccount";
  public static String ACTION_DeleteUserAccount = "DeleteUserAccount";
  public static String ACTION_ChangeUserPassword = "ChangeUserPassword";
  public static String ACTION_GetNewMsgNum = "GetNewMsgNum";
  public static String ACTION_Auth = "Auth";
  
  /**
   * Returns 0 for an "ok" reply and for any reply text not listed below; -1 when there is no
   * account or the reply is "moresize", -2 for "exist", -3 for "fail", -4 for "moreusers". A
   * nonzero executeRequest code is returned as it is.
   */
  public static int createUserAccount(Env env, R_UserAccount ua)
  {
    String strXml = ua.encodeUserAccountRequest(ACTION_CreateUserAccount);
    if(strXml == null)
      return -1;
    
    ByteBuffer bbReturn = new ByteBuffer();
    // A nonzero transport code is passed straight back, so callers can see it next to the mapped
    // negative codes.
    int iRet = env.executeRequest(strXml, m_classname, ACTION_CreateUserAccount, bbReturn);
    if(iRet != 0)
      return iRet;
    
    String strReturn = null;
    try
    {
      // ISO-8859-1 maps every byte to exactly one char, so any reply bytes decode; if the
      // constructor throws, strReturn stays null.
      strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
    }
    catch(Exception e)
    {
    }
    String strRes = Env.parseGeneralResponse(strReturn);
    if(strRes.toLowerCase().equals("ok"))
      return 0;

    // "moresize" shares -1 with the missing-account case, so a caller cannot tell these two apart
    // from the code alone.
    if(strRes.toLowerCase().equals("moresize"))
      return -1;
    if(strRes.toLowerCase().equals("exist"))
      return -2;
    if(strRes.toLowerCase().equals("fail"))
      return -3;    
    if(strRes.toLowerCase().equals("moreusers"))
      return -4;
    
    return 0;
  }

  /**
   * Wraps domain and username in a fresh UserAccount; every other field keeps its default and is
   * still serialized, though the server's delete reads only username and domain.
   */
  public static int deleteUserAccount(Env env, String domain, String username)
  {
    R_UserAccount ua = new R_UserAccount();
    ua.m_useraccount = new UserAccount();
    ua.m_useraccount.m_domain = domain;
    ua.m_useraccount.username = username;
    return deleteUserAccount(env, ua);
  } 
  /**
   * Returns 0 for "ok" and for unrecognised reply text, -1 for "fail" or a missing account, and
   * any nonzero executeRequest code unchanged.
   */
  public static int deleteUserAccount(Env env, R_UserAccount ua)
  {
    String strXml = ua.encodeUserAccountRequest(ACTION_DeleteUserAccount);
    if(strXml == null)
      return -1;
    
    ByteBuffer bbReturn = new ByteBuffer();
    int iRet = env.executeRequest(strXml, m_classname, ACTION_DeleteUserAccount, bbReturn);
    if(iRet != 0)
      return iRet;
    
    String strReturn = null;
    try
    {
      strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
    }
    catch(Exception e)
    {
    }
    String strRes = Env.parseGeneralResponse(strReturn);
    if(strRes.toLowerCase().equals("ok"))
      return 0;

    if(strRes.toLowerCase().equals("fail"))
      return -1;    
    
    return 0;
  }
  
  /**
   * Sends the password from m_useraccount.getPassword() as text; the server runs it through
   * Password.encode before saving. The result codes follow the same scheme as deleteUserAccount.
   */
  public static int changeUserPassword(Env env, R_UserAccount ua)
  {
    String strXml = ua.encodeUserAccountRequest(ACTION_ChangeUserPassword);
    if(strXml == null)
      return -1;
    
    ByteBuffer bbReturn = new ByteBuffer();
    int iRet = env.executeRequest(strXml, m_classname, ACTION_ChangeUserPassword, bbReturn);
    if(iRet != 0)
      return iRet;
    
    String strReturn = null;
    try
    {
      strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
    }
    catch(Exception e)
    {
    }
    String strRes = Env.parseGeneralResponse(strReturn);
    if(strRes.toLowerCase().equals("ok"))
      return 0;

    if(strRes.toLowerCase().equals("fail"))
      return -1;    
    
    return 0;
  }

  /**
   * Returns the count in response.property.num. A missing account, any executeRequest failure (its
   * code is not passed on), an unparsable reply or a "fail" result all give -1. For example, the
   * reply <response><result>ok</result><property><num>3</num></property></response> yields 3.
   */
  public static int getNewMsgNum(Env env, R_UserAccount ua)
  {
    String strXml = ua.encodeUserAccountRequest(ACTION_GetNewMsgNum);
    if(strXml == null)
      return -1;
    
    ByteBuffer bbReturn = new ByteBuffer();
    int iRet = env.executeRequest(strXml, m_classname, ACTION_GetNewMsgNum, bbReturn);
    if(iRet != 0)
      return -1;
    
    String strReturn = null;
    try
    {
      strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
    }
    catch(Exception e)
    {
    }
    
    ConfParam tempCF = new ConfParam();
    // A return value of 1 from OpenString is treated as an unparsable reply.
    if(tempCF.OpenString(strReturn) == 1)
      return -1;
    
    String strRes = tempCF.GetParamString("response.result");
    if(strRes.toLowerCase().equals("fail"))
      return -1;    
    
    String strNum = tempCF.GetParamString("response.property.num");
    // Reset so that a missing or non-numeric num element gives 0 instead of an error code.
    iRet = 0;
    try
    {
      iRet = Integer.parseInt(strNum);
    }
    catch(Exception e)
    {
    }
    
    return iRet;
  }
  
  /**
   * Returns 0 unless the reply result is "fail", which gives 1 (credentials rejected). A transport
   * or reply-parse failure gives -1, so callers must tell 1 apart from -1.
   */
  public static int auth(Env env, String username, String domain, String password)
  {

    String strXml = encodeAuth(username, domain, password);
    if(strXml == null)
      return 1;
    
    ByteBuffer bbReturn = new ByteBuffer();
    int iRet = env.executeRequest(strXml, m_classname, ACTION_Auth, bbReturn);
    if(iRet != 0)
      return -1;
    
    String strReturn = null;
    try
    {
      strReturn = new String(bbReturn.getBuffer(), "iso-8859-1");
    }
    catch(Exception e)
    {
    }
    
    ConfParam tempCF = new ConfParam();
    if(tempCF.OpenString(strReturn) == 1)
      return -1;
    
    String strRes = tempCF.GetParamString("response.result");
    if(strRes.toLowerCase().equals("fail"))
      return 1;

    return 0;
  }

  /**
   * Uses the same request envelope as encodeUserAccountRequest but carries only username, domain
   * and password, each passed through Util.htmlspecialchars with both flags false.
   */
  private static String encodeAuth(String username, String domain, String password)
  {
    StringBuffer sbXml = new StringBuffer();
    sbXml.append("<request>");
    sbXml.append("<class>R_UserAccount</class>");
    sbXml.append(new StringBuffer().append("<action>").append(ACTION_Auth).append(
                                                         "</action>").toString());
    sbXml.append("<property>");

    sbXml.append("<username>");
    sbXml.append(Util.htmlspecialchars(username, false, false));
    sbXml.append("</username>");

    sbXml.append("<domain>");
    sbXml.append(Util.htmlspecialchars(domain, false, false));
    sbXml.append("</domain>");
    
    sbXml.append("<password>");
    sbXml.append(Util.htmlspecialchars(password, false, false));
    sbXml.append("</password>");
    
    sbXml.append("</property>");
    sbXml.append("</request>");

    return sbXml.toString();    
  }
  
  /**
   * Returns null when m_useraccount is unset, which makes the calling actions return -1. Text
   * fields go through Util.htmlspecialchars; flags and limits are appended as they are. Profile
   * elements appear only when m_UserProfile is set, and first_name is never sent because the
   * server fills it from username.
   */
  private String encodeUserAccountRequest(String actionname)
  {
    StringBuffer sbXml = new StringBuffer();

    if(m_useraccount == null)
      return null;
    
    sbXml.append("<request>");
    sbXml.append("<class>R_UserAccount</class>");
    sbXml.append(new StringBuffer().append("<action>").append(actionname).append(
                  "</action>").toString());
    sbXml.append("<property>");

    sbXml.append("<username>");
    sbXml.append(Util.htmlspecialchars(m_useraccount.username, false, false));
    sbXml.append("</username>");

    sbXml.append("<domain>");
    sbXml.append(Util.htmlspecialchars(m_useraccount.m_domain, false, false));
    sbXml.append("</domain>");
    
    sbXml.append("<password>");
    sbXml.append(Util.htmlspecialchars(m_useraccount.getPassword(), false, false));
    sbXml.append("</password>");

    sbXml.append("<usertype>");
    // Sent for completeness; the server's create handler sets usertype to "U" whatever arrives
    // here.
    sbXml.append(m_useraccount.usertype);
    sbXml.append("</usertype>");
    
    sbXml.append("<enable>");
    sbXml.append(m_useraccount.enable);
    sbXml.append("</enable>");    

    sbXml.append("<enable_smtp>");
    sbXml.append(m_useraccount.enable_smtp);
    sbXml.append("</enable_smtp>"); 

    sbXml.append("<enable_pop3>");
    sbXml.append(m_useraccount.enable_pop3);
    sbXml.append("</enable_pop3>"); 

    sbXml.append("<enable_imap4>");
    sbXml.append(m_useraccount.enable_imap4);
    sbXml.append("</enable_imap4>"); 

    sbXml.append("<enable_webaccess>");
    sbXml.append(m_useraccount.enable_webaccess);
    sbXml.append("</enable_webaccess>"); 

    sbXml.append("<enable_localdomain>");
    sbXml.append(m_useraccount.enable_localdomain);
    sbXml.append("</enable_localdomain>"); 

    sbXml.append("<max_mailbox_size>");
    // Appending the int to a StringBuffer writes its decimal text, so 100 becomes "100".
    sbXml.append(new StringBuffer().append(m_useraccount.max_mailbox_size).toString());
    sbXml.append("</max_mailbox_size>");

    sbXml.append("<max_mailbox_msgs>");
    sbXml.append(new StringBuffer().append(m_useraccount.max_mailbox_msgs).toString());
    sbXml.append("</max_mailbox_msgs>");
    
    if(m_useraccount.m_UserProfile != null)
    {
      sbXml.append("<last_name>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.last_name, false, false));
      sbXml.append("</last_name>");
      
      // The spelling "organiztion" matches the server key request.property.organiztion and the
      // UserProfile field; renaming only one side silently drops the value.
      sbXml.append("<organiztion>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.organiztion, false, false));
      sbXml.append("</organiztion>");
      
      sbXml.append("<department>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.department, false, false));
      sbXml.append("</department>");    
      
      sbXml.append("<address>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.address, false, false));
      sbXml.append("</address>");
      
      sbXml.append("<city>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.city, false, false));
      sbXml.append("</city>");    
      
      sbXml.append("<postalcode>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.postalcode, false, false));
      sbXml.append("</postalcode>");    
        
      sbXml.append("<telephone>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.telephone, false, false));
      sbXml.append("</telephone>");    
        
      sbXml.append("<state_province>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.state_province, false, false));
      sbXml.append("</state_province>");        
                  
      sbXml.append("<country>");
      sbXml.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.country, false, false));
      sbXml.append("</country>");        
            
      // Sent as decimal text; the server parses it back to an int and uses 50 if parsing fails.
      sbXml.append("<items>");
      sbXml.append(new StringBuffer().append(m_useraccount.m_UserProfile.items).toString());
      sbXml.append("</items>");           
    }    
    
    sbXml.append("</property>");
    sbXml.append("</request>"); 

    return sbXml.toString();    
  }

}
