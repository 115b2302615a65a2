/*
 * Holds one mail domain's settings and writes them to one of three stores: an XML fragment for a
 * domains file, an LDAP entry, or a row in the SQL domains table. Callers fill the public fields
 * and then call getXML, ldapSaveInsert or mysqlSaveInsert, each of which reads the same fields.
 * makeDomain and getUserNum work instead on the domain's folder under the mail directory path. The
 * LDAP and SQL writers stamp the current time as modifytime, while getXML writes the ModifyTime
 * field.
 */
package dorvetix.web;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import dorvetix.util.FolderFileFilter;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class Domain {
	public String DomainName 	 = "";
	public String HeloDomain     = "";
	public String DomainDesc     = "" ;
	/**
	 * Written as the user count by every writer; getUserNum counts folders on disk and does not
	 * update this field.
	 */
	public int    iUsers         = 0  ;
	public boolean bDefault 	 = false;
	public boolean bEnableReg 	 = false;
	public String enable="";
	public String enable_smtp="";
	public String enable_pop3="";
	public String enable_imap4="";
	public String enable_webaccess="";
	public String enable_localdomain="";
	/**
	 * The three mailbox limits are copied as plain integers into the XML, the LDAP attributes and
	 * the SQL columns.
	 */
	public int max_mailbox_size=0;
	public int max_mailbox_msgs=0;
	public int total_mailbox_size=0;
	
	/**
	 * Kept as text and written without conversion by all three writers.
	 */
	public String NoteTime="";
	public String NoteAddress=""; //告警邮箱
	public Date ModifyTime = new Date();
    public final static int STATE_ENABLE=1;	//启用状态
    public final static int STATE_DISABLE=2;	//禁用状态
    /**
     * Written as the number 1 or 2, under STATE in the XML and as state in LDAP and SQL.
     */
    public int iState=STATE_ENABLE;
    public boolean bNoteSetDisable=true;
	
	public Domain() {

	}
	
	/**
	 * Creates the domain folder under the lowercased name, so "A.com" and "a.com" map to the same
	 * folder. It returns false when the folder already exists or an exception is thrown, and true
	 * once mkdir has been called without an exception.
	 */
	public boolean makeDomain() {
		String strDomainPath = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + DomainName.toLowerCase() ;
		File f = new File(strDomainPath) ;
		try {
			if (f.exists()) {
				return false;
			}
			f.mkdir();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	static public Domain getDomain(String domainname) throws Exception
	{
		return null;

	}
	
	/**
	 * Produces one DOMAIN element that carries the domain settings as attributes and the
	 * per-account defaults as child elements of a nested DEFAULT element, with each line ending in
	 * CRLF. For example, DomainName "a.com" with bDefault false gives an opening tag that starts
	 * with NAME="a.com" and ends with DEFAULT="false">.
	 */
	public String getXML() {
		StringBuffer sbContent = new StringBuffer();  
		sbContent.append("   <DOMAIN NAME=\"" + DomainName + "\" ") ;
		sbContent.append(" HELODOMAIN=\"" + HeloDomain + "\" ") ;
		sbContent.append(" NOTETIME=\"" + NoteTime + "\" ") ;
		sbContent.append(" NOTEADDRESS=\"" + NoteAddress + "\" ") ;
		sbContent.append(" NOTESETDISABLE=\"" + Util.getStr4Bool(bNoteSetDisable)+ "\" ") ;
		
		sbContent.append(" USERS=\"" + String.valueOf(iUsers) + "\" ") ;
		sbContent.append(" TOTALMAILBOXSIZE=\"" + String.valueOf(total_mailbox_size) + "\" ") ;
		// Milliseconds since the epoch, the same form the LDAP and SQL writers use for modifytime.
		sbContent.append(" MODIFYTIME=\"" + String.valueOf(ModifyTime.getTime()) +"\" ") ;
		sbContent.append(" STATE=\"" + iState + "\" ") ;
		// ENABLEREG and DEFAULT are written as the literal words true or false, whereas
		// NOTESETDISABLE goes through Util.getStr4Bool.
		if ( bEnableReg  == true )
			 sbContent.append(" ENABLEREG=\"true\"") ;
		else
		   sbContent.append(" ENABLEREG=\"false\"") ;

		// This attribute also closes the opening tag, so any attribute added after it would land
		// outside the tag.
		if ( bDefault == true )
			 sbContent.append(" DEFAULT=\"true\">\r\n") ;
		else
			sbContent.append(" DEFAULT=\"false\">\r\n") ;
		sbContent.append("      <DEFAULT>\r\n") ;
		sbContent.append("        <enable>" + enable + "</enable>\r\n") ;
		sbContent.append("        <enable_smtp>" + enable_smtp + "</enable_smtp>\r\n") ;
		sbContent.append("        <enable_pop3>" + enable_pop3 + "</enable_pop3>\r\n") ;
		sbContent.append("        <enable_imap4>" + enable_imap4 + "</enable_imap4>\r\n") ;
		sbContent.append("        <enable_webaccess>" + enable_webaccess + "</enable_webaccess>\r\n") ;
		sbContent.append("        <enable_localdomain>" + enable_localdomain + "</enable_localdomain>\r\n") ;
		sbContent.append("        <max_mailbox_size>" + String.valueOf(max_mailbox_size) + "</max_mailbox_size>\r\n") ;
		sbContent.append("        <max_mailbox_msgs>" + String.valueOf(max_mailbox_msgs) + "</max_mailbox_msgs>\r\n") ;
		sbContent.append("      </DEFAULT>\r\n");
		sbContent.append("   </DOMAIN>\r\n") ;
		return sbContent.toString() ;
	}

	/**
	 * Binds with LDAP protocol version 3 as the configured admin DN and searches one level below
	 * the base DN for domain=<name>. When nothing matches it adds a new entry; otherwise it sends
	 * modifications for the listed attributes of the existing entry. For example, name a.com with
	 * base o=mail gives the DN domain=a.com,o=mail.
	 */
	public void ldapSaveInsert(boolean deleteBefore) throws Exception {
		LDAPConnection ld = null;

		String MY_HOST = MailMain.m_tmc.LDAP_SERVER;
		int MY_PORT = MailMain.m_tmc.LDAP_PORT;

		String MGR_DN = MailMain.m_tmc.LDAP_ADMIN_DN;
		String MGR_PW = MailMain.m_tmc.LDAP_PASSWORD;
		String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
		// A missing base DN is treated as empty, so the DN is just domain=<name> and the search
		// starts from the empty base.
		if (MY_SEARCHBASE == null) {
			MY_SEARCHBASE = "";
		}
		
		try {
			ld = new LDAPConnection();
			ld.connect(3, MY_HOST, MY_PORT, MGR_DN, MGR_PW);
			
			String dn = "domain="+DomainName;
			if (!MY_SEARCHBASE.equals("")) {
				dn = dn + "," +  MY_SEARCHBASE;
			}
			
			LDAPEntry myEntry = null ;
			LDAPAttributeSet attrs = null ;
			LDAPModificationSet mods = null ;
			LDAPSearchConstraints cons = ld.getSearchConstraints();
		 
			// Only whether any match exists matters, so results are fetched one at a time.
			cons.setBatchSize(1);

			String MY_FILTER = "domain="+DomainName;
			int MY_SCOPE = LDAPConnection.SCOPE_ONE;

			LDAPSearchResults res = ld.search(MY_SEARCHBASE, MY_SCOPE, MY_FILTER, null,
					false, cons);

			// Any match counts as existing; the returned entry itself is never read.
			boolean bNew = true;
			if (res.hasMoreElements()) {
				bNew = false;
			}
			if (bNew == true){			
				// Only the add path sets domain and objectclass; the modify path leaves those two
				// attributes as they are.
				attrs = new LDAPAttributeSet();
				Util.addLDAPValue(attrs,"domain",DomainName);
				Util.addLDAPValue(attrs,"objectclass", "maildomain");		
				Util.addLDAPValue(attrs,"bdefault", Util.getStr4Bool(bDefault));
				Util.addLDAPValue(attrs,"domainusers", String.valueOf(iUsers));
				Util.addLDAPValue(attrs,"license", "");
				// The current time, not the ModifyTime field, is stored as modifytime on both
				// paths.
				Util.addLDAPValue(attrs,"modifytime",String.valueOf(System.currentTimeMillis()));
				Util.addLDAPValue(attrs,"enablereg", Util.getStr4Bool(bEnableReg));
		
				Util.addLDAPValue(attrs,"enable",enable);
				Util.addLDAPValue(attrs,"enablesmtp",enable_smtp);
				Util.addLDAPValue(attrs,"enablepop3",enable_pop3);
				Util.addLDAPValue(attrs,"enableimap4",enable_imap4);
				Util.addLDAPValue(attrs,"enablewebaccess",enable_webaccess);
				Util.addLDAPValue(attrs,"enablelocaldomain",enable_localdomain);
				Util.addLDAPValue(attrs,"maxmailboxsize", String.valueOf(max_mailbox_size));
				Util.addLDAPValue(attrs,"maxmailboxmsgs", String.valueOf(max_mailbox_msgs));
				Util.addLDAPValue(attrs,"totalmailboxsize", String.valueOf(total_mailbox_size));
				Util.addLDAPValue(attrs,"helodomain",HeloDomain);
				Util.addLDAPValue(attrs,"notetime",String.valueOf(NoteTime));
				Util.addLDAPValue(attrs,"noteaddress",NoteAddress);
				Util.addLDAPValue(attrs,"state",String.valueOf(iState));
				Util.addLDAPValue(attrs,"notesetdisable",Util.getStr4Bool(bNoteSetDisable));

				
				myEntry = new LDAPEntry(dn, attrs) ;
				ld.add(myEntry);
			}else{
				mods = new LDAPModificationSet();
				Util.modifyLDAPValue(mods,"bdefault", Util.getStr4Bool(bDefault));
				Util.modifyLDAPValue(mods,"domainusers", String.valueOf(iUsers));
				Util.modifyLDAPValue(mods,"license", "");
				Util.modifyLDAPValue(mods,"modifytime", String.valueOf(System.currentTimeMillis()));
				Util.modifyLDAPValue(mods,"enablereg",Util.getStr4Bool(bEnableReg));

				Util.modifyLDAPValue(mods,"enable",enable);
				Util.modifyLDAPValue(mods,"enablesmtp",enable_smtp);
				Util.modifyLDAPValue(mods,"enablepop3",enable_pop3);
				Util.modifyLDAPValue(mods,"enableimap4",enable_imap4);
				Util.modifyLDAPValue(mods,"enablewebaccess",enable_webaccess);
				Util.modifyLDAPValue(mods,"enablelocaldomain",enable_localdomain);
				Util.modifyLDAPValue(mods,"maxmailboxsize", String.valueOf(max_mailbox_size));
				Util.modifyLDAPValue(mods,"maxmailboxmsgs", String.valueOf(max_mailbox_msgs));
				Util.modifyLDAPValue(mods,"totalmailboxsize", String.valueOf(total_mailbox_size));
				Util.modifyLDAPValue(mods,"helodomain",HeloDomain);
				Util.modifyLDAPValue(mods,"notetime",NoteTime);
				Util.modifyLDAPValue(mods,"noteaddress",NoteAddress);
				Util.modifyLDAPValue(mods,"state",String.valueOf(iState));
				Util.modifyLDAPValue(mods,"notesetdisable",Util.getStr4Bool(bNoteSetDisable));

				ld.modify(dn,mods);
			}
		}catch( Exception ldape ) {
			ldape.printStackTrace() ;
			throw ldape;
		}finally {
			if (ld != null) {
				if ( ld.isConnected() ) {
					try {
						ld.disconnect();
					}catch(LDAPException se) {}
				}
			}
		}
	}
	
	/**
	 * Inserts the domain as a new row in domains. When deleteBefore is true, any row with the same
	 * name is deleted first; with false, the insert runs whatever rows already exist.
	 */
	public void mysqlSaveInsert(boolean deleteBefore) throws Exception {
		// The connection comes from the pooled JDBC URL and is closed in finally, even when a
		// statement throws.
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
		String sql;
		sql = "";
		PreparedStatement ps = null;
		
		if(deleteBefore){
			sql = "delete from domains where name=?";
			PreparedStatement psDelete = conn.prepareStatement(sql);
			psDelete.setString(1,DomainName);
			psDelete.executeUpdate();	
		}
		// Placeholders 1 to 20 follow the order of the column list, so a new column needs its own
		// placeholder and a setter at the matching index.
		sql = "insert into domains(name ,bdefault,users ,license ,modifytime,enablereg,enable," +
				"enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,enable_localdomain," +
				"max_mailbox_size,max_mailbox_msgs,total_mailbox_size," +
				"helodomain,notetime,noteaddress,state,notesetdisable " +
				")values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		ps = conn.prepareStatement(sql);
		ps.setString(1,DomainName);
		ps.setString(2,Util.getStr4Bool(bDefault));
		ps.setInt(3,iUsers);
		ps.setString(4,"");
		// Stores the current time in milliseconds rather than the ModifyTime field.
		ps.setLong(5,System.currentTimeMillis());
		ps.setString(6,Util.getStr4Bool(bEnableReg));
		
		ps.setString(7,enable);
		ps.setString(8,enable_smtp);
		ps.setString(9,enable_pop3);
		ps.setString(10,enable_imap4);
		ps.setString(11,enable_webaccess);
		ps.setString(12,enable_localdomain);
		ps.setInt(13,max_mailbox_size);
		ps.setInt(14,max_mailbox_msgs);	
		ps.setInt(15,total_mailbox_size);
		ps.setString(16,HeloDomain);
		ps.setString(17,NoteTime);
		ps.setString(18,NoteAddress);
		ps.setInt(19,iState);
		ps.setString(20,Util.getStr4Bool(bNoteSetDisable));
		ps.executeUpdate();		
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Counts the entries of the domain folder that FolderFileFilter accepts, and returns 0 when
	 * the path is missing or is not a directory. Unlike makeDomain, it uses the name as given and
	 * does not lowercase it.
	 */
	public int getUserNum() {
			String strDomainPath = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + DomainName ;
			File fDomain = new File(strDomainPath) ;
			int iNum = 0 ;
			if ( fDomain.exists() && fDomain.isDirectory() ) {
				File[] fUsers = fDomain.listFiles(new FolderFileFilter());
				iNum =  fUsers.length;
			}

			return iNum;
	}

}
