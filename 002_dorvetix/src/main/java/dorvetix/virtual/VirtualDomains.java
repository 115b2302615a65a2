/*
 * Loads pairs of virtual and real domain names from conf/virtualdomains.xml under the mail server
 * path. It keeps them both in an ordered list and in a table keyed by virtual name, and can write
 * the list back as XML. init must run first, because it records the file path that save later
 * rewrites. delete removes entries from both collections and then calls save, while findDomain
 * reads only the table.
 */
package dorvetix.virtual;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

/**
 * 用於管理 virtual domain aliases
 */
public class VirtualDomains 
{
	/**
	 * Path of the XML file. It is set only by init and reused by save, so it stays empty until
	 * init has run.
	 */
	private String m_File = "";
	//存放domain的数组，根据顺序存放
	public ArrayList alDomains = new ArrayList();	
	//利于查找的hsDomains 存放与alDomains相同的数据，不过是作为key-value存放，利于查找
	public Hashtable hsDomains = new Hashtable();

	/**
	 * 从virtualdomains.xml中导入domain alias
	 */
	public void init() 
	{
		String strListFile = "";
		// Builds <mail server path>/conf/virtualdomains.xml using the platform file separator.
		strListFile =   
			new StringBuffer( String.valueOf( MailMain.s_config.getMailServerPath() ) )
						.append( System.getProperty("file.separator") )
						.append( "conf" )
						.append( System.getProperty("file.separator") )
						.append( "virtualdomains.xml" )
						.toString();
		m_File = strListFile;
		        
		ConfParam tempCF = new ConfParam();
		// A positive return from Open is treated as failure, and both collections are left empty.
		if ( tempCF.Open( strListFile ) > 0 ) return ;

		Vector v = tempCF.GetParamVt( "virtualdomains.domain" );
        
		Param tempParam = null,subParam = null;

		Enumeration xenum = v.elements();
		VirtualDomain domain = null;
        
		String virtualname = "";
		String realname = "";
		int iSize = 0;
        
		//读取domain
		while( xenum.hasMoreElements() )
		{
			tempParam = (Param) xenum.nextElement();
			// Reset for each element, so a domain missing virtualname or realname gets an empty
			// string rather than the previous domain's value.
			virtualname = "";
			realname = "";
            
			//每个 domain 有二个子参数，virtualname和 realname
			iSize = tempParam.alSubParam.size();
			for(int k=0;k<iSize;k++)
			{
				subParam = (Param) tempParam.alSubParam.get( k );
				if( subParam.ElementName.equals("virtualname") )
				{
					virtualname = subParam.ParamValue;
				}
				else if( subParam.ElementName.equals("realname") )
				{
					realname = subParam.ParamValue;
				}                
			}    
            
			domain = new VirtualDomain();
			domain.virtualname = virtualname;
			domain.realname = realname;
			
			alDomains.add( domain );
			// A duplicate virtual name appears twice in alDomains, but the table keeps only the
			// last domain with that name.
			hsDomains.put( virtualname, domain );
		}//while
        
	}
	
	/**
	 * To save domain alias list .
	 */
	public void save()
	{
		try
		{
			File f = new File( m_File );
			// Deleting and recreating the file leaves no bytes of a longer earlier content after
			// the new write.
			f.delete();
			f.createNewFile();

			RandomAccessFile raf = new RandomAccessFile( m_File, "rw" );
			StringBuffer sbContent = new StringBuffer();
			// The XML declaration names the same charset that encodes the bytes written below.
			sbContent.append( new StringBuffer( "<?xml encoding=\"" ).append( SysConts.New_FileCharSet ).append( "\"?>\r\n" ).toString() );
			sbContent.append( getXML() );
			raf.write( sbContent.toString().getBytes( SysConts.New_FileCharSet ) );
			raf.close();
		}
		catch( Exception e )
		{
			// Write failures are only printed, so callers get no signal, and the in-memory
			// collections keep their changes.
			e.printStackTrace();
		}
	}

	/**
	 * 将alias list 转换成xml
	 * @return  xml string
	 */
	private String getXML()
	{
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<virtualdomains>\r\n" );
		VirtualDomain domain = null;
		int iSize = alDomains.size();
		for( int k=0;k<iSize;k++ )
		{
			domain = (VirtualDomain) alDomains.get( k );
			sbContent.append("   <domain>\r\n");
			sbContent.append("        <virtualname>");
			sbContent.append( domain.virtualname );
			sbContent.append("</virtualname>\r\n");
			sbContent.append("        <realname>");
			sbContent.append( domain.realname );
			sbContent.append("</realname>\r\n");
			sbContent.append("   </domain>\r\n");
		}
		
		sbContent.append("</virtualdomains>");
		return sbContent.toString();
	}
	

	
	/**
	 * 刪除 alias 定义
	 */
	public void delete( String[] strDomains ) 
	{
		if(strDomains==null) return ;

		String strTemp = "";

		VirtualDomain domain1 = null;

		for( int i=0;i<strDomains.length;i++ )
		{
			strTemp = strDomains[i];
			domain1 = this.findDomain( strTemp );
			if( strTemp != null ) {
				alDomains.remove( domain1 );
				hsDomains.remove( strTemp );
			}
		}
		// Saved once after all removals, rewriting the whole file from alDomains.
		save();
	}	
	public VirtualDomain findDomain( String vn ) 
	{
		return (VirtualDomain) hsDomains.get( vn );
	}
}
