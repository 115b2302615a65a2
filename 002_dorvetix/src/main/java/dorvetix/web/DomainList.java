/*
 * Loads the mail domains into the public alDomain list from one of three sources, chosen by
 * MailMain.s_config.i_AUTHTYPE: a database table for AUTHTYPE_AUTHCENTER, an LDAP directory for
 * AUTHTYPE_LDAP, and otherwise an XML domains file read through ConfParam. Callers fill the list
 * with init4key or init, then look up or drop entries by case-insensitive name with find and
 * remove, which work on alDomain in place. save writes a single Domain to the database or
 * directory under those two types. In every other case, including any call with a null domain, it
 * rewrites the whole list into the file at m_File, which init or CreateDomainsFileFromDir must
 * have set first. CreateDomainsFileFromDir rebuilds the list from the subdirectories of the mail
 * directory and writes it out the same way.
 */
package dorvetix.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;


public class DomainList {

	/**
	 * Path that save writes the whole list to; it stays empty until init takes its file branch or
	 * CreateDomainsFileFromDir sets it from the configured domains path.
	 */
	private String m_File = "";
	/**
	 * Holds Domain objects in the order they were read, cast back on each access; no loader clears
	 * it except CreateDomainsFileFromDir, so repeated init calls append to the entries already
	 * present.
	 */
	public ArrayList alDomain = new ArrayList();

	/**
	 * Adds one enabled Domain for a mail subdirectory, with iUsers set to the number of entries
	 * inside it (a folder holding 3 mailbox entries gives 3), total_mailbox_size -1 and HeloDomain
	 * "mail." plus the name; the entry "root" and anything that is not a directory are skipped.
	 */
	private void CreateDomainsFileFromDir_Domain(String domainName){

		if ( domainName.equals("root") ){
			return;
		}
		
		String pathDomain = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(domainName).toString();
		File fDomain = new File(pathDomain);
		if ((!fDomain.exists()) 
		 || (!fDomain.isDirectory()) ){
		 	return;
		}
		Domain tempDomain =  new Domain();
		tempDomain.iState = Domain.STATE_ENABLE;
		// listFiles returns null when the directory can't be read, and iUsers then keeps the
		// Domain default.
		File [] fsTemp = fDomain.listFiles();
		if ( fsTemp != null ){
			tempDomain.iUsers = fsTemp.length;
		}
		tempDomain.bEnableReg = false;
		tempDomain.bDefault = false;
		tempDomain.DomainName = domainName;
		tempDomain.total_mailbox_size = -1;
		tempDomain.HeloDomain = new StringBuffer("mail.").append(domainName).toString();
		alDomain.add(tempDomain);
	}
	
	/**
	 * Clears the list, then adds one entry for each directory under the mail directory. If the
	 * mail directory is missing or is not a directory, it returns at once and leaves the list
	 * empty. Any write failure is swallowed by the catch below.
	 */
	public void CreateDomainsFileFromDir(){
		alDomain.clear();
		String pathMaildir = MailMain.s_config.getMailDirPath();
		File fMaildir = new File(pathMaildir);
		if ( ! fMaildir.exists() ){
			return;
		}
		if ( ! fMaildir.isDirectory() ){
			return;
		}
		File [] fsTemp = fMaildir.listFiles();
		if ( fsTemp != null ){
			for ( int i = 0 ; i < fsTemp.length ; i++ ){
				CreateDomainsFileFromDir_Domain(fsTemp[i].getName());
			}
		}
		try{
			String strDomainsPath = MailMain.s_config.getDomainsPath();
			m_File = new String( strDomainsPath );
			// Passing a null domain sends save down its file branch whatever the auth type, so the
			// rebuilt list is written to the domains file.
			this.save(null,"");
		}catch(Exception e){}
	}

