/*
 * Loads, saves and creates one mail user's account record, which can live in an XML file, an LDAP
 * directory or an SQL account table. The three init methods fill the public fields and the private
 * password from one store, then attach a profile, a module and, for usertype "G", a group.
 * saveProfile picks the store from the configured auth type and writes the module, then the
 * account, then the profile and group. The limit check in checkDomainSize reads bNew, so each save
 * path sets bNew before calling it. makeUserAccount builds the user's directories, Maildir
 * folders, folder.xml and an optional welcome message, then runs the first save.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import dorvetix.distribute.NodeUsers;
import dorvetix.distribute.User;
import dorvetix.i18n.Resource;
import dorvetix.mime.Message;
import dorvetix.web.Auth;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Callers read and write the fields directly; only password is private, so it is reached through
 * setPassword, setPassword_sys, getPassword, isSamePassword and checkPassword.
 */
public class UserAccount {

    /**
     * Starts as "" so afterInit, getUserPath and the save paths can use it before any init has
     * run.
     */
    public String 	username = "";
    /**
     * Holds the stored form: the raw string, the output of Password.encode, or "{md5}" followed by
     * a hash, depending on which setter or store filled it.
     */
    private String 	password = "";
    /**
     * The value "G" makes the init methods load a group and makes saveProfile save one.
     */
    public String	usertype = "";
    /**
     * The service flags keep the exact strings read from the store and are only copied in and out
     * by this class; missing values become "".
     */
    public String	enable = "";
    public String	enable_smtp = "";
    public String	enable_pop3 = "";
    public String	enable_imap4 = "";
    public String	enable_webaccess = "";
    public String	enable_localdomain = "";
    public String	enable_sms = "";
    /**
     * A value that does not parse leaves the previous number, which is 0 on a fresh object; a
     * negative value makes checkDomainSize return 1 unless the domain total is unlimited.
     */
    public int 		max_mailbox_size = 0;
    public int		max_mailbox_msgs = 0;
    /**
     * Read from the modifytime attribute by init(filename) and written back unchanged by getXML;
     * ldapSave and mysqlSave store the current time instead of this field.
     */
    public Date		ModifyTime = new Date();
    /**
     * Path of the account XML file, set by init(filename) or makeUserAccount; save writes m_File +
     * ".tmp" and then moves it over this path.
     */
    public String	m_File = "";

    /**
     * The domain "root" is special: afterInit marks its postmaster and nobody accounts as system
     * accounts, and checkDomainSize skips every limit for it.
     */
    public String	m_domain = "";

    public UserProfile	m_UserProfile = null;
    public UserModule   m_UserModule = null;

    /**
     * Only afterInit sets this, and it never sets it back to false.
     */
    public boolean	beSystemAccount = false;

    /**
     * Created only when usertype is "G"; saveProfile skips the group while it is null.
     */
    public Group	m_Group = null;
    /**
     * In setPassword_sys only "inner" or "md5" override ServerConf.CURRENT_SYS_PASSWORD_TYPE; null
     * becomes "" and any other value keeps the configured type.
     */
    public String 	m_EncodingType = "";//使用的编码类型,(inner,md5,null)

    /**
     * Compares the argument with the stored form as is, with no encoding, so against an encoded
     * password it matches only when the caller passes the encoded string; null counts as "".
     */
    public boolean isSamePassword(String pwd){
        if(pwd == null) pwd = "";
        if(pwd.equals(password))
            return true;
        else
            return false;
    }

    /**
     * Stores the string unencoded; use setPassword_sys when the configured encoding should be
     * applied.
     */
    public void setPassword(String pwd){
        if(pwd == null) password = "";
        else password = pwd;
    }

    /**
     * Null or "" is stored as "" without encoding. Otherwise the type chosen below picks the form:
     * with m_EncodingType "md5" and pwd "abc", the field becomes "{md5}" followed by
     * MD5.getHashString("abc").
     */
    public void setPassword_sys(String pwd){
        if(pwd==null) { password="";return;}
        if(pwd.equals("")) { password="";return;}
        int iType = ServerConf.CURRENT_SYS_PASSWORD_TYPE;
        if(m_EncodingType==null) m_EncodingType = "";
        if(m_EncodingType.equals("inner")) iType = ServerConf.SYS_PASSWORD_TYPE_INNER;
        if(m_EncodingType.equals("md5"))   iType = ServerConf.SYS_PASSWORD_TYPE_MD5;

        // Any type other than inner or md5 falls to the last branch and stores the argument
        // unencoded.
        if(iType==ServerConf.SYS_PASSWORD_TYPE_INNER)
            password=Password.encode(pwd);
        else if(iType==ServerConf.SYS_PASSWORD_TYPE_MD5){
            String tempPwd=MD5.getHashString(pwd);
            tempPwd=new StringBuffer("{md5}").append(tempPwd).toString();
            password=tempPwd;
        }else
            password=pwd;
    }

    public String getPassword(){ return password;}

    /**
     * The "{md5}" prefix on the stored value picks how the candidate is compared; a hash cannot be
     * reversed, so the candidate is hashed and tagged the same way and the two strings are
     * compared.
     */
    public boolean checkPassword(String pwd){
        String tempPwd=null;
        if(password.startsWith("{md5}")){
            tempPwd=MD5.getHashString(pwd);
            tempPwd=new StringBuffer("{md5}").append(tempPwd).toString();
            if(tempPwd.equals(password))
                return true;
        }else{
            // Any stored value without the prefix is passed through Password.decode and compared
            // with the candidate in clear text.
            tempPwd=Password.decode(password);
            if(tempPwd.equals(pwd))
                return true;
        }
        return false;
    }

