/*
 * Handles a logged-in user's profile form. It checks the session, then copies the submitted
 * page-size value and contact fields into the UserInfo held in the HTTP session. It saves the
 * profile to the store chosen by the configured auth type, then updates three signature slots and
 * saves them the same way. If either save throws, the user is sent to the error page; otherwise to
 * the success page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.Signature;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class Profile{
  public static void update( HttpServletRequest request,HttpServletResponse response ) throws ServletException,IOException{
    // getSession(true) creates a session when none exists, so a first-time visitor gets a fresh id
    // that the session admin does not know and is redirected to the no-login page.
    HttpSession hs = request.getSession( true );
    String session_id = hs.getId();
    if( !MailMain.s_sessionadmin.hasSession( session_id ) )
      {
	response.sendRedirect( "info/nologin.html" );
	return;
      }
    
    MailSession ms =MailMain.s_sessionadmin.getSession( session_id );
    ms.update();
    
    String str_items = null;
    boolean bSaved = true;
    
    // The UserInfo in the HTTP session is edited in place, so later requests in this session see
    // the new values even when a save below fails.
    UserInfo userinfo = ( UserInfo )hs.getAttribute( "userinfo" );
    
    if( userinfo == null )
      {
	response.sendRedirect( "info/loginfail.html" );
	return;
      }
    
    str_items = request.getParameter( "items" );
    str_items = Util.formatRequest( str_items,MailMain.s_os,SysConts.New_InCharSet );
    // Any exception here, for example a missing or non-numeric value such as "abc", skips both
    // assignments and leaves the previous item count untouched. Both assignments parse the same
    // string, so either both run or neither does.
    try
      {
	userinfo.profile.items = 
	  Integer.parseInt( str_items );
	userinfo.setItems( Integer.parseInt( str_items ) );
      }
    catch( Exception e )
      {
      }
    
    // Each text field passes through formatRequest with the server OS and the inbound charset
    // before it is stored; the same pattern repeats for every field below.
    String country = request.getParameter( "country" );
    country = Util.formatRequest( country,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.country = new String( country );
    
    String state_province = request.getParameter( "state_province" );
    state_province = Util.formatRequest( state_province,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.state_province = new String( state_province );
    
    String city = request.getParameter( "city" );
    city = Util.formatRequest( city,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.city = new String( city );
    
    String organiztion = request.getParameter( "organiztion" );
    organiztion = Util.formatRequest( organiztion,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.organiztion = new String( organiztion );
    
    String department = request.getParameter( "department" );
    department = Util.formatRequest( department,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.department = new String( department );
    
    String address = request.getParameter( "address" );
    address = Util.formatRequest( address,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.address = new String( address );
    
    String postalcode = request.getParameter( "postalcode" );
    postalcode = Util.formatRequest( postalcode,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.postalcode = new String( postalcode );
    
    String telephone = request.getParameter( "telephone" );
    telephone = Util.formatRequest( telephone,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.telephone = new String( telephone );
    
    String mobile = request.getParameter( "mobile" );
    mobile = Util.formatRequest( mobile,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.mobile = new String( mobile );
    
    String first_name = request.getParameter( "first_name" );
    first_name = Util.formatRequest( first_name,MailMain.s_os, SysConts.New_InCharSet );
    userinfo.profile.first_name = new String( first_name );
    
    try
      {	
	// The storage target follows the auth type: auth center uses mysqlSave, LDAP uses
	// ldapSave(null), and any other type uses save. A failure is printed and clears bSaved, but it
	// does not stop the signature step.
	if( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER )
	  userinfo.profile.mysqlSave();
	else if( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP )
	  userinfo.profile.ldapSave( null );  
	else userinfo.profile.save();
      }
    catch( Exception e )
      {
	e.printStackTrace();
	bSaved = false;
      }
    
    /**软签名**/
    //signtitle1  sign1
    //signtitle2  sign2
    //signtitle3  sign3
    
    String str_name=null;
    String str_content=null;
    Signature sign=null;
    
    str_name = request.getParameter( "signtitle1" );
    str_name = Util.formatRequest( str_name,MailMain.s_os, SysConts.New_InCharSet );
    str_content = request.getParameter( "sign1" );
    str_content = Util.formatRequest( str_content,MailMain.s_os, SysConts.New_InCharSet );
    // An existing Signature is updated in place; a missing one is created and put under the same
    // key, so after each block that key is present in h_signature.
    sign=( Signature )( userinfo.us_signature.h_signature.get( "sign1" ) );
    if( sign!=null )
      {
	sign.name=str_name;
	sign.content=str_content;
      }
    else
      {
	sign=new Signature();
	sign.name=str_name;
	sign.content=str_content;
	userinfo.us_signature.h_signature.put( "sign1",sign );
      }
    
    str_name = request.getParameter( "signtitle2" );
    str_name = Util.formatRequest( str_name,MailMain.s_os, SysConts.New_InCharSet );
    str_content = request.getParameter( "sign2" );
    str_content = Util.formatRequest( str_content,MailMain.s_os, SysConts.New_InCharSet );
    sign=( Signature )( userinfo.us_signature.h_signature.get( "sign2" ) );
    if( sign!=null )
      {
	sign.name=str_name;
	sign.content=str_content;
      }
    else
      {
	sign=new Signature();
	sign.name=str_name;
	sign.content=str_content;
	userinfo.us_signature.h_signature.put( "sign2",sign );
      }
    
    str_name = request.getParameter( "signtitle3" );
    str_name = Util.formatRequest( str_name,MailMain.s_os, SysConts.New_InCharSet );
    str_content = request.getParameter( "sign3" );
    str_content = Util.formatRequest( str_content,MailMain.s_os, SysConts.New_InCharSet );
    sign=( Signature )( userinfo.us_signature.h_signature.get( "sign3" ) );
    if( sign!=null )
      {
	sign.name=str_name;
	sign.content=str_content;
      }
    else
      {
	sign=new Signature();
	sign.name=str_name;
	sign.content=str_content;
	userinfo.us_signature.h_signature.put( "sign3",sign );
      }
    
    //根据配置文件来看保存在哪里
    try
      {	
	// For signatures, auth center uses mysqlSave, while both LDAP and every other auth type use
	// save.
	if( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER )
	  userinfo.us_signature.mysqlSave();
	else if( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP )
	  userinfo.us_signature.save();  
	else userinfo.us_signature.save();
      }
    catch( Exception e )
      {
	e.printStackTrace();
	bSaved = false;
      }
    
    // Success requires that neither save threw. For example, if the profile saves but the
    // signature save throws, the user sees the error page even though the profile is already
    // stored.
    response.sendRedirect( bSaved ? "info/spsuccess.html" : "info/error.html" );
  }
}
