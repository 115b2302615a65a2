/*
 * Builds a list of user accounts from one of three sources, chosen by the configured
 * authentication type: an SQL account table reached through a pooled JDBC connection, an LDAP
 * directory, or a tree of per-domain, per-user directories under mdpath. The directory tree is
 * also used whenever forceUseDir is true. Each branch filters by domain, user name key and account
 * type, sets the public counters, and may cut one page out of the matches. The loaded list is then
 * sorted by the chosen comparator. init never clears alUserAccount, so repeated calls append, and
 * getTotalMailBoxSize and getTotalAccounts read only what init loaded.
 */
package dorvetix.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;

import dorvetix.util.comparator.UADomainComparator;
import dorvetix.util.comparator.UAModTimeComparator;
import dorvetix.util.comparator.UANameComparator;
import dorvetix.util.comparator.UATotalSizeComparator;
import dorvetix.web.Auth;
import dorvetix.web.MailMain;

public class UserAccountList {

	/**
	 * Raw list of UserAccount objects: only the requested page, or every match when the start
	 * index is negative.
	 */
	public ArrayList alUserAccount = new ArrayList();
	/**
	 * In the SQL branch this is the number of accounts in the domain (or in the table), ignoring
	 * key and type; in the directory branch it is every user directory found in the matching
	 * domains, counted before the key filter.
	 */
	public int 			m_iTotalUser = 0;
	/**
	 * Number of matches before paging. The SQL branch counts non-'G' accounts matching domain and
	 * key whatever initType is, while the LDAP and directory branches count matches of the
	 * requested type.
	 */
	public int 			m_iCurTotalUser = 0;
	public int 			m_iStartIndex = 0;

    public void init(String mdpath, String domain, int initType, 
    						String key, int iStartIndex, int iListNum, int iSort)
	    						 	throws Exception
    {
    	// Passes forceUseDir as false, so the source follows the configured authentication type.
    	init( mdpath, domain, false, initType, key, iStartIndex, iListNum, iSort);
    }
    
