/*
 * Keeps a user's mail signatures in h_signature, keyed "sign1", "sign2" and so on in load order.
 * It moves them between an XML file and a "signature" table. init reads the file and remembers its
 * path for save. mysqlInit reads the rows and records domain and username, which mysqlSave needs
 * before it writes anything. find looks a signature up by name. Both writers walk the Hashtable,
 * so the written order follows its enumeration rather than the key numbers.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//签名类
public class UserSignature {
	private String m_File="";//签名文件
    private String domain="";
    private String username="";
    
	/**
	 * Keys are "sign" plus a counter that starts at 1. Loading into a non-empty table overwrites
	 * entries with the same number and keeps any higher ones.
	 */
	public Hashtable h_signature=new Hashtable();
	
	//初始化
	public void init(String filename)throws Exception{
		m_File=new String(filename);
		ConfParam tempCF=new ConfParam();
		// A positive Open result returns early, leaving h_signature unchanged.
		if(tempCF.Open(filename)>0)return;
		
		Vector v=tempCF.GetParamVt("signature.sign");
		Param tempParam=null;
		Signature sign=null;
		
		Enumeration xenum=v.elements();
	    String sKey="";
	    int i=1;
		while(xenum.hasMoreElements()){
			tempParam=(Param)xenum.nextElement();
			sign= new Signature();
			sign.name=new String(tempParam.getAttribte("name"));
			sign.content=new String(tempParam.ParamValue);
			// For example, the third sign element gets the key "sign3".
			sKey=new StringBuffer("sign").append(String.valueOf(i)).toString();
			h_signature.put(sKey,sign);
			i++;
		}			
	}
	
	//MYSQL支持代码
	public void mysqlInit(String domain,String username)throws Exception{		
        this.domain=domain;
        this.username=username;
		Connection conn=DriverManager.getConnection("jdbc:mellson:dbpool:tm"); 
		String sql="select domain,username,name,content from signature where domain=? and username=?";
		PreparedStatement stm= conn.prepareStatement(sql);
		stm.setString(1,domain);
		stm.setString(2,username);
		int i=1;
		Signature sign=null;
		ResultSet rs=stm.executeQuery();
		byte[] bs= null;
		
		while(rs.next()){			
			sign= new Signature();
			sign.name=rs.getString("name");
			// content is read as bytes and decoded with the platform default charset. mysqlSave
			// encodes it with the same default, so text survives the round trip only when both run
			// under one charset. A null column becomes "".
			bs=rs.getBytes("content");
			if(bs==null)
			{
				sign.content="";
			}
			else
			{
			  sign.content=new String(bs);	
			}			
			
			String sKey=new StringBuffer("sign").append(String.valueOf(i)).toString();
			h_signature.put(sKey,sign);
			i++;
		}		
		stm.close();
		conn.close();
		
	}
	
	//查询签名类
	public Signature find(String name){
		// name must not be null. A blank name returns null without scanning. Otherwise the first
		// entry in enumeration order whose name matches exactly is returned.
		if(name.trim().equals(""))return null;
		
		Enumeration xenum=h_signature.elements();
		Signature s;
		while(xenum.hasMoreElements()){
			s=(Signature)xenum.nextElement();
			if(s.name.equals(name))return s;
		}
		return null;
	}
	
	//保存
	public void save()throws Exception{

		   try{
	    	   File f=new File(m_File+".tmp");
	    	   f.delete();
	    	   f.createNewFile();
	    	  
	    	   RandomAccessFile raf=new RandomAccessFile(f,"rw");
		       String strContent=getXML();
               raf.write( strContent.getBytes(SysConts.New_FileCharSet) );	    	   
	    	   raf.close();
	    	   Files.move(f.toPath(), new File(m_File).toPath(), StandardCopyOption.REPLACE_EXISTING);
		   }catch(Exception e){
			   e.printStackTrace();
			   throw e;
		   }	    	   
 
	}
	
	//获得记录的XML格式
	public String getXML(){
	  
		StringBuffer sbContent=new StringBuffer();
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<signature>\r\n");
		Signature sign=null;
		Enumeration xenum=h_signature.elements();
		while(xenum.hasMoreElements()){
			sign=(Signature)xenum.nextElement();
	        // The name is escaped into the attribute, and the content is escaped and placed on its
	        // own lines inside the element.
	        sbContent.append(new StringBuffer("   <sign name=\"").append(Util.htmlspecialchars(sign.name,false,false)).append("\">\r\n").toString());
			sbContent.append(Util.htmlspecialchars(sign.content,false,false));
			sbContent.append("\r\n   </sign>\r\n");
		}
		sbContent.append("</signature>\r\n"); 
		
	    
		return sbContent.toString();
		 
	 }
	
	   //MYSQL添加
    public void mysqlSave()throws Exception{
    	// Nothing is written unless mysqlInit has set both values. An object loaded through init
    	// therefore returns here without touching the table.
    	if(domain.equals("")||username.equals(""))return ;
    	Connection conn=DriverManager.getConnection("jdbc:mellson:dbpool:tm"); 
    	// With auto-commit off, the delete and all the inserts form one transaction. Any failure
    	// rolls them back, so the earlier rows survive, and the exception is rethrown.
    	conn.setAutoCommit(false);
    	try{
    	//删除情报
    	String sql="delete from signature where domain=? and username=?";
	    PreparedStatement stm=conn.prepareStatement(sql);
	    stm.setString(1,domain);
	    stm.setString(2,username);
    	stm.executeUpdate();
    	stm.close();
	    //新建情报
    	sql="";
    	PreparedStatement ps=null;
    	// One prepared insert is reused for every signature, with its parameters rebound on each
    	// pass.
    	sql="insert into signature(domain,username,name,content) values(?,?,?,?)";   
	    ps=conn.prepareStatement(sql);

    	Signature sign=null;
    	Enumeration xenum=h_signature.elements();
    	while(xenum.hasMoreElements()){
    		sign=(Signature)xenum.nextElement();	    
	      ps.setString(1,domain);
	      ps.setString(2,username);	      
	      ps.setString(3,sign.name);
	      ps.setBytes(4,sign.content.getBytes());
	      ps.executeUpdate();	        		
    	}
	    ps.close();
	    conn.commit();
    	}catch(Exception e){
    	  conn.rollback();
    	  conn.close();
    	  throw e;
    	}
        conn.close();   
     } 	

	
}