	/**
	 * Loads only the domains whose name contains skey. For the database source the key becomes a
	 * LIKE pattern in the where clause, and filename is never read because init returns before its
	 * file branch; for LDAP and file sources the key is passed on unchanged. A null or empty key
	 * loads every domain.
	 */
	public void init4key( String filename,String skey ){
		if ( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER ){
			String sqlWhere = "";
			if ( skey != null ){
				if ( skey.length() > 0 ){
					// escape quotes and backslashes so the key stays inside the literal
					String safeKey = skey.replace("\\", "\\\\").replace("'", "''");
					// Worked case: the key o'b becomes o''b, giving the clause  name like '%o''b%'
					// .
					sqlWhere = new StringBuffer(" name like '%").append(safeKey).append("%' ").toString();
				}
			}
			this.init(filename,sqlWhere);
		}else if ( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP ){
			// The LDAP and file branches make the same call; init then picks the source from the
			// auth type.
			init(filename,"",skey, false);
		}else{
			init(filename,"",skey ,false);
		}
	}
	
	/**
	 * Passes no name key and no forcing, so the source still follows the auth type.
	 */
	public void init( String filename ,String sqlWhere ){
		init(filename,sqlWhere,"" ,false);
	}
	
	/**
	 * With forceUseDir true the file is read whatever the auth type. The database and LDAP loaders
	 * print and swallow any exception, keeping whatever entries they added before the failure. If
	 * ConfParam.Open returns a positive result, the method returns with the list unchanged.
	 */
	public void init( String filename ,String sqlWhere,String skey ,boolean forceUseDir ){
		if ( ! forceUseDir ){
			if ( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER ) {
				try{
					this.mysqlInit(sqlWhere);
				}catch(Exception e){
					e.printStackTrace();
				}
				return;
			}else 	if ( MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP ){
				try{
					this.ldapInit(skey);
				}catch(Exception e){
					e.printStackTrace();
				}				
				return;
			}
		}
				
		// m_File is set before the open, so a later save writes to this path even when the open
		// fails.
		m_File = new String( filename );
		ConfParam tempCF = new ConfParam() ;
		
		if ( tempCF.Open( filename ) > 0 ){
			return;
		}
		Vector v = tempCF.GetParamVt( "DOMAINS.DOMAIN" );	
		Param tempParam = null;
		
		Domain domain = null;
		Enumeration xenum = v.elements();
		String strTemp = "";
		boolean bCanAdd = false;
		// A null key becomes empty so the name filter at the end of the loop keeps every domain.
		if ( skey == null ){
			skey = "";
		}
		while ( xenum.hasMoreElements() ){
			tempParam = (Param)xenum.nextElement();
			domain = new Domain();
			// DomainName is lowercased so that find and the key filter match in any case, while
			// DomainDesc keeps the NAME text as written.
			domain.DomainName = tempParam.getAttribte("NAME");
			domain.DomainName = domain.DomainName.toLowerCase();
			domain.DomainDesc = tempParam.getAttribte("NAME");
			
			strTemp = tempParam.getAttribte("NOTETIME");			
			if ( strTemp != null ){
				domain.NoteTime    = strTemp;
			}else{
				domain.NoteTime    = "";
			}
			strTemp = tempParam.getAttribte("NOTEADDRESS");
			if ( strTemp != null ){
				domain.NoteAddress = strTemp;
			}else{
				domain.NoteAddress = "";
			}

			// Any value present other than "false" in any case, such as "yes" or "", sets the flag
			// true; if the attribute is absent, the Domain default stays. ENABLEREG and
			// NOTESETDISABLE follow the same rule.
			strTemp = tempParam.getAttribte("DEFAULT");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bDefault = false;
				}else{
					domain.bDefault = true;
				}
			}
			
			strTemp = tempParam.getAttribte("HELODOMAIN");
			if ( strTemp != null ){
				domain.HeloDomain = strTemp;
			}else{
				domain.HeloDomain = "";
			}