    /**
     * initType 0 selects accounts whose usertype is not 'G', 1 selects only 'G', and 2 selects
     * all; a negative iStartIndex turns paging off; iSort 0 to 3 picks name, domain, total size or
     * modify-time order, and any other value keeps the source order.
     */
    public void init(String mdpath, String domain, boolean forceUseDir, int initType, 
    						String key, int iStartIndex, int iListNum, int iSort)
	    						 	throws Exception
    {
		UserAccount ua = null;
		if (key == null)
			key = "";
		if (domain == null)
			domain = "";
			    	
    	if( key.indexOf("@")!=-1 && domain.equals("")){
	    	String s1="";
	    	String s2 ="";
	    	try{
		    	s1 = key.substring(0,key.indexOf("@"));
	    	}catch(Exception er){}
	    	try{
			    s2 = key.substring(key.indexOf("@")+1);	    	    	        
	    	}catch(Exception e){}
	    	key = s1;
	    	domain = s2;
    	}    	
	    	
	    	if (domain == null)
	    		domain = "";
	    	
			m_iStartIndex = iStartIndex;

	    	if( MailMain.s_config.i_AUTHTYPE ==Auth.AUTHTYPE_AUTHCENTER && !forceUseDir ){
				Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
				try{
		    	PreparedStatement stm = null;

				ResultSet rs = null;

				String sql = "";
				//get total number
				if( domain.equals("") ){
					sql = "select count(*) as i from account ";
				}else{
					sql = "select count(*) as i from account where domain=?";
				}				
				stm = conn.prepareStatement(sql);
				// The total-count query has no username placeholder, so an empty key is passed and
				// only the domain is bound.
				bindFilter(stm, domain, "");
				rs = stm.executeQuery();
				if( rs.next() ){
					m_iTotalUser = rs.getInt("i");
				}else{
					m_iTotalUser =0;
				}
				rs.close();rs=null;
				stm.close();

				sql = "";
				String curtotalsql = "";
				// In SQL the key is a case-insensitive prefix match: instr(...)=1 holds only when
				// the username starts with the key, which bindFilter lowercases.
				if( key.equals("") ){
					if( domain.equals("") ){
						sql = "select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account ";
						curtotalsql = "select count(*) as i from account where usertype !='G'";
					}else{
						sql = "select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain=?";
						curtotalsql = "select count(*) as i from account where domain=? and usertype !='G'";
					}
				}else{
					if( domain.equals("") ){
					  sql = "select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where instr(lcase(username),?)=1";
						curtotalsql = "select count(*) as i from account where usertype !='G' and instr(lcase(username),?)=1";
					}else{
					  sql = "select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain=? and instr(lcase(username),?)=1";
						curtotalsql = "select count(*) as i from account where domain=? and usertype !='G' and instr(lcase(username),?)=1";
					}
				}
				stm = conn.prepareStatement(curtotalsql);
				bindFilter(stm, domain, key);
				rs = stm.executeQuery();
				
				if( rs.next() ){
					m_iCurTotalUser = rs.getInt("i");
				}else{
					m_iCurTotalUser =0;
				}
				rs.close();rs=null;
				stm.close();

				// The type condition extends the WHERE built above, and needs its own "where" only
				// when neither a domain nor a key added one; initType 2 adds no condition.
				if( initType ==0 ){
					if( domain.equals("") && key.equals("") )
					  sql += " where usertype !='G'";
					else
					  sql += " and usertype !='G'";
				}else if( initType == 1 ){
					if( domain.equals("") && key.equals("") )
					  sql += " where usertype ='G'";
					else
					  sql += " and usertype ='G'";
				}

				// Paging uses limit and offset: iListNum 20 and iStartIndex 40 return rows 41 to
				// 60 in username order.
				if( iStartIndex > -1 ){
					if( domain.equals("") )
					  sql +=(new StringBuffer(" order by username limit ").append(String.valueOf(iListNum)).append(" offset ").append(String.valueOf(iStartIndex)).toString());
					else
					  sql +=(new StringBuffer(" order by username limit ").append(String.valueOf(iListNum)).append(" offset ").append(String.valueOf(iStartIndex)).toString());

				}

				stm = conn.prepareStatement(sql);
				// The row query has the same placeholders in the same order as curtotalsql, so the
				// same binding fits both.
				bindFilter(stm, domain, key);
				rs = stm.executeQuery();
				while( rs.next() ){					
					ua = new UserAccount();

					ua.username = rs.getString("username");
					if( ua.username ==null ){ 
						ua.username ="";
					}

					ua.m_domain = rs.getString("domain");
					if( ua.m_domain ==null ){ 
						ua.m_domain = "";
					}

					String tempPwd = rs.getString("tpassword");
					if (tempPwd == null) {
						tempPwd = "";
					}
					ua.setPassword(tempPwd);

					ua.usertype = rs.getString("usertype");
					if( ua.usertype ==null )
					  ua.usertype ="";

					ua.enable = rs.getString("enable");
					if( ua.enable ==null )
					  ua.enable = "";
	
					ua.enable_smtp = rs.getString("enable_smtp");
					if( ua.enable_smtp ==null )
					  ua.enable_smtp = "";

					ua.enable_pop3 = rs.getString("enable_pop3");
					if( ua.enable_pop3 ==null )
					  ua.enable_pop3 = "";

					ua.enable_imap4 = rs.getString("enable_imap4");
					if( ua.enable_imap4 ==null )
					  ua.enable_imap4 = "";

					ua.enable_webaccess = rs.getString("enable_webaccess");
					if( ua.enable_webaccess ==null )
					  ua.enable_webaccess = "";

					// A null column reads as "0"; an unparsable value leaves the field at whatever
					// a new UserAccount holds.
					String sTemp = rs.getString("max_mailbox_size");
					if( sTemp == null )
					  sTemp = "0";
					try{
					 ua.max_mailbox_size = Integer.parseInt( sTemp );
					}catch(Exception e){}

					sTemp = rs.getString("max_mailbox_msgs");
					if( sTemp == null )
					  sTemp = "0";
					try{
					 ua.max_mailbox_msgs = Integer.parseInt( sTemp );
					}catch(Exception e){}
					// modifytime is read as milliseconds since the epoch.
					ua.ModifyTime = new java.util.Date(rs.getLong("modifytime"));

					if( UserAccount.isSystemUser(ua.m_domain, ua.username) ){
						ua.beSystemAccount = true;
					}

					// A profile that fails to load is ignored, so the account is still listed.
					ua.m_UserProfile = new UserProfile();
					try{
					  ua.m_UserProfile.mysqlInit(ua.m_domain, ua.username);
					}catch(Exception e){
					}

					alUserAccount.add(ua);					
				}
				stm.close();
				}finally{ conn.close(); }
	    }
	    else if(MailMain.s_config.i_AUTHTYPE ==Auth.AUTHTYPE_LDAP && !forceUseDir ){
	    		// LDAP branch: one search returns every matching entry, and type filtering and
	    		// paging are done while walking the results.
	    		LDAPConnection        ld = null;
			LDAPEntry             findEntry = null;
	
			try {
	
				ld = new LDAPConnection();
				String  MY_HOST = MailMain.m_tmc.LDAP_SERVER;
				int     MY_PORT = MailMain.m_tmc.LDAP_PORT;
	
				ld.connect( MY_HOST, MY_PORT );
				String username = key;
				String MY_FILTER ="";
				if( username.equals("") ){
					MY_FILTER = "(username=*)";
				}else{
				        // Unlike the SQL prefix match, this matches anywhere in the name: key "an"
				        // gives "(username=*an*)". Escaping keeps a '*' or parenthesis in the key
				        // from changing the filter.
				        MY_FILTER = new StringBuffer("(username=*").append(escapeLDAPFilter(username)).append("*)").toString();
				}
							String  MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
							if( MY_SEARCHBASE ==null ){ MY_SEARCHBASE ="";}
							// With a domain, the base becomes "domain=<escaped domain>" placed
							// before the configured base DN and is searched one level deep;
							// without one, the whole subtree under the base is searched.
							if( !domain.equals("") ){
								if( MY_SEARCHBASE.equals("") )
								  MY_SEARCHBASE = (new StringBuffer("domain=").append(escapeDNValue(domain)).toString());
								else
								  MY_SEARCHBASE = (new StringBuffer("domain=").append(escapeDNValue(domain)).append(",").append(MY_SEARCHBASE).toString());
							}
	
				// set constraints
				LDAPSearchConstraints cons = ld.getSearchConstraints();
				// Results are fetched five entries at a time and capped at 10000 entries.
				cons.setBatchSize( 5 );
				cons.setMaxResults( 10000 );
	
				LDAPSearchResults res = null;
				
				if( !domain.equals("") ){
					res = ld.search( MY_SEARCHBASE, LDAPv2.SCOPE_ONE, MY_FILTER, null, false, cons );
				}else{
					res = ld.search( MY_SEARCHBASE, LDAPv2.SCOPE_SUB, MY_FILTER, null, false, cons );
				}
	
	
				// loop on results until finished
				m_iTotalUser = 0;
				int iCurNum = 0;
				while ( res.hasMoreElements() ) {
					try {
						findEntry = res.next();
					}catch ( Exception e ) {
					   // A failed entry read disconnects and returns at once, leaving the partial
					   // list unsorted.
					   ld.disconnect();
					   e.printStackTrace();
					   return;
					}
					
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();

					ua = new UserAccount();
					ua.setPassword(Util.getLDAPValue(findAttrs, "tpassword"));
					ua.username   = Util.getLDAPValue(findAttrs, "username");
					ua.m_domain   = Util.getLDAPValue(findAttrs, "domain");
					ua.usertype   = Util.getLDAPValue(findAttrs, "usertype");
					ua.enable     = Util.getLDAPValue(findAttrs, "enable");
					ua.enable_smtp= Util.getLDAPValue(findAttrs, "enablesmtp");
					ua.enable_pop3= Util.getLDAPValue(findAttrs, "enablepop3");
					ua.enable_imap4= Util.getLDAPValue(findAttrs, "enableimap4");
					ua.enable_webaccess= Util.getLDAPValue(findAttrs, "enablewebaccess");
					ua.enable_localdomain= Util.getLDAPValue(findAttrs, "enablelocaldomain");
					ua.enable_sms 	= Util.getLDAPValue(findAttrs, "enablesms");
					ua.max_mailbox_size =Util.getInt4String( Util.getLDAPValue(findAttrs, "maxmailboxsize"));
					ua.max_mailbox_msgs =Util.getInt4String( Util.getLDAPValue(findAttrs, "maxmailboxmsgs"));
									ua.m_UserProfile = new UserProfile();
									try{
										ua.m_UserProfile.ldapInit(ua.m_domain, ua.username, findAttrs);
									}catch(Exception pe){
										pe.printStackTrace();
									}
	
					if( ua.usertype.equals("G") && initType ==1 ){
						m_iCurTotalUser++;
						iCurNum++;
						if( iStartIndex >-1 ){						
							// Every match is counted but only the page is kept: with iStartIndex
							// 10 and iListNum 5, iCurNum 11 to 15 pass, i.e. the 11th to 15th
							// matches.
							if( iCurNum-1 <iStartIndex || iCurNum>iStartIndex+iListNum ) continue;
						}
						alUserAccount.add(ua);
					}else if( !ua.usertype.equals("G") && initType ==0 ){
						m_iCurTotalUser++;
						iCurNum++;
						if( iStartIndex >-1 ){						
							if( iCurNum-1 <iStartIndex || iCurNum>iStartIndex+iListNum ) continue;
						}
						alUserAccount.add(ua);
					}else if( initType ==2 ){
						// initType 2 adds every entry, with no counting and no paging.
						alUserAccount.add(ua);
					}
				}
	
			} catch( LDAPException e) {
					 e.printStackTrace();
					 // ld is set to null so the disconnect after the catch is skipped for a
					 // connection already dropped.
					 ld.disconnect();
					 ld = null;
	
			}
	
			if( ld !=null && ld.isConnected() ){
				try	{
					ld.disconnect();
				} catch(LDAPException e)	{}
			}
	    }else{

			// Directory branch: each account lives in mdpath/<domain>/<user>/ as account.xml,
			// profile.xml and module.xml.
			File dfAccounts = null;
			File[] fsDomain = null;
			dfAccounts = new File( mdpath );
			// A missing or non-directory root returns before sorting and leaves the list
			// unchanged.
			if( !dfAccounts.exists() ) return; 
			if( !dfAccounts.isDirectory() ) return;

			fsDomain = dfAccounts.listFiles();
			String tempDomain = "";
			m_iTotalUser = 0;
			int iCurNum = 0;
			for( int ii = 0; ii< fsDomain.length; ii++ ){
				tempDomain = fsDomain[ii].getName();
				// An empty domain takes every entry under the root; entries that are not
				// directories fail the check below.
				if( domain.equals("")
					|| domain.equals( tempDomain ) 
					){
					String strDomainsPath = new StringBuffer(String.valueOf(mdpath))
						.append(SysConts.FILE_SEPARATOR).append(tempDomain).toString();
					File df = new File( strDomainsPath );
					if( df.exists() && df.isDirectory() ){						
						int  iEntryCount = df.list().length;
						File fList[] = df.listFiles();
						for(int i=0;i<iEntryCount;i++){
							if( fList[i].isDirectory() ){
								String strUserName = fList[i].getName();
								if( strUserName.equals(".")
									||strUserName.equals("..") ) continue;

								m_iTotalUser ++;
								// The key match is a case-insensitive substring anywhere in the
								// name: key "AN" matches "joann".
								if( key.equals("") || strUserName.toLowerCase().indexOf(key.toLowerCase())!=-1 ){
									String strAccountPath = new StringBuffer(String.valueOf(strDomainsPath))
										.append(SysConts.FILE_SEPARATOR).append(strUserName).append(SysConts.FILE_SEPARATOR).append("account.xml").toString();	
									String strProfilePath = new StringBuffer(String.valueOf(strDomainsPath))
										.append(SysConts.FILE_SEPARATOR).append(strUserName).append(SysConts.FILE_SEPARATOR).append("profile.xml").toString();
									String strModulePath = new StringBuffer(String.valueOf(strDomainsPath))
										.append(SysConts.FILE_SEPARATOR).append(strUserName).append(SysConts.FILE_SEPARATOR).append("module.xml").toString();
									ua = new UserAccount();
									try{
										ua.m_domain = tempDomain;
										ua.username = strUserName;
										// A user whose init throws is printed and skipped, and
										// none of the counters below it change for that user.
										ua.init(strAccountPath, strProfilePath, strModulePath);
										if( UserAccount.isSystemUser(tempDomain, strUserName) ){
											ua.beSystemAccount = true;
										}
										if( ua.usertype.equals("G") && initType ==1 ){
											m_iCurTotalUser++;
											iCurNum++;
											if( iStartIndex >-1 ){						
												if( iCurNum-1 <iStartIndex || iCurNum>iStartIndex+iListNum ) continue;
											}
											alUserAccount.add(ua);
										}else if( !ua.usertype.equals("G") && initType ==0 ){
											m_iCurTotalUser++;
											iCurNum++;
											if( iStartIndex >-1 ){						
												if( iCurNum-1 <iStartIndex || iCurNum>iStartIndex+iListNum ) continue;
											}
											alUserAccount.add(ua);
										}else if( initType ==2 ){
											m_iCurTotalUser++;
											alUserAccount.add(ua);
										}
									}catch(Exception e){
										e.printStackTrace();										
									}
								}

							}// if(  isDirectory
						}//for

					}// if(  isDirectory

				}// if domain
			}// for domain
	    }// end else
		
		// Sorting runs after paging, so it orders only the loaded page; an SQL page already
		// arrives in username order.
		if( iSort ==0 ){
			Collections.sort(alUserAccount,new UANameComparator());			
		}else if( iSort ==1 ){
			Collections.sort(alUserAccount,new UADomainComparator());	
		}else if( iSort ==2 ){
			Collections.sort(alUserAccount,new UATotalSizeComparator());	
		}else if( iSort ==3 ){
			Collections.sort(alUserAccount,new UAModTimeComparator());	
		}
    }

