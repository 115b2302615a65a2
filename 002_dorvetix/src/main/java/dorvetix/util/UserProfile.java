/*
 * Holds a user's personal profile (names, organisation, address, phones and region) together with
 * an items count. It moves this data between three stores: an XML file, an LDAP entry and a
 * "profile" database table. Each store has a loader (init, ldapInit, mysqlInit) and a writer
 * (save, ldapSave, mysqlSave). The writers read only the public fields, so those fields can be
 * edited between a load and a write. init records the file path that save replaces. domain and
 * username identify the LDAP entry and the table row; ldapInit sets both, and mysqlInit sets
 * username only when a row is found.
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

import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModificationSet;

import dorvetix.web.MailMain;

public class UserProfile {
	//详细信息
    public  String first_name="";//Begin init from ldap
    public  String last_name=""; 
    public  String organiztion="";
    public  String department="";  
    public  String address=""; 
    public  String city="";
    public  String postalcode="";
    public  String telephone="";
    public  String state_province="";
    public  String country=""; //End  
    /**
     * The default of 50 survives only if no loader overwrites it. init sets items to 0 when the
     * items key is missing.
     */
    public int items=50; //最大取出记录条数
    public String mobile="";//手机号码
    //配置文件
    public String ProfileFile = "";
    
    //所在域
    public String domain="";
    
    //用户名
    public String username="";

    //初始化 
	public void init(String filename)throws Exception{
	    
		// The path is remembered so that save replaces the same file.
		ProfileFile= new String(filename);
		ConfParam tempCF=new ConfParam();
		// A positive Open result returns early, so every field keeps its default.
		if(tempCF.Open(filename)>0)return;
		
		//姓名，组织
		first_name  = tempCF.GetParamString("profile.general.first_name");
		// Each missing key is turned into "", so getXML and the database writers get empty text
		// instead of null.
		if(first_name==null)first_name="";
		last_name   = tempCF.GetParamString("profile.general.last_name"); 
		if(last_name==null)last_name="";
		organiztion = tempCF.GetParamString("profile.general.organiztion");
		if(organiztion==null)organiztion="";
		department  = tempCF.GetParamString("profile.general.department"); 
		if(department==null)department="";		
		//地址，电话
		address     = tempCF.GetParamString("profile.general.address");
		if(address==null)address="";
		city        = tempCF.GetParamString("profile.general.city");
		if(city==null)city="";
		
		postalcode  = tempCF.GetParamString("profile.general.postalcode");
		if(postalcode==null)postalcode="";
		
		telephone   = tempCF.GetParamString("profile.general.telephone");
		if(telephone==null)telephone="";
		
		mobile      = tempCF.GetParamString("profile.general.mobile");
		if(mobile==null)mobile="";		
		
		//国家，省份
		state_province = tempCF.GetParamString("profile.general.state_province");
		if(state_province==null)state_province="";
		
		country     =  tempCF.GetParamString("profile.general.country");
		if(country==null)country="";
		//最大邮件条数
		String sTemp=tempCF.GetParamString("profile.system.items");
		// A missing items key becomes "0", so items ends up as 0 rather than 50. A non-numeric
		// value makes parseInt throw; the exception is swallowed and items keeps its previous
		// value.
		if(sTemp==null)sTemp="0";
		
		try{
			items=Integer.parseInt(sTemp);
		}catch(Exception e){
			
		}
	}

	//初始化（域名，用户,ldap对象）
	public void ldapInit(String domain,String username,LDAPAttributeSet findAttrs) throws Exception{
		 // Some LDAP attribute names differ from the field names: postalcode is read from
		 // "tpostalcode" and state_province from "stateprovince". ldapSave writes back under the
		 // same names, so both methods must change together.
		 this.domain=domain;
		 this.username=username;
		 first_name=Util.getLDAPValue(findAttrs,"firstname");
		 last_name=Util.getLDAPValue(findAttrs,"lastname");
		 organiztion=Util.getLDAPValue(findAttrs,"organiztion");
		 department=Util.getLDAPValue(findAttrs,"department");
		 address=Util.getLDAPValue(findAttrs,"address");
		 city=Util.getLDAPValue(findAttrs,"city");
		 postalcode=Util.getLDAPValue(findAttrs,"tpostalcode");
		 telephone=Util.getLDAPValue(findAttrs,"telephone");
		 state_province=Util.getLDAPValue(findAttrs,"stateprovince");
		 country=Util.getLDAPValue(findAttrs,"country");
		 // Unlike init and mysqlInit, this path turns the items attribute into a number through
		 // Util.getInt4String instead of parseInt.
		 items=Util.getInt4String(Util.getLDAPValue(findAttrs,"items"));
		 mobile=Util.getLDAPValue(findAttrs,"mobile");
	}
	
	//MYSQL支持代码
    public void mysqlInit(String domain, String username)
        throws Exception
    {
        // The connection comes from a pooled JDBC URL, so a driver for that URL must already be
        // registered with DriverManager.
        Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        // domain is assigned before the query, so it is already set even when no row is found and
        // the method throws.
        this.domain = domain;
        String sql = "select domain,username,first_name ,last_name,organiztion,department,address ,city,postalcode,telephone,mobile,state_province ,country ,items from profile where domain=? and username=?";
        PreparedStatement stm = conn.prepareStatement(sql);
        stm.setString(1, domain);
        stm.setString(2, username);
        ResultSet rs = stm.executeQuery();
        // This loop runs at most once. The first matching row fills the fields and the method
        // returns after closing; with no row it breaks out and throws.
        do
        {
            if(!rs.next())
                break;
            this.username = rs.getString("username");
            if(this.username == null)
                this.username = "";
            first_name = rs.getString("first_name");
            if(first_name == null)
                first_name = "";
            last_name = rs.getString("last_name");
            if(last_name == null)
                last_name = "";
            organiztion = rs.getString("organiztion");
            if(organiztion == null)
                organiztion = "";
            department = rs.getString("department");
            if(department == null)
                department = "";
            address = rs.getString("address");
            if(address == null)
                address = "";
            city = rs.getString("city");
            if(city == null)
                city = "";
            postalcode = rs.getString("postalcode");
            if(postalcode == null)
                postalcode = "";
            telephone = rs.getString("telephone");
            if(telephone == null)
                telephone = "";
            mobile = rs.getString("mobile");
            if(mobile == null)
                mobile = "";
            state_province = rs.getString("state_province");
            if(state_province == null)
                state_province = "";
            country = rs.getString("country");
            if(country == null)
                country = "";
            // items is handled as in init: a null column gives 0, and a value that fails parseInt
            // leaves items unchanged.
            String sTemp = rs.getString("items");
            if(sTemp == null)
                sTemp = "0";
            try
            {
                items = Integer.parseInt(sTemp);
            }
            catch(Exception exception) { }
            stm.close();
            conn.close();
            return;
        } while(true);
        stm.close();
        conn.close();
        throw new AuthFailException((new StringBuffer(String.valueOf(username))).append("@").append(domain).append(" create account fail").toString());
    }

	//保存(开放使用)
	public void save()throws Exception{

		   try{
	    	   // The file is written the same way as the other savers: content goes to a ".tmp"
	    	   // file, which is then moved over the real file, so a failed write leaves the old
	    	   // file in place.
	    	   File f=new File(ProfileFile+".tmp");
	    	   f.delete();
	    	   f.createNewFile();
	    	  
	    	   RandomAccessFile raf=new RandomAccessFile(f,"rw");
	           String strContent=getXML();
               raf.write( strContent.getBytes(SysConts.New_FileCharSet) );
	    	   raf.close();
	    	   // REPLACE_EXISTING lets the move overwrite the current profile file instead of
	    	   // failing because it already exists.
	    	   Files.move(f.toPath(), new File(ProfileFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		   }catch(Exception e){
			   e.printStackTrace();
			   throw e;
		   }
		
	}
	
	//获得记录的XML格式
	//返回格式化的文件内容
	public String getXML(){		
	 	
		StringBuffer sbContent=new StringBuffer();
		// This version puts the declaration inside getXML itself, so save writes the returned text
		// unchanged.
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<profile>\r\n");
		sbContent.append("   <general>\r\n");
		
		sbContent.append("       <first_name>");
		// The text fields pass through Util.htmlspecialchars before being placed between tags.
		// postalcode and items are appended without that call.
		sbContent.append(Util.htmlspecialchars(first_name,false,false));
		sbContent.append("</first_name>\r\n");
		
		sbContent.append("       <last_name>");
		sbContent.append(Util.htmlspecialchars(last_name,false,false));
		sbContent.append("</last_name>\r\n");
		
		sbContent.append("       <organiztion>");
		sbContent.append(Util.htmlspecialchars(organiztion,false,false));
		sbContent.append("</organiztion>\r\n");
		
		sbContent.append("       <department>");
		sbContent.append(Util.htmlspecialchars(department,false,false));
		sbContent.append("</department>\r\n");
		
		sbContent.append("       <address>");
		sbContent.append(Util.htmlspecialchars(address,false,false));
		sbContent.append("</address>\r\n");
		
		sbContent.append("       <city>");
		sbContent.append(Util.htmlspecialchars(city,false,false));
		sbContent.append("</city>\r\n");
		
		sbContent.append("       <postalcode>");
		sbContent.append(postalcode);
		sbContent.append("</postalcode>\r\n");
		
		sbContent.append("       <telephone>");
		sbContent.append(Util.htmlspecialchars(telephone,false,false));
		sbContent.append("</telephone>\r\n");
		
		sbContent.append("       <mobile>");
		sbContent.append(Util.htmlspecialchars(mobile,false,false));
		sbContent.append("</mobile>\r\n");
		
		sbContent.append("       <state_province>");
		sbContent.append(Util.htmlspecialchars(state_province,false,false));
		sbContent.append("</state_province>\r\n");
		
		sbContent.append("       <country>");
		sbContent.append(Util.htmlspecialchars(country,false,false));
		sbContent.append("</country>\r\n");
		sbContent.append("    </general>\r\n");		
		
		sbContent.append("    <system>\r\n");
		sbContent.append("       <items>");
		// items is written as its decimal string, which init reads back with parseInt.
		sbContent.append(String.valueOf(items));		
		sbContent.append("</items>\r\n");
		sbContent.append("    </system>\r\n");
		
		sbContent.append("</profile>\r\n");		

		return sbContent.toString();
	 }

  //更新详细信息
  public void ldapSave(LDAPConnection ld)throws Exception 
  {
      // The base DN comes from the shared MailMain.m_tmc settings. A null value is treated as
      // empty, which means no suffix is added to the DN.
      String MY_SEARCHBASE=MailMain.m_tmc.LDAP_BASE_DN;
      if(MY_SEARCHBASE==null)MY_SEARCHBASE="";
      
      boolean bMyCreateConnection=false;
      // When the caller passes no connection, this method opens its own protocol-version-3
      // connection, bound with the admin DN and password from m_tmc. A connect failure propagates
      // to the caller because it happens before the try.
      if(ld==null)
      {		
    	    String MY_HOST=MailMain.m_tmc.LDAP_SERVER;
		    int MY_PORT=MailMain.m_tmc.LDAP_PORT;
		    String MGR_DN=MailMain.m_tmc.LDAP_ADMIN_DN;
		    String MGR_PW=MailMain.m_tmc.LDAP_PASSWORD;		    
		    ld = new LDAPConnection();
		    ld.connect( 3, MY_HOST, MY_PORT, MGR_DN, MGR_PW );
		    bMyCreateConnection=true;    
      }
      try
      {	              
    	  // For example, username "u1", domain "d.example" and base "o=mail" give
    	  // "username=u1,domain=d.example,o=mail". With an empty base, the DN ends after the
    	  // domain part.
    	  String  dn="username="+username+",domain="+domain ;
    	  if(!MY_SEARCHBASE.equals(""))
    	  {
    		  dn+=","+MY_SEARCHBASE;
    	  }
          // Every field is added to one modification set through Util.modifyLDAPValue, so a single
          // modify call applies all twelve attributes.
          LDAPModificationSet mods = new LDAPModificationSet();
          
          Util.modifyLDAPValue(mods,"firstname",first_name);       
          Util.modifyLDAPValue(mods,"lastname",last_name);
          
          Util.modifyLDAPValue(mods,"organiztion",organiztion);          
          Util.modifyLDAPValue(mods,"department",department);
          
          Util.modifyLDAPValue(mods,"address",address);
          Util.modifyLDAPValue(mods,"city",city);
          Util.modifyLDAPValue(mods,"tpostalcode",postalcode);
          Util.modifyLDAPValue(mods,"telephone",telephone);
          
          Util.modifyLDAPValue(mods,"country", country);
          Util.modifyLDAPValue(mods,"stateprovince", state_province);
          
          Util.modifyLDAPValue(mods,"items",String.valueOf(items));
          
          Util.modifyLDAPValue(mods,"mobile",mobile);
          
          
          ld.modify(dn, mods);
              
      } catch( Exception ldape)
      {    
    	   ldape.printStackTrace();
      }   

      // Only a connection opened by this method is disconnected; a connection passed in by the
      // caller stays open. Errors while disconnecting are ignored.
      if((bMyCreateConnection==true)&&(ld!=null))
      {
			if ( ld.isConnected() ) 
			{
			    try 
			    {
			        ld.disconnect();
			    }
			    catch( LDAPException e ) {
			    	;
			    }
		     }	
      }      
   }
   
//更新详细信息
  public void mysqlSave()throws Exception 
  {
    // A lookup on domain and username decides between insert and update, so each pair has at most
    // one row written through this method.
    Connection conn=DriverManager.getConnection("jdbc:mellson:dbpool:tm"); 
	String sql="select domain from profile where domain=? and username=?";
    PreparedStatement stm= conn.prepareStatement(sql);
    stm.setString(1,domain);
    stm.setString(2,username);
	ResultSet rs=stm.executeQuery();
	boolean bNew=true;
	if(rs.next()){
		bNew=false;
	}
	rs.close();
	stm.close();
	
	//新建
	sql="";
	PreparedStatement ps=null;
	if(bNew)
	{	
	      // The insert binds mobile last, as parameter 14 after items, which matches the order of
	      // the column list.
	      sql="insert into profile(domain,username,first_name ,last_name,organiztion,department,address ,city,postalcode,telephone,state_province ,country ,items,mobile) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";   
	      ps=conn.prepareStatement(sql);  
	      ps.setString(1,domain);
	      ps.setString(2,username);
	      ps.setString(3,first_name);
	      ps.setString(4,last_name);
	      ps.setString(5,organiztion);
	      ps.setString(6,department);
	      ps.setString(7,address);
	      ps.setString(8,city);
	      ps.setString(9,postalcode);
	      ps.setString(10,telephone);
	      ps.setString(11,state_province);
	      ps.setString(12,country);
	      ps.setInt(13,items);
	      ps.setString(14, mobile);
	      ps.executeUpdate();
	      ps.close();
	}
	else
	{
	 // The update binds the twelve data fields first and the key pair last, at 13 and 14. The
	 // setXxx indexes below must follow this placeholder order.
	 sql = "update profile set first_name =? ,last_name =?,organiztion = ?,department =?,address =? ,city =?,postalcode =?,telephone =?,state_province  =?,country =? ,items =?,mobile =? " 
			+ "where domain=? and username=?";
	      ps=conn.prepareStatement(sql);  
	      ps.setString(1,first_name);
	      ps.setString(2,last_name);
	      ps.setString(3,organiztion);
	      ps.setString(4,department);
	      ps.setString(5,address);
	      ps.setString(6,city);
	      ps.setString(7,postalcode);
	      ps.setString(8,telephone);
	      ps.setString(9,state_province);
	      ps.setString(10,country);
	      ps.setInt(11,items);
	      ps.setString(12, mobile);
	      ps.setString(13,domain);
	      ps.setString(14,username);
	      ps.executeUpdate();
	      ps.close();
	}  
      conn.close();   
   }  
}