    /**
     * m_domain must be set before this call: init(filename) does not read it, but afterInit, the
     * profile, the group and getUserPath all use it. The account file is read first so that
     * username is known when the other parts load.
     */
    public void init( String filename, String profilefile,
                      String modulefile ) throws Exception{
        init(filename);
        m_UserProfile = new UserProfile();
        m_UserProfile.username = username;
        m_UserProfile.domain = m_domain;
        m_UserProfile.init(profilefile);

        // The group file sits in the user's directory; with mail dir M, domain d and user u on a
        // '/' system, getUserPath gives "M/d/u/" and the file is "M/d/u/group.xml".
        if(usertype.equals("G")){
            m_Group = new Group();
            m_Group.domain = m_domain;
            m_Group.username = username;
            String groupfile = new StringBuffer(String.valueOf(getUserPath())).append("group.xml").toString();
            m_Group.init(groupfile);
        }

        // This overload always creates and loads the module, while ldapInit and mysqlInit do so
        // only for a non-empty modulefile.
        m_UserModule = new UserModule();
        m_UserModule.username = username;
        m_UserModule.domain = m_domain;
        m_UserModule.init(modulefile);
    }

    /**
     * The username is compared ignoring case but the domain exactly: "NoBody" in "root" is marked,
     * "nobody" in "Root" is not.
     */
    private void afterInit(){
        // check whether system account
        if(username.toLowerCase().equals("nobody")
           && m_domain.equals("root") )
            beSystemAccount = true;
        if(username.toLowerCase().equals("postmaster")
           && m_domain.equals("root") )
            beSystemAccount = true;
    }

    /**
     * ConfParam.Open returns a positive code on failure, which becomes an AuthFailException that
     * carries the file name and that code.
     */
    public void init( String filename ) throws Exception{
        m_File = new String(filename);
        ConfParam tempCF = new ConfParam();
        int iRet =tempCF.Open( filename );
        if( iRet>0 )
            throw new AuthFailException( new StringBuffer(String.valueOf(filename)).append(" create account fail, errcode(").append(iRet).append(")").toString() );

        // The modifytime attribute sits on the user element itself, not in a child element.
        Param tempParam = tempCF.GetParam("user");
        String strDateTemp = tempParam.getAttribte("modifytime");
        try{
            // A missing attribute makes Long.valueOf throw NumberFormatException, and so does a
            // non-numeric one; both fall back to the current time.
            ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
        }catch( Exception e ){
            ModifyTime = new Date();
        }
        //General
        username = tempCF.GetParamString("user.general.username");
        if( username==null ) username = "";
        password = tempCF.GetParamString("user.general.password");
        if( password==null ) password = "";
        usertype = tempCF.GetParamString("user.general.usertype");
        if( usertype==null ) usertype = "";
        //services
        enable = tempCF.GetParamString("user.services.enable");
        if( enable==null ) enable = "";
        enable_smtp= tempCF.GetParamString("user.services.enable_smtp");
        if( enable_smtp==null ) enable_smtp = "";
        enable_pop3= tempCF.GetParamString("user.services.enable_pop3");
        if( enable_pop3==null ) enable_pop3 = "";
        enable_imap4= tempCF.GetParamString("user.services.enable_imap4");
        if( enable_imap4==null ) enable_imap4 = "";
        enable_webaccess= tempCF.GetParamString("user.services.enable_webaccess");
        if( enable_webaccess==null ) enable_webaccess = "";
        enable_localdomain= tempCF.GetParamString("user.services.enable_localdomain");
        if( enable_localdomain==null ) enable_localdomain = "";
        enable_sms= tempCF.GetParamString("user.services.enable_sms");
        if( enable_sms==null ) enable_sms = "";
        //mailbox
        String sTemp = tempCF.GetParamString("user.mailbox.max_mailbox_size");
        // A missing size becomes "0"; a non-numeric one such as "abc" is dropped by the empty
        // catch and leaves the previous value.
        if( sTemp==null ) sTemp = "0";
        try{ max_mailbox_size = Integer.parseInt(sTemp); }
        catch( Exception e ) {}
        sTemp = tempCF.GetParamString("user.mailbox.max_mailbox_msgs");
        if( sTemp==null ) sTemp = "0";
        try{ max_mailbox_msgs = Integer.parseInt(sTemp); }
        catch( Exception e ) {}

        // Runs last because it needs both username and m_domain in place.
        afterInit();
    }