			strTemp = tempParam.getAttribte("ENABLEREG");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bEnableReg = false;
				}else{
					domain.bEnableReg = true;
				}
			}
			strTemp = tempParam.getAttribte("NOTESETDISABLE");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bNoteSetDisable = false;
				}else{
					domain.bNoteSetDisable = true;
				}
			}


			// MODIFYTIME holds epoch milliseconds; text that is not a number gives the current
			// time, and an absent attribute leaves the default.
			strTemp = tempParam.getAttribte("MODIFYTIME");
			if ( strTemp != null ){
				try{
					domain.ModifyTime = new Date(Long.valueOf(strTemp).longValue());
				}catch(Exception e){
					domain.ModifyTime = new Date();
				}
			}
			// A missing STATE also lands in the catch, because Integer.parseInt(null) throws
			// NumberFormatException, so the domain becomes STATE_ENABLE.
			strTemp = tempParam.getAttribte("STATE");
			try{
				domain.iState = Integer.parseInt(strTemp);
			}catch(Exception e){
				domain.iState = Domain.STATE_ENABLE;
			}
			
			// Per-account defaults are read only when registration is enabled, and only from the
			// first sub-element, which must be named DOMAINS.DOMAIN.DEFAULT. Its children are
			// matched by full dotted name and unknown ones are ignored; a limit that does not
			// parse becomes 0.
			if ( domain.bEnableReg ){
				ArrayList alDefault = tempParam.alSubParam ;
				if ( alDefault.size() > 0 ){
					Param defaultParam = (Param)alDefault.get(0);
					if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT") ){
						ArrayList alSub = defaultParam.alSubParam ;
						for ( int j = 0 ; j < alSub.size() ; j++ ){
							defaultParam = (Param)alSub.get(j) ;
							if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable") ){
								domain.enable = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_smtp") ){
								domain.enable_smtp = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_pop3") ){
								domain.enable_pop3 = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_imap4") ){
								domain.enable_imap4 = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_webaccess") ){
								domain.enable_webaccess = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_localdomain") ){
								domain.enable_localdomain = new String( defaultParam.ParamValue );
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.max_mailbox_size") ){
								strTemp = defaultParam.ParamValue;
								if ( strTemp != null ){
									try{
										domain.max_mailbox_size = Integer.parseInt(strTemp);
									}catch(Exception e){
										domain.max_mailbox_size = 0;
									}
								}
							}else if ( defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.max_mailbox_msgs") ){
								strTemp = defaultParam.ParamValue;
								if ( strTemp != null ){
									try{
										domain.max_mailbox_msgs = Integer.parseInt(strTemp);
									}catch(Exception e){
										e.printStackTrace();
										domain.max_mailbox_msgs = 0;
									}
								}
								
							}
						}
					}
				}
			}
			
			// An absent USERS or TOTALMAILBOXSIZE keeps the Domain default; a value that does not
			// parse becomes 0.
			strTemp = tempParam.getAttribte("USERS");
			if ( strTemp != null ){
				try{
					domain.iUsers = Integer.parseInt(strTemp);
				}catch(Exception e){
					domain.iUsers = 0;
				}
			}
			strTemp = tempParam.getAttribte("TOTALMAILBOXSIZE");
			if ( strTemp != null ){
				try{
					domain.total_mailbox_size = Integer.parseInt(strTemp);
				}catch(Exception e){
					domain.total_mailbox_size = 0;
				}
			}
			
			// The key filter is a case-insensitive substring test: the key EX keeps
			// mail.example.org but drops test.org.
			bCanAdd = true;
			if ( skey.length() > 0 ){
				if ( domain.DomainName.toLowerCase().indexOf(skey.toLowerCase()) == -1 ){
					bCanAdd = false;
				}
			}
		
			
			if ( bCanAdd ){
				alDomain.add( domain );			
			}
		}
	}
	

	private static String getDefaultValue( ConfParam tempCF,String eleName , int i ){
		String strRet = "";
		Vector v = tempCF.GetParamVt( eleName );	
		Param tempParam = null;
		tempParam = (Param)v.get(i);
		if ( tempParam == null ){
			return strRet;
		}
		strRet = new String( tempParam.ParamValue );
		return strRet;
	}

	/**
	 * Runs a one-level search under LDAP_BASE_DN on the host and port from MailMain.m_tmc, with at
	 * most 1000 results fetched 5 at a time, and maps each entry to a Domain whose lowercased name
	 * doubles as its description.
	 */
	private void ldapInit(String sCond) throws Exception {
		
		LDAPConnection ld = null;
		LDAPEntry findEntry = null;

		try{
			ld = new LDAPConnection(); 
			String MY_HOST = MailMain.m_tmc.LDAP_SERVER;; 
			int MY_PORT = MailMain.m_tmc.LDAP_PORT;			
			ld.connect( MY_HOST, MY_PORT );			
			
			String MY_FILTER = ""; 
			// Without a key the filter matches every entry that has a domain attribute; with the
			// key a(b the filter becomes (domain=*a\28b*), a substring match.
			if ( sCond == null || sCond.equals("")){
				MY_FILTER = "(domain=*)";
			}else{
				// escape filter metacharacters so the key is matched literally
				String safeCond = sCond.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
				MY_FILTER = new StringBuffer("(domain=*").append(safeCond).append("*)").toString(); 
			}
			String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN; 
			
			// A null base DN becomes the empty string before it is passed to search.
			if ( MY_SEARCHBASE == null ){
				MY_SEARCHBASE = ""; 
			}
				
			LDAPSearchConstraints cons = ld.getSearchConstraints(); 
			cons.setBatchSize(5); 
			cons.setMaxResults(1000);
			LDAPSearchResults res = null; 
			res = ld.search( MY_SEARCHBASE,
							LDAPConnection.SCOPE_ONE,
							 MY_FILTER,
							null,
							false,
			cons);			
		
			while (res.hasMoreElements()) {
				try{
					// If reading the next result fails, the connection is closed and the method
					// returns, keeping the domains already added.
					findEntry = res.next(); 
				}catch(Exception e){
					ld.disconnect();
					e.printStackTrace();
					return;
				}
				
				LDAPAttributeSet findAttrs = findEntry.getAttributeSet(); 
				
				Domain domain = new Domain();
				String strValue = null;
				domain.DomainName = Util.getLDAPValue(findAttrs,"domain"); 
				domain.DomainName = domain.DomainName.toLowerCase();
				domain.DomainDesc = domain.DomainName ; 
				

				strValue = Util.getLDAPValue(findAttrs,"bdefault");
				if ( strValue != null ){
					if ( strValue.toLowerCase().equals("false") ){
						domain.bDefault = false;
					}else{
						domain.bDefault = true;
					}
				}
				// These strings are stored exactly as Util.getLDAPValue returns them, without the
				// empty-string fallback that the file and database loaders apply.
				domain.HeloDomain = Util.getLDAPValue(findAttrs,"helodomain"); 
				domain.NoteTime    = Util.getLDAPValue(findAttrs,"notetime");
				domain.NoteAddress = Util.getLDAPValue(findAttrs,"noteaddress");
				// Non-numeric or missing text makes the parse throw, so the time falls back to
				// now.
				strValue = Util.getLDAPValue(findAttrs,"modifytime");
				try{
					domain.ModifyTime = new Date(Long.parseLong(strValue));
				}catch(Exception le){
					domain.ModifyTime = new Date();
				}

				String strTemp = Util.getLDAPValue(findAttrs,"enablereg");
				if ( strTemp != null ){
					if ( strTemp.toLowerCase().equals("false") ){
						domain.bEnableReg = false;
					}else{
						domain.bEnableReg = true;
					}
				}
				strTemp = Util.getLDAPValue(findAttrs,"enablereg");
				if ( strTemp != null ){
					if ( strTemp.toLowerCase().equals("false") ){
						domain.bEnableReg = false;
					}else{
						domain.bEnableReg = true;
					}
				}
				strTemp = Util.getLDAPValue(findAttrs,"notesetdisable");
				if ( strTemp != null ){
					if ( strTemp.toLowerCase().equals("false") ){
						domain.bNoteSetDisable = false;
					}else{
						domain.bNoteSetDisable = true;
					}
				}
				// Only a state that is present but not a number falls back to STATE_ENABLE; an
				// absent one keeps the Domain default.
				strTemp = Util.getLDAPValue(findAttrs,"state");
				if ( strTemp != null ){
					try{
						domain.iState = Integer.parseInt(strTemp);
					}catch(Exception e){
						domain.iState = Domain.STATE_ENABLE;
					}
				}
				
				strTemp = Util.getLDAPValue(findAttrs,"domainusers");
				domain.iUsers = Util.getInt4String(strTemp);
				strTemp = Util.getLDAPValue(findAttrs,"totalmailboxsize");
				domain.total_mailbox_size = Util.getInt4String(strTemp);


				domain.enable = Util.getLDAPValue(findAttrs,"enable");
				domain.enable_smtp = Util.getLDAPValue(findAttrs,"enablesmtp");
				domain.enable_pop3 = Util.getLDAPValue(findAttrs,"enablepop3");
				domain.enable_imap4 = Util.getLDAPValue(findAttrs,"enableimap4");
				domain.enable_webaccess = Util.getLDAPValue(findAttrs,"enablewebaccess");
				domain.enable_localdomain = Util.getLDAPValue(findAttrs,"enablelocaldomain");
				strTemp = Util.getLDAPValue(findAttrs,"maxmailboxsize");
				if (strTemp != null){
					try{
						domain.max_mailbox_size = Integer.parseInt(strTemp);
					}catch(Exception e){
						domain.max_mailbox_size = 0;
					}
				}
				strTemp = Util.getLDAPValue(findAttrs,"maxmailboxmsgs");
				if ( strTemp != null ){
					try{
						domain.max_mailbox_msgs = Integer.parseInt(strTemp);
					}catch(Exception e){
						domain.max_mailbox_msgs = 0;
					}
				}

				alDomain.add(domain); 

			}
		}catch(Exception ldape){
				// ld is set to null so the check after the catch skips a second disconnect.
				ld.disconnect();
				ld = null;
		}

		// On the normal path, the connection is closed once every result has been read.
		if ((ld != null) && (ld.isConnected())) {
			try {
				ld.disconnect();
			} catch (LDAPException e) {}			
		}
	}
	


	/**
	 * Runs one select on the domains table through a pooled JDBC connection, appending sqlWhere
	 * after "where" when it is non-empty; sqlWhere must not be null because of the equals call.
	 * Exceptions go up to init, which prints them.
	 */
	private void mysqlInit(String sqlWhere) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm"); 
		Statement stm = conn.createStatement();
		
		String sql = "";
		if ( sqlWhere.equals("")){
			
			sql = new StringBuffer("select name ,helodomain,bdefault,enablereg,users ,license ,modifytime ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain ,max_mailbox_size ,max_mailbox_msgs,total_mailbox_size,notetime,noteaddress,modifytime,state,notesetdisable from domains")
					.toString();
		}else{
			
			sql = new StringBuffer("select name ,helodomain,bdefault,enablereg,users ,license ,modifytime,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain ,max_mailbox_size ,max_mailbox_msgs,total_mailbox_size,notetime,noteaddress,modifytime,state,notesetdisable from domains where ")
					.append(sqlWhere)
					.toString();
		}

		Domain domain = null;
		String strTemp = "";
		ResultSet rs = stm.executeQuery(sql );			
		while ( rs.next() ){
			domain = new Domain();
			domain.DomainName = rs.getString("name");
			domain.DomainName = domain.DomainName.toLowerCase();
			domain.DomainDesc = domain.DomainName; 
			// The flag columns follow the same rule as the file: any non-null text other than
			// "false" means true.
			strTemp = rs.getString("bdefault");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bDefault = false;
				}else{
					domain.bDefault = true;
				}
			}
			strTemp = rs.getString("helodomain");
			if ( strTemp != null ){
				domain.HeloDomain = strTemp;
			}else{
				domain.HeloDomain = "";
			}
			strTemp = rs.getString("notetime");
			if ( strTemp != null ){
				domain.NoteTime    = strTemp;
			}else{
				domain.NoteTime    = "";
			}
			strTemp = rs.getString("noteaddress");
			if ( strTemp != null ){
				domain.NoteAddress = strTemp;
			}else{
				domain.NoteAddress = "";
			}
			// getLong returns 0 for SQL NULL, which makes ModifyTime the epoch start rather than
			// the current time.
			long lTemp = rs.getLong("modifytime");
			try{
				domain.ModifyTime = new Date(lTemp);
			}catch(Exception le){
				domain.ModifyTime = new Date();
			}

			strTemp = rs.getString("enablereg");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bEnableReg = false;
				}else{
					domain.bEnableReg = true;
				}
			}
			strTemp = rs.getString("enablereg");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bEnableReg = false;
				}else{
					domain.bEnableReg = true;
				}
			}
			strTemp = rs.getString("notesetdisable");
			if ( strTemp != null ){
				if ( strTemp.toLowerCase().equals("false") ){
					domain.bNoteSetDisable = false;
				}else{
					domain.bNoteSetDisable = true;
				}
			}
			strTemp = rs.getString("state");
			if ( strTemp != null ){
				try{
					domain.iState = Integer.parseInt(strTemp);
				}catch(Exception e){
					domain.iState = Domain.STATE_ENABLE;
				}
			}
			
			// getInt returns 0 for a NULL users or total_mailbox_size column.
			domain.iUsers = rs.getInt("users");
			domain.total_mailbox_size = rs.getInt("total_mailbox_size");

			// A NULL column leaves the Domain default instead of storing null.
			strTemp = rs.getString("enable");
			if ( strTemp != null ){
				domain.enable = new String( strTemp );
			}

			strTemp = rs.getString("enable_smtp");
			if ( strTemp != null ){
				domain.enable_smtp = new String( strTemp );
			}
			strTemp = rs.getString("enable_pop3");
			if ( strTemp != null ){
				domain.enable_pop3 = new String( strTemp );
			}
			strTemp = rs.getString("enable_imap4");
			if ( strTemp != null ){
				domain.enable_imap4 = new String( strTemp );
			}
			strTemp = rs.getString("enable_webaccess");
			if ( strTemp != null ){
				domain.enable_webaccess = new String( strTemp );
			}
			strTemp = rs.getString("enable_localdomain");
			if ( strTemp != null ){
				domain.enable_localdomain = new String( strTemp );
			}
				
			{
				// The limits are read as text so that a non-numeric value becomes 0 instead of
				// failing the whole load.
				strTemp = rs.getString("max_mailbox_size");
				if ( strTemp != null ){
					try{
						domain.max_mailbox_size = Integer.parseInt(strTemp);
					}catch(Exception e){
						domain.max_mailbox_size = 0;
					}
				}
			}
			{
				strTemp = rs.getString("max_mailbox_msgs");
				if ( strTemp != null ){
					try{
						domain.max_mailbox_msgs = Integer.parseInt(strTemp);
					}catch(Exception e){
						domain.max_mailbox_msgs = 0;
					}
				}
			}
				
			alDomain.add( domain );	

		}
		stm.close();
		conn.close();

	}
	
	/**
	 * Returns null for a blank or whitespace-only name. Otherwise it returns the first entry whose
	 * DomainName equals the name in any case, or null if none does. The trim applies only to the
	 * blank check, so " a.com " does not match a.com.
	 */
	public Domain find ( String name ){
		if ( name.trim().equals("")){
			return null;
		}
		

		int iSize = alDomain.size();
		Domain tempDomain = null;
		for ( int k = 0 ; k < iSize ; k++ ){
			tempDomain = (Domain)alDomain.get(k);
			if ( tempDomain.DomainName.toLowerCase().equals(name.toLowerCase()) ){
				return tempDomain;
			}
		}
		return null;

	}

	
	/**
	 * Matches in the same way as find and removes only the first match from the list; the change
	 * reaches the domains file only through a later save with a null domain.
	 */
	public Domain remove ( String name ){
		if ( name.trim().equals("")){
			return null;
		}
		int iSize = alDomain.size();
		Domain tempDomain = null;
		for ( int k = 0 ; k < iSize ; k++ ){
			tempDomain = (Domain)alDomain.get(k);
			if ( tempDomain.DomainName.toLowerCase().equals(name.toLowerCase()) ){
				alDomain.remove(k);
				return tempDomain;
			}
		}
		return null;
	}
	/**
	 * Under the database or LDAP types, a non-null Domain is written to that store alone: a
	 * subtype of "new" inserts it, any other value updates it. The list and the file are left
	 * untouched.
	 */
	public void save( Domain dm ,String subtype) throws Exception{	
		if (MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_AUTHCENTER && dm != null){
			mysqlSave(dm,subtype);
			return;
		} else if (MailMain.s_config.i_AUTHTYPE == Auth.AUTHTYPE_LDAP && dm != null){
			dm.ldapSaveInsert( false );
			return;
		}
		// without a domain, the whole list is written to the domains file; a failure ends the save
		// and reaches the caller
		boolean bBK = false;
		while (true){
			try{
				
				File f = new File( m_File );
				// The old file is copied to .bk and stays in place until the new content is whole.
				if ( !bBK ){
					String backupfile = new StringBuffer(String.valueOf(m_File)).append(".bk").toString();
					File fbk = new File( backupfile );
					// The old backup is deleted first because Files.copy without REPLACE_EXISTING
					// throws when the target exists.
					if ( fbk.exists() ){
						fbk.delete();
					}						
					if ( f.exists() ){					
						Files.copy(f.toPath(), fbk.toPath());
					}
					bBK = true;
				}
				
				String tmpfile = new StringBuffer(String.valueOf(m_File)).append(".tmp").toString();
				f = new File( tmpfile );
				// A leftover .tmp file is removed because opening it with "rw" would not truncate
				// it, and its old trailing bytes would stay after shorter new content.
				if ( f.exists() ){
					f.delete();
				}
				f.createNewFile();
				RandomAccessFile raf = new RandomAccessFile( tmpfile, "rw");
				StringBuffer sbContent = new StringBuffer() ;
				// The header names SysConts.New_FileCharSet, and getBytes below encodes with the
				// same charset so the declared and actual encodings agree; each Domain adds its
				// own getXML text in list order.
				sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
				sbContent.append("<DOMAINS>\r\n");
				Domain tempDomain = null;
				int iSize = alDomain.size();
				for ( int k = 0 ; k < iSize ; k++ ){
					tempDomain = (Domain)alDomain.get(k) ;
					sbContent.append(tempDomain.getXML());
				}
				sbContent.append("</DOMAINS>\r\n");
				raf.write( sbContent.toString().getBytes(SysConts.New_FileCharSet) );
				raf.close();
				// The finished .tmp file replaces the file at m_File only after every byte has
				// been written and closed.
				Files.move(f.toPath(), new File( m_File ).toPath(), StandardCopyOption.REPLACE_EXISTING);
				break;
			}catch(Exception e){				
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Any subtype other than "new" updates the row whose name equals DomainName, overwriting all
	 * 19 other columns. license is blanked and modifytime is set to now. If no row has that name,
	 * the update changes nothing and raises no error. subtype must not be null.
	 */
	private void mysqlSave(Domain dm, String subtype) throws Exception {
		String sql = "";
		if ( subtype.equals("new")){
			dm.mysqlSaveInsert(false);
		}else{
			Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm"); 
			try {
			PreparedStatement ps = null;
			sql = "update domains set bdefault=?,users=? ,license=? ,modifytime=?,enablereg=? ,enable =?,enable_smtp=?,enable_pop3=? ,enable_imap4=? ,enable_webaccess=?,enable_localdomain=?,max_mailbox_size=?,max_mailbox_msgs=? ,total_mailbox_size=?,helodomain=?,notetime=?,noteaddress=?,state=?,notesetdisable=? where name=?";
			ps = conn.prepareStatement(sql);
			
			// Booleans are stored as text through Util.getStr4Bool, and the loader reads them back
			// by comparing that text with "false".
			ps.setString(1,  Util.getStr4Bool( dm.bDefault ) );
			ps.setInt(2,dm.iUsers);

			ps.setString(3, "");
			// modifytime is stored as epoch milliseconds, the same form mysqlInit reads back with
			// getLong.
			ps.setLong(4, System.currentTimeMillis() );		

			ps.setString(5, Util.getStr4Bool( dm.bEnableReg ) );
								
			ps.setString(6, dm.enable);
			ps.setString(7, dm.enable_smtp);
			ps.setString(8, dm.enable_pop3);
			ps.setString(9, dm.enable_imap4);
			ps.setString(10, dm.enable_webaccess);
			ps.setString(11, dm.enable_localdomain);

			ps.setInt(12, dm.max_mailbox_size);
			ps.setInt(13, dm.max_mailbox_msgs);
			
			ps.setInt(14, dm.total_mailbox_size);				

			ps.setString(15, dm.HeloDomain);


			ps.setString(16, dm.NoteTime);
			ps.setString(17, dm.NoteAddress);

			ps.setInt(18, dm.iState);
			ps.setString(19, Util.getStr4Bool(dm.bNoteSetDisable));
			ps.setString(20, dm.DomainName);
			
			ps.executeUpdate();	
			ps.close();
			} finally {
				// The connection is closed in the finally block, so it is released even when
				// prepareStatement or executeUpdate throws.
				conn.close();
			}
		}
	}
}
