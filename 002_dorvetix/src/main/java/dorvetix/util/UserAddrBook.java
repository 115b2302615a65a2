/*
 * Gathers a user's three address books and searches them: a shared public book tied to address.xml
 * in the mail directory, the domain book, and the personal book. init must run before find or
 * findAddr. The public book is looked up in a cache under the file's path and modification time,
 * and is built afresh and stored there when the lookup gives nothing.
 */
package dorvetix.util;

import java.io.File;
import java.util.ArrayList;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressList;
import dorvetix.cache.CachePool;
import dorvetix.web.MailMain;

public class UserAddrBook {
	public AddressList m_PublicAddress = null;
	public AddressList m_DomainAddress = null;
	public AddressList m_PersonalAddress = null;

	public UserAddrBook(){
	}

	 public void init(String domain, String username){      
   		String strListFile = "";
   		strListFile = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR).toString();
      	strListFile = new StringBuffer(String.valueOf(strListFile)).append("address.xml").toString();
    	File file = new File(strListFile );		
    	// When address.xml is missing, any cached entry for its path is removed and a new public
    	// list is built below.
    	if(file.exists())
    	    m_PublicAddress=(AddressList) CachePool.m_cmPublicAddrBook.getCacheObj(strListFile ,file.lastModified());
    	else
    	    CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile );
    	// On a cache miss a fresh public list is built; it is stored under the path and current
    	// modification time only when the file exists, replacing any old entry.
    	if(m_PublicAddress==null)
    	{
    	    m_PublicAddress = new AddressList();
    		m_PublicAddress.init(null,null, "public");
    		if(file.exists())
    		{
    	 		CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
    	 		CachePool.m_cmPublicAddrBook.setCacheObj(strListFile, file.lastModified(),m_PublicAddress);
    	    }
        }
	 	// With a null domain the domain and personal books stay null, and find and findAddr would
	 	// then fail on the domain book; with a null username there is no personal book.
	 	if( domain !=null ){
	 		m_DomainAddress = new AddressList();
	 		m_DomainAddress.init(domain,null, "domain");
		 }
		 
	 	if( domain !=null && username != null ){
	 		m_PersonalAddress = new AddressList();
	 		m_PersonalAddress.init(domain,username, "personal");
	 	}

	 }

	 public Address find(String name){
		// A blank or all-space name returns null without searching.
		if( name.trim().equals("")) return null;
	   Address addr =null;
	  //personal
		 for(int i=0;m_PersonalAddress!=null && i<m_PersonalAddress.alAddress.size();i++){
	  	addr = (Address)m_PersonalAddress.alAddress.get(i);
	  	if( addr.Name.equals(name)) return addr;
		 }

		 //domain
		 for(int i=0;i<m_DomainAddress.alAddress.size();i++){
	  	addr = (Address)m_DomainAddress.alAddress.get(i);
	  	if( addr.Name.equals(name)) return addr;
		 }

		 //public
		 for(int i=0;i<m_PublicAddress.alAddress.size();i++){
	  	addr = (Address)m_PublicAddress.alAddress.get(i);
	  	if( addr.Name.equals(name)) return addr;
		 }
		 return null;
	 }

	 public ArrayList findAddr(String name,String email, String mobile, 
	 																											String tel){
   		ArrayList alRet = new ArrayList();  		  		
		 // Matches from all books are appended to one list, public first, then domain, then
		 // personal.
		 m_PublicAddress.findAddr(alRet,  name, email, mobile,tel); 		   		
		 m_DomainAddress   .findAddr(alRet,  name, email, mobile,tel); 		   		
		 if(m_PersonalAddress!=null) m_PersonalAddress .findAddr(alRet,  name, email, mobile,tel); 		   		
		 return alRet;
	 }
	 
	}