    // binds the domain and the username prefix, in the order they appear in the query
    private static void bindFilter(PreparedStatement stm, String domain, String key) throws SQLException {
    	// Placeholders are numbered from 1, domain first and key second, matching their order in
    	// the queries; the key is lowercased to compare with lcase(username).
    	int idx = 1;
    	if( !domain.equals("") )
    		stm.setString(idx++, domain);
    	if( !key.equals("") )
    		stm.setString(idx, key.toLowerCase());
    }

    // escapes the special characters of an LDAP filter value
    private static String escapeLDAPFilter(String value) {
    	// Example: "a*(b" becomes "a\2a\28b"; other characters are copied unchanged.
    	StringBuffer sb = new StringBuffer();
    	for(int i=0;i<value.length();i++){
    		char c = value.charAt(i);
    		switch(c){
    		case '\\': sb.append("\\5c"); break;
    		case '*': sb.append("\\2a"); break;
    		case '(': sb.append("\\28"); break;
    		case ')': sb.append("\\29"); break;
    		case '\0': sb.append("\\00"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    // escapes the special characters of a DN attribute value
    private static String escapeDNValue(String value) {
    	StringBuffer sb = new StringBuffer();
    	for(int i=0;i<value.length();i++){
    		char c = value.charAt(i);
    		// Separators and quotes are always escaped, '#' only at the start and a space only at
    		// either end: "x,y" becomes "x\,y", and " a" becomes "\ a".
    		if( ",+\"\\<>;=".indexOf(c)!=-1 || (c=='#' && i==0) || (c==' ' && (i==0 || i==value.length()-1)) )
    			sb.append('\\');
    		sb.append(c);
    	}
    	return sb.toString();
    }
	
    /**
     * Sums max_mailbox_size over the loaded list, and any negative size returns -1 at once: sizes
     * 100 and 200 give 300, while 100, -1, 200 give -1.
     */
    public int getTotalMailBoxSize(){
		UserAccount ua = null;
    	int iRet = 0;
    	for(int i=0;i<alUserAccount.size();i++ ){
    		ua = (UserAccount)alUserAccount.get(i);
    		if( ua.max_mailbox_size < 0 ) return -1;
    		iRet += ua.max_mailbox_size;
    	}
    	return iRet;
    }
    
    public int getTotalAccounts(){
    	// Counts only the loaded accounts, which is the page when paging is on, not m_iTotalUser.
    	return alUserAccount.size();
    }
    
}