    // escapes the special characters of a value used in an LDAP search filter
    private static String escapeFilterValue(String value){
        if( value==null ) return null;
        StringBuffer sb = new StringBuffer();
        for( int i=0; i<value.length(); i++ ){
            char c = value.charAt(i);
            switch( c ){
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Binds without credentials, searches one level below the domain node for the user, and fills
     * the fields from the first entry found. No entry, a failed read or an LDAPException all end
     * in AuthFailException.
     */
    public void ldapInit( String domain,String username,
                          boolean bInitProfile, String modulefile) throws Exception{

        m_domain = domain;
        // Both fields are set before connecting, so they keep the new values even when the lookup
        // fails.
        this.username = username;

        LDAPConnection ld = null;
        LDAPEntry findEntry = null;

        try{
            ld = new LDAPConnection();
            String MY_HOST = MailMain.m_tmc.LDAP_SERVER;
            int MY_PORT = MailMain.m_tmc.LDAP_PORT;
            // connect to the server
            ld.connect( MY_HOST, MY_PORT );

            // A username "a*" gives the filter "username=a\2a".
            String MY_FILTER = new StringBuffer("username=").append(escapeFilterValue(username)).toString();
            String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
            if( MY_SEARCHBASE==null ) MY_SEARCHBASE = "";
            // With an empty base DN the search base is "domain=d"; with base "o=mail" it is
            // "domain=d,o=mail".
            if( MY_SEARCHBASE.equals("") )
                MY_SEARCHBASE = new StringBuffer("domain=").append(domain).toString();
            else
                MY_SEARCHBASE = new StringBuffer("domain=").append(domain).append(",").append(MY_SEARCHBASE).toString();
            LDAPSearchConstraints cons = ld.getSearchConstraints();
            // The server sends results one entry at a time; only the first entry is read below.
            cons.setBatchSize(1);
            LDAPSearchResults res = ld.search( MY_SEARCHBASE,
                                               LDAPConnection.SCOPE_ONE,
                                               MY_FILTER,
                                               null,
                                               false,
                                               cons );
            // The disconnect after the try is skipped when an exception leaves it, so each throw
            // inside the try disconnects first.
            if( !res.hasMoreElements() ){
                ld.disconnect();
                throw new AuthFailException(new StringBuffer(String.valueOf(username)).append("@").append(domain).append(" create account fail").toString());
            }
            try{
                findEntry = res.next();
            }catch( Exception e ){
                ld.disconnect();
                throw new AuthFailException(new StringBuffer(String.valueOf(username)).append("@").append(domain).append(" create account fail").toString());
            }

            LDAPAttributeSet findAttrs = findEntry.getAttributeSet();

            // Directory attribute names drop the underscores of the field names, and the password
            // is kept in "tpassword".
            password = Util.getLDAPValue( findAttrs, "tpassword" );
            usertype = Util.getLDAPValue( findAttrs, "usertype" );
            enable = Util.getLDAPValue( findAttrs, "enable" );
            enable_smtp = Util.getLDAPValue( findAttrs, "enablesmtp" );
            enable_pop3 = Util.getLDAPValue( findAttrs, "enablepop3" );
            enable_imap4 = Util.getLDAPValue( findAttrs, "enableimap4" );
            enable_webaccess = Util.getLDAPValue( findAttrs, "enablewebaccess" );
            enable_localdomain = Util.getLDAPValue( findAttrs, "enablelocaldomain" );
            enable_sms = Util.getLDAPValue( findAttrs, "enablesms" );
            max_mailbox_size = Util.getInt4String( Util.getLDAPValue( findAttrs, "maxmailboxsize" ) );
            max_mailbox_msgs = Util.getInt4String( Util.getLDAPValue( findAttrs, "maxmailboxmsgs" ) );

            // With bInitProfile false, m_UserProfile keeps its old value, null on a fresh object;
            // saveProfile dereferences it, so it must be set before saving.
            if( bInitProfile ){
                m_UserProfile = new UserProfile();
                // Profile and group are filled from the same attribute set, with no second search.
                m_UserProfile.ldapInit(domain,username,findAttrs);
            }

            if(usertype.equals("G")){
                m_Group = new Group();
                m_Group.ldapInit(domain,username,findAttrs);
            }

        }catch( LDAPException e ){
            // The stack trace is printed, the connection closed and the error turned into
            // AuthFailException, so callers see a single failure type.
            e.printStackTrace();
            ld.disconnect();
            throw new AuthFailException(new StringBuffer(String.valueOf(username)).append("@").append(domain).append(" create account fail").toString());
        }

        // disconnect with the server
        if (( ld != null ) && ld.isConnected()){
            try{
                ld.disconnect();
            }catch( LDAPException e ){
                e.printStackTrace();
            }
        }

        // A null or empty modulefile leaves m_UserModule as it was.
        if( modulefile != null){
            if( !modulefile.equals("") ){
                m_UserModule = new UserModule();
                m_UserModule.username = username;
                m_UserModule.domain = m_domain;
                m_UserModule.init(modulefile);
            }
        }

        // Runs after the connection is closed, using the username and m_domain set at the start.
        afterInit();
    }


    /**
     * Reads one row from the account table by domain and username through the pooled JDBC URL,
     * then loads profile, group and module like ldapInit. If no row exists, the statement and
     * connection are closed and AuthFailException is thrown.
     */
    public void mysqlInit( String domain,String username,
                           boolean bInitProfile, String modulefile) throws Exception{
        //获取数据库连接
        Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        m_domain = domain;
        String sTemp;
        // 读取用户注册信息
        String sql="select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,enable_sms,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain=? and username=?";
        PreparedStatement stm = conn.prepareStatement(sql);
        stm.setString(1,domain);
        stm.setString(2,username);
        ResultSet rs = stm.executeQuery();
        // Only the first matching row is used.
        if (rs.next()){
            // Takes the username spelling stored in the row, while the profile and group below are
            // still loaded with the argument.
            this.username = rs.getString("username");
            if( this.username==null ) this.username = "";

            password = rs.getString("tpassword");
            if( password==null ) password = "";
            usertype = rs.getString("usertype");
            if( usertype==null ) usertype = "";
            enable = rs.getString("enable");
            if( enable==null ) enable = "";
            enable_smtp= rs.getString("enable_smtp");
            if( enable_smtp==null ) enable_smtp = "";
            enable_pop3= rs.getString("enable_pop3");
            if( enable_pop3==null ) enable_pop3 = "";
            enable_imap4= rs.getString("enable_imap4");
            if( enable_imap4==null ) enable_imap4 = "";
            enable_webaccess= rs.getString("enable_webaccess");
            if( enable_webaccess==null ) enable_webaccess = "";
            enable_localdomain= rs.getString("enable_localdomain");
            if( enable_localdomain==null ) enable_localdomain = "";
            enable_sms = rs.getString("enable_sms");
            if( enable_sms==null ) enable_sms = "";
            // Size columns are read as strings; null becomes "0" and text that does not parse
            // keeps the previous value.
            sTemp = rs.getString("max_mailbox_size");
            if( sTemp==null ) sTemp = "0";
            try{ max_mailbox_size = Integer.parseInt(sTemp); }
            catch( Exception e ) {}
            sTemp = rs.getString("max_mailbox_msgs");
            if( sTemp==null ) sTemp = "0";
            try{ max_mailbox_msgs = Integer.parseInt(sTemp); }
            catch( Exception e ) {}
            // The statement and connection are closed before the profile, group and module loads,
            // so a failure in those loads does not leave them open.
            stm.close();
            conn.close();

            if( bInitProfile ){
                m_UserProfile = new UserProfile();
                m_UserProfile.mysqlInit( domain,username );
            }

            if(usertype.equals("G")){
                m_Group = new Group();
                m_Group.mysqlInit( domain,username);
            }

            if( modulefile != null){
                if( !modulefile.equals("") ){
                    m_UserModule = new UserModule();
                    m_UserModule.username = username;
                    m_UserModule.domain = m_domain;
                    m_UserModule.init(modulefile);
                }
            }

            afterInit();

            return ;
        }else{
            // The no-row path closes both before throwing, since nothing after this point would do
            // it.
            stm.close();
            conn.close();
            throw new AuthFailException(new StringBuffer(String.valueOf(username)).append("@").append(domain).append(" create account fail").toString());
        }
    }

    // saveProfile save用户及用户的邮件管理信息
    public int saveProfile( boolean isNew,boolean alreadyCheck ) throws Exception{
        int iRet = 0;

        //保存用户配置模块信息
        m_UserModule.save();

        // MailMain.s_config.i_AUTHTYPE picks the store: the auth center type uses SQL, LDAP uses
        // the directory, and any other value uses the XML file.
        if(MailMain.s_config.i_AUTHTYPE==Auth.AUTHTYPE_AUTHCENTER){
            iRet = mysqlSave();
            if(iRet!= 0) return iRet;
            m_UserProfile.mysqlSave();
            // The group is saved only for usertype "G" when a group has been loaded.
            if( usertype.equals("G")&&m_Group!=null ) m_Group.mysqlSave();
        }else if(MailMain.s_config.i_AUTHTYPE==Auth.AUTHTYPE_LDAP){
            iRet = ldapSave();
            if(iRet != 0) return iRet;
            m_UserProfile.ldapSave(null);
            if( usertype.equals("G")&&m_Group!=null ) m_Group.ldapSave(null);
        }else{
            // isNew and alreadyCheck matter only to the file store; ldapSave and mysqlSave find
            // out newness by lookup and always run the limit check.
            iRet = save(isNew,alreadyCheck);
            if(iRet != 0) return iRet;
            m_UserProfile.save();
            if( usertype.equals("G")&&m_Group!=null ) m_Group.save();
        }
        return 0;
    }

    public int save(boolean isNew,boolean alreadyCheck) throws Exception{
        int iRet =0;
        // bNew must be set before checkDomainSize, which reads it to decide whether the user count
        // and the added size apply.
        if( isNew ) bNew = true;
        else bNew = false;

        if(!alreadyCheck){
            // A positive limit code is returned before anything is written.
            if((iRet=checkDomainSize(max_mailbox_size))>0) return iRet;
        }

        try{
            String strTmpFile = new StringBuffer(String.valueOf(m_File)).append(".tmp").toString();
            File f = new File(strTmpFile);
            // RandomAccessFile in "rw" mode does not truncate an existing file, so the old temp
            // file is deleted first to keep stale trailing bytes out of the new content.
            f.delete();
            f.createNewFile();
            RandomAccessFile raf = new RandomAccessFile(strTmpFile,"rw");

            StringBuffer sbContent = new StringBuffer();
            sbContent.append( getXML() );

            raf.write( sbContent.toString().getBytes(SysConts.New_FileCharSet) );
            raf.close();
            // m_File is replaced only after the whole content has been written and closed.
            Files.move(f.toPath(), new File(m_File).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(Exception e){
            // The error is printed and rethrown, so callers still see the failure.
            e.printStackTrace();
            throw e;
        }
        return 0;
    }

    /**
     * Builds the account file in the same layout init(filename) reads: user.general.*,
     * user.services.* and user.mailbox.*, with modifytime as milliseconds on the user element.
     * Only username and password go through Util.htmlspecialchars; the other values are inserted
     * as they are, and a size of 0 is written as "<max_mailbox_size>0</max_mailbox_size>".
     */
    public String getXML(){
        StringBuffer sbContent = new StringBuffer();
        sbContent.append("<?xml encoding=\"");
        sbContent.append(SysConts.New_FileCharSet);
        sbContent.append("\"?>\r\n");
        sbContent.append("<user modifytime=\"");
        // ModifyTime is written back unchanged, so a file save keeps the time read by
        // init(filename).
        sbContent.append(String.valueOf(ModifyTime.getTime()));
        sbContent.append("\">\r\n");
        sbContent.append("   <general>\r\n");
        sbContent.append("      <username>");
        sbContent.append(Util.htmlspecialchars(username,false,false));
        sbContent.append("</username>\r\n");
        sbContent.append("      <password>");
        sbContent.append(Util.htmlspecialchars(password,false,false));
        sbContent.append("</password>\r\n");
        sbContent.append("      <usertype>");
        sbContent.append(usertype);
        sbContent.append("</usertype>\r\n");
        sbContent.append("   </general>\r\n");

        sbContent.append( "   <services>\r\n" );
        sbContent.append( "      <enable>" );
        sbContent.append( enable );
        sbContent.append( "</enable>\r\n" );

        sbContent.append( "      <enable_smtp>" );
        sbContent.append( enable_smtp );
        sbContent.append( "</enable_smtp>\r\n" );

        sbContent.append( "      <enable_pop3>" );
        sbContent.append( enable_pop3 );
        sbContent.append( "</enable_pop3>\r\n" );

        sbContent.append( "      <enable_imap4>" );
        sbContent.append( enable_imap4 );
        sbContent.append( "</enable_imap4>\r\n" );

        sbContent.append( "      <enable_webaccess>" );
        sbContent.append( enable_webaccess );
        sbContent.append( "</enable_webaccess>\r\n" );

        sbContent.append( "      <enable_localdomain>" );
        sbContent.append( enable_localdomain );
        sbContent.append( "</enable_localdomain>\r\n" );

        sbContent.append( "      <enable_sms>" );
        sbContent.append( enable_sms );
        sbContent.append( "</enable_sms>\r\n" );
        sbContent.append( "   </services>\r\n" );

        sbContent.append( "   <mailbox>\r\n" );
        sbContent.append( "      <max_mailbox_size>" );
        sbContent.append( String.valueOf(max_mailbox_size) );
        sbContent.append( "</max_mailbox_size>\r\n" );

        sbContent.append( "      <max_mailbox_msgs>" );
        sbContent.append( String.valueOf(max_mailbox_msgs) );
        sbContent.append( "</max_mailbox_msgs>\r\n" );
        sbContent.append( "   </mailbox>\r\n" );
        sbContent.append("</user>\r\n");

        return sbContent.toString();
    }

    /**
     * Default true; save, ldapSave, mysqlSave and makeUserAccount set it, and checkDomainSize
     * reads it.
     */
    public boolean bNew = true;

    public int ldapSave() throws Exception{
        LDAPConnection ld = null;
        // Assumes a new entry until the search below finds one.
        bNew = true;
        String MY_HOST = MailMain.m_tmc.LDAP_SERVER;
        int MY_PORT = MailMain.m_tmc.LDAP_PORT;
        String MGR_DN = MailMain.m_tmc.LDAP_ADMIN_DN;
        String MGR_PW = MailMain.m_tmc.LDAP_PASSWORD;
        String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
        if( MY_SEARCHBASE==null ) MY_SEARCHBASE = "";

        try{
            //创建一个ldap联接
            ld = new LDAPConnection();
            // Binds with protocol version 3 using the configured admin DN and password, since this
            // method adds or modifies entries.
            ld.connect( 3, MY_HOST, MY_PORT, MGR_DN, MGR_PW );

            //创建查询
            String MY_FILTER = new StringBuffer("username=").append(escapeFilterValue(username)).toString();
            String MY_SEARCHBASE_new = "";
            if( MY_SEARCHBASE.equals("") )
                MY_SEARCHBASE_new = new StringBuffer("domain=").append(m_domain).toString();
            else
                MY_SEARCHBASE_new = new StringBuffer("domain=").append(m_domain).append(",").append(MY_SEARCHBASE).toString();

            LDAPSearchConstraints cons = ld.getSearchConstraints();
            cons.setBatchSize( 1 );
            // 根据查询条件进行查询
            LDAPSearchResults res = ld.search(
                MY_SEARCHBASE_new,
                LDAPConnection.SCOPE_ONE,
                MY_FILTER,
                null,false,cons );

            // Any match means the entry exists, so it is modified instead of added.
            if( res.hasMoreElements() )
                bNew = false;

            //检查空间
            int iRet =0;
            // The limit check runs only once newness is known; the finally block checks
            // isConnected, so the early disconnect here does not lead to a second one.
            if((iRet=checkDomainSize(max_mailbox_size))>0){
                ld.disconnect();
                return iRet;
            }
            // With user u, domain d and base "o=mail" the DN is "username=u,domain=d,o=mail", one
            // level below the node the search used.
            String dn = new StringBuffer("username=").append(username).append(",domain=").append(m_domain).toString();
            if( !MY_SEARCHBASE.equals("") ){
                dn = new StringBuffer(String.valueOf(dn)).append(",").append(MY_SEARCHBASE).toString();
            }

            // A new entry also gets the naming attributes username and domain plus objectclass
            // "mailuser".
            if( bNew ){
                LDAPEntry myEntry = null;
                LDAPAttributeSet attrs = null;

                attrs = new LDAPAttributeSet();

                Util.addLDAPValue( attrs, "username", username );
                Util.addLDAPValue( attrs, "domain", m_domain );
                Util.addLDAPValue( attrs, "objectclass", "mailuser" );

                Util.addLDAPValue( attrs, "tpassword", password );
                Util.addLDAPValue( attrs, "usertype", usertype );
                Util.addLDAPValue( attrs, "enable", enable );
                Util.addLDAPValue( attrs, "enablesmtp", enable_smtp );
                Util.addLDAPValue( attrs, "enablepop3", enable_pop3 );
                Util.addLDAPValue( attrs, "enableimap4", enable_imap4 );
                Util.addLDAPValue( attrs, "enablewebaccess", enable_webaccess );
                Util.addLDAPValue( attrs, "enablelocaldomain", enable_localdomain );
                Util.addLDAPValue( attrs, "enablesms", enable_sms );
                Util.addLDAPValue( attrs, "maxmailboxsize", String.valueOf(max_mailbox_size) );
                Util.addLDAPValue( attrs, "maxmailboxmsgs", String.valueOf(max_mailbox_msgs) );
                // The current time is written, not the ModifyTime field.
                Util.addLDAPValue( attrs, "modifytime", String.valueOf(System.currentTimeMillis() ) );

                //创建一个Entry
                myEntry = new LDAPEntry( dn, attrs );
                // add to the directory
                ld.add( myEntry );
            }else{
                // Updates touch only the listed attributes; username, domain and objectclass stay
                // as stored.
                LDAPModificationSet mods = new LDAPModificationSet();

                Util.modifyLDAPValue( mods, "tpassword", password );
                Util.modifyLDAPValue( mods, "usertype",  usertype );
                Util.modifyLDAPValue( mods, "enable", enable );
                Util.modifyLDAPValue( mods, "enablesmtp", enable_smtp );
                Util.modifyLDAPValue( mods, "enablepop3", enable_pop3 );
                Util.modifyLDAPValue( mods, "enableimap4", enable_imap4 );
                Util.modifyLDAPValue( mods, "enablewebaccess", enable_webaccess );
                Util.modifyLDAPValue( mods, "enablelocaldomain", enable_localdomain );
                Util.modifyLDAPValue( mods, "enablesms", enable_sms );
                Util.modifyLDAPValue( mods, "maxmailboxsize", String.valueOf(max_mailbox_size) );
                Util.modifyLDAPValue( mods, "maxmailboxmsgs", String.valueOf(max_mailbox_msgs) );
                Util.modifyLDAPValue( mods, "modifytime", String.valueOf(System.currentTimeMillis()) );

                // modify the entry in the directory
                ld.modify( dn, mods );
            }
        }catch( Exception ldape ){
            // Any error is printed and rethrown; the finally block still closes the connection.
            ldape.printStackTrace();
            throw ldape;
        }
        finally{
            // disconnect with the server
            if (( ld != null ) && ld.isConnected()){
                try{
                    ld.disconnect();
                }catch( LDAPException e ){
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Looks up the row to set bNew, runs the limit check, then inserts or updates the row. A limit
     * code is returned with nothing written.
     */
    public int mysqlSave() throws Exception{

        int iRet=0;

        //获取数据库连接
        Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        // 读取用户注册信息
        String sql="select domain from account where domain=? and username=?";
        PreparedStatement stm = conn.prepareStatement(sql);
        stm.setString(1,m_domain);
        stm.setString(2,username);
        ResultSet rs = stm.executeQuery();
        bNew = true;
        if (rs.next()) bNew = false;
        // The lookup statement is closed before the limit check, which does not use this
        // connection.
        rs.close();
        stm.close();

        // The connection is closed on this early return because nothing later would close it.
        if((iRet=checkDomainSize(max_mailbox_size))>0){ conn.close(); return iRet;}

        sql="";
        PreparedStatement ps = null;
        if( bNew ){
            // enable_sms is the last column in this insert, so it binds to parameter 14 even
            // though the query in mysqlInit lists it earlier; column order and setter indexes must
            // change together.
            sql="insert into account(domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,max_mailbox_size ,max_mailbox_msgs,modifytime,enable_sms) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ps = conn.prepareStatement(sql);
            ps.setString(1,m_domain);
            ps.setString(2,username);
            ps.setString(3,password);
            ps.setString(4,usertype);
            ps.setString(5,enable);
            ps.setString(6,enable_smtp);
            ps.setString(7,enable_pop3);
            ps.setString(8,enable_imap4);
            ps.setString(9,enable_webaccess);
            ps.setString(10,enable_localdomain);
            ps.setInt(11,max_mailbox_size);
            ps.setInt(12,max_mailbox_msgs);
            // modifytime is stored as the current milliseconds, not ModifyTime.
            ps.setLong(13,System.currentTimeMillis());
            ps.setString(14,enable_sms);
            ps.executeUpdate();
            ps.close();
        }else{
            // The key columns come last, as parameters 13 and 14, after the twelve values being
            // set.
            sql = "update account set tpassword=?, usertype=? ,enable =?,enable_smtp =?,enable_pop3=? ,enable_imap4=? ,enable_webaccess =?,enable_localdomain =?,max_mailbox_size =?,max_mailbox_msgs=?,modifytime=?,enable_sms =? where domain=? and username=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1,password);
            ps.setString(2,usertype);
            ps.setString(3,enable);
            ps.setString(4,enable_smtp);
            ps.setString(5,enable_pop3);
            ps.setString(6,enable_imap4);
            ps.setString(7,enable_webaccess);
            ps.setString(8,enable_localdomain);
            ps.setInt(9,max_mailbox_size);
            ps.setInt(10,max_mailbox_msgs);
            ps.setLong(11,System.currentTimeMillis());
            ps.setString(12,enable_sms);
            ps.setString(13,m_domain);
            ps.setString(14,username);
            ps.executeUpdate();
            ps.close();
        }
        //关闭联接
        conn.close();
        return 0;
    }

    // 3用户数超过域限制、2域不存在、1超过大小限制、0成功
    private int checkDomainSize(int thisSize) throws Exception{
        if( m_domain.equals("root") ) return 0;
        // 获取当前范围的总空间
        DomainList dl = new DomainList();

        String strDomainsPath = MailMain.s_config.getDomainsPath();
        dl.init(strDomainsPath,new StringBuffer("name='").append(m_domain).append("'").toString());
        Domain tempDomain = dl.find(m_domain);
        if(tempDomain == null) return 2;

        // 获取域已经允许的的空间
        UserAccountList ual=new UserAccountList();
        ual.init(MailMain.s_config.getMailDirPath(),m_domain,2,"",-1,-1,-1);
        // Example: with iUsers 10 and 10 accounts already present, a new user gets 3; updates to
        // existing users never fail on the count.
        if( bNew && tempDomain.iUsers>=0 ){
            int iUserNum = ual.getTotalAccounts();
            if( iUserNum>=tempDomain.iUsers ){
                return 3;
            }
        }
        if( tempDomain.total_mailbox_size<0 ){
            return 0;
        }
        // Once the domain has a finite total, a negative size for this account always fails.
        if( max_mailbox_size<0 ){
            return 1;
        }
        int iRet = ual.getTotalMailBoxSize();
        // A negative total from the account list is treated as a size failure.
        if( iRet<0 ) return 1;
        if( bNew ){
            if( iRet+thisSize>tempDomain.total_mailbox_size ) return 1;
        }else{
            if( iRet>tempDomain.total_mailbox_size ) return 1;
        }

        return 0;
    }

    /**
     * Ends with a separator so callers can append a file name, as init does with "group.xml". It
     * uses the system file.separator and the configured mail dir, while makeUserAccount uses
     * SysConts.FILE_SEPARATOR and its mdpath argument.
     */
    public String getUserPath(){
        StringBuffer sb = new StringBuffer();
        sb.append(MailMain.s_config.getMailDirPath());
        sb.append(System.getProperty("file.separator"));
        sb.append(m_domain);
        sb.append(System.getProperty("file.separator"));
        sb.append(username);
        sb.append(System.getProperty("file.separator"));
        return sb.toString();
    }


    // in :
    //    mdpath 指mailDir路径，即输出路径
    //    resource 国际化类
    // out:
    //     0 - 成功
    //     1 - 空间不够
    //     2 - 用户重名
    //     3 - 域不存在
    //     4 - 超过域所能容纳用户数
    public int makeUserAccount(String mdpath,Resource resource ) throws Exception
    {
        // Same as the three-argument form with the domain limit check turned on.
        return makeUserAccount(mdpath,resource,true);
    }

    // in :
    //    mdpath 指mailDir路径，即输出路径
    //    resource 国际化类
    //    bCheckSize 是否检查用户空间
    // out:
    //    0 - 成功
    //	  1 - 空间不够
    //	  2 - 用户重名
    //    3 - 域不存在
    //    4 - 超过域所能容纳用户数
    public int makeUserAccount(String mdpath,Resource resource,boolean bCheckSize) throws Exception
    {
        // m_UserProfile must be non-null before this call. Paths are mdpath/domain/username/ plus
        // account.xml, profile.xml, folder.xml and module.xml. Limit codes are remapped to the
        // ones listed above: checkDomainSize 1 stays 1, 2 becomes 3, 3 becomes 4.
        StringBuffer sb = new StringBuffer();
        sb.append(mdpath);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append(m_domain);
        String strDomainsPath = sb.toString();

        sb = new StringBuffer();
        sb.append(strDomainsPath);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append(username);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append("account.xml");
        String strAccountPath = sb.toString();

        sb = new StringBuffer();
        sb.append(strDomainsPath);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append(username);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append("profile.xml");
        String strProfilePath = sb.toString();

        sb = new StringBuffer();
        sb.append(strDomainsPath);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append(username);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append("folder.xml");
        String strFolderPath = sb.toString();

        sb = new StringBuffer();
        sb.append(strDomainsPath);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append(username);
        sb.append(SysConts.FILE_SEPARATOR);
        sb.append("module.xml");
        String strModulePath = sb.toString();

        m_File = strAccountPath;

        m_UserProfile.ProfileFile = strProfilePath;
        m_UserProfile.domain = m_domain;
        m_UserProfile.username = username;

        if( m_UserModule==null ) m_UserModule = new UserModule();

        m_UserModule.ModuleFile =strModulePath;

        // The user is counted as new, so the domain user limit and the added size both apply.
        bNew = true;

        int iRet =0 ;

        if( bCheckSize ){
            iRet=checkDomainSize(max_mailbox_size);
            if( iRet==1 ) { return 1;}
            // Example: a missing domain makes checkDomainSize return 2, which this method returns
            // as 3.
            if( iRet==2 ) { return 3;}
            if( iRet==3 ) { return 4;}
        }

        //如果用户存在则返回2
        //如果不存在则创建用户目录树及邮箱目录
        try{
            //创建对应的目录树
            //check whether the path is exist
            String strPath = new StringBuffer(String.valueOf(strDomainsPath)).append(SysConts.FILE_SEPARATOR).append(username).toString();;
            File f = new File(strPath);
            //check whether the user is exist
            NodeUsers nodeusers = new NodeUsers();
            nodeusers.init();
            // A user that NodeUsers already knows and an existing directory both count as a
            // duplicate and return 2 before anything is created.
            User user = nodeusers.findUser(username,m_domain);
            if(user != null){ return 2;}
            if(f.exists() == true){ return 2;}
            //make user directory
            f.mkdir();
            //make user files directory
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("file");
            String strTFile = sb.toString();
            f = new File(strTFile);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("file");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("root");
            strTFile = sb.toString();
            f = new File(strTFile);
            f.mkdir();
            //make user mail box
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            strPath = sb.toString();
            f = new File(strPath);
            f.mkdir();
            String strFolder = "";
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("cur");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();

            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("del");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("draft");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("new");
            strFolder = sb.toString();
            // Keeps the path of Maildir/new so the welcome message is saved straight into the
            // inbox folder.
            String welcomeSpool = strFolder;
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("send");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("tmp");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("exception");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("spam");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            sb = new StringBuffer();
            sb.append(strPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("virus");
            strFolder = sb.toString();
            f = new File(strFolder);
            f.mkdir();
            //welcome
			CustomMessageList cml = CustomMessageAdmin.getCustomMessageList();
			CustomMessage cm = cml.find("welcome");
			if(cm != null){
				UserInfo userinfo = new UserInfo();
				userinfo.domain =m_domain;
				userinfo.setUid(username);

				MailSession ms = new MailSession( "0",userinfo);
				Message tempMsg = new Message( Message.MSG_SPOOLLOCAL );
				tempMsg.setBody(cm.content);
				tempMsg.setFrom("postmaster@root");
				tempMsg.setFromUser("postmaster");
				tempMsg.setSubject(cm.subject);
				tempMsg.setTo(new StringBuffer(String.valueOf(username)).append("@").append(m_domain).toString());
				tempMsg.setRealTo(new StringBuffer(String.valueOf(username)).append("@").append(m_domain).toString());
				String temppath = MailMain.s_config.getTempPath();
				// SENDTYPE_SAVEMAIL writes the message into welcomeSpool, sent as postmaster@root
				// to the new address.
				tempMsg.SendMsg(ms, temppath, welcomeSpool, m_domain, Message.SENDTYPE_SAVEMAIL,false,"welcome");
			}
        }catch(Exception e)
        {
            // Any exception in this block is printed and ignored, so folder.xml and the account
            // save still run after a failed directory or welcome step.
            e.printStackTrace();
        }

        try{
            //创建文件夹文件
            File f = new File(strFolderPath);
            // Deleted first so the "rw" file starts empty and old bytes cannot trail the new list.
            f.delete();
            f.createNewFile();
            RandomAccessFile raf = new RandomAccessFile(strFolderPath,"rw");

            StringBuffer sbContent = new StringBuffer();
            sbContent.append("<?xml encoding=\"");
            sbContent.append(SysConts.New_FileCharSet);
            sbContent.append("\"?>\r\n");
            // Lists seven folders with indexes 1 to 7, named through resource; "new" maps to the
            // IMAP name INBOX, and spam and virus get neither an IMAP name nor a sub flag.
            sbContent.append("<folderlist>\r\n");
            sbContent.append("   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"");
            sbContent.append(resource.getString("mailbox.new"));
            sbContent.append("\" imapname=\"INBOX\" sub=\"true\"/>\r\n");
            sbContent.append("   <folder folderindex=\"2\" foldercode=\"draft\" foldername=\"");
            sbContent.append(resource.getString("mailbox.draft"));
            sbContent.append("\" imapname=\"");
            sbContent.append(resource.getString("mailbox.draft"));
            sbContent.append("\" sub=\"true\"/>\r\n");
            sbContent.append("   <folder folderindex=\"3\" foldercode=\"send\" foldername=\"");
            sbContent.append(resource.getString("mailbox.send"));
            sbContent.append("\" imapname=\"");
            sbContent.append(resource.getString("mailbox.send"));
            sbContent.append("\" sub=\"true\"/>\r\n");
            sbContent.append("   <folder folderindex=\"4\" foldercode=\"del\" foldername=\"");
            sbContent.append(resource.getString("mailbox.del"));
            sbContent.append("\" imapname=\"");
            sbContent.append(resource.getString("mailbox.del"));
            sbContent.append("\" sub=\"true\"/>\r\n");
            sbContent.append("   <folder folderindex=\"5\" foldercode=\"exception\" foldername=\"");
            sbContent.append(resource.getString("mailbox.exception"));
            sbContent.append("\" imapname=\"");
            sbContent.append(resource.getString("mailbox.exception"));
            sbContent.append("\" sub=\"true\"/>\r\n");
            sbContent.append("   <folder folderindex=\"6\" foldercode=\"spam\" foldername=\"");
            sbContent.append(new StringBuffer(String.valueOf(resource.getString("mailbox.spam"))).append("\" />\r\n").toString());
            sbContent.append("   <folder folderindex=\"7\" foldercode=\"virus\" foldername=\"");
            sbContent.append(resource.getString("mailbox.virus"));
            sbContent.append("\" />\r\n");
            sbContent.append("</folderlist>");

            raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
            raf.close();
        }
        catch(Exception e)
        {
            // A write failure is only printed; the account save below runs anyway.
            e.printStackTrace();
        }
        // alreadyCheck is true because the limits were checked above; the file store skips a
        // second check, while LDAP and SQL still run their own.
        iRet = saveProfile(true,true);
        // Limit codes from the save are remapped the same way as above; 0 and 1 pass through.
        if( iRet==2 ) { return 3;}
        if( iRet==3 ) { return 4;}
        return iRet;
    }

    //判断指定的用户名是否系统用户名，即postmaster\nobody等
    public static boolean isSystemUser(String domain,String username){
        if( domain.equals("root") && username.equals("postmaster") ) return true;
        if( domain.equals("root") && username.equals("nobody") ) return true;
        return false;
    }
}
