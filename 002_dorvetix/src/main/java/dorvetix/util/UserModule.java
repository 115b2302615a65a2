/*
 * Loads a user's module permissions from a config file into public fields and writes them back as
 * XML. init must run first, because it records the path that save later replaces. It also fills
 * the file-manager and webmail flags and splits each "times/interval" rate string into two integer
 * counters. save takes its body from getXML, adds the XML declaration, and swaps the file in
 * through a temporary copy. getXML writes the raw rate strings, not the split counters.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

//模块权限
public class UserModule {
	 /**
	  * init, save and getXML neither read nor set username or domain.
	  */
	 public String username=""; 
	 public String domain ="";
	 
	 //文件管理功能
	 public  int    fm_size=5;//文件管理空间大小
	 public  boolean fm_enable=false;//文件功能开关
  
     //WebMail特权（查看原始邮件）
     public boolean wm_viewsrc=false; 
    
     //发邮件频率限制
     public String sendmail_freq="";
     /**
      * A rate string has the form times/interval. For example, "10/60" is split by init into
      * FreqTimes from "10" and Intervals from "60". Both stay 0 when the string has no slash.
      */
     public int    sendmail_freq_FreqTimes=0;
     public int    sendmail_freq_Intervals=0;
     
     //发短信频率限制
     public String sendsms_freq="";
     public int    sendsms_freq_FreqTimes=0;
     public int    sendsms_freq_Intervals=0; 
     
     
     //发彩信频率限制
     public String sendmms_freq="";
     public int    sendmms_freq_FreqTimes=0;
     public int    sendmms_freq_Intervals=0; 
     
     //文件名
     public String ModuleFile="";     
     
     //初始化
     public void init(String filename)throws Exception{
     	// The path is kept so that save writes back to the same file after the fields have been
     	// edited.
     	ModuleFile= new String(filename);
     	ConfParam tempCF=new ConfParam();
     	// A positive Open result returns before any key is read, so every field keeps its default
     	// and fm_size stays 5. Otherwise each field read below is overwritten.
     	if(tempCF.Open(filename)>0)return;
     	
     	fm_enable = Util.getBool4String(tempCF.GetParamString("module.filemanager.fm_enable"));
     	fm_size  = Util.getInt4String(tempCF.GetParamString("module.filemanager.fm_size")); 

        wm_viewsrc = Util.getBool4String( tempCF.GetParamString("module.webmail.wm_viewsrc") );
         
        sendmail_freq = tempCF.GetParamString("module.sendmail_freq.freq");
        sendsms_freq  = tempCF.GetParamString("module.sendsms_freq.freq");
        sendmms_freq  = tempCF.GetParamString("module.sendmms_freq.freq"); 
        
        // The text before the first slash goes to FreqTimes and the text after it goes to
        // Intervals, each through Util.getInt4String. Each rate sits in its own try and any
        // exception is swallowed, so one bad string leaves its own counters as they were without
        // stopping the other two from being parsed.
        int iSlashIndex=0;
        String strTemp=null;
        //解析几次几秒
        try
        {
        	iSlashIndex=sendmail_freq.indexOf("/");
        	strTemp=null;
        	if(iSlashIndex!=-1)
        	{
        		strTemp=sendmail_freq.substring(0,iSlashIndex);
        		sendmail_freq_FreqTimes=Util.getInt4String(strTemp);	
        		strTemp=sendmail_freq.substring(iSlashIndex+1);
        		sendmail_freq_Intervals=Util.getInt4String(strTemp);	
        	} 
        }catch(Exception e){}
        try
        {
        	iSlashIndex=sendsms_freq.indexOf("/");
        	strTemp=null;
        	if(iSlashIndex!=-1)
        	{
        		strTemp=sendsms_freq.substring(0,iSlashIndex);
        		sendsms_freq_FreqTimes=Util.getInt4String(strTemp);	
        		strTemp=sendsms_freq.substring(iSlashIndex+1);
        		sendsms_freq_Intervals=Util.getInt4String(strTemp);	
        	}
        }catch(Exception e){} 
        try
        {
        	iSlashIndex=sendmms_freq.indexOf("/");
        	strTemp=null;
        	if(iSlashIndex!=-1)
        	{
        		strTemp=sendmms_freq.substring(0,iSlashIndex);
        		sendmms_freq_FreqTimes=Util.getInt4String(strTemp);	
        		strTemp=sendmms_freq.substring(iSlashIndex+1);
        		sendmms_freq_Intervals=Util.getInt4String(strTemp);	
        	}
        }catch(Exception e){}
     }
     
     //保存
     public void save()throws Exception
     {

			try {
				// The content is written to a ".tmp" sibling first. Deleting it beforehand clears
				// any leftover from an earlier save that failed.
				File f=new File(ModuleFile+".tmp");
				f.delete();
				f.createNewFile();
				
				RandomAccessFile raf = new RandomAccessFile(f,"rw");
                
				StringBuffer sbContent=new StringBuffer();
				sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
				sbContent.append(getXML());
				raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
				raf.close();	
				// The real file is replaced only after the temporary file is fully written and
				// closed, so a failure before this point leaves the previous file intact.
				Files.move(f.toPath(), new File(ModuleFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is printed and then rethrown, so the caller still sees the
				// failure.
				throw e;
			}

     }
     
     //获得记录的XML格式
     //返回格式化的权限文件
     public String getXML(){
    	// The returned text has no XML declaration; save prepends one before writing.
    	StringBuffer sb=new StringBuffer();
      	sb.append("<module>\r\n");
      	sb.append("   <filemanager>\r\n");
      	
      	sb.append("       <fm_enable>");
      	sb.append(Util.getStr4Bool(fm_enable));
      	sb.append("</fm_enable>\r\n");
      	
      	sb.append("       <fm_size>");
      	sb.append(fm_size);
      	sb.append("</fm_size>\r\n");
      	
      	sb.append("    </filemanager>\r\n");
      	sb.append("   <webmail>\r\n");
      	sb.append("       <wm_viewsrc>");
      	sb.append(Util.getStr4Bool(wm_viewsrc));
      	sb.append("</wm_viewsrc>\r\n");
      	sb.append("    </webmail>\r\n");
      	
      	// Each rate section is written only when its string is non-empty, so an empty rate
      	// produces no element in the file.
      	if(!sendmail_freq.equals(""))
      	{
          	sb.append("   <sendmail_freq>\r\n");
          	sb.append("       <freq>");
          	sb.append(sendmail_freq);
          	sb.append("</freq>\r\n");
          	sb.append("    </sendmail_freq>\r\n");     		
      	}
      	if(!sendsms_freq.equals(""))
      	{
          	sb.append("   <sendsms_freq>\r\n");
          	sb.append("       <freq>");
          	sb.append(sendsms_freq);
          	sb.append("</freq>\r\n");
          	sb.append("    </sendsms_freq>\r\n");     		
      	}      	
      	if(!sendmms_freq.equals(""))
      	{
          	sb.append("   <sendmms_freq>\r\n");
          	sb.append("       <freq>");
          	sb.append(sendmms_freq);
          	sb.append("</freq>\r\n");
          	sb.append("    </sendmms_freq>\r\n");     		
      	}
      	sb.append("</module>\r\n");      	
    	return sb.toString();     	 
     }
}
