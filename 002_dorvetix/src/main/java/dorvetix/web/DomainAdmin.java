/*
 * Deletes domains and looks them up, choosing the store from ServerConf.i_AUTHTYPE: the SQL tables
 * for the auth-center type, the LDAP directory for the LDAP type, and conf/domains.xml for any
 * other type. Each delete path removes a domain's mail folder before removing its record from the
 * store. Lookups from domains.xml pass the file's last-modified time to CachePool. A new list is
 * built only when the cache returns nothing.
 */
package dorvetix.web;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import dorvetix.cache.CachePool;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class DomainAdmin {

	/**
	 * The SQL and LDAP branches print any exception from their helper and return; the code below
	 * runs only for the file-based type.
	 */
	public static void delete( String[] strDomains ) {
		String strMdPath =  MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR ;

		if(ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_AUTHCENTER){
			try{
				mysqlDelete( strDomains, strMdPath);
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		} else if(ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_LDAP){
			try{
			   ldapDelete( strDomains, strMdPath);
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
 		String strDomainPath = "" ;
 		File f = null ;
 		Domain tempDomain=null ;

 		String strDomainsPath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
 		             + SysConts.FILE_SEPARATOR + "domains.xml";
 		DomainList dl = new DomainList() ;
 		dl.init(strDomainsPath,"") ;
// 		清除域内的邮箱数据
 		for( int i=0; i<strDomains.length; i++ ) {
 			strDomainPath = strMdPath + strDomains[i] ;
	 	 	f = new File(strDomainPath) ;
	 	 	try {
 		 		// A failure deleting one folder is ignored, so the remaining domains are still
 		 		// processed.
 		 		Util.deleteDir(f) ;
	 	 	}catch(Exception e){}

 	 		tempDomain = dl.find(strDomains[i]) ;
 	 		if ( tempDomain != null ) {
 	 			dl.alDomain.remove(tempDomain) ;
 	 		}
 		}
 		// 域内所有的邮箱数据已经删除，则把此域名称提出域列表文件 domains.xml
 		try {
 		// The file is rewritten only when at least one name was given, and any exception from save
 		// is discarded.
 		if ( strDomains.length > 0 )
 			 dl.save(null,"new");
 		}catch(Exception e){}
	}

	/**
	 * Connects once as the admin for all the domains. For each domain it deletes the folder, then
	 * the child entries matching username=* one level below the domain DN, and then the domain
	 * entry itself. Any exception ends the loop, so later domains keep their entries; the
	 * exception is printed and not thrown.
	 */
	private static void ldapDelete( String[] strDomains,  String strMdPath){

		LDAPConnection ld = null;

		String MY_HOST = MailMain.m_tmc.LDAP_SERVER;
		int MY_PORT = MailMain.m_tmc.LDAP_PORT;

		String MGR_DN = MailMain.m_tmc.LDAP_ADMIN_DN;
		String MGR_PW = MailMain.m_tmc.LDAP_PASSWORD;
		String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
		if (MY_SEARCHBASE == null) {
			MY_SEARCHBASE = "";
		}

		try {
			ld = new LDAPConnection();
			ld.connect(3, MY_HOST, MY_PORT, MGR_DN, MGR_PW);



			String dn = null;

			String strDomainPath = "" ;
			File f = null ;
			for( int i=0; i<strDomains.length; i++ ) {
				strDomainPath = strMdPath + strDomains[i] ;
				f = new File(strDomainPath) ;
				try {
					Util.deleteDir(f) ;
				}catch(Exception e){}

				// Built the same way as the DN in Domain.ldapSaveInsert, so the two must stay in
				// step or the entry will not be found.
				dn = "domain="+strDomains[i];
				if (!MY_SEARCHBASE.equals("")) {
					dn = dn + "," +  MY_SEARCHBASE;
				}
				// the domain's accounts first: a directory server deletes no entry that has entries below it
				LDAPSearchResults res = ld.search(dn, LDAPConnection.SCOPE_ONE, "(username=*)", null, false);
				while (res.hasMoreElements())
					ld.delete(res.next().getDN());
				ld.delete(dn);
			}
		}catch( Exception ldape ) {
			ldape.printStackTrace() ;
			return ;
		}

		if (ld != null) {
			if ( ld.isConnected() ) {
				try {
					ld.disconnect();
				}catch(LDAPException se) {}
			}
		}
	}

	/**
	 * Removes each domain's folder, then its rows in domains, account, profile, signature and
	 * tgroup, with one statement per table. No transaction is started here, so a failure partway
	 * keeps the deletes already done, and the exception goes up to delete().
	 */
	private static void mysqlDelete( String[] strDomains,  String strMdPath)throws Exception{
  		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
  		String sql;
  		sql = "";

		String strDomainPath = "" ;
		File f = null ;

		//清除域内的邮箱数据
		for( int i=0; i<strDomains.length; i++ ) {
			strDomainPath = strMdPath + strDomains[i] ;
			f = new File(strDomainPath) ;
			try {
				Util.deleteDir(f) ;
			}catch(Exception e){}
	        //清除表domains中域strDomains[i]记录
			sql = "delete from domains where name=?";
			executeDelete(conn, sql, strDomains[i]);
			//清除域内的用户信息
			sql = "delete from account where domain=?";
			executeDelete(conn, sql, strDomains[i]);
			//清除域内的配置信息
			sql = "delete from profile where domain=?";
			executeDelete(conn, sql, strDomains[i]);
			//清除域内的签名档信息
			sql = "delete from signature where domain=?";
			executeDelete(conn, sql, strDomains[i]);
			//清除域内的群组关系
			sql = "delete from tgroup where domain=?";
			executeDelete(conn, sql, strDomains[i]);
		}
        conn.close();
	}

	// Escapes a value for use inside a single-quoted SQL string literal
	static String escapeSqlString( String value ) {
		// Backslashes are doubled and then single quotes are doubled; for example, a'b becomes
		// a''b. A null value throws, which getDomain avoids by checking for null first.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Runs a delete statement whose only parameter is the domain name
	private static void executeDelete( Connection conn, String sql, String domain ) throws Exception {
		// The statement is closed in finally, so each of the five deletes per domain releases it
		// even when it fails.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, domain);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * A null or empty name returns null without touching any store. The auth-center branch passes
	 * a SQL condition to DomainList.init, so a.com gives " name='a.com' ". The LDAP branch passes
	 * the bare name. Every branch then calls find, so a null result means no domain has that name.
	 */
	static public Domain getDomain( String domainname ) {
		if ( domainname == null )
			return null ;
		if ( domainname.equals("") )
			return null ;

		Domain tempDomain=null ;
		DomainList dl = null ;
		if(ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_AUTHCENTER){
			dl = new DomainList() ;
			dl.init("",new StringBuffer(" name='").append(escapeSqlString(domainname)).append("' ").toString()) ;
			tempDomain = dl.find(domainname) ;
		} else if(ServerConf.i_AUTHTYPE==Auth.AUTHTYPE_LDAP){
			dl = new DomainList() ;
			dl.init("",domainname) ;
			tempDomain = dl.find(domainname) ;
		}else {
	 		String strDomainsPath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
		       		             + SysConts.FILE_SEPARATOR + "domains.xml";

	 		File file = new File(strDomainsPath) ;

	 		if ( file.exists() ) {
	 			// The cache is asked only when the file exists; when the file is gone, its cache
	 			// entry is dropped and the list is still built from the path.
	 			dl = (DomainList)CachePool.m_cmDomainList.getCacheObj(strDomainsPath,file.lastModified()) ;
	 		} else {
	 			CachePool.m_cmDomainList.removeCacheObj(strDomainsPath);
	 		}

	 		if ( dl == null ) {
	 			dl = new DomainList() ;
	 			dl.init(strDomainsPath,"") ;
	 			if ( file.exists() ) {
	 				// The new list is cached under the file's current modification time only when
	 				// the file exists, so a missing file is never cached.
	 				CachePool.m_cmDomainList.setCacheObj(strDomainsPath,file.lastModified(),dl);
	 			}
	 		}
			tempDomain = dl.find(domainname) ;
		}
 		return tempDomain ;
	}
}
